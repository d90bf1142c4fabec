package br.com.lanbero.qfome.pedido;

import static br.com.lanbero.qfome.pedido.Pedidos.abreDetalhe;
import static br.com.lanbero.qfome.pedido.Pedidos.detalheAberto;
import static br.com.lanbero.qfome.pedido.Pedidos.disparaAlarme;
import static br.com.lanbero.qfome.pedido.Pedidos.entraComo;
import static br.com.lanbero.qfome.pedido.Pedidos.fazPedido;
import static br.com.lanbero.qfome.pedido.Pedidos.listaDaAba;
import static br.com.lanbero.qfome.pedido.Pedidos.texto;
import static br.com.lanbero.qfome.pedido.Pedidos.visivel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hedgehog.ratingbar.RatingBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;
import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.TelaTeste;
import br.com.lanbero.qfome.activities.MainControllerActivity;
import br.com.lanbero.qfome.activities.ui.pedido.PedidoDetalheFragment;
import br.com.lanbero.qfome.model.pedido.Pedido;

public class PedidoTest extends TelaTeste {

    @Test
    public void listaEDetalheDoPedidoMostramOStatusQueORestauranteAvancou() throws Exception {
        MainControllerActivity principal = entraComo("ana@exemplo.com");
        Pedido pedido = fazPedido(principal);

        PedidoDetalheFragment detalhe = abreDetalhe(principal);
        for (int secao : new int[] {R.id.detalhesItensBt, R.id.detalhesEnderecoBt, R.id.detalhesPagamentoBt}) {
            clica(detalhe.getView().findViewById(secao));
        }
        espera(100);
        String tela = textoDa(principal);
        for (String visto : new String[] {"Hamburgueria do Zé", "ID do pedido: " + pedido.getId(), "X-Burguer",
                "R$ 18,00", "R$ 3,00", "R$ 21,00", "Rua 7, 120 - Centro", "Observação: Portão azul", "Dinheiro"}) {
            assertTrue(visto + " em " + tela, tela.contains(visto));
        }
        assertEquals("", texto(detalhe, R.id.horaAceitoEstabelecimento));
        assertFalse(visivel(detalhe, R.id.pedidoEntregueBt));

        BackendServer.avancaStatusPedido(pedido.getId(), 2);
        principal.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView emAndamento = listaDaAba(principal, 0);
        assertEquals(1, emAndamento.getAdapter().getItemCount());
        assertTrue(textoDa(principal), textoDa(principal).contains("Em andamento (1)"));
        clica(emAndamento.getChildAt(0).findViewById(R.id.detalhesBt));
        detalhe = detalheAberto(principal);
        assertFalse(texto(detalhe, R.id.horaAceitoEstabelecimento).isEmpty());
        assertFalse(texto(detalhe, R.id.horaPedidoEnviado).isEmpty());
        assertEquals("", texto(detalhe, R.id.horaPedidoEntregue));
        assertTrue(visivel(detalhe, R.id.pedidoEntregueBt));
    }

    @Test
    public void confirmarEntregaFicaNoServidorEOPedidoVaiParaFinalizados() throws Exception {
        MainControllerActivity principal = entraComo("ana@exemplo.com");
        Pedido pedido = fazPedido(principal);
        BackendServer.avancaStatusPedido(pedido.getId(), 1);
        PedidoDetalheFragment detalhe = abreDetalhe(principal);

        clica(detalhe.getView().findViewById(R.id.pedidoEntregueBt));
        DialogFragment confirma = (DialogFragment) detalhe.getChildFragmentManager().findFragmentByTag("AlertDialog");
        clica(confirma.getDialog().findViewById(R.id.confirm_button));
        esperaAte(() -> texto(detalhe, R.id.previsaoEntrega).startsWith("Pedido entregue às "));
        JsonObject noServidor = pedidoNoServidor(pedido.getId());
        assertEquals(3, noServidor.get("status_pedido").getAsInt());
        assertFalse(noServidor.get("horario_entregue_usuario").isJsonNull());

        // the order list reads the local database, where the status poll stores the new status
        disparaAlarme(principal);
        principal.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, listaDaAba(principal, 0).getAdapter().getItemCount());
        RecyclerView finalizados = listaDaAba(principal, 1);
        assertEquals(1, finalizados.getAdapter().getItemCount());
        assertTrue(textosVisiveis(finalizados).contains("ID do pedido: " + pedido.getId()));
    }

    @Test
    public void avaliacaoDoPedidoEntregueChegaAoServidorEASheetNaoVolta() throws Exception {
        MainControllerActivity principal = entraComo("ana@exemplo.com");
        Pedido pedido = fazPedido(principal);
        BackendServer.avancaStatusPedido(pedido.getId(), 3);
        abreDetalhe(principal);

        Fragment sheet = principal.getSupportFragmentManager().findFragmentByTag("RealizarAvaliacaoBottomSheet");
        clica(((RatingBar) sheet.getView().findViewById(R.id.ratingProduto)).getChildAt(3));
        clica(((RatingBar) sheet.getView().findViewById(R.id.ratingEntrega)).getChildAt(2));
        ((EditText) sheet.getView().findViewById(R.id.editText)).setText("Chegou frio");
        clica(sheet.getView().findViewById(R.id.confirmBt));
        esperaAte(() -> principal.getSupportFragmentManager().findFragmentByTag("RealizarAvaliacaoBottomSheet") == null);
        JsonObject avaliacao = JsonParser.parseString(BackendServer.estado()).getAsJsonObject()
                .getAsJsonArray("avaliacoes").get(0).getAsJsonObject();
        assertEquals(pedido.getId().intValue(), avaliacao.get("pedido").getAsInt());
        assertEquals(4, avaliacao.get("nota_refeicao").getAsInt());
        assertEquals(3, avaliacao.get("nota_entrega").getAsInt());
        assertEquals("Chegou frio", avaliacao.get("comentario").getAsString());

        principal.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        PedidoDetalheFragment detalhe = abreDetalhe(principal);
        assertNull(principal.getSupportFragmentManager().findFragmentByTag("RealizarAvaliacaoBottomSheet"));
        assertTrue(visivel(detalhe, R.id.layoutAvaliacao));
    }

    @Test
    public void ajudaLigaParaOEstabelecimentoSoComAPermissao() throws Exception {
        MainControllerActivity principal = entraComo("ana@exemplo.com");
        fazPedido(principal);
        PedidoDetalheFragment detalhe = abreDetalhe(principal);
        ShadowActivity tela = shadowOf(principal);

        for (int resposta : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            clica(detalhe.getView().findViewById(R.id.ajudaBt));
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest pedidoPermissao = tela.getLastRequestedPermission();
            assertEquals(Manifest.permission.CALL_PHONE, pedidoPermissao.requestedPermissions[0]);
            if (resposta == PackageManager.PERMISSION_GRANTED) tela.grantPermissions(Manifest.permission.CALL_PHONE);
            principal.onRequestPermissionsResult(pedidoPermissao.requestCode, pedidoPermissao.requestedPermissions, new int[] {resposta});
            shadowOf(android.os.Looper.getMainLooper()).idle();
            if (resposta == PackageManager.PERMISSION_DENIED) assertNull(ligacao(tela));
        }
        assertEquals("tel:6332152211", ligacao(tela).getDataString());
    }

    /** The call the screen started since the last look, if any (the system's permission screen aside). */
    private static Intent ligacao(ShadowActivity tela) {
        for (Intent aberta; (aberta = tela.getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CALL.equals(aberta.getAction())) return aberta;
        }
        return null;
    }

    static JsonObject pedidoNoServidor(int id) {
        for (JsonElement p : JsonParser.parseString(BackendServer.estado()).getAsJsonObject().getAsJsonArray("pedidos")) {
            if (p.getAsJsonObject().get("pk").getAsInt() == id) return p.getAsJsonObject();
        }
        throw new AssertionError("pedido " + id + " não está no servidor");
    }
}
