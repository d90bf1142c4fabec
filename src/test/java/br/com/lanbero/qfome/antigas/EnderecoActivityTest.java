package br.com.lanbero.qfome.antigas;

import static br.com.lanbero.qfome.antigas.Antigas.clicaLinha;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.activities.EnderecoActivity;
import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.model.endereco.Endereco;

/** The older address list: add an address in its dialog, then pick it. */
public class EnderecoActivityTest extends TelaAntiga {

    private static AlertDialog preenche(String complemento) {
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialogo.findViewById(R.id.edtReferencia)).setText("Casa");
        ((EditText) dialogo.findViewById(R.id.edtRua)).setText("Rua 7");
        ((EditText) dialogo.findViewById(R.id.edtNumero)).setText("45");
        ((EditText) dialogo.findViewById(R.id.edtBairro)).setText("Centro");
        ((EditText) dialogo.findViewById(R.id.edtComplemento)).setText(complemento);
        clica(dialogo.getButton(DialogInterface.BUTTON_POSITIVE));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void adicionaUmEnderecoCompletoEOEscolhe() {
        abreAppNaCidade(1);
        EnderecoActivity tela = Robolectric.buildActivity(EnderecoActivity.class).setup().get();
        assertTrue(textoDa(tela).contains("Você ainda não tem endereços"));

        clica(tela.findViewById(R.id.fab));
        AlertDialog reaberto = preenche("");
        assertTrue(reaberto.isShowing());
        assertEquals("Rua 7", ((EditText) reaberto.findViewById(R.id.edtRua)).getText().toString());
        preenche("Casa amarela");

        Endereco salvo = DataSource.getInstance(tela).getEnderecos().get(0);
        assertEquals("Rua 7", salvo.getRua());
        assertEquals(1, (int) salvo.getCidade().getId());
        clicaLinha(tela.findViewById(R.id.listEnderecos), "Casa");
        assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());
        assertEquals((int) salvo.getIdLocal(), shadowOf(tela).getResultIntent().getIntExtra("ID_ENDERECO_SELECIONADO", 0));
    }
}
