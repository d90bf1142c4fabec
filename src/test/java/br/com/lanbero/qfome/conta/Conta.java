package br.com.lanbero.qfome.conta;

import static br.com.lanbero.qfome.TelaTeste.abreAppNaCidade;
import static br.com.lanbero.qfome.TelaTeste.abreProxima;
import static br.com.lanbero.qfome.TelaTeste.clica;
import static br.com.lanbero.qfome.TelaTeste.entra;
import static br.com.lanbero.qfome.TelaTeste.espera;
import static br.com.lanbero.qfome.TelaTeste.esperaAte;
import static br.com.lanbero.qfome.TelaTeste.textosVisiveis;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.activities.LoginActivity;
import br.com.lanbero.qfome.activities.MainControllerActivity;
import br.com.lanbero.qfome.util.Util;

/** Shared steps of the account tests. */
final class Conta {

    private Conta() {
    }

    /** The app started in Palmas, on the profile tab. */
    static MainControllerActivity abrePerfil() {
        MainControllerActivity principal = abreAppNaCidade(1);
        clica(principal.findViewById(R.id.navigation_perfil));
        return principal;
    }

    /** Profile → "Entrar": the sign-in screen. */
    static LoginActivity abreLogin(MainControllerActivity principal) {
        clica(principal.findViewById(R.id.loginBt));
        return abreProxima(principal, LoginActivity.class);
    }

    /** The app on the profile tab, signed in with e-mail and password through the sign-in screen. */
    static MainControllerActivity entraComo(String email, String senha) {
        MainControllerActivity principal = abrePerfil();
        clica(principal.findViewById(R.id.loginBt));
        entra(principal, email, senha);
        return principal;
    }

    static SharedPreferences preferencias() {
        return Util.getPreferences(RuntimeEnvironment.getApplication());
    }

    /** Types the text key by key at the end of the field, as the keyboard does. */
    static void digita(EditText campo, String texto) {
        campo.requestFocus();
        for (char c : texto.toCharArray()) {
            campo.getText().append(c);
        }
        espera(50);
    }

    static void apagaEDigita(EditText campo, String texto) {
        campo.getText().clear();
        digita(campo, texto);
    }

    static Fragment folha(FragmentActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** What the user sees in the window holding the view (a bottom sheet has its own). */
    static String textoDaJanela(View view) {
        return String.join(" | ", textosVisiveis(view.getRootView()));
    }

    static JsonObject usuarioNoServidor(int pk) {
        for (JsonElement u : JsonParser.parseString(BackendServer.estado()).getAsJsonObject().getAsJsonArray("usuarios")) {
            if (u.getAsJsonObject().get("pk").getAsInt() == pk) return u.getAsJsonObject();
        }
        return null;
    }

    static String codigoSms(String telefone) {
        return BackendServer.ultimoCodigoSms(telefone);
    }

    static EditText campo(View folha, int id) {
        return folha.findViewById(id);
    }

    /** Taps "próximo" and waits for the step (and its sliding animation). */
    static void avanca(View folha, String passo) {
        clica(folha.findViewById(R.id.botao_next_step));
        esperaAte(() -> passo.equals(((TextView) folha.findViewById(R.id.passos_textview)).getText().toString()));
        espera(800);
    }
}
