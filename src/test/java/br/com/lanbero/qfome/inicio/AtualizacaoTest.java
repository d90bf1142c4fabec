/*
 * Checks the update prompt shown on opening the app when the backend reports a newer app version.
 * The first test sets a critical version and expects a dialog that cannot be dismissed, whose
 * positive button opens the store page for the package. The second test checks that a version
 * component with more digits still counts as newer.
 */
package br.com.lanbero.qfome.inicio;

import static br.com.lanbero.qfome.navegacao.Telas.aperta;
import static br.com.lanbero.qfome.navegacao.Telas.dialogo;
import static br.com.lanbero.qfome.navegacao.Telas.mensagem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;

import backend.BackendServer;
import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.TelaTeste;
import br.com.lanbero.qfome.activities.MainControllerActivity;

public class AtualizacaoTest extends TelaTeste {

    @Test
    public void versaoNovaCriticaPedeAtualizarEAbreALoja() {
        // The second argument picks the kind of update: 1 here brings the critical message, and 0
        // in the next test brings the normal one.
        BackendServer.setVersaoApp("2.8.0", 1);
        MainControllerActivity principal = abreAppNaCidade(1);

        Dialog aviso = dialogo();
        assertEquals(principal.getString(R.string.atualizacao_app_critico), mensagem(aviso));
        // The critical dialog cannot be cancelled, so the user can leave it only through its
        // buttons.
        assertFalse(shadowOf(aviso).isCancelable());
        aperta(aviso, DialogInterface.BUTTON_POSITIVE);
        // The store link is the next activity started from the main screen, a VIEW intent with a
        // market URI for this package.
        Intent loja = shadowOf(principal).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, loja.getAction());
        assertEquals("market://details?id=br.com.lanbero.qfome", loja.getDataString());
    }

    @Test
    public void versaoComMaisAlgarismosTambemEhNova() {
        // The check only passes if 10 is compared as a number: compared as text, "2.10.0" sorts
        // before "2.8.0".
        BackendServer.setVersaoApp("2.10.0", 0);
        MainControllerActivity principal = abreAppNaCidade(1);
        assertEquals(principal.getString(R.string.atualizacao_app), mensagem(dialogo()));
    }
}
