/*
 * Checks, through the product detail screen, how the minimum and maximum of ingredient sections
 * gate adding to the cart: an add below a minimum leaves the saved cart empty, taps past a maximum
 * are dropped, and the price and the cart line count only the choices kept. Each test opens one
 * product, taps options by their visible text, then reads the total price field and the first
 * saved cart item.
 */
package br.com.lanbero.qfome.produto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.activities.ui.detalhesproduto.DetalhesProdutoFragment;
import br.com.lanbero.qfome.model.produto.ItemProduto;

/** Minimum and maximum of the ingredient sections (types 2, 3 and 4). */
public class LimitesSecaoTest extends CardapioTeste {

    @Test
    public void tipo3MultiplaEscolhaComMinimoEMaximo() {
        DetalhesProdutoFragment detalhes = abreProduto("Hamburgueria do Zé", "Lanches", "Cachorro-quente");
        assertEquals("Selecione de 1 a 2 ingredientes", texto(detalhes, R.id.adicionaisSubtitulo));
        // Nothing is chosen yet, so the add is refused and the next check finds the saved cart
        // still empty.
        adiciona(detalhes); // none chosen, minimum 1
        assertTrue(cestaSalva().isEmpty());
        toca("Ovo");
        toca("Bacon");
        // With two already chosen this tap is ignored: the cart line below lists only Ovo and
        // Bacon, and the cart keeps the same R$ 19,50 the screen shows.
        toca("Queijo extra"); // past the maximum
        assertEquals("R$ 19,50", texto(detalhes, R.id.precoItemTotal));
        adiciona(detalhes);

        List<ItemProduto> cesta = cestaSalva();
        assertEquals("1x Ovo\n1x Bacon", cesta.get(0).getIngredientesString());
        assertEquals("R$ 19,50", cesta.get(0).getPrecoItemTotalString());
    }

    @Test
    public void tipo4MinimoEMaximoPorSubsecao() {
        DetalhesProdutoFragment detalhes = abreProduto("Hamburgueria do Zé", "Artesanais", "Burguer artesanal da casa");
        String tela = textoDa(principal);
        assertTrue(tela, tela.contains("Ponto da carne | Selecione 1") && tela.contains("Adicionais | Selecione até 3"));
        tocaMais("Ovo", 1);
        adiciona(detalhes); // "Ponto da carne" has minimum 1
        assertTrue(cestaSalva().isEmpty());
        tocaMais("Ao ponto", 1);
        tocaMais("Mal passado", 1); // that sub-section's maximum is 1
        // Ovo reaches 3 here (1 before plus 2 now), which fills "Adicionais", so the Cheddar tap
        // that follows adds nothing, as the "3x Ovo" cart line shows.
        tocaMais("Ovo", 2);
        tocaMais("Cheddar extra", 1); // "Adicionais" holds 3 at most
        assertEquals("R$ 38,00", texto(detalhes, R.id.precoItemTotal));
        adiciona(detalhes);

        List<ItemProduto> cesta = cestaSalva();
        assertEquals("3x Ovo\n1x Ao ponto", cesta.get(0).getIngredientesString());
        assertEquals("R$ 38,00", cesta.get(0).getPrecoItemTotalString());
    }

    @Test
    public void tipo2UmComplementoQueSeTroca() {
        DetalhesProdutoFragment detalhes = abreProduto("Hamburgueria do Zé", "Sobremesas", "Açaí 500 ml");
        assertEquals("Escolha um complemento", texto(detalhes, R.id.adicionaisTitulo));
        toca("Leite condensado");
        // Picking a second complement replaces the first: the cart keeps only Paçoca, at R$ 18,00.
        toca("Paçoca");
        assertEquals("R$ 18,00", texto(detalhes, R.id.precoItemTotal));
        adiciona(detalhes);

        assertEquals("1x Paçoca", cestaSalva().get(0).getIngredientesString());
    }
}
