/*
 * Checks how the splash handles a failed first load. With the server down, a dialog that cannot be
 * dismissed offers retry or exit. Retry while the server is still down shows a new dialog, and
 * retry once it is back goes on to the main screen. A stored city whose menu is empty is also
 * treated as a failed load.
 */
package br.com.lanbero.qfome.inicio;

import static br.com.lanbero.qfome.navegacao.Telas.aperta;
import static br.com.lanbero.qfome.navegacao.Telas.dialogo;
import static br.com.lanbero.qfome.navegacao.Telas.mensagem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.Robolectric;

import backend.BackendServer;
import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.TelaTeste;
import br.com.lanbero.qfome.activities.MainControllerActivity;
import br.com.lanbero.qfome.activities.SplashActivity;
import br.com.lanbero.qfome.util.Util;

public class SplashTest extends TelaTeste {

    @Test
    public void semServidorMostraTentarOuSairETentarFuncionaQuandoEleVolta() {
        // A stored city skips the first-run address screen, so the splash goes straight to loading
        // data.
        guardaCidade(1);
        BackendServer.setForaDoAr(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        Dialog erro = dialogo();
        assertEquals(splash.getString(R.string.erro_baixar_dados), mensagem(erro));
        // The error dialog cannot be cancelled, so the user must choose retry or exit.
        assertFalse(shadowOf(erro).isCancelable());
        // The exit choice is on the neutral button, while retry is the positive one.
        assertEquals("Sair", ((androidx.appcompat.app.AlertDialog) erro).getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        aperta(erro, DialogInterface.BUTTON_POSITIVE);
        Dialog deNovo = dialogo();
        // A retry that fails again shows a new dialog object rather than reusing the first one.
        assertNotSame(erro, deNovo);

        BackendServer.setForaDoAr(false);
        aperta(deNovo, DialogInterface.BUTTON_POSITIVE);
        // Once the server is back, the retry succeeds and the splash starts the main activity.
        esperaAte(() -> shadowOf(splash).peekNextStartedActivity() != null);
        MainControllerActivity principal = abreProxima(splash, MainControllerActivity.class);
        esperaAte(() -> textoDa(principal).contains("Pizzaria Bella Massa"));
    }

    @Test
    public void cardapioVazioNaPrimeiraCargaEhFalha() {
        guardaCidade(4); // a city since closed: nothing on its menu
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(splash.getString(R.string.erro_baixar_dados), mensagem(dialogo()));
        // After the failed load the stored menu update date stays empty.
        assertEquals("", Util.getDataAtualizacaoCardapio(splash));
    }
}
