/*
 * Signs in as ana, opens profile editing and changes name, phone and birth date through one shared
 * text field. For each it checks the rejected input, the value shown and the value on the server.
 * mostra waits for the data screen to show each value before the next step begins.
 */
package br.com.lanbero.qfome.conta;

import br.com.lanbero.qfome.TelaTeste;
import static br.com.lanbero.qfome.conta.Conta.apagaEDigita;
import static br.com.lanbero.qfome.conta.Conta.codigoSms;
import static br.com.lanbero.qfome.conta.Conta.digita;
import static br.com.lanbero.qfome.conta.Conta.entraComo;
import static br.com.lanbero.qfome.conta.Conta.preferencias;
import static br.com.lanbero.qfome.conta.Conta.usuarioNoServidor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.activities.MainControllerActivity;

public class EditarPerfilTest extends TelaTeste {

    @Test
    public void mudaNomeTelefoneComCodigoEDataDeNascimento() {
        MainControllerActivity p = entraComo("ana@exemplo.com", "senha123");
        clica(p.findViewById(R.id.btEditarPerfil));
        mostra(p, R.id.nomeValue, "Ana Souza");
        // The phone is shown masked and the date with slashes, while the server keeps digits only.
        assertEquals("(63) 99111-0001", texto(p, R.id.telefoneValue));
        assertEquals("15/03/1990", texto(p, R.id.dataNascimentoValue));

        clica(p.findViewById(R.id.nomeBt));
        assertEquals("Ana Souza", campo(p).getText().toString());
        // "Al" is refused, and its error must appear before a valid name is tried.
        apagaEDigita(campo(p), "Al");
        clica(p.findViewById(R.id.salvarBt));
        esperaAte(() -> textoDa(p).contains("Insira um nome válido!"));
        apagaEDigita(campo(p), "Ana Maria Souza");
        clica(p.findViewById(R.id.salvarBt));
        mostra(p, R.id.nomeValue, "Ana Maria Souza");
        assertEquals("Ana Maria Souza", usuarioNoServidor(1).get("nome").getAsString());
        // The new name also lands in the local preferences.
        assertEquals("Ana Maria Souza", preferencias().getString("NAME_USER", null));

        clica(p.findViewById(R.id.telefoneBt));
        assertEquals("(63) 99111-0001", campo(p).getText().toString());
        apagaEDigita(campo(p), "63981112222");
        clica(p.findViewById(R.id.salvarBt));
        // Saving a new phone turns the same field into a confirmation-code step.
        esperaAte(() -> "Código de confirmação".equals(texto(p, R.id.tituloSecondario)));
        // Types a code sure to differ from the one sent, to see it refused.
        digita(campo(p), codigoSms("63981112222").equals("111111") ? "222222" : "111111");
        clica(p.findViewById(R.id.salvarBt));
        esperaAte(() -> textoDa(p).contains("O código informado não é o mesmo que enviamos"));
        apagaEDigita(campo(p), codigoSms("63981112222"));
        clica(p.findViewById(R.id.salvarBt));
        mostra(p, R.id.telefoneValue, "(63) 98111-2222");
        assertEquals("63981112222", usuarioNoServidor(1).get("telefone").getAsString());

        clica(p.findViewById(R.id.dataNascimentoBt));
        // "0506" is an incomplete date and is refused; appending "1992" then completes it to
        // 05/06/1992.
        apagaEDigita(campo(p), "0506");
        clica(p.findViewById(R.id.salvarBt));
        esperaAte(() -> textoDa(p).contains("Insira uma data de nascimento válida!"));
        digita(campo(p), "1992");
        clica(p.findViewById(R.id.salvarBt));
        mostra(p, R.id.dataNascimentoValue, "05/06/1992");
        assertEquals("05061992", usuarioNoServidor(1).get("data_nascimento").getAsString());
    }

    /**
     * Every edit step reuses this one field.
     */
    private static EditText campo(MainControllerActivity p) {
        return p.findViewById(R.id.campoTexto);
    }

    /**
     * Returns null when the view isn't present, so waits can poll while the screen changes.
     */
    private static String texto(MainControllerActivity p, int id) {
        TextView v = p.findViewById(id);
        return v == null ? null : v.getText().toString();
    }

    /** Waits for the profile data screen to show the value, as loaded from the server. */
    private static void mostra(MainControllerActivity p, int id, String valor) {
        // Checks presence and visibility first, so a missing or hidden view never matches.
        esperaAte(() -> p.findViewById(id) != null && p.findViewById(id).isShown() && valor.equals(texto(p, id)));
    }
}
