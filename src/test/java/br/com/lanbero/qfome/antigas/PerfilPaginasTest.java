/*
 * Tests the profile tab's pages. perfil opens the app in city 1, selects the profile item of the
 * bottom navigation and waits 300 ms. The about test checks the version text and that only the
 * fifth tap on the credit shows a toast and turns on RESTRICTED_MODE. The other test opens help,
 * goes back, then opens the privacy policy, both inside the same main screen.
 */
package br.com.lanbero.qfome.antigas;

import static org.junit.Assert.*;

import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.activities.AboutActivity;
import br.com.lanbero.qfome.activities.MainControllerActivity;
import br.com.lanbero.qfome.util.Util;

/** The profile's pages: about (with restricted mode), help and privacy policy. */
public class PerfilPaginasTest extends TelaAntiga {

    private MainControllerActivity perfil() {
        MainControllerActivity principal = abreAppNaCidade(1);
        ((BottomNavigationView) principal.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_perfil);
        espera(300);
        return principal;
    }

    @Test
    public void sobreMostraAVersaoECincoToquesNoCreditoLigamOModoRestrito() {
        MainControllerActivity principal = perfil();
        clica(principal.findViewById(R.id.sobreBt));
        AboutActivity sobre = abreProxima(principal, AboutActivity.class);
        assertTrue(textoDa(sobre), textoDa(sobre).contains("Versão 2.7.4"));

        View credito = sobre.findViewById(R.id.developed_by);
        // After four taps there is still no toast and the flag is false. The fifth tap shows the
        // toast and sets the flag.
        for (int i = 0; i < 4; i++) clica(credito);
        assertNull(ShadowToast.getLatestToast());
        assertFalse(Util.getPreferences(sobre).getBoolean("RESTRICTED_MODE", false));
        clica(credito);
        assertEquals("Modo restrito ativado", ShadowToast.getTextOfLatestToast());
        assertTrue(Util.getPreferences(sobre).getBoolean("RESTRICTED_MODE", false));
    }

    @Test
    public void perfilAbreAjudaEPoliticaDePrivacidade() {
        MainControllerActivity principal = perfil();
        clica(principal.findViewById(R.id.ajudaBt));
        espera(300);
        assertTrue(textoDa(principal), textoDa(principal).contains("Como faço um pedido?"));

        // Back returns to the profile page, so privacidadeBt can be found again in the same
        // activity.
        principal.onBackPressed();
        espera(300);
        clica(principal.findViewById(R.id.privacidadeBt));
        espera(300);
        assertTrue(textoDa(principal), textoDa(principal).contains("Dados que coletamos"));
    }
}
