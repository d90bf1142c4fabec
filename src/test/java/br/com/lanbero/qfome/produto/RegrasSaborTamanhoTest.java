/*
 * Checks size and flavour rules on the detail screen: a product whose flavour is required is not
 * added until one is picked, and its price then follows that flavour. A pizza's small size hides
 * the second-flavour option, while a large one split with a second flavour is priced at R$ 54,00.
 */
package br.com.lanbero.qfome.produto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.activities.ui.detalhesproduto.DetalhesProdutoFragment;
import br.com.lanbero.qfome.model.produto.ItemProduto;

/** Rules of sizes and flavours: the required flavour, which sizes split, the dearer flavour's price. */
public class RegrasSaborTamanhoTest extends CardapioTeste {

    @Test
    public void saborObrigatorioEOPrecoDoSabor() {
        DetalhesProdutoFragment detalhes = abreProduto("Pizzaria Bella Massa", "Bebidas", "Suco natural");
        assertEquals("Selecione o sabor", texto(detalhes, R.id.tamanhoSaborTitulo));
        // No flavour is chosen yet, so the add is refused and the saved cart stays empty.
        adiciona(detalhes);
        assertTrue(cestaSalva().isEmpty());
        toca("Maracujá");
        assertEquals("R$ 9,00", texto(detalhes, R.id.precoItemTotal));
        adiciona(detalhes);

        assertEquals("Maracujá", cestaSalva().get(0).getSaborProduto().getTitulo());
        assertEquals("R$ 9,00", cestaSalva().get(0).getPrecoItemTotalString());
    }

    /** Broto does not split; with the first flavour the dearer, the pizza keeps its price. */
    @Test
    public void primeiroSaborMaisCaroMantemOPreco() {
        DetalhesProdutoFragment detalhes = abreProduto("Pizzaria Bella Massa", "Pizzas", "Frango com Catupiry");
        toca("Broto");
        // Broto offers no second flavour, so its option row is hidden; after Grande the "Sim,
        // escolher outro sabor" option can be tapped.
        assertFalse(detalhes.getView().findViewById(R.id.outrosSaboresOpcao).isShown());
        toca("Grande");
        toca("Sim, escolher outro sabor");
        toca("Muçarela");
        assertEquals("R$ 54,00", texto(detalhes, R.id.precoItemTotal));
        adiciona(detalhes);

        List<ItemProduto> cesta = cestaSalva();
        // The cart names the two flavours in the order picked, joined by " / ".
        assertEquals("Frango com Catupiry / Muçarela", cesta.get(0).getSabores());
        assertEquals("R$ 54,00", cesta.get(0).getPrecoItemTotalString());
    }
}
