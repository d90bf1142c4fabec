/*
 * Opens the product detail as its own activity, which is reached through ProdutoServiceKt rather
 * than the menu. It checks that the Intent's product is shown, that a size can be chosen, and that
 * the item is stored with that size and price.
 */
package br.com.lanbero.qfome.produto;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.activities.DetalhesProduto;
import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.model.produto.ItemProduto;
import br.com.lanbero.qfome.model.produto.Produto;
import br.com.lanbero.qfome.model.secaoCardapio.SecaoCardapio;
import br.com.lanbero.qfome.services.ProdutoServiceKt;

public class DetalhesProdutoActivityTest extends CardapioTeste {

    /** The product detail as its own screen: the product the caller puts in the Intent reaches the fragment. */
    @Test
    public void telaDeDetalhesRecebeOProdutoDaIntent() {
        principal = abreAppNaCidade(1);
        DataSource dados = DataSource.getInstance(principal);
        // Product 105 and establishment 10 are fixed ids in the local test data.
        Produto refrigerante = dados.getProduto(105);
        SecaoCardapio bebidas = null;
        // Keeps the last section whose number is 4; if none matches, null is passed on.
        for (SecaoCardapio secao : dados.getEstabelecimento(10).getSecoes()) if (secao.getSecao() == 4) bebidas = secao;
        ProdutoServiceKt.abreDialogPorSecaoeProduto(principal, refrigerante, bebidas, false);
        // tela is switched to the new activity, so toca and acha search its window instead of the
        // main one.
        tela = abreProxima(principal, DetalhesProduto.class);

        assertEquals("Refrigerante", ((android.widget.TextView) tela.findViewById(R.id.nomeProduto)).getText().toString());
        // Choosing the size is what gives the item the 6,00 price checked below.
        toca("Lata 350 ml");
        clica(tela.findViewById(R.id.adicionaCarrinho));

        List<ItemProduto> cesta = cestaSalva();
        assertEquals(1, cesta.size());
        assertEquals("Lata 350 ml", cesta.get(0).getTamanhoProduto().getTamanho());
        // The single cart item carries the chosen size and its price.
        assertEquals("R$ 6,00", cesta.get(0).getPrecoItemTotalString());
    }
}
