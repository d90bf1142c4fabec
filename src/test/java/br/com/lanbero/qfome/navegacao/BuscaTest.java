/*
 * Tests the search tab: the establishment and product tabs, opening a product result, search
 * history and rotation. busca taps the field, types a term, sends the keyboard's search action and
 * waits until the tab titles show the expected counts. abas gives an empty string until both tabs
 * exist and the results are shown, so that wait does not match a partial state. aba waits for the
 * resumed child fragment of a given type, so the test reads the list that is actually on screen.
 */
package br.com.lanbero.qfome.navegacao;

import static br.com.lanbero.qfome.navegacao.Telas.abreAppGiravel;
import static br.com.lanbero.qfome.navegacao.Telas.linhaCom;
import static br.com.lanbero.qfome.navegacao.Telas.telaAtual;
import static br.com.lanbero.qfome.navegacao.Telas.texto;
import static br.com.lanbero.qfome.navegacao.Telas.volta;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.TelaTeste;
import br.com.lanbero.qfome.activities.MainControllerActivity;
import br.com.lanbero.qfome.activities.ui.cardapio.CardapioFragment;
import br.com.lanbero.qfome.activities.ui.detalhesproduto.DetalhesProdutoFragment;
import br.com.lanbero.qfome.activities.ui.search.SearchFragment;
import br.com.lanbero.qfome.fragments.search.EstabelecimentosSearchResultFragment;
import br.com.lanbero.qfome.fragments.search.ProdutosSearchResultFragment;
import br.com.lanbero.qfome.util.Util;

public class BuscaTest extends TelaTeste {

    private static SearchFragment abreBusca(MainControllerActivity principal) {
        // The search screen opens from the bottom navigation item, and telaAtual returns it as a
        // SearchFragment.
        clica(principal.findViewById(R.id.navigation_search));
        return telaAtual(principal, SearchFragment.class);
    }

    /** Taps the field, types the term, presses the keyboard's search key and waits for the tabs' counts. */
    private static void busca(SearchFragment busca, String termo, String contagem) {
        EditText campo = tocaNoCampo(busca);
        campo.setText(termo);
        // onEditorAction with IME_ACTION_SEARCH starts the search the way the keyboard's search
        // key does.
        campo.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        esperaAte(() -> contagem.equals(abas(busca)));
    }

    /** The user taps the search field: it gains the focus (Robolectric, not in touch mode, may have left it there). */
    private static EditText tocaNoCampo(SearchFragment busca) {
        EditText campo = busca.getView().findViewById(R.id.searchEditText);
        // Clearing the focus before asking for it makes the field gain focus anew, so focus
        // listeners fire even if it already had focus.
        campo.clearFocus();
        campo.requestFocus();
        return campo;
    }

    private static String abas(SearchFragment busca) {
        TabLayout abas = busca.getView().findViewById(R.id.searchTabs);
        // It returns an empty string until two tabs exist and the results container is shown, and
        // otherwise joins the two tab titles with a space.
        return abas.getTabCount() < 2 || !busca.getView().findViewById(R.id.resultsContainer).isShown() ? ""
                : abas.getTabAt(0).getText() + " " + abas.getTabAt(1).getText();
    }

    private static <T extends Fragment> T aba(SearchFragment busca, Class<T> tipo) {
        // Only resumed fragments count, so a fragment that exists but is not yet active is never
        // returned.
        esperaAte(() -> busca.getChildFragmentManager().getFragments().stream().anyMatch(f -> tipo.isInstance(f) && f.isResumed()));
        return tipo.cast(busca.getChildFragmentManager().getFragments().stream().filter(f -> tipo.isInstance(f) && f.isResumed()).findFirst().get());
    }

    @Test
    public void termoMostraAsDuasAbasEUmProdutoTocadoAbreSeuCardapio() {
        MainControllerActivity principal = abreAppNaCidade(1);
        SearchFragment busca = abreBusca(principal);
        // The expected title text covers both counts: no establishments and two products for
        // "bacon".
        busca(busca, "bacon", "Estabelecimentos (0) Produtos (2)");

        // Tab index 1 is the products tab.
        clica(((TabLayout) busca.getView().findViewById(R.id.searchTabs)).getTabAt(1).view);
        RecyclerView produtos = aba(busca, ProdutosSearchResultFragment.class).getView().findViewById(R.id.listProdutos);
        clica(linhaCom(produtos, "X-Bacon"));
        assertEquals("X-Bacon", texto(telaAtual(principal, DetalhesProdutoFragment.class).getView(), R.id.nomeProduto));
        // Going back from the product details lands on that product's establishment menu.
        volta(principal);
        assertEquals("Hamburgueria do Zé", texto(telaAtual(principal, CardapioFragment.class).getView(), R.id.tvNomeEstabelecimento));
    }

    @Test
    public void resultadosVoltamAoGirarOTelefone() {
        ActivityController<MainControllerActivity> tela = abreAppGiravel(1);
        busca(abreBusca(tela.get()), "bacon", "Estabelecimentos (0) Produtos (2)");

        // After rotation the new SearchFragment must show the same counts without a new search
        // being typed.
        tela.recreate();
        SearchFragment girada = telaAtual(tela.get(), SearchFragment.class);
        esperaAte(() -> "Estabelecimentos (0) Produtos (2)".equals(abas(girada)));
        clica(((TabLayout) girada.getView().findViewById(R.id.searchTabs)).getTabAt(1).view);
        linhaCom(aba(girada, ProdutosSearchResultFragment.class).getView().findViewById(R.id.listProdutos), "X-Bacon");
    }

    @Test
    public void buscaGiradaAntesDaRespostaNaoFechaOApp() {
        // the screen that asked is gone when its answer comes; the new one asks again
        ActivityController<MainControllerActivity> tela = abreAppGiravel(1);
        EditText campo = tocaNoCampo(abreBusca(tela.get()));
        campo.setText("Pizzaria");
        // Rotation comes right after the search starts, so the answer arrives after the first
        // screen has gone.
        campo.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        tela.recreate();
        SearchFragment girada = telaAtual(tela.get(), SearchFragment.class);
        esperaAte(() -> "Estabelecimentos (1) Produtos (0)".equals(abas(girada)));
    }

    @Test
    public void buscasRecentesFicamGuardadasETermoSemResultadoMostraOAviso() {
        MainControllerActivity principal = abreAppNaCidade(1);
        SearchFragment busca = abreBusca(principal);
        busca(busca, "Pizzaria", "Estabelecimentos (1) Produtos (0)");
        // The first search is stored under termos_0 in the preferences.
        assertEquals("Pizzaria", Util.getPreferences(principal).getString("termos_0", null));

        busca(busca, "sem nada assim", "Estabelecimentos (0) Produtos (0)");
        View vazio = aba(busca, EstabelecimentosSearchResultFragment.class).getView().findViewById(R.id.sem_estabelecimentos);
        // A term with no results shows the no-establishments view in the establishments tab.
        esperaAte(vazio::isShown);

        // Focusing the field again brings up the list of recent searches.
        tocaNoCampo(busca);
        RecyclerView recentes = busca.getView().findViewById(R.id.searchedTermsRecyclerView);
        esperaAte(recentes::isShown);
        // The tap goes to the row's termContainer, the view that reruns the saved term.
        clica(linhaCom(recentes, "Pizzaria").findViewById(R.id.termContainer));
        esperaAte(() -> abas(busca).equals("Estabelecimentos (1) Produtos (0)"));
        RecyclerView estabelecimentos = aba(busca, EstabelecimentosSearchResultFragment.class).getView().findViewById(R.id.listEstabelecimentos);
        clica(linhaCom(estabelecimentos, "Pizzaria Bella Massa"));
        // Tapping an establishment result opens its menu screen.
        assertEquals("Pizzaria Bella Massa", texto(telaAtual(principal, CardapioFragment.class).getView(), R.id.tvNomeEstabelecimento));
    }
}
