/*
 * Builds a "Monte seu lanche" sandwich through the detail screen and checks each section's limits
 * as the cart records them: the second bread is dropped, an add without meat is refused, three
 * meat taps keep two, and the cart screen reached after adding shows the same R$ 33,50 total.
 */
package br.com.lanbero.qfome.produto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.activities.ui.detalhesproduto.DetalhesProdutoFragment;
import br.com.lanbero.qfome.model.produto.ItemProduto;

public class MonteOSeuTest extends CardapioTeste {

    /** "Monte o seu" sections with their minimum and maximum, then into the cart. */
    @Test
    public void montaOLancheDentroDosLimitesDeCadaSecao() {
        DetalhesProdutoFragment detalhes = abreProduto("Hamburgueria do Zé", "Lanches", "Monte seu lanche");
        String tela = textoDa(principal);
        assertTrue(tela, tela.contains("Escolha o pão | Selecione 1") && tela.contains("Escolha a carne | Selecione de 1 a 2")
                && tela.contains("Adicionais | Selecione até 3"));

        tocaMais("Pão brioche", 1);
        tocaMais("Pão australiano", 1); // past the section's maximum
        adiciona(detalhes); // no meat: below that section's minimum
        assertTrue(cestaSalva().isEmpty());
        // Three taps against a section of 1 to 2: the cart line below records 2x, so the third tap
        // is dropped.
        tocaMais("Hambúrguer bovino 150 g", 3);
        tocaMais("Bacon", 1);
        assertEquals("R$ 33,50", texto(detalhes, R.id.precoItemTotal));
        adiciona(detalhes);

        List<ItemProduto> cesta = cestaSalva();
        assertEquals(1, cesta.size());
        assertEquals("1x Pão brioche\n2x Hambúrguer bovino 150 g\n1x Bacon", cesta.get(0).getIngredientesString());
        assertEquals("R$ 33,50", cesta.get(0).getPrecoItemTotalString());
        // Waits until the current fragment's view holds the cart total field, since the screen
        // shown after adding may not be ready at once.
        esperaAte(() -> atual().getView() != null && atual().getView().findViewById(R.id.tvCarrinhoValorTotal) != null);
        assertEquals("R$ 33,50", texto(atual(), R.id.tvCarrinhoValorTotal));
    }
}
