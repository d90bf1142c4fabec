/*
 * Walks through a half-and-half pizza. A size is chosen, then the add attempts without an answer
 * to "outro sabor?" and without a second flavour are checked. The dearer second flavour of the
 * same size sets the price, and the cart stores both flavours in one item.
 */
package br.com.lanbero.qfome.produto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.activities.ui.detalhesproduto.DetalhesProdutoFragment;
import br.com.lanbero.qfome.model.produto.ItemProduto;

public class DoisSaboresTest extends CardapioTeste {

    /** A size, "outro sabor?" yes, a dearer second flavour of the same size: the pizza costs the dearer one. */
    @Test
    public void pizzaMeioAMeioCustaOSaborMaisCaro() {
        // The first flavour is the product opened from the menu.
        DetalhesProdutoFragment detalhes = abreProduto("Pizzaria Bella Massa", "Pizzas", "Calabresa");
        // Choosing the size shows the "outro sabor?" option, asserted just below.
        toca("Grande");
        assertEquals("R$ 40,00", texto(detalhes, R.id.precoItemTotal)); // today's promotion
        assertTrue(detalhes.getView().findViewById(R.id.outrosSaboresOpcao).isShown());
        adiciona(detalhes); // the question not answered
        toca("Sim, escolher outro sabor");
        adiciona(detalhes); // no second flavour yet
        // Neither of the two earlier add attempts stored anything.
        assertTrue(cestaSalva().isEmpty());

        toca("Frango com Catupiry");
        // The price goes from 40,00 to 54,00: the pizza is charged at the dearer second flavour.
        assertEquals("R$ 54,00", texto(detalhes, R.id.precoItemTotal));
        adiciona(detalhes);

        List<ItemProduto> cesta = cestaSalva();
        assertEquals(1, cesta.size());
        // Both flavours are stored in one item, first then second, separated by " / ".
        assertEquals("Calabresa / Frango com Catupiry", cesta.get(0).getSabores());
        assertEquals("Grande", cesta.get(0).getTamanhoProduto().getTamanho());
        assertEquals("R$ 54,00", cesta.get(0).getPrecoItemTotalString());
        // Waits for the menu screen's cart total view before reading it.
        esperaAte(() -> atual().getView() != null && atual().getView().findViewById(R.id.tvCarrinhoValorTotal) != null);
        assertEquals("R$ 54,00", texto(atual(), R.id.tvCarrinhoValorTotal));
    }
}
