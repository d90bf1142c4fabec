package br.com.lanbero.qfome.antigas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.activities.*;
import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.model.Notificacao;
import br.com.lanbero.qfome.util.Util;

/** The drawer home screen: restaurant list, drawer items and its menu. */
public class MainActivityTest extends TelaAntiga {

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
        TextView nome = gaveta.getHeaderView(0).findViewById(R.id.drawer_name);
        assertTrue(textoDa(main), textoDa(main).contains("Pizzaria Bella Massa") && textoDa(main).contains("Palmas/TO"));
        assertEquals("Ana Souza", nome.getText().toString());

        Menu itens = gaveta.getMenu();
        itens.performIdentifierAction(R.id.nav_cesta, 0);
        assertEquals(".activities.CardapioActivity+cesta", proxima(main));
        itens.performIdentifierAction(R.id.nav_promocoes, 0);
        assertEquals(".activities.PromocoesActivity", proxima(main));
        itens.performIdentifierAction(R.id.nav_pedidos, 0);
        assertEquals(".activities.PedidoActivity", proxima(main));

        itens.performIdentifierAction(R.id.nav_logout, 0);
        confirma();
        assertFalse(Util.getPreferences(main).getBoolean("LOGGED_USER", false));
        assertEquals("QFome", nome.getText().toString());
        assertFalse(itens.findItem(R.id.nav_logout).isVisible());
    }

    @Test
    public void menuMostraNotificacoesComContadorEAbreAjudaSobreOfertasEPrivacidade() {
        abreAppNaCidade(1);
        DataSource banco = DataSource.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        // what the order-status notices store
        for (String aviso : new String[] {"Seu pedido foi aceito", "Seu pedido saiu para entrega"}) {
            banco.saveNotificacao(new Notificacao("Pedido #7", aviso, "https://images.example/media/logos/10.png"));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertTrue(textosVisiveis(toolbar.getMenu().findItem(R.id.action_notification).getActionView()).contains("2"));

        menu(main, R.id.action_notification);
        NotificacoesActivity notificacoes = abreProxima(main, NotificacoesActivity.class);
        assertTrue(textoDa(notificacoes), textoDa(notificacoes).contains("Seu pedido saiu para entrega"));
        menu(main, R.id.action_help);
        assertTrue(textoDa(abreProxima(main, AjudaActivity.class)).contains("Como faço um pedido?"));
        menu(main, R.id.action_politica);
        assertTrue(textoDa(abreProxima(main, PoliticaPrivacidadeActivity.class)).contains("Dados que coletamos"));
        menu(main, R.id.action_about);
        abreProxima(main, AboutActivity.class);
        menu(main, R.id.action_offer);
        abreProxima(main, PromocoesActivity.class);
    }
}
