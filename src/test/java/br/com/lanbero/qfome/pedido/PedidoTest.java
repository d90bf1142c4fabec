/*
 * Screen tests of the order flow, run under Robolectric. Each test signs in with Pedidos.entraComo
 * and places one order straight on the fake backend with fazPedido. It then drives the orders tab
 * and the order detail while BackendServer changes that order's status underneath the app.
 * Assertions read both the views and the backend's JSON state through pedidoNoServidor. Order
 * matters: the order must exist before the orders tab opens. Status changes only show after the
 * screen reloads: after a back press, the alarm firing, or a pause and resume.
 */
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
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.TelaTeste;
import br.com.lanbero.qfome.activities.MainControllerActivity;
import br.com.lanbero.qfome.activities.ui.pedido.PedidoDetalheFragment;
import br.com.lanbero.qfome.model.pedido.Pedido;

/**
 * Inherits the tap and wait helpers (clica, espera, esperaAte, textoDa, controle) from TelaTeste.
 */
public class PedidoTest extends TelaTeste {

    @Test
    public void listaEDetalheDoPedidoMostramOStatusQueORestauranteAvancou() throws Exception {
        MainControllerActivity principal = entraComo("ana@exemplo.com");
        Pedido pedido = fazPedido(principal);

        PedidoDetalheFragment detalhe = abreDetalhe(principal);
        // Each section button is tapped before the screen text is read, so the items, address and
        // payment lines are part of that text.
        for (int secao : new int[] {R.id.detalhesItensBt, R.id.detalhesEnderecoBt, R.id.detalhesPagamentoBt}) {
            clica(detalhe.getView().findViewById(secao));
        }
        espera(100);
        String tela = textoDa(principal);
        // Totals trace to fazPedido: the X-Burguer at 18,00 plus the 3,00 delivery fee set there
        // makes 21,00. The street, number, district and note come from the Endereco it builds.
        for (String visto : new String[] {"Hamburgueria do Zé", "ID do pedido: " + pedido.getId(), "X-Burguer",
                "R$ 18,00", "R$ 3,00", "R$ 21,00", "Rua 7, 120 - Centro", "Observação: Portão azul", "Dinheiro"}) {
            assertTrue(visto + " em " + tela, tela.contains(visto));
        }
        // Before any status change there is no accepted time and no delivered button.
        assertEquals("", texto(detalhe, R.id.horaAceitoEstabelecimento));
        assertFalse(visivel(detalhe, R.id.pedidoEntregueBt));

        BackendServer.avancaStatusPedido(pedido.getId(), 2);
        principal.onBackPressed();
        // Idling the main looper runs the pending back-stack change, so the orders list exists
        // before it is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView emAndamento = listaDaAba(principal, 0);
        // The single order is still in progress, and the tab title counts it.
        assertEquals(1, emAndamento.getAdapter().getItemCount());
        assertTrue(textoDa(principal), textoDa(principal).contains("Em andamento (1)"));
        // Reopening the detail makes it read the status the server now holds.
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
        // Status 1 is set before the detail opens; this is the state from which delivery is
        // confirmed here.
        BackendServer.avancaStatusPedido(pedido.getId(), 1);
        PedidoDetalheFragment detalhe = abreDetalhe(principal);

        confirmaEntrega(detalhe);
        // Polls until the header switches to the delivered text, which means the confirmation
        // request has come back.
        esperaAte(() -> texto(detalhe, R.id.previsaoEntrega).startsWith("Pedido entregue às "));
        JsonObject noServidor = pedidoNoServidor(pedido.getId());
        assertEquals(3, noServidor.get("status_pedido").getAsInt());
        assertFalse(noServidor.get("horario_entregue_usuario").isJsonNull());

        // the order list reads the local database, where the status poll stores the new status
        disparaAlarme(principal);
        clica(principal.findViewById(R.id.navigation_orders));
        // With the order finished, the in-progress page shows its empty-list text.
        assertTrue(textosVisiveis(Pedidos.paginaDaAba(principal, 0)).contains("Nenhum pedido por aqui"));
        RecyclerView finalizados = listaDaAba(principal, 1);
        assertEquals(1, finalizados.getAdapter().getItemCount());
        assertTrue(textosVisiveis(finalizados).contains("ID do pedido: " + pedido.getId()));
    }

    @Test
    public void confirmacaoRecusadaAvisaEOPedidoCanceladoMostraOMotivo() throws Exception {
        MainControllerActivity principal = entraComo("ana@exemplo.com");
        Pedido pedido = fazPedido(principal);
        BackendServer.avancaStatusPedido(pedido.getId(), 1);
        PedidoDetalheFragment detalhe = abreDetalhe(principal);
        // The status becomes -1 only after the detail is open, so the button is still on screen
        // when the server refuses.
        BackendServer.avancaStatusPedido(pedido.getId(), -1);

        confirmaEntrega(detalhe);
        esperaAte(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Não foi possível realizar a confirmação. Aguarde e tente novamente!", ShadowToast.getTextOfLatestToast());
        assertTrue(visivel(detalhe, R.id.pedidoEntregueBt));
        // The refusal leaves the server's delivery time as JSON null.
        assertTrue(pedidoNoServidor(pedido.getId()).get("horario_entregue_usuario").isJsonNull());

        // confirmed again, the user leaves before the refusal comes
        confirmaEntrega(detalhe);
        principal.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The 800 ms give the second, refused request time to come back while the list is on
        // screen.
        espera(800);
        clica(listaDaAba(principal, 0).getChildAt(0).findViewById(R.id.detalhesBt));
        detalhe = detalheAberto(principal);
        // its items open, and stay open when the screen refreshes on coming back to the app
        controle(principal).pause().resume();
        espera(800);
        // The items section opened by reopening the detail must survive the pause/resume refresh.
        assertTrue(visivel(detalhe, R.id.pedidoSecaoAberto));
        assertEquals("Pedido cancelado pelo estabelecimento", texto(detalhe, R.id.previsaoEntrega));
        assertEquals("Alguns dos produtos escolhidos estão faltando", texto(detalhe, R.id.motivoCancelamento));
        assertFalse(visivel(detalhe, R.id.pedidoEntregueBt));
        assertFalse(visivel(detalhe, R.id.ajudaBt));
    }

    /**
     * Taps the delivered button, then the confirm button of the dialog fragment that the detail
     * adds under the tag "AlertDialog". If no fragment has that tag, the lookup gives null and
     * getDialog throws.
     */
    private static void confirmaEntrega(PedidoDetalheFragment detalhe) {
        clica(detalhe.getView().findViewById(R.id.pedidoEntregueBt));
        DialogFragment confirma = (DialogFragment) detalhe.getChildFragmentManager().findFragmentByTag("AlertDialog");
        clica(confirma.getDialog().findViewById(R.id.confirm_button));
    }

    @Test
    public void avaliacaoDoPedidoEntregueChegaAoServidorEASheetNaoVolta() throws Exception {
        MainControllerActivity antes = entraComo("ana@exemplo.com");
        Pedido pedido = fazPedido(antes);
        // Status 3 is what the server held after the delivery confirmation in the other test.
        BackendServer.avancaStatusPedido(pedido.getId(), 3);
        // the phone turns on the order list, and again under the review sheet
        clica(antes.findViewById(R.id.navigation_orders));
        // recreate() rebuilds the activity as a rotation does; get() returns the new instance, and
        // the old reference must not be used after this.
        MainControllerActivity girada = controle(antes).recreate().get();
        espera(300);
        clica(listaDaAba(girada, 0).getChildAt(0).findViewById(R.id.detalhesBt));
        detalheAberto(girada);
        // The second recreation happens while the review sheet is being shown over the detail.
        MainControllerActivity principal = controle(girada).recreate().get();
        esperaAte(() -> principal.getSupportFragmentManager().findFragmentByTag("RealizarAvaliacaoBottomSheet") != null);

        Fragment sheet = principal.getSupportFragmentManager().findFragmentByTag("RealizarAvaliacaoBottomSheet");
        // The RatingBar children are the stars, counted from 0: child 3 gives the 4 and child 2
        // the 3 asserted below.
        clica(((RatingBar) sheet.getView().findViewById(R.id.ratingProduto)).getChildAt(3));
        clica(((RatingBar) sheet.getView().findViewById(R.id.ratingEntrega)).getChildAt(2));
        ((EditText) sheet.getView().findViewById(R.id.editText)).setText("Chegou frio");
        clica(sheet.getView().findViewById(R.id.confirmBt));
        esperaAte(() -> principal.getSupportFragmentManager().findFragmentByTag("RealizarAvaliacaoBottomSheet") == null);
        JsonObject avaliacao = null;
        // Scans every review on the server; the last one for this order wins. If none matches,
        // avaliacao stays null and the next assertion throws.
        for (JsonElement a : JsonParser.parseString(BackendServer.estado()).getAsJsonObject().getAsJsonArray("avaliacoes")) {
            if (a.getAsJsonObject().get("pedido").getAsInt() == pedido.getId()) avaliacao = a.getAsJsonObject();
        }
        assertEquals(4, avaliacao.get("nota_refeicao").getAsInt());
        assertEquals(3, avaliacao.get("nota_entrega").getAsInt());
        assertEquals("Chegou frio", avaliacao.get("comentario").getAsString());

        principal.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        PedidoDetalheFragment detalhe = abreDetalhe(principal);
        assertNull(principal.getSupportFragmentManager().findFragmentByTag("RealizarAvaliacaoBottomSheet"));
        // Reopening the detail shows the review section instead of the sheet.
        assertTrue(visivel(detalhe, R.id.layoutAvaliacao));
    }

    @Test
    public void ajudaLigaParaOEstabelecimentoSoComAPermissao() throws Exception {
        MainControllerActivity principal = entraComo("ana@exemplo.com");
        fazPedido(principal);
        PedidoDetalheFragment detalhe = abreDetalhe(principal);
        ShadowActivity tela = shadowOf(principal);

        // First round denies, second grants. Each round taps help, picks the dialog's first item
        // and answers the permission request.
        for (boolean concede : new boolean[] {false, true}) {
            clica(detalhe.getView().findViewById(R.id.ajudaBt));
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(Manifest.permission.CALL_PHONE, tela.getLastRequestedPermission().requestedPermissions[0]);
            Pedidos.respondePermissao(tela, Manifest.permission.CALL_PHONE, concede);
            // The permission request intent was already taken by respondePermissao, so any other
            // started activity checked here would be a call.
            if (!concede) assertNull(ligacao(tela));
        }
        assertEquals("tel:6332152211", ligacao(tela).getDataString());
    }

    /** The call the screen started since the last look, if any (the system's permission screen aside). */
    private static Intent ligacao(ShadowActivity tela) {
        // Drains the started-activity queue, so a later call only sees intents started after this
        // one.
        for (Intent aberta; (aberta = tela.getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CALL.equals(aberta.getAction())) return aberta;
        }
        return null;
    }

    /**
     * Finds the order by its "pk" in the backend's "pedidos" array. It fails the test with an
     * AssertionError instead of returning null.
     */
    static JsonObject pedidoNoServidor(int id) {
        for (JsonElement p : JsonParser.parseString(BackendServer.estado()).getAsJsonObject().getAsJsonArray("pedidos")) {
            if (p.getAsJsonObject().get("pk").getAsInt() == id) return p.getAsJsonObject();
        }
        throw new AssertionError("pedido " + id + " não está no servidor");
    }
}
