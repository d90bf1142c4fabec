/*
 * Checks how the app follows an order's status. After the server moves the order on, firing the
 * alarm stores the new status, posts one notification, refreshes an open order detail and shows
 * the bell. Firing again with no change adds nothing. The second test checks that notices are
 * listed newest first, that a tap marks one read and hides the bell, and that each system
 * notification opens the order with the order list underneath. Notifications are read from
 * Robolectric's shadow NotificationManager.
 */
package br.com.lanbero.qfome.pedido;

import static br.com.lanbero.qfome.pedido.Pedidos.abreDetalhe;
import static br.com.lanbero.qfome.pedido.Pedidos.detalheAberto;
import static br.com.lanbero.qfome.pedido.Pedidos.disparaAlarme;
import static br.com.lanbero.qfome.pedido.Pedidos.entraComo;
import static br.com.lanbero.qfome.pedido.Pedidos.fazPedido;
import static br.com.lanbero.qfome.pedido.Pedidos.telaAtual;
import static br.com.lanbero.qfome.pedido.Pedidos.texto;
import static br.com.lanbero.qfome.pedido.Pedidos.visivel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.TelaTeste;
import br.com.lanbero.qfome.activities.MainControllerActivity;
import br.com.lanbero.qfome.activities.ui.pedido.PedidoDetalheFragment;
import br.com.lanbero.qfome.activities.ui.pedido.PedidoFragment;
import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.model.pedido.Pedido;

public class AvisoDeStatusTest extends TelaTeste {

    @Test
    public void alarmeGuardaONovoStatusAvisaUmaVezEAtualizaODetalheAberto() throws Exception {
        MainControllerActivity principal = entraComo("ana@exemplo.com");
        Pedido pedido = fazPedido(principal);
        PedidoDetalheFragment detalhe = abreDetalhe(principal);
        // Before any status change, the delivered button on the detail is hidden.
        assertFalse(visivel(detalhe, R.id.pedidoEntregueBt));

        // The status changes only on the server. Nothing in the app changes until the alarm fires.
        BackendServer.avancaStatusPedido(pedido.getId(), 1);
        disparaAlarme(principal);
        // The new status has been written to the local order.
        assertEquals(1, DataSource.getInstance(principal).getPedido(pedido.getId()).getStatusPedido().getStatus());
        List<Notification> avisos = avisos();
        assertEquals(1, avisos.size());
        assertEquals("Pedido #" + pedido.getId() + " - Hamburgueria do Zé", avisos.get(0).extras.getString(Notification.EXTRA_TITLE));
        // Status 1 is shown as "Na cozinha" in the notification text.
        assertEquals("Na cozinha", avisos.get(0).extras.getString(Notification.EXTRA_TEXT));
        // the open detail refreshed itself, and the bell shows the unread notice
        assertFalse(texto(detalhe, R.id.horaAceitoEstabelecimento).isEmpty());
        assertTrue(visivel(detalhe, R.id.pedidoEntregueBt));
        // secondaryActionBt is the bell, which is visible while a notice is unread.
        assertEquals(View.VISIBLE, principal.findViewById(R.id.secondaryActionBt).getVisibility());

        // A second alarm with the status unchanged must post no second notification and store no
        // second notice.
        disparaAlarme(principal);
        assertEquals(1, avisos().size());
        assertEquals(1, DataSource.getInstance(principal).getNotificacoes(false).size());
    }

    @Test
    public void notificacoesMaisNovasPrimeiroETocarNoAvisoAbreOPedido() throws Exception {
        MainControllerActivity principal = entraComo("ana@exemplo.com");
        Pedido pedido = fazPedido(principal);
        BackendServer.avancaStatusPedido(pedido.getId(), 1);
        disparaAlarme(principal);
        // The two notices are stored a second apart, so the newest-first order has distinct times
        // to sort on.
        espera(1000);
        BackendServer.avancaStatusPedido(pedido.getId(), 2);
        disparaAlarme(principal);

        clica(principal.findViewById(R.id.secondaryActionBt));
        RecyclerView lista = telaAtual(principal).getView().findViewById(R.id.listNotificacoes);
        // Laying the list out at 1000 by 3000 px gives it room for both rows, so getChildCount
        // reflects every notice.
        lista.measure(0, 0);
        lista.layout(0, 0, 1000, 3000);
        assertEquals(2, lista.getChildCount());
        assertEquals("Saiu para entrega", ((android.widget.TextView) lista.getChildAt(0).findViewById(R.id.descricao_item)).getText().toString());
        assertEquals("Na cozinha", ((android.widget.TextView) lista.getChildAt(1).findViewById(R.id.descricao_item)).getText().toString());
        View linha = lista.getChildAt(0).findViewById(R.id.item_lanche);
        // An unread notice is drawn fully opaque. Once tapped, it is dimmed to 0.65.
        assertEquals(1f, linha.getAlpha(), 0.01);
        clica(linha);
        assertEquals(0.65f, linha.getAlpha(), 0.01);
        espera(1200);
        // After the wait, no unread notice is left, so the bell is gone.
        assertEquals(View.GONE, principal.findViewById(R.id.secondaryActionBt).getVisibility());

        // each notice opens the order, the older one too; back from there is the order list
        for (Notification aviso : avisos()) {
            // Sending the PendingIntent makes Robolectric record the activity intent it would
            // start. The next lines build a new main activity from that intent.
            aviso.contentIntent.send();
            Intent toque = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            MainControllerActivity aberta = Robolectric.buildActivity(MainControllerActivity.class, toque).setup().get();
            PedidoDetalheFragment detalhe = detalheAberto(aberta);
            assertEquals("ID do pedido: " + pedido.getId(), texto(detalhe, R.id.idPedido));
            aberta.onBackPressed();
            espera(500);
            // Back from a detail opened by a notice shows the order list, not the home screen.
            assertTrue(telaAtual(aberta) instanceof PedidoFragment);
        }
    }

    /**
     * Every notification posted so far in the test, in the shadow manager's order.
     */
    private static List<Notification> avisos() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }
}
