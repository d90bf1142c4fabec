/*
 * Walks a product with no options through the detail screen: quantity buttons bounded at 10, a
 * typed note, then the saved cart item's product id, quantity, note and total, and finally the
 * menu screen's cart bar.
 */
package br.com.lanbero.qfome.produto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.List;

import org.junit.Test;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.activities.ui.cardapio.CardapioFragment;
import br.com.lanbero.qfome.activities.ui.detalhesproduto.DetalhesProdutoFragment;
import br.com.lanbero.qfome.model.produto.ItemProduto;

public class ProdutoSimplesTest extends CardapioTeste {

    /** A product with no choices, quantity 1-10 and a note, into the cart; the menu's cart bar shows it. */
    @Test
    public void adicionaComQuantidadeEObservacao() {
        DetalhesProdutoFragment detalhes = abreProduto("Pizzaria Bella Massa", "Bebidas", "Água mineral");
        assertEquals("R$ 3,50", texto(detalhes, R.id.precoItemTotal));

        // The quantity starts at 1 (the total equals the unit price), so eleven taps would pass
        // 10; the next checks show the count stops at 10 and the plus button is hidden.
        for (int i = 0; i < 11; i++) clica(detalhes.getView().findViewById(R.id.aumentaQuantidade));
        assertEquals("10", texto(detalhes, R.id.qtdItem));
        assertFalse(detalhes.getView().findViewById(R.id.aumentaQuantidade).isShown());
        for (int i = 0; i < 7; i++) clica(detalhes.getView().findViewById(R.id.diminuiQuantidade));
        assertEquals("3", texto(detalhes, R.id.qtdItem));
        // Ten down by seven taps gives 3, and 3 × R$ 3,50 = R$ 10,50.
        assertEquals("R$ 10,50", texto(detalhes, R.id.precoItemTotal));
        ((EditText) detalhes.getView().findViewById(R.id.observacaoField)).setText("sem gelo");

        adiciona(detalhes);

        List<ItemProduto> cesta = cestaSalva();
        assertEquals(1, cesta.size());
        assertEquals(107, (int) cesta.get(0).getProduto().get_id());
        assertEquals(3, cesta.get(0).getQuantidade());
        assertEquals("sem gelo", cesta.get(0).getObservacao());
        assertEquals("R$ 10,50", cesta.get(0).getPrecoItemTotalString());
        esperaAte(() -> atual() instanceof CardapioFragment && atual().getView() != null);
        // The bar reads one item although the quantity is 3, so here it counts the cart line, not
        // its units.
        assertEquals("1 item adicionado ao carrinho", texto(atual(), R.id.tvCarrinhosItens));
        assertEquals("R$ 10,50", texto(atual(), R.id.tvCarrinhoValorTotal));
        assertTrue(atual().getView().findViewById(R.id.cestaFloatingView).isShown());
    }
}
