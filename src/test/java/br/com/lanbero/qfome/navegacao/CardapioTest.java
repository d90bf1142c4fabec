/*
 * Drives the menu screen through the UI the way a user would. A restaurant row on the home list is
 * tapped, the menu fragment on top is fetched, and its tabs and product rows are read and checked.
 * The static helpers abreCardapio and produto are also imported by CestaTest, so changing which
 * view they tap or which tab they search affects both files. The tests cover section order and
 * prices, a closed restaurant that can be browsed but not ordered from, a stored promotion that
 * cannot be read, and the info screen's payment chips.
 */
package br.com.lanbero.qfome.navegacao;

import static br.com.lanbero.qfome.navegacao.Telas.aperta;
import static br.com.lanbero.qfome.navegacao.Telas.dialogo;
import static br.com.lanbero.qfome.navegacao.Telas.linhaCom;
import static br.com.lanbero.qfome.navegacao.Telas.mensagem;
import static br.com.lanbero.qfome.navegacao.Telas.telaAtual;
import static br.com.lanbero.qfome.navegacao.Telas.texto;
import static br.com.lanbero.qfome.navegacao.Telas.volta;
import static br.com.lanbero.qfome.navegacao.Telas.textos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import backend.BackendServer;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.TelaTeste;
import br.com.lanbero.qfome.activities.MainControllerActivity;
import br.com.lanbero.qfome.activities.ui.cardapio.CardapioFragment;
import br.com.lanbero.qfome.activities.ui.cardapio.EstabelecimentoDetalheFragment;
import br.com.lanbero.qfome.activities.ui.home.HomeFragment;
import br.com.lanbero.qfome.database.DbHelper;
import br.com.lanbero.qfome.fragments.SecaoCardapioFragment;

public class CardapioTest extends TelaTeste {

    /** Opens a restaurant of the home list as a user does. */
    static CardapioFragment abreCardapio(MainControllerActivity principal, String estabelecimento) {
        // linhaCom first lays the whole list out at 20000 px, so a row below the fold is a real
        // child too. If no row shows the name, it throws an AssertionError that lists the texts it
        // did find. The tap goes to the row's R.id.itemEstabelecimento view, not the row root.
        clica(linhaCom(principal.findViewById(R.id.listEstabelecimentos), estabelecimento).findViewById(R.id.itemEstabelecimento));
        // telaAtual waits until the navigation host's primary fragment is a CardapioFragment that
        // has a view. If a dialog stops the navigation, as with a closed restaurant, this call
        // does not return.
        return telaAtual(principal, CardapioFragment.class);
    }

    /** The row of a product on the menu's tab that is showing. */
    static View produto(CardapioFragment cardapio, String produto) {
        // A one-element array lets the lambda below store the row it finds, because a lambda can
        // only capture effectively final locals.
        View[] linha = new View[1];
        esperaAte(() -> {
            for (Fragment aba : cardapio.getChildFragmentManager().getFragments()) {
                // Each tab of the menu is a child SecaoCardapioFragment. Only the one with its
                // user-visible hint set counts, so a product on a tab that is not showing is never
                // matched until that tab is clicked.
                if (aba instanceof SecaoCardapioFragment && aba.getUserVisibleHint() && aba.getView() != null) {
                    RecyclerView lista = aba.getView().findViewById(R.id.listCardapioItens);
                    // The adapter and the text are checked before linhaCom is called. linhaCom
                    // throws when the text is missing, which would end the wait instead of letting
                    // the condition be tried again.
                    if (lista.getAdapter() != null && textos(lista).contains(produto)) linha[0] = linhaCom(lista, produto);
                }
            }
            // linha[0] is never cleared, so once a row has been found the condition stays true.
            return linha[0] != null;
        });
        return linha[0];
    }

    @Test
    public void cardapioMostraSecoesEProdutosComPrecoEFechadoSoDeixaVer() {
        // the day of Marmita média's promotion: R$ 18,00 for R$ 9,90
        BackendServer.setClock(Clock.fixed(Instant.parse("2030-01-16T15:00:00Z"), ZoneId.of("America/Sao_Paulo")));
        // The clock is fixed before the app starts, so the server works out today's promotion from
        // the fixed instant when the menu is first fetched.
        MainControllerActivity principal = abreAppNaCidade(1);
        CardapioFragment cardapio = abreCardapio(principal, "Restaurante Sabor Caseiro");
        TabLayout abas = cardapio.getView().findViewById(R.id.tabs);
        List<String> secoes = new ArrayList<>();
        // The titles are collected in tab order, so the assertion checks the order of the sections
        // as well as their names.
        for (int i = 0; i < abas.getTabCount(); i++) secoes.add(abas.getTabAt(i).getText().toString());
        assertEquals(java.util.Arrays.asList("Pratos", "Marmitas", "Sobremesas"), secoes);
        // replace turns any no-break space (U+00A0) after the currency sign into a plain space
        // before the comparison.
        assertEquals("R$ 27,00", texto(produto(cardapio, "Bife acebolado"), R.id.preco_item).replace('\u00a0', ' '));
        // Tab 1 is the second section. produto searches only the tab that is showing, so this
        // click has to come first.
        clica(abas.getTabAt(1).view);
        assertEquals("R$ 18,00", texto(produto(cardapio, "Marmita média"), R.id.preco_item));
        // During the promotion the row shows the full price and the promotional price in two
        // separate views.
        assertEquals("R$ 9,90", texto(produto(cardapio, "Marmita média"), R.id.preco_promocao));
        clica(abas.getTabAt(2).view);
        // produto returns only once the row exists, so this call by itself checks that the third
        // tab lists the dessert.
        produto(cardapio, "Pudim de leite");

        // volta presses back and idles the main looper, which returns to the home list.
        volta(principal);
        clica(linhaCom(telaAtual(principal, HomeFragment.class).getView().findViewById(R.id.listEstabelecimentos), "Sushi Oriental").findViewById(R.id.itemEstabelecimento));
        // Opening this restaurant first shows a dialog, and its positive button goes on to the
        // menu.
        aperta(dialogo(), DialogInterface.BUTTON_POSITIVE);
        CardapioFragment fechado = telaAtual(principal, CardapioFragment.class);
        // For a closed restaurant, the header's hours view reads "Fechado".
        assertEquals("Fechado", texto(fechado.getView(), R.id.tvHorarioFuncionamento));
        // The product row of a closed menu is still tapped through its R.id.itemCardapio view, the
        // same view CestaTest taps to open a product.
        clica(produto(fechado, "Combinado 20 peças").findViewById(R.id.itemCardapio));
        assertEquals(principal.getString(R.string.estabelecimento_fechado_itens), mensagem(dialogo()));
        // Identity, not equality: the same menu fragment is still on top, so the tap answered with
        // a dialog and did not navigate.
        assertTrue(telaAtual(principal, CardapioFragment.class) == fechado);
    }

    @Test
    public void promocaoGuardadaIlegivelNaoDerrubaOCardapio() {
        MainControllerActivity principal = abreAppNaCidade(1);
        // A value that cannot be read as a promotion is written straight into the local PROMOCAO
        // table for product 117, after the app has started.
        new DbHelper(principal).getWritableDatabase().execSQL("UPDATE PROMOCAO SET info_promocao = ? WHERE id_produto = ?", new Object[] {"", 117});
        // There is nothing else to assert: the test passes if the menu opens and the product row
        // appears within produto's wait.
        produto(abreCardapio(principal, "Hamburgueria do Zé"), "X-Burguer");
    }

    @Test
    public void infoDoEstabelecimentoMostraHorarioPagamentosEntregaEEndereco() {
        MainControllerActivity principal = abreAppNaCidade(1);
        CardapioFragment cardapio = abreCardapio(principal, "Pizzaria Bella Massa");
        // The info icon in the menu header opens the restaurant's detail screen.
        clica(cardapio.getView().findViewById(R.id.ivIconInfo));

        View info = telaAtual(principal, EstabelecimentoDetalheFragment.class).getView();
        assertEquals("Pizzaria Bella Massa", texto(info, R.id.tvName));
        assertEquals("Aberto das 00:00 às 23:59", texto(info, R.id.tvWorkTime));
        assertEquals("50 min", texto(info, R.id.tvTimeDelivery));
        // The full address is passed as the assertion message, so a failure shows what was
        // actually rendered.
        assertTrue(texto(info, R.id.tvEndereco), texto(info, R.id.tvEndereco).contains("Avenida Brasil"));
        // debit and credit of one brand make one chip
        assertEquals(java.util.Arrays.asList("Dinheiro", "Mastercard", "Visa", "PIX"),
                textosVisiveis(info.findViewById(R.id.establishment_payment_box)));
    }
}
