/*
 * Walks the four-step sign-up sheet opened from the sign-in screen: personal data, phone, SMS
 * code, password. One test completes it and checks the new user on the server, the saved session
 * and the name on the profile. The other feeds each step bad input (incomplete masks, a wrong
 * code, mismatched passwords, an e-mail in use) and checks each is refused before finishing with
 * valid data. Both use the Conta helpers to type key by key and wait for each step's slide.
 */
package br.com.lanbero.qfome.conta;

import br.com.lanbero.qfome.TelaTeste;
import static br.com.lanbero.qfome.conta.Conta.abreLogin;
import static br.com.lanbero.qfome.conta.Conta.abrePerfil;
import static br.com.lanbero.qfome.conta.Conta.avanca;
import static br.com.lanbero.qfome.conta.Conta.campo;
import static br.com.lanbero.qfome.conta.Conta.codigoSms;
import static br.com.lanbero.qfome.conta.Conta.digita;
import static br.com.lanbero.qfome.conta.Conta.folha;
import static br.com.lanbero.qfome.conta.Conta.preferencias;
import static br.com.lanbero.qfome.conta.Conta.textoDaJanela;
import static br.com.lanbero.qfome.conta.Conta.usuarioNoServidor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;

import org.junit.Test;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.activities.LoginActivity;
import br.com.lanbero.qfome.activities.MainControllerActivity;

public class CadastroTest extends TelaTeste {

    /**
     * A full 11-digit phone, used both for sign-up and to read back the SMS code.
     */
    private static final String TELEFONE = "63991234567";

    @Test
    public void cadastroEmQuatroPassosComCodigoPorSmsEntraONovoUsuario() {
        MainControllerActivity principal = abrePerfil();
        LoginActivity login = abreLogin(principal);
        View folha = abreCadastro(login);

        preenchePasso1(folha, "fernanda@exemplo.com", "13579246828");
        avanca(folha, "Passo 2 de 4");
        digita(campo(folha, R.id.telefone_edittext), TELEFONE);
        avanca(folha, "Passo 3 de 4");
        // Reads the last code the backend generated for this phone, so the right one is typed.
        digita(campo(folha, R.id.codigo_telefone_edittext), codigoSms(TELEFONE));
        avanca(folha, "Passo 4 de 4");
        digita(campo(folha, R.id.senha_edittext), "minhasenha");
        digita(campo(folha, R.id.confirmar_senha_edittext), "minhasenha");
        clica(folha.findViewById(R.id.botao_next_step));
        // The sign-in screen finishes after a successful sign-up; devolveResultado then hands its
        // result to the main activity.
        esperaAte(login::isFinishing);
        devolveResultado(principal, login);

        // The new user gets pk 6 on the server; usuarioNoServidor returns null when no user has
        // that pk.
        JsonObject novo = usuarioNoServidor(6);
        assertEquals("fernanda@exemplo.com", novo.get("email").getAsString());
        assertEquals("13579246828", novo.get("cpf").getAsString());
        // The birth date typed as "15031995" is stored as those digits alone.
        assertEquals("15031995", novo.get("data_nascimento").getAsString());
        assertEquals(TELEFONE, novo.get("telefone").getAsString());
        assertTrue(novo.get("telefone_validado").getAsBoolean());
        assertEquals(6, preferencias().getInt("ID_USER", -1));
        assertEquals(novo.get("token").getAsString(), preferencias().getString("TOKEN_USER", null));
        assertTrue(textoDa(principal), textoDa(principal).contains("Fernanda Costa"));
    }

    @Test
    public void mascarasIncompletasCodigoErradoSenhasDiferentesEEmailEmUsoSaoRecusados() {
        LoginActivity login = abreLogin(abrePerfil());
        View folha = abreCadastro(login);

        // A 7-digit CPF leaves the mask incomplete, so next keeps step 1 and turns the CPF label
        // red.
        preenchePasso1(folha, "ana@exemplo.com", "1357924");
        clica(folha.findViewById(R.id.botao_next_step));
        espera(800);
        assertPasso(folha, "Passo 1 de 4");
        assertEquals(ContextCompat.getColor(login, R.color.red),
                ((TextView) folha.findViewById(R.id.cpf_edittext_label)).getCurrentTextColor());
        // Appending the missing digits completes the CPF to 13579246828, and the step is accepted.
        digita(campo(folha, R.id.cpf_edittext), "6828");
        avanca(folha, "Passo 2 de 4");

        // An incomplete phone likewise keeps step 2 until the rest is appended.
        digita(campo(folha, R.id.telefone_edittext), "6399123");
        clica(folha.findViewById(R.id.botao_next_step));
        espera(800);
        assertPasso(folha, "Passo 2 de 4");
        digita(campo(folha, R.id.telefone_edittext), "4567");
        avanca(folha, "Passo 3 de 4");

        String certo = codigoSms(TELEFONE);
        // Picks a code sure to differ from the real one.
        digita(campo(folha, R.id.codigo_telefone_edittext), certo.equals("111111") ? "222222" : "111111");
        clica(folha.findViewById(R.id.botao_next_step));
        esperaAte(() -> textoDaJanela(folha).contains("Código informado é inválido"));
        assertPasso(folha, "Passo 3 de 4");
        digita(campo(folha, R.id.codigo_telefone_edittext), certo);
        avanca(folha, "Passo 4 de 4");

        digita(campo(folha, R.id.senha_edittext), "minhasenha");
        digita(campo(folha, R.id.confirmar_senha_edittext), "outrasenha");
        clica(folha.findViewById(R.id.botao_next_step));
        assertTrue(textoDaJanela(folha).contains("As senhas informadas não são iguais"));
        // A password mismatch clears the password field.
        assertEquals("", campo(folha, R.id.senha_edittext).getText().toString());

        digita(campo(folha, R.id.senha_edittext), "minhasenha");
        digita(campo(folha, R.id.confirmar_senha_edittext), "minhasenha");
        clica(folha.findViewById(R.id.botao_next_step));
        esperaAte(() -> textoDaJanela(folha).contains("O e-mail informado já está em uso"));
        espera(800);
        assertPasso(folha, "Passo 1 de 4");
        assertEquals("", campo(folha, R.id.email_edittext).getText().toString());

        // with a free e-mail, "próximo" goes straight back to the password step
        digita(campo(folha, R.id.email_edittext), "ana.nova@exemplo.com");
        // With the other steps already valid, next jumps straight to step 4.
        avanca(folha, "Passo 4 de 4");
        clica(folha.findViewById(R.id.botao_next_step));
        esperaAte(login::isFinishing);
        // The refused attempt created no user, so the new one still takes pk 6.
        assertEquals("ana.nova@exemplo.com", usuarioNoServidor(6).get("email").getAsString());
    }

    /**
     * Taps sign up and returns the sheet's view, on which every step is then driven.
     */
    static View abreCadastro(LoginActivity login) {
        clica(login.findViewById(R.id.botao_cadastrar));
        return folha(login, "cadastroUsuarioBottomSheet").getView();
    }

    /**
     * Fills step 1 with a fixed name and birth date plus the given e-mail and CPF.
     */
    static void preenchePasso1(View folha, String email, String cpf) {
        digita(campo(folha, R.id.nome_edittext), "Fernanda Costa");
        digita(campo(folha, R.id.email_edittext), email);
        digita(campo(folha, R.id.cpf_edittext), cpf);
        digita(campo(folha, R.id.data_nascimento_edittext), "15031995");
    }

    static void assertPasso(View folha, String passo) {
        assertEquals(passo, ((TextView) folha.findViewById(R.id.passos_textview)).getText().toString());
    }
}
