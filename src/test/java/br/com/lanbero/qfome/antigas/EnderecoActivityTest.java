/*
 * Tests the older address screen with Robolectric. It starts with no stored addresses, opens the
 * add dialog from the floating button and fills the five fields through salva. A save with an
 * empty complement must keep the dialog open with its text, while a full save stores the address
 * for city 1. Tapping the stored row then ends the screen with RESULT_OK and that address's local
 * id in the result.
 */
package br.com.lanbero.qfome.antigas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.activities.EnderecoActivity;
import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.model.endereco.Endereco;

/** The older address list: add an address in its dialog, then pick it. */
public class EnderecoActivityTest extends TelaAntiga {

    /**
     * Sets each field in campos to the value at the same index in valores, then taps the positive
     * button. It returns the latest dialog afterwards, which is the same dialog when the save was
     * refused.
     */
    private static Dialog salva(String complemento) {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        int[] campos = {R.id.edtReferencia, R.id.edtRua, R.id.edtNumero, R.id.edtBairro, R.id.edtComplemento};
        String[] valores = {"Casa", "Rua 7", "45", "Centro", complemento};
        for (int i = 0; i < campos.length; i++) ((EditText) dialogo.findViewById(campos[i])).setText(valores[i]);
        confirma();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void adicionaUmEnderecoCompletoEOEscolhe() {
        abreAppNaCidade(1);
        EnderecoActivity tela = Robolectric.buildActivity(EnderecoActivity.class).setup().get();
        assertTrue(textoDa(tela), textoDa(tela).contains("Você ainda não tem endereços"));

        clica(tela.findViewById(R.id.fab));
        // the dialog's city is the current one alone, with no empty rows to pick
        assertEquals(1, ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.spinnerCidades)).getCount());
        // The complement is required. After this save the dialog is still showing, the typed
        // street is kept and nothing is stored.
        Dialog reaberto = salva("");
        assertTrue(reaberto.isShowing());
        assertEquals("Rua 7", ((EditText) reaberto.findViewById(R.id.edtRua)).getText().toString());
        assertTrue(DataSource.getInstance(tela).getEnderecos().isEmpty());
        salva("Casa amarela");

        Endereco salvo = DataSource.getInstance(tela).getEnderecos().get(0);
        assertEquals("Casa amarela", salvo.getComplemento());
        assertEquals(1, (int) salvo.getCidade().getId());
        clicaLinha(tela.findViewById(R.id.listEnderecos), "Casa");
        assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());
        // The default of 0 only comes back if the extra is missing, so equality with the stored id
        // proves the extra was set.
        assertEquals((int) salvo.getIdLocal(), shadowOf(tela).getResultIntent().getIntExtra("ID_ENDERECO_SELECIONADO", 0));
    }
}
