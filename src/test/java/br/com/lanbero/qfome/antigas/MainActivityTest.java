package br.com.lanbero.qfome.antigas;

import static br.com.lanbero.qfome.antigas.Antigas.entraComo;
import static br.com.lanbero.qfome.antigas.Antigas.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.activities.AboutActivity;
import br.com.lanbero.qfome.activities.AjudaActivity;
import br.com.lanbero.qfome.activities.CardapioActivity;
import br.com.lanbero.qfome.activities.MainActivity;
import br.com.lanbero.qfome.activities.NotificacoesActivity;
import br.com.lanbero.qfome.activities.PedidoActivity;
import br.com.lanbero.qfome.activities.PoliticaPrivacidadeActivity;
import br.com.lanbero.qfome.activities.PromocoesActivity;
import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.model.Notificacao;
import br.com.lanbero.qfome.util.Util;

/** The drawer home screen: restaurant list, drawer items and its menu. */
public class MainActivityTest extends TelaAntiga {

    private static final String LOGO = "https://images.example/media/logos/10.png";

    private static String proxima(MainActivity main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        return intent.getComponent().getShortClassName() + (intent.getBooleanExtra("OPEN_CESTA", false) ? "+cesta" : "");
    }

    @Test
    public void gavetaAbreCestaPromocoesPedidosESaiDaConta() {
        abreAppNaCidade(1);
        entraComo("ana@exemplo.com");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView gaveta = main.findViewById(R.id.nav_view);
        String tela = textoDa(main);
        assertTrue(tela, tela.contains("Pizzaria Bella Massa") && tela.contains("Palmas/TO"));
        assertEquals("Ana Souza", ((TextView) gaveta.getHeaderView(0).findViewById(R.id.drawer_name)).getText().toString());

        Menu itens = gaveta.getMenu();
        itens.performIdentifierAction(R.id.nav_cesta, 0);
        assertEquals(".activities." + CardapioActivity.class.getSimpleName() + "+cesta", proxima(main));
        itens.performIdentifierAction(R.id.nav_promocoes, 0);
        assertEquals(".activities." + PromocoesActivity.class.getSimpleName(), proxima(main));
        itens.performIdentifierAction(R.id.nav_pedidos, 0);
        assertEquals(".activities." + PedidoActivity.class.getSimpleName(), proxima(main));

        itens.performIdentifierAction(R.id.nav_logout, 0);
        clica(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(Util.getPreferences(main).getBoolean("LOGGED_USER", false));
        assertEquals("QFome", ((TextView) gaveta.getHeaderView(0).findViewById(R.id.drawer_name)).getText().toString());
        assertFalse(itens.findItem(R.id.nav_logout).isVisible());
    }

    @Test
    public void menuMostraNotificacoesComContadorEAbreAjudaSobreOfertasEPrivacidade() {
        abreAppNaCidade(1);
        // what the order-status notices store
        DataSource.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
                .saveNotificacao(new Notificacao("Pedido #7", "Seu pedido saiu para entrega", LOGO));
        DataSource.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
                .saveNotificacao(new Notificacao("Pedido #7", "Seu pedido foi aceito", LOGO));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertTrue(textosVisiveis(toolbar.getMenu().findItem(R.id.action_notification).getActionView()).contains("2"));

        menu(main, R.id.action_notification);
        NotificacoesActivity notificacoes = abreProxima(main, NotificacoesActivity.class);
        assertTrue(textoDa(notificacoes), textoDa(notificacoes).contains("Seu pedido saiu para entrega"));

        menu(main, R.id.action_help);
        AjudaActivity ajuda = abreProxima(main, AjudaActivity.class);
        assertTrue(textoDa(ajuda), textoDa(ajuda).contains("Como faço um pedido?"));
        menu(main, R.id.action_politica);
        PoliticaPrivacidadeActivity politica = abreProxima(main, PoliticaPrivacidadeActivity.class);
        assertTrue(textoDa(politica), textoDa(politica).contains("Dados que coletamos"));
        menu(main, R.id.action_about);
        abreProxima(main, AboutActivity.class);
        menu(main, R.id.action_offer);
        abreProxima(main, PromocoesActivity.class);
    }
}
