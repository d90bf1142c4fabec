package br.com.lanbero.qfome.produto;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.TelaTeste;
import br.com.lanbero.qfome.activities.MainControllerActivity;
import br.com.lanbero.qfome.activities.ui.cardapio.CardapioFragment;
import br.com.lanbero.qfome.activities.ui.detalhesproduto.DetalhesProdutoFragment;
import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.model.CestaCompras;
import br.com.lanbero.qfome.model.produto.ItemProduto;

/** Shared steps of the product-detail tests: from the home list to a product, taps by text, the cart. */
public abstract class CardapioTeste extends TelaTeste {

    protected MainControllerActivity principal;
    /** The activity whose screen the taps look at. */
    protected Activity tela;

    /** The app's process-wide singletons (database handle, cart) start over with each test's new app. */
    @Before
    public void novoProcesso() throws Exception {
        Field dataSource = DataSource.class.getDeclaredField("dataSource");
        dataSource.setAccessible(true);
        dataSource.set(null, null);
        CestaCompras.cestaCompras = null;
    }

    /** Home → restaurant → menu tab → product: the product's detail screen, as a user reaches it. */
    protected DetalhesProdutoFragment abreProduto(String restaurante, String aba, String produto) {
        principal = abreAppNaCidade(1);
        tela = principal;
        toca(restaurante);
        esperaAte(() -> atual() instanceof CardapioFragment && atual().getView() != null);
        toca(aba);
        toca(produto);
        esperaAte(() -> atual() instanceof DetalhesProdutoFragment && atual().getView() != null);
        return (DetalhesProdutoFragment) atual();
    }

    /** The screen the main activity's navigation shows now. */
    protected Fragment atual() {
        Fragment host = principal.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Taps the row, button or tab that shows this text (the first one on screen, top to bottom). */
    protected void toca(String texto) {
        clica(clicavel(acha(texto, true)));
    }

    /** The "+" of the ingredient row with this title, tapped `vezes` times. */
    protected void tocaMais(String ingrediente, int vezes) {
        for (int i = 0; i < vezes; i++) {
            View linha = acha(ingrediente, false);
            while (!(linha.getParent() instanceof RecyclerView)) linha = (View) linha.getParent();
            clica(linha.findViewById(R.id.aumentaBt));
        }
    }

    /** The view showing this text; lists are laid out whole if it is not in sight. */
    protected View acha(String texto, boolean tocavel) {
        View alvo = procura(tela.getWindow().getDecorView(), texto, tocavel);
        if (alvo == null) {
            mostraListas();
            alvo = procura(tela.getWindow().getDecorView(), texto, tocavel);
        }
        assertTrue("\"" + texto + "\" não está na tela: " + textoDa(tela), alvo != null);
        return alvo;
    }

    private void mostraListas() {
        for (RecyclerView lista : listas(tela.getWindow().getDecorView(), new ArrayList<>())) {
            lista.measure(View.MeasureSpec.makeMeasureSpec(lista.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            lista.layout(lista.getLeft(), lista.getTop(), lista.getRight(), lista.getTop() + lista.getMeasuredHeight());
        }
    }

    private static View clicavel(View view) {
        while (view != null && !view.isClickable()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view;
    }

    private static View procura(View view, String texto, boolean tocavel) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(texto)
                && (!tocavel || clicavel(view) != null)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) view;
            for (int i = 0; i < grupo.getChildCount(); i++) {
                View achou = procura(grupo.getChildAt(i), texto, tocavel);
                if (achou != null) return achou;
            }
        }
        return null;
    }

    private static List<RecyclerView> listas(View view, List<RecyclerView> achadas) {
        if (view instanceof RecyclerView && view.isShown()) achadas.add((RecyclerView) view);
        if (view instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) view;
            for (int i = 0; i < grupo.getChildCount(); i++) listas(grupo.getChildAt(i), achadas);
        }
        return achadas;
    }

    /** Taps "Adicionar" on the detail screen and lets the screen go back to the menu. */
    protected void adiciona(DetalhesProdutoFragment detalhes) {
        clica(detalhes.getView().findViewById(R.id.adicionaCarrinho));
        espera(500);
    }

    /** The cart as the local database holds it. */
    protected static List<ItemProduto> cestaSalva() {
        CestaCompras cesta = DataSource.getInstance(RuntimeEnvironment.getApplication()).getCesta();
        return cesta == null ? new ArrayList<>() : cesta.getItens();
    }

    protected static String texto(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }
}
