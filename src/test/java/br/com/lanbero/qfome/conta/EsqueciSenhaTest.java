/*
 * Tests the forgot-password sheet. A too-short e-mail is refused with no request reaching the
 * server, while a valid one starts a recovery recorded for that user, after which the form is
 * hidden.
 */
package br.com.lanbero.qfome.conta;

import br.com.lanbero.qfome.TelaTeste;
import static br.com.lanbero.qfome.conta.Conta.abreLogin;
import static br.com.lanbero.qfome.conta.Conta.abrePerfil;
import static br.com.lanbero.qfome.conta.Conta.folha;
import static br.com.lanbero.qfome.conta.Conta.textoDaJanela;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Test;

import backend.BackendServer;
import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.activities.LoginActivity;

public class EsqueciSenhaTest extends TelaTeste {

    @Test
    public void emailCurtoERecusadoEOValidoIniciaARecuperacao() {
        LoginActivity login = abreLogin(abrePerfil());
        clica(login.findViewById(R.id.esqueci_senha_textview));
        View folha = folha(login, "EsqueciSenhaBottomSheet").getView();
        EditText email = folha.findViewById(R.id.emailField);

        // "a@b" is refused on the device, and no recovery reaches the server.
        email.setText("a@b");
        clica(folha.findViewById(R.id.confirmBt));
        assertTrue(textoDaJanela(folha).contains("E-mail informado é inválido!"));
        assertEquals(0, recuperacoes().size());

        email.setText("carla@exemplo.com");
        clica(folha.findViewById(R.id.confirmBt));
        esperaAte(() -> textoDaJanela(folha).contains("Recuperação iniciada"));
        // Once recovery has started, the field and button are hidden, leaving only the message.
        assertFalse(email.isShown());
        assertFalse(folha.findViewById(R.id.confirmBt).isShown());
        assertEquals(1, recuperacoes().size());
        // The recovery is tied to user 3, the account with that e-mail.
        assertEquals(3, recuperacoes().get(0).getAsJsonObject().get("usuario").getAsInt());
    }

    /**
     * Rereads the server state on each call, so counts taken after an action are current.
     */
    private static JsonArray recuperacoes() {
        return JsonParser.parseString(BackendServer.estado()).getAsJsonObject().getAsJsonArray("recuperacoes_senha");
    }
}
