package br.com.lanbero.qfome.antigas;

import static br.com.lanbero.qfome.antigas.Antigas.clicaLinha;
import static br.com.lanbero.qfome.antigas.Antigas.iniciaPor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.activities.CardapioActivity;
import br.com.lanbero.qfome.activities.PromocoesActivity;

/** Today's promotions by menu section, as BaseActivity.startActivityPromocoes opens them. */
public class PromocoesActivityTest extends TelaAntiga {

    @Test
    public void promocaoMostraPrecoPrecoAntigoEValidadeEAbreSeuRestaurante() {
        abreAppNaCidade(1);
        PromocoesActivity promocoes = iniciaPor(PromocoesActivity.class, "startActivityPromocoes");
        assertTrue(textoDa(promocoes), textoDa(promocoes).contains("Refrigerante lata"));

        clicaLinha(promocoes.findViewById(R.id.listPromocoes), "Refrigerante lata");
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Hamburgueria do Zé", texto(dialogo, R.id.nomeEstabelecimentoDialog));
        assertEquals("R$ 4,50", texto(dialogo, R.id.preco_item));
        assertEquals("R$ 6,00", texto(dialogo, R.id.preco_antigo_item));
        assertTrue((((TextView) dialogo.findViewById(R.id.preco_antigo_item)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        String hoje = java.time.LocalDate.now(java.time.ZoneId.of("America/Sao_Paulo")).getDayOfWeek()
                .getDisplayName(java.time.format.TextStyle.FULL, new java.util.Locale("pt", "BR"));
        assertEquals("Promoção válida toda " + hoje, texto(dialogo, R.id.validade_texto));

        clica(dialogo.getButton(DialogInterface.BUTTON_POSITIVE));
        CardapioActivity cardapio = abreProxima(promocoes, CardapioActivity.class);
        assertEquals(11, (int) cardapio.getIdEstabelecimento());
    }

    private static String texto(AlertDialog dialogo, int id) {
        return ((TextView) dialogo.findViewById(id)).getText().toString().replace('\u00a0', ' ');
    }
}
