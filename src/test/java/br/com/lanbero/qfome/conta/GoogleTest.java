/*
 * Tests Google sign-in from the login screen under Robolectric, for an account the server already
 * knows and for a new one that must register. Each test opens the profile and then the login
 * activity from it. It feeds in a sign-in result with escolheContaGoogle, waits for the login
 * activity to finish, and hands its result back to the main activity before checking the stored
 * preferences and the screen text. escolheContaGoogle checks that the tap launched the
 * GOOGLE_SIGN_IN request and answers it with a success result. It then drains the main looper so
 * the app's result handler has run before the test continues.
 */
package br.com.lanbero.qfome.conta;

import br.com.lanbero.qfome.TelaTeste;
import static br.com.lanbero.qfome.conta.Conta.abreLogin;
import static br.com.lanbero.qfome.conta.Conta.abrePerfil;
import static br.com.lanbero.qfome.conta.Conta.apagaEDigita;
import static br.com.lanbero.qfome.conta.Conta.avanca;
import static br.com.lanbero.qfome.conta.Conta.campo;
import static br.com.lanbero.qfome.conta.Conta.codigoSms;
import static br.com.lanbero.qfome.conta.Conta.digita;
import static br.com.lanbero.qfome.conta.Conta.folha;
import static br.com.lanbero.qfome.conta.Conta.preferencias;
import static br.com.lanbero.qfome.conta.Conta.usuarioNoServidor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.gson.JsonObject;

import org.junit.Test;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.activities.LoginActivity;
import br.com.lanbero.qfome.activities.MainControllerActivity;

/**
 * The sign-in screen is Google Play services' own: the test taps "Continuar com o Google", and hands
 * the app the result that screen returns for the chosen account, as the system would.
 */
public class GoogleTest extends TelaTeste {

    @Test
    public void contaGoogleConhecidaEntra() {
        MainControllerActivity principal = abrePerfil();
        LoginActivity login = abreLogin(principal);

        // The later assertions expect user id 4, its token and this same social id in the
        // preferences, so the server side must already link this Google id to a user.
        escolheContaGoogle(login, "104400000000000000004", "Diego Alves", "diego@exemplo.com");
        // The result is handed back only once the login activity is finishing, which is after it
        // has set the result that the profile reads.
        esperaAte(login::isFinishing);
        devolveResultado(principal, login);

        // The defaults -1 and null make a key that was never written fail the assertion instead of
        // matching by accident.
        assertEquals(4, preferencias().getInt("ID_USER", -1));
        assertEquals("token-diego-4", preferencias().getString("TOKEN_USER", null));
        assertEquals("104400000000000000004", preferencias().getString("ID_SOCIAL_NETWORK", null));
        // Passing the screen text as the assertion message shows what the screen held when the
        // name is missing.
        assertTrue(textoDa(principal), textoDa(principal).contains("Diego Alves"));
    }

    @Test
    public void contaGoogleNovaAbreOCadastroPreenchidoSemOPassoDaSenha() {
        MainControllerActivity principal = abrePerfil();
        LoginActivity antes = abreLogin(principal);
        escolheContaGoogle(antes, "104400000000000000099", "Gabriel Nunes", "ana@exemplo.com");
        // The registration sheet appears asynchronously after the result, so the test polls for
        // its tag before turning the phone.
        esperaAte(() -> folha(antes, "cadastroUsuarioBottomSheet") != null);
        // turning the phone closes the sheet, which lost the account; choosing it again opens it
        LoginActivity login = controle(antes).recreate().get();
        // The recreated activity must hold no sheet under that tag, which confirms it was not
        // restored.
        assertNull(folha(login, "cadastroUsuarioBottomSheet"));

        escolheContaGoogle(login, "104400000000000000099", "Gabriel Nunes", "ana@exemplo.com");
        esperaAte(() -> folha(login, "cadastroUsuarioBottomSheet") != null);
        View folha = folha(login, "cadastroUsuarioBottomSheet").getView();
        // The sheet's name and e-mail fields must be prefilled from the Google account passed to
        // escolheContaGoogle.
        assertEquals("Gabriel Nunes", campo(folha, R.id.nome_edittext).getText().toString());
        assertEquals("ana@exemplo.com", campo(folha, R.id.email_edittext).getText().toString());

        digita(campo(folha, R.id.cpf_edittext), "13579246828");
        digita(campo(folha, R.id.data_nascimento_edittext), "01021990");
        avanca(folha, "Passo 2 de 3");
        digita(campo(folha, R.id.telefone_edittext), "63998887777");
        avanca(folha, "Passo 3 de 3");
        // The SMS code is looked up for the same phone number typed on step 2, so this line only
        // passes when the number and the code agree.
        digita(campo(folha, R.id.codigo_telefone_edittext), codigoSms("63998887777"));
        // the e-mail has an account already: step 1 again, then steps 2 and 3 (no password step)
        avanca(folha, "Passo 1 de 3");
        // The step-three layout stays hidden while step 1 is shown again, which shows the sheet
        // dropped that step for a Google account.
        assertFalse(folha.findViewById(R.id.third_steps_layout).isShown());
        // Replacing the taken e-mail with an unused one lets registration go through on the second
        // pass.
        digita(campo(folha, R.id.email_edittext), "gabriel@exemplo.com");
        avanca(folha, "Passo 2 de 3");
        avanca(folha, "Passo 3 de 3");
        // apagaEDigita clears the field first, because it still holds the code typed on the first
        // pass.
        apagaEDigita(campo(folha, R.id.codigo_telefone_edittext), codigoSms("63998887777"));
        clica(folha.findViewById(R.id.botao_next_step));
        esperaAte(login::isFinishing);
        devolveResultado(principal, login);

        // User 6 on the server is the account this registration created, so it must carry the
        // Google id and the corrected e-mail, not the one from the account.
        JsonObject novo = usuarioNoServidor(6);
        assertEquals("104400000000000000099", novo.get("id_social").getAsString());
        assertEquals("gabriel@exemplo.com", novo.get("email").getAsString());
        assertEquals(6, preferencias().getInt("ID_USER", -1));
        assertTrue(textoDa(principal), textoDa(principal).contains("Gabriel Nunes"));
    }

    /** Taps the Google button, then returns the Google sign-in screen's result for that account. */
    private static void escolheContaGoogle(LoginActivity login, String id, String nome, String email) {
        clica(login.findViewById(R.id.botao_google));
        // getNextStartedActivity takes the intent off the shadow's queue, so each tap is matched
        // to the one request it launched.
        Intent pedido = shadowOf(login).getNextStartedActivity();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", pedido.getAction());

        // the account as play-services-base 17 reads it back from its stored JSON form (GoogleSignInAccount.zaa)
        GoogleSignInAccount conta;
        try {
            // The account is built from the JSON form it is stored in, with the id, e-mail and
            // name that the test asserts on later.
            conta = GoogleSignInAccount.zaa("{\"id\":\"" + id + "\",\"email\":\"" + email + "\",\"displayName\":\"" + nome
                    + "\",\"expirationTime\":\"4102444800\",\"obfuscatedIdentifier\":\"" + id + "\",\"grantedScopes\":[\"email\"]}");
        } catch (org.json.JSONException e) {
            // A parse failure becomes a test failure, so the checked exception does not have to be
            // declared on every test.
            throw new AssertionError(e);
        }
        Intent resultado = new Intent();
        // The account and the status go under the extra keys the sign-in client reads the result
        // from, so the app sees a successful sign-in.
        resultado.putExtra("googleSignInAccount", conta);
        resultado.putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        // receiveResult delivers the result to the login activity for the request it started, the
        // way the system returns from another activity.
        shadowOf(login).receiveResult(pedido, Activity.RESULT_OK, resultado);
        // Idling the main looper runs the work the result handler posted before the caller starts
        // waiting or asserting.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
