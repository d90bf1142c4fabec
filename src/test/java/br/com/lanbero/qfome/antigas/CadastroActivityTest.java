/*
 * Each test gets a fresh sign-up screen from abre. salva fills all five fields and presses the
 * save item of the menu. The mask test instead types straight into two fields and reads back the
 * formatted text.
 */
package br.com.lanbero.qfome.antigas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;

import backend.BackendServer;
import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.activities.CadastroActivity;
import br.com.lanbero.qfome.util.Util;

/** The one-page sign-up, as BaseActivity.startActivityCadastro(true) opens it (sign-up by e-mail). */
public class CadastroActivityTest extends TelaAntiga {

    private CadastroActivity cadastro;

    @Before
    public void abre() throws Exception {
        cadastro = iniciaPor(CadastroActivity.class, "startActivityCadastro", true);
    }

    private void salva(String email, String cpf, String senha) {
        // campos and valores line up by index. Only e-mail, CPF and password vary; the name and
        // phone stay fixed.
        int[] campos = {R.id.edtNome, R.id.edtEmail, R.id.edtTelefone, R.id.edtCpf, R.id.edtSenha};
        String[] valores = {"Fábio Mendes", email, "63991230000", cpf, senha};
        for (int i = 0; i < campos.length; i++) ((EditText) cadastro.findViewById(campos[i])).setText(valores[i]);
        menu(cadastro, R.id.action_save);
    }

    @Test
    public void cadastroDeUmaPaginaCriaAContaEEntra() {
        salva("fabio@exemplo.com", "13579246828", "segredo123");
        // Finishing alone proves little. The result code, the logged flag and the CPF are checked
        // next, and the server stores the CPF as digits only.
        esperaAte(cadastro::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(cadastro).getResultCode());
        assertTrue(Util.getPreferences(cadastro).getBoolean("LOGGED_USER", false));
        assertEquals("13579246828", ultimoNoServidor("usuarios").get("cpf").getAsString());
    }

    @Test
    public void cpfETelefoneColadosComUmDigitoAMaisFicamNoLimite() {
        EditText cpf = cadastro.findViewById(R.id.edtCpf), telefone = cadastro.findViewById(R.id.edtTelefone);
        // Twelve digits are pasted where eleven fit, and the mask keeps the first eleven. So
        // 135792468281 becomes 135.792.468-28, and 639912300001 becomes (63) 99123-0000.
        cpf.setText("135792468281");
        telefone.setText("639912300001");
        assertEquals("135.792.468-28", cpf.getText().toString());
        assertEquals("(63) 99123-0000", telefone.getText().toString());
    }

    @Test
    public void emailCpfESenhaForaDaRegraSaoRecusados() {
        // Each case breaks one rule and keeps the others valid: an e-mail with no suffix after the
        // domain, a CPF that differs only in its last check digit, and a 7-character password. The
        // same screen is reused, and each wait looks for its own message.
        salva("fabio@exemplo", "13579246828", "segredo123");
        esperaAte(() -> snackbar(cadastro).equals("E-mail inválido"));
        salva("fabio@exemplo.com", "13579246829", "segredo123");
        esperaAte(() -> snackbar(cadastro).equals("CPF inválido"));
        salva("fabio@exemplo.com", "13579246828", "segredo");
        esperaAte(() -> snackbar(cadastro).equals("A senha deve ter pelo menos 8 caracteres"));

        assertFalse(cadastro.isFinishing());
        // No request with this e-mail reached the server's state.
        assertFalse(BackendServer.estado().contains("fabio@exemplo"));
    }
}
