/*
 * Tests the promotions screen opened through BaseActivity's helper. The first test taps
 * "Refrigerante lata" and checks that each section header comes before its items. It then reads
 * the dialog: restaurant name, price, struck-through old price and a validity line naming today's
 * weekday in Brazilian Portuguese. Confirming opens restaurant 11's menu. The second test changes
 * the app's SQLite tables before opening the screen and checks that the broken promotions are
 * dropped and the rest still show.
 */
package br.com.lanbero.qfome.antigas;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.activities.CardapioActivity;
import br.com.lanbero.qfome.activities.PromocoesActivity;
import br.com.lanbero.qfome.database.DbHelper;

/** Today's promotions by menu section, as BaseActivity.startActivityPromocoes opens them. */
public class PromocoesActivityTest extends TelaAntiga {

    @Test
    public void promocaoMostraPrecoPrecoAntigoEValidadeEAbreSeuRestaurante() throws Exception {
        abreAppNaCidade(1);
        PromocoesActivity promocoes = iniciaPor(PromocoesActivity.class, "startActivityPromocoes");
        clicaLinha(promocoes.findViewById(R.id.listPromocoes), "Refrigerante lata");
        List<String> lista = textosVisiveis(promocoes.findViewById(R.id.listPromocoes));
        // The expected list order is the PIZZAS header, its calabresa item, the BEBIDAS header,
        // then the can of soda.
        assertTrue(lista.toString(), lista.indexOf("PIZZAS") < lista.indexOf("Pizza - Calabresa")
                && lista.indexOf("Pizza - Calabresa") < lista.indexOf("BEBIDAS")
                && lista.indexOf("BEBIDAS") < lista.indexOf("Refrigerante lata"));

        Dialog dialogo = ShadowDialog.getLatestDialog();
        TextView antigo = dialogo.findViewById(R.id.preco_antigo_item);
        // Gives today's full weekday name in pt-BR using São Paulo time. On a Monday it is
        // "segunda-feira", so the expected line is "Promoção válida toda segunda-feira".
        String hoje = LocalDate.now(ZoneId.of("America/Sao_Paulo")).getDayOfWeek().getDisplayName(TextStyle.FULL, new Locale("pt", "BR"));
        assertEquals("Hamburgueria do Zé", texto(dialogo, R.id.nomeEstabelecimentoDialog));
        assertEquals("R$ 4,50", texto(dialogo, R.id.preco_item));
        assertEquals("R$ 6,00", texto(dialogo, R.id.preco_antigo_item));
        assertTrue((antigo.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("Promoção válida toda " + hoje, texto(dialogo, R.id.validade_texto));

        confirma();
        assertEquals(11, (int) abreProxima(promocoes, CardapioActivity.class).getIdEstabelecimento());
    }

    /** A stored promotion that does not parse, or whose product is no longer stored, is left out; the others still show. */
    @Test
    public void promocaoIlegivelOuSemProdutoFicaDeFora() throws Exception {
        SQLiteDatabase banco = new DbHelper(abreAppNaCidade(1)).getWritableDatabase();
        // Empties the info text of the promotion on product 101 and deletes product 131. The
        // assert then expects "Pizza - Calabresa" and "Combinado 20 peças" gone and "Refrigerante
        // lata" kept.
        banco.execSQL("UPDATE PROMOCAO SET info_promocao = ? WHERE id_produto = ?", new Object[] {"", 101});
        banco.execSQL("DELETE FROM PRODUTO WHERE id_produto = ?", new Object[] {131});
        PromocoesActivity promocoes = iniciaPor(PromocoesActivity.class, "startActivityPromocoes");
        List<String> lista = textosVisiveis(promocoes.findViewById(R.id.listPromocoes));
        assertTrue(lista.toString(), lista.contains("Refrigerante lata")
                && !lista.contains("Pizza - Calabresa") && !lista.contains("Combinado 20 peças"));
    }

    private static String texto(Dialog dialogo, int id) {
        // Formatted prices can put a no-break space after "R$". Turning it into a plain space lets
        // the asserts compare with "R$ 4,50".
        return ((TextView) dialogo.findViewById(id)).getText().toString().replace('\u00a0', ' ');
    }
}
