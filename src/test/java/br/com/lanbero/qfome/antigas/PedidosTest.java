package br.com.lanbero.qfome.antigas;

import static org.junit.Assert.*;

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
import br.com.lanbero.qfome.activities.*;
import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.model.pedido.Pedido;

/** The older order screens, after an order placed through the older menu's checkout. */
public class PedidosTest extends TelaAntiga {

    @Test
    public void pedidoActivityListaOPedidoEmAndamento() throws Exception {
        pedidoFeito();
        PedidoActivity pedidos = iniciaPor(PedidoActivity.class, "startActivityPedidos");
        espera(300);
        assertTrue(textoDa(pedidos), textoDa(pedidos).contains("Em andamento (1)") && textoDa(pedidos).contains("Pizzaria Bella Massa"));
    }

    @Test
    public void listaAbreODetalheDoPedidoEntregueQueEnviaAAvaliacao() throws Exception {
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
        confirma();
        esperaAte(() -> banco.getPedido(pk).getAvaliacao() != null);

        JsonObject nota = ultimoNoServidor("avaliacoes");
        assertEquals(pk, nota.get("pedido").getAsInt());
        assertEquals(5, nota.get("nota_refeicao").getAsInt());
        assertEquals(4, nota.get("nota_entrega").getAsInt());
        assertEquals("Chegou gelada", nota.get("comentario").getAsString());
    }
}
