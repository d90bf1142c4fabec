package br.com.lanbero.qfome.antigas;

import static br.com.lanbero.qfome.antigas.Antigas.cesta;
import static br.com.lanbero.qfome.antigas.Antigas.clicaLinha;
import static br.com.lanbero.qfome.antigas.Antigas.encheCesta;
import static br.com.lanbero.qfome.antigas.Antigas.entraComo;
import static br.com.lanbero.qfome.antigas.Antigas.fazPedido;
import static br.com.lanbero.qfome.antigas.Antigas.iniciaPor;
import static br.com.lanbero.qfome.antigas.Antigas.ultimoNoServidor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.activities.PedidoActivity;
import br.com.lanbero.qfome.activities.PedidoDetalheActivity;
import br.com.lanbero.qfome.activities.PedidosActivity;
import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.model.pedido.Pedido;

/** The older order screens, after an order placed through the older menu's checkout. */
public class PedidosTest extends TelaAntiga {

    private int pedidoFeito() {
        abreAppNaCidade(1);
        entraComo("ana@exemplo.com");
        encheCesta();
        fazPedido(cesta());
        return ultimoNoServidor("pedidos").get("pk").getAsInt();
    }

    @Test
    public void pedidoActivityListaOPedidoEmAndamento() {
        pedidoFeito();
        PedidoActivity pedidos = iniciaPor(PedidoActivity.class, "startActivityPedidos");
        espera(300);
        String tela = textoDa(pedidos);
        assertTrue(tela, tela.contains("Em andamento (1)") && tela.contains("Pizzaria Bella Massa"));
    }

    @Test
    public void listaAbreODetalheDoPedidoEntregueQueEnviaAAvaliacao() {
        int pk = pedidoFeito();
        BackendServer.avancaStatusPedido(pk, 3);
        // the new status, as the order-status poll stores it
        DataSource banco = DataSource.getInstance(RuntimeEnvironment.getApplication());
        Pedido entregue = banco.getPedido(pk);
        entregue.setStatusPedido(3);
        banco.savePedidos(Collections.singletonList(entregue));

        PedidosActivity lista = Robolectric.buildActivity(PedidosActivity.class).setup().get();
        clicaLinha(lista.findViewById(R.id.listPedidos), "Pizzaria Bella Massa");
        PedidoDetalheActivity detalhe = abreProxima(lista, PedidoDetalheActivity.class);
        String tela = textoDa(detalhe);
        assertTrue(tela, tela.contains("Pedido #" + pk) && tela.contains("Água mineral") && tela.contains("3,50"));

        AlertDialog avaliacao = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) avaliacao.findViewById(R.id.avaliacaoRefeicao)).setRating(5);
        ((RatingBar) avaliacao.findViewById(R.id.avaliacaoEntrega)).setRating(4);
        ((EditText) avaliacao.findViewById(R.id.edtComentario)).setText("Chegou gelada");
        clica(avaliacao.getButton(DialogInterface.BUTTON_POSITIVE));
        esperaAte(() -> banco.getPedido(pk).getAvaliacao() != null);

        JsonObject nota = ultimoNoServidor("avaliacoes");
        assertEquals(pk, nota.get("pedido").getAsInt());
        assertEquals(5, nota.get("nota_refeicao").getAsInt());
        assertEquals(4, nota.get("nota_entrega").getAsInt());
        assertEquals("Chegou gelada", nota.get("comentario").getAsString());
        assertNotNull(banco.getPedido(pk).getAvaliacao());
    }
}
