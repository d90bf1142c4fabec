package br.com.lanbero.qfome.antigas;

import static br.com.lanbero.qfome.antigas.Antigas.iniciaPor;
import static br.com.lanbero.qfome.antigas.Antigas.menu;
import static br.com.lanbero.qfome.antigas.Antigas.snackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;

import backend.BackendServer;
import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.activities.CadastroActivity;
import br.com.lanbero.qfome.util.Util;

/** The one-page sign-up, as BaseActivity.startActivityCadastro(true) opens it (sign-up by e-mail). */
public class CadastroActivityTest extends TelaAntiga {

    private CadastroActivity cadastro;

    private void preenche(String email, String cpf, String senha) {
        ((EditText) cadastro.findViewById(R.id.edtNome)).setText("Fábio Mendes");
        ((EditText) cadastro.findViewById(R.id.edtEmail)).setText(email);
        ((EditText) cadastro.findViewById(R.id.edtTelefone)).setText("63991230000");
        ((EditText) cadastro.findViewById(R.id.edtCpf)).setText(cpf);
        ((EditText) cadastro.findViewById(R.id.edtSenha)).setText(senha);
        menu(cadastro, R.id.action_save);
    }

    @Test
    public void cadastroDeUmaPaginaCriaAContaEEntra() {
        cadastro = iniciaPor(CadastroActivity.class, "startActivityCadastro", true);
        preenche("fabio@exemplo.com", "13579246828", "segredo123");
        esperaAte(cadastro::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(cadastro).getResultCode());
        assertTrue(Util.getPreferences(cadastro).getBoolean("LOGGED_USER", false));
        String estado = BackendServer.estado();
        assertTrue(estado, estado.contains("fabio@exemplo.com") && estado.contains("13579246828"));
    }

    @Test
    public void emailCpfESenhaForaDaRegraSaoRecusados() {
        cadastro = iniciaPor(CadastroActivity.class, "startActivityCadastro", true);
        preenche("fabio@exemplo", "13579246828", "segredo123");
        assertEquals("E-mail inválido", snackbar(cadastro));
        preenche("fabio@exemplo.com", "13579246829", "segredo123");
        assertEquals("CPF inválido", snackbar(cadastro));
        preenche("fabio@exemplo.com", "13579246828", "segredo");
        assertEquals("A senha deve ter pelo menos 8 caracteres", snackbar(cadastro));

        assertFalse(cadastro.isFinishing());
        assertFalse(BackendServer.estado().contains("fabio@exemplo"));
    }
}
