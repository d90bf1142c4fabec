/*
 * Opens a burger's detail, adds add-ons with quantities, and checks that the price, the stored
 * cart item and the cart total all agree.
 */
package br.com.lanbero.qfome.produto;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.activities.ui.detalhesproduto.DetalhesProdutoFragment;
import br.com.lanbero.qfome.model.produto.ItemProduto;

public class AdicionaisTest extends CardapioTeste {

    /** Add-ons (type 1) with a quantity each; they add to the price and go into the cart. */
    @Test
    public void adicionaisSomamAoPreco() {
        // CardapioTeste navigates by the texts shown on screen: restaurant, menu tab, product.
        DetalhesProdutoFragment detalhes = abreProduto("Hamburgueria do Zé", "Lanches", "X-Burguer");
        assertEquals("Adicionais", texto(detalhes, R.id.adicionaisTitulo));
        // Each call taps the row's "+" once per repetition, so this gives two of Bacon and one of
        // Ovo.
        tocaMais("Bacon", 2);
        tocaMais("Ovo", 1);
        // 27,00 is the 18,00 burger plus the three add-ons together.
        assertEquals("R$ 27,00", texto(detalhes, R.id.precoItemTotal));
        adiciona(detalhes);

        List<ItemProduto> cesta = cestaSalva();
        assertEquals(1, cesta.size());
        // The stored item lists its add-ons one per line, with quantity and name, in the order
        // they were added.
        assertEquals("2x Bacon\n1x Ovo", cesta.get(0).getIngredientesString());
        assertEquals("R$ 27,00", cesta.get(0).getPrecoItemTotalString());
        // After adding, the screen returns to the menu; this waits until its cart total view
        // exists.
        esperaAte(() -> atual().getView() != null && atual().getView().findViewById(R.id.tvCarrinhoValorTotal) != null);
        assertEquals("R$ 27,00", texto(atual(), R.id.tvCarrinhoValorTotal));
    }
}
