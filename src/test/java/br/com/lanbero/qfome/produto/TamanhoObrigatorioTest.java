package br.com.lanbero.qfome.produto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ScrollView;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.activities.ui.detalhesproduto.DetalhesProdutoFragment;
import br.com.lanbero.qfome.model.produto.ItemProduto;

// a short screen, so that the detail screen scrolls
@Config(qualifiers = "w320dp-h280dp")
public class TamanhoObrigatorioTest extends CardapioTeste {

    /** No size chosen → nothing added, the screen scrolls to the sizes; then the price follows the size. */
    @Test
    public void semTamanhoNaoAdicionaEDepoisOPrecoSegueOTamanho() {
        DetalhesProdutoFragment detalhes = abreProduto("Pizzaria Bella Massa", "Bebidas", "Refrigerante");
        ScrollView rolagem = detalhes.getView().findViewById(R.id.scrollView);
        rolagem.scrollTo(0, 0);

        adiciona(detalhes);
        assertTrue(cestaSalva().isEmpty());
        assertTrue(detalhes.isResumed());
        rolagem.computeScroll(); // the frame the display would draw once the smooth scroll has run
        assertEquals(detalhes.getView().findViewById(R.id.tamanhoSaborOpcao).getTop(), rolagem.getScrollY());

        toca("Garrafa 2 litros");
        assertEquals("R$ 14,00", texto(detalhes, R.id.precoItemTotal));
        clica(detalhes.getView().findViewById(R.id.aumentaQuantidade));
        assertEquals("R$ 28,00", texto(detalhes, R.id.precoItemTotal));
        adiciona(detalhes);

        List<ItemProduto> cesta = cestaSalva();
        assertEquals(1, cesta.size());
        assertEquals("Garrafa 2 litros", cesta.get(0).getTamanhoProduto().getTamanho());
        assertEquals(2, cesta.get(0).getQuantidade());
        assertEquals("R$ 28,00", cesta.get(0).getPrecoItemTotalString());
        esperaAte(() -> atual().getView() != null && atual().getView().findViewById(R.id.tvCarrinhoValorTotal) != null);
        assertEquals("R$ 28,00", texto(atual(), R.id.tvCarrinhoValorTotal));
    }
}
