/*
 * Tests signing in with e-mail and password, its refusals, and signing out. Results are judged by
 * the session keys in the shared preferences and by what the profile tab shows.
 */
package br.com.lanbero.qfome.conta;

import br.com.lanbero.qfome.TelaTeste;
import static br.com.lanbero.qfome.conta.Conta.abreLogin;
import static br.com.lanbero.qfome.conta.Conta.abrePerfil;
import static br.com.lanbero.qfome.conta.Conta.entraComo;
import static br.com.lanbero.qfome.conta.Conta.preferencias;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.activities.LoginActivity;
import br.com.lanbero.qfome.activities.MainControllerActivity;
import br.com.lanbero.qfome.fragments.AlertDialog;

public class EntrarTest extends TelaTeste {

    @Test
    public void entraComEmailESenhaGuardaOUsuarioEOTokenEOPerfilMostraONome() {
        MainControllerActivity principal = entraComo("ana@exemplo.com", "senha123");

        SharedPreferences p = preferencias();
        assertTrue(p.getBoolean("LOGGED_USER", false));
        assertEquals(1, p.getInt("ID_USER", -1));
        // The session stores the server's token and the user's id, e-mail and phone.
        assertEquals("token-ana-1", p.getString("TOKEN_USER", null));
        assertEquals("ana@exemplo.com", p.getString("EMAIL_USER", null));
        assertEquals("63991110001", p.getString("PHONE_USER", null));
        assertTrue(principal.findViewById(R.id.nomeUsuario).isShown());
        assertTrue(textoDa(principal), textoDa(principal).contains("Ana Souza"));
        assertFalse(principal.findViewById(R.id.semLoginLayout).isShown());
    }

    @Test
    public void senhaErradaEmailDesconhecidoECamposVaziosNaoEntram() {
        LoginActivity login = abreLogin(abrePerfil());
        // A wrong password, an unknown e-mail and empty fields all end in the same "not found"
        // message.
        String[][] tentativas = {{"ana@exemplo.com", "errada"}, {"ninguem@exemplo.com", "senha123"}, {"", ""}};
        for (String[] t : tentativas) {
            ((EditText) login.findViewById(R.id.email_edittext)).setText(t[0]);
            ((EditText) login.findViewById(R.id.senha_edittext)).setText(t[1]);
            clica(login.findViewById(R.id.botao_entrar));
            // Waits for the progress bar to hide first, so the message checked is the reply to
            // this attempt.
            esperaAte(() -> login.findViewById(R.id.progressbar_entrar).getVisibility() == View.GONE);
            esperaAte(() -> textoDa(login).contains("Usuário não encontrado"));
            // Each refused attempt keeps the sign-in screen open.
            assertFalse(login.isFinishing());
        }
        assertFalse(preferencias().getBoolean("LOGGED_USER", false));
    }

    @Test
    public void sairApagaOUsuarioEOTokenEOPerfilVoltaAoConvite() {
        MainControllerActivity principal = entraComo("bruno@exemplo.com", "senha123");

        clica(principal.findViewById(R.id.sairBt));
        // The confirmation dialog lives under the nav host's current screen, so it is looked up
        // through that screen's child fragment manager.
        AlertDialog dialogo = (AlertDialog) principal.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().getPrimaryNavigationFragment()
                .getChildFragmentManager().findFragmentByTag("AlertDialog");
        clica(dialogo.getDialog().findViewById(R.id.confirm_button));

        SharedPreferences p = preferencias();
        // Signing out removes every session key rather than resetting its value.
        for (String chave : new String[] {"LOGGED_USER", "ID_USER", "TOKEN_USER", "NAME_USER", "EMAIL_USER", "PHONE_USER"}) {
            assertFalse(chave, p.contains(chave));
        }
        assertTrue(principal.findViewById(R.id.semLoginLayout).isShown());
        assertFalse(principal.findViewById(R.id.nomeUsuario).isShown());
        esperaAte(() -> textoDa(principal).contains("Entre na sua conta"));
    }
}
