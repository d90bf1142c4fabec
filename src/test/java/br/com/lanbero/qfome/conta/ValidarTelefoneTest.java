/*
 * Walks a signed-in user with an unvalidated phone through the sheet that asks for phone and birth
 * date, and then for the SMS code. The test signs in as user 3 and opens the app in city 1. It
 * rotates once, then fills step one, first without and then with a birth date. It enters a wrong
 * code, goes back to step one and ends with the right code, checking the server record along the
 * way. passo waits until the sheet under TAG shows a view other than the one before, so each
 * step's views are read only after the sheet has moved on.
 */
package br.com.lanbero.qfome.conta;

import br.com.lanbero.qfome.TelaTeste;
import static br.com.lanbero.qfome.conta.Conta.codigoSms;
import static br.com.lanbero.qfome.conta.Conta.digita;
import static br.com.lanbero.qfome.conta.Conta.entraComo;
import static br.com.lanbero.qfome.conta.Conta.folha;
import static br.com.lanbero.qfome.conta.Conta.textoDaJanela;
import static br.com.lanbero.qfome.conta.Conta.usuarioNoServidor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.activities.MainControllerActivity;

/** A signed-in user whose phone is not validated (Carla) is asked for phone and birth date at start, then for the SMS code. */
public class ValidarTelefoneTest extends TelaTeste {

    /**
     * Fragment tag of the sheet, used by passo and by the final check that the sheet has gone.
     */
    private static final String TAG = "ValidarTelefoneDataNascimentoBottomSheet";

    @Test
    public void naAberturaPedeTelefoneEDataDepoisOCodigoEValidaOTelefone() {
        entraComo("carla@exemplo.com", "senha123");
        MainControllerActivity antes = abreAppNaCidade(1);
        // With null as the previous view, any shown sheet counts, so this waits only for its first
        // appearance before rotating.
        passo(antes, null);
        // turning the phone closes the sheet, which lost its callbacks; the start asks again
        MainControllerActivity principal = controle(antes).recreate().get();

        View passo1 = passo(principal, null);
        // The phone field is filled asynchronously from the user's record in formatted form, so
        // the test waits for the exact text.
        esperaAte(() -> "(63) 99111-0003".equals(((EditText) passo1.findViewById(R.id.telefoneInput)).getText().toString()));
        assertTrue(textoDaJanela(passo1).contains("Confirme seu telefone e sua data de nascimento"));
        // Confirming with the birth date still empty must be refused with the invalid-data message
        // and leave the step in place.
        clica(passo1.findViewById(R.id.confirmBt));
        assertTrue(textoDaJanela(passo1).contains("Os dados informados não são válidos"));
        digita(passo1.findViewById(R.id.dataNascimentoInput), "20071990");
        clica(passo1.findViewById(R.id.confirmBt));

        // Passing passo1 makes passo wait for a different view, which is the code step.
        View passo2 = passo(principal, passo1);
        assertTrue(textoDaJanela(passo2).contains("Insira o código recebido por SMS"));
        // The birth date already reaches the server at this point, before any code is checked.
        assertEquals("20071990", usuarioNoServidor(3).get("data_nascimento").getAsString());
        String codigo = codigoSms("63991110003");
        // The typed code always differs from the real one: if the real code is 111111 the test
        // types 222222, otherwise 111111.
        digita(passo2.findViewById(R.id.codigoInput), codigo.equals("111111") ? "222222" : "111111");
        clica(passo2.findViewById(R.id.confirmBt));
        esperaAte(() -> textoDaJanela(passo2).contains("O código informado é inválido"));
        // The wrong code must leave telefone_validado false on the server.
        assertFalse(usuarioNoServidor(3).get("telefone_validado").getAsBoolean());

        // back goes to the first step again, which sends a new code
        clica(passo2.findViewById(R.id.btVoltar));
        View denovo = passo(principal, passo2);
        // The returned step shows the birth-date field again, so the data step and not the code
        // step is on screen.
        assertTrue(denovo.findViewById(R.id.dataNascimentoInput).isShown());
        digita(denovo.findViewById(R.id.dataNascimentoInput), "20071990");
        clica(denovo.findViewById(R.id.confirmBt));
        View ultimo = passo(principal, denovo);
        // This time the code is the one the server holds for the phone, so validation succeeds.
        digita(ultimo.findViewById(R.id.codigoInput), codigoSms("63991110003"));
        clica(ultimo.findViewById(R.id.confirmBt));
        esperaAte(() -> usuarioNoServidor(3).get("telefone_validado").getAsBoolean());
        // Once validated, the sheet is dismissed and no fragment stays under the tag.
        esperaAte(() -> folha(principal, TAG) == null);
    }

    /** The sheet showing now, once it is another than the one before. */
    private static View passo(MainControllerActivity principal, View anterior) {
        // A view is accepted only if it exists, is a different object from the previous step's
        // view and is shown. This stops the caller from reading a stale view while the sheet
        // changes.
        esperaAte(() -> {
            Fragment f = folha(principal, TAG);
            return f != null && f.getView() != null && f.getView() != anterior && f.getView().isShown();
        });
        return folha(principal, TAG).getView();
    }
}
