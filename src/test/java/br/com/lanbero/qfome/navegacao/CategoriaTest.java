/*
 * Checks that tapping a category in the home screen's strip opens a list holding only that
 * category's restaurants for city 1, and that a row of that list opens the restaurant's menu. The
 * title and the adapter are waited for separately, because telaAtual returns as soon as the
 * fragment has a view, which can be before either is filled in.
 */
package br.com.lanbero.qfome.navegacao;

import static br.com.lanbero.qfome.navegacao.Telas.linhaCom;
import static br.com.lanbero.qfome.navegacao.Telas.telaAtual;
import static br.com.lanbero.qfome.navegacao.Telas.texto;
import static br.com.lanbero.qfome.navegacao.Telas.textos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Test;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.TelaTeste;
import br.com.lanbero.qfome.activities.MainControllerActivity;
import br.com.lanbero.qfome.activities.ui.cardapio.CardapioFragment;
import br.com.lanbero.qfome.activities.ui.estabelecimento.CategoriaFragment;

public class CategoriaTest extends TelaTeste {

    @Test
    public void categoriaDaFaixaListaSeusEstabelecimentosNaCidadeEAbreOCardapio() {
        MainControllerActivity principal = abreAppNaCidade(1);
        // Here the category row itself is tapped, not an inner view as with the home restaurant
        // rows.
        clica(linhaCom(principal.findViewById(R.id.listCategorias), "Lanches"));

        CategoriaFragment categoria = telaAtual(principal, CategoriaFragment.class);
        esperaAte(() -> texto(categoria.getView(), R.id.titulo).equals("ESTABELECIMENTOS COM LANCHES"));
        RecyclerView lista = categoria.getView().findViewById(R.id.listEstabelecimentos);
        // textos would also wait for the adapter, but this wait makes the order of readiness
        // explicit before the list is read.
        esperaAte(() -> lista.getAdapter() != null);
        List<String> nomes = textos(lista);
        assertTrue(nomes.toString(), nomes.contains("Hamburgueria do Zé"));
        // Restaurants of other categories must be absent, which shows the list is filtered and not
        // the full city list.
        assertTrue(nomes.toString(), !nomes.contains("Pizzaria Bella Massa") && !nomes.contains("Pastelaria Sabor do Norte"));

        clica(linhaCom(lista, "Hamburgueria do Zé"));
        // The menu opened is identified by the name in its header.
        assertEquals("Hamburgueria do Zé", texto(telaAtual(principal, CardapioFragment.class).getView(), R.id.tvNomeEstabelecimento));
    }
}
