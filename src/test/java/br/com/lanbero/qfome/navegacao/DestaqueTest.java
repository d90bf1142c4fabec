/*
 * Exercises the highlights strip on the home screen, where each position leads somewhere
 * different: position 0 to an image dialog, 1 to a list of restaurants, 2 to a list of products.
 * The second test recreates the activity while the server is down, to check that a list screen
 * rebuilt on top fetches its data again and offers a retry that works, even when the phone turns
 * again before the answer comes.
 */
package br.com.lanbero.qfome.navegacao;

import static br.com.lanbero.qfome.navegacao.Telas.abreAppGiravel;
import static br.com.lanbero.qfome.navegacao.Telas.dialogo;
import static br.com.lanbero.qfome.navegacao.Telas.linha;
import static br.com.lanbero.qfome.navegacao.Telas.linhaCom;
import static br.com.lanbero.qfome.navegacao.Telas.telaAtual;
import static br.com.lanbero.qfome.navegacao.Telas.tentaEGiraAntesDaResposta;
import static br.com.lanbero.qfome.navegacao.Telas.texto;
import static br.com.lanbero.qfome.navegacao.Telas.volta;
import static br.com.lanbero.qfome.navegacao.Telas.textos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.TelaTeste;
import br.com.lanbero.qfome.activities.MainControllerActivity;
import br.com.lanbero.qfome.activities.ui.cardapio.CardapioFragment;
import br.com.lanbero.qfome.activities.ui.detalhesproduto.DetalhesProdutoFragment;
import br.com.lanbero.qfome.activities.ui.estabelecimento.DestaqueFragment;
import br.com.lanbero.qfome.activities.ui.home.HomeFragment;

public class DestaqueTest extends TelaTeste {

    /**
     * The restaurant and product lists of DestaqueFragment share this view id.
     */
    private static RecyclerView listaDo(DestaqueFragment tela) {
        return tela.getView().findViewById(R.id.listEstabelecimentos);
    }

    @Test
    public void destaqueComDetalhesMostraAImagemEOsOutrosAbremSuaListaDeEstabelecimentosOuProdutos() {
        MainControllerActivity principal = abreAppNaCidade(1);
        RecyclerView destaques = principal.findViewById(R.id.listDestaques);

        // Position 0 opens its image in a dialog. The close button dismisses it, which the next
        // lines check through isShowing.
        clica(linha(destaques, 0));
        Dialog imagem = dialogo();
        clica(imagem.findViewById(R.id.close));
        assertFalse(imagem.isShowing());

        // Position 1 opens a list of restaurants under the highlight's title.
        clica(linha(destaques, 1));
        DestaqueFragment lista = telaAtual(principal, DestaqueFragment.class);
        assertEquals("OS PREFERIDOS DE PALMAS", texto(lista.getView(), R.id.titulo));
        List<String> nomes = textos(listaDo(lista));
        assertTrue(nomes.toString(), nomes.containsAll(java.util.Arrays.asList("Pizzaria Bella Massa", "Hamburgueria do Zé", "Restaurante Sabor Caseiro")));
        // A restaurant of the city that is not part of this highlight must be left out.
        assertFalse(nomes.contains("Sushi Oriental"));
        clica(linhaCom(listaDo(lista), "Hamburgueria do Zé"));
        assertEquals("Hamburgueria do Zé", texto(telaAtual(principal, CardapioFragment.class).getView(), R.id.tvNomeEstabelecimento));

        // Two backs are needed, menu to list and then list to home.
        volta(principal);
        volta(principal);
        // Position 2 is a highlight of products. Its rows are product names, and tapping one opens
        // the product's details.
        clica(linha(telaAtual(principal, HomeFragment.class).getView().findViewById(R.id.listDestaques), 2));
        DestaqueFragment produtos = telaAtual(principal, DestaqueFragment.class);
        clica(linhaCom(listaDo(produtos), "X-Bacon"));
        assertEquals("X-Bacon", texto(telaAtual(principal, DetalhesProdutoFragment.class).getView(), R.id.nomeProduto));
        // Back from details opened this way lands on the product's restaurant menu, not on the
        // highlight list.
        volta(principal);
        assertEquals("Hamburgueria do Zé", texto(telaAtual(principal, CardapioFragment.class).getView(), R.id.tvNomeEstabelecimento));
    }

    @Test
    public void listaDoDestaqueApareceTambemQuandoChegaDepoisDeAbrirATela() {
        // turning the phone recreates the main screen, which forgets the highlights it had: the
        // list open on top is then filled by a new request; with no server, "tentar" asks again
        ActivityController<MainControllerActivity> tela = abreAppGiravel(1);
        // abreAppGiravel keeps the ActivityController, so recreate() can rebuild the main activity
        // as a rotation would.
        clica(linha((RecyclerView) tela.get().findViewById(R.id.listDestaques), 1));
        telaAtual(tela.get(), DestaqueFragment.class);

        // The server is taken down before recreating, so the rebuilt list's request fails and the
        // retry button is shown.
        BackendServer.setForaDoAr(true);
        tela.recreate();
        DestaqueFragment lista = telaAtual(tela.get(), DestaqueFragment.class);
        View tentar = lista.getView().findViewById(R.id.botao_tentar_novamente);
        // isShown is true only when the button and all its parents are visible.
        esperaAte(tentar::isShown);
        BackendServer.setForaDoAr(false);
        // The server is back before the tap, so this retry is answered.
        clica(tentar);
        esperaAte(() -> listaDo(lista).getAdapter() != null);
        assertTrue(textos(listaDo(lista)).contains("Pizzaria Bella Massa"));

        // "tentar" tapped and the phone turned before the answer comes
        DestaqueFragment ultima = tentaEGiraAntesDaResposta(tela, DestaqueFragment.class);
        // After the last turn, the list on the new screen still gets its adapter once the answer
        // comes.
        esperaAte(() -> listaDo(ultima).getAdapter() != null);
    }
}
