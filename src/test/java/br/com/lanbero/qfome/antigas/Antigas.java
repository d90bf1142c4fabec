package br.com.lanbero.qfome.antigas;

import static br.com.lanbero.qfome.TelaTeste.abreProxima;
import static br.com.lanbero.qfome.TelaTeste.clica;
import static br.com.lanbero.qfome.TelaTeste.esperaAte;
import static br.com.lanbero.qfome.TelaTeste.textosVisiveis;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.activities.AboutActivity;
import br.com.lanbero.qfome.activities.BaseActivity;
import br.com.lanbero.qfome.activities.CardapioActivity;
import br.com.lanbero.qfome.activities.CarrinhoActivity;
import br.com.lanbero.qfome.activities.DetalhesProduto;
import br.com.lanbero.qfome.activities.LoginActivity;

/** Steps the tests of the older screens share. */
final class Antigas {

    private Antigas() {
    }

    /** The last record of one of the server's lists (BackendServer.estado()). */
    static com.google.gson.JsonObject ultimoNoServidor(String lista) {
        com.google.gson.JsonArray registros = com.google.gson.JsonParser
                .parseString(backend.BackendServer.estado()).getAsJsonObject().getAsJsonArray(lista);
        return registros.get(registros.size() - 1).getAsJsonObject();
    }

    /** Signs in on the sign-in screen with the seed password. */
    static void entraComo(String email) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email_edittext)).setText(email);
        ((EditText) login.findViewById(R.id.senha_edittext)).setText("senha123");
        clica(login.findViewById(R.id.botao_entrar));
        esperaAte(login::isFinishing);
    }

    /** Runs one of BaseActivity's start helpers, as the screens that call it do, and opens what it started. */
    static <T extends Activity> T iniciaPor(Class<T> tipo, String helper, Object... args) {
        BaseActivity base = Robolectric.buildActivity(AboutActivity.class).setup().get();
        try {
            for (Method m : BaseActivity.class.getDeclaredMethods()) {
                if (m.getName().equals(helper) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    m.invoke(base, args);
                    return abreProxima(base, tipo);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("sem " + helper);
    }

    /** Taps an item of the screen's toolbar menu. */
    static void menu(Activity tela, int item) {
        Toolbar toolbar = tela.findViewById(R.id.toolbar);
        assertNotNull("item ausente do menu", toolbar.getMenu().findItem(item));
        toolbar.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the snackbar on screen. */
    static String snackbar(Activity tela) {
        TextView texto = procura(tela.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text);
        return texto == null ? "" : texto.getText().toString();
    }

    private static TextView procura(View view, int id) {
        TextView achado = view.getId() == id ? (TextView) view : null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView t = procura(((ViewGroup) view).getChildAt(i), id);
                if (t != null) achado = t;
            }
        }
        return achado;
    }

    /** Taps the row of a list that shows the text. */
    static void clicaLinha(RecyclerView lista, String texto) {
        lista.measure(0, 0);
        lista.layout(0, 0, 1080, 5000);
        for (int i = 0; i < lista.getChildCount(); i++) {
            View linha = lista.getChildAt(i);
            if (String.join(" ", textosVisiveis(linha)).contains(texto)) {
                clica(linha.isClickable() ? linha : primeiroClicavel(linha));
                return;
            }
        }
        throw new AssertionError(texto + " fora da lista");
    }

    private static View primeiroClicavel(View view) {
        if (view.isClickable()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = primeiroClicavel(((ViewGroup) view).getChildAt(i));
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The view of a bottom sheet or dialog fragment shown by a fragment. */
    static View folha(Fragment dono, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment folha = (DialogFragment) dono.getChildFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, folha);
        return folha.getView();
    }

    static Fragment fragmentoNo(FragmentActivity tela, Class<? extends Fragment> tipo) {
        for (Fragment f : tela.getSupportFragmentManager().getFragments()) {
            if (tipo.isInstance(f)) return f;
        }
        throw new AssertionError(tipo.getSimpleName() + " ausente");
    }

    /** The menu of restaurant 10 as BaseActivity.startCardapioEstabelecimento opens it. */
    static ActivityController<CardapioActivity> cardapioDaPizzaria() {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CardapioActivity.class)
                .putExtra("ESTABELECIMENTO_ID", 10).putExtra("ESTABELECIMENTO_FECHADO", false);
        return Robolectric.buildActivity(CardapioActivity.class, intent).setup();
    }

    /** From the restaurant's menu: the drinks tab, "Água mineral", then "adicionar" on its page. */
    static void adicionaAgua(CardapioActivity cardapio) {
        androidx.viewpager.widget.ViewPager abas = cardapio.findViewById(R.id.container);
        abas.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment bebidas = cardapio.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof br.com.lanbero.qfome.fragments.SecaoCardapioFragment && f.isMenuVisible())
                .findFirst().get();
        clicaLinha(bebidas.getView().findViewById(R.id.listCardapioItens), "Água mineral");
        DetalhesProduto detalhe = abreProxima(cardapio, DetalhesProduto.class);
        clica(detalhe.findViewById(R.id.adicionaCarrinho));
        detalhe.finish();
    }

    /** A cart holding one "Água mineral" of restaurant 10, filled from its menu. */
    static void encheCesta() {
        ActivityController<CardapioActivity> cardapio = cardapioDaPizzaria();
        adicionaAgua(cardapio.get());
        cardapio.pause().stop().destroy();
    }

    /** The cart opened on its own, as the drawer's "Cesta" (BaseActivity.startActivityCesta) opens it. */
    static CardapioActivity cesta() {
        return iniciaPor(CardapioActivity.class, "startActivityCesta");
    }

    /**
     * Checkout started from the cart's "forma de pagamento": pickup, cash without change, review,
     * confirm. Returns the checkout screen once it has closed.
     */
    static CarrinhoActivity fazPedido(CardapioActivity cesta) {
        clica(cesta.findViewById(R.id.formaPagamentoLayout));
        CarrinhoActivity carrinho = abreProxima(cesta, CarrinhoActivity.class);
        View endereco = fragmentoNo(carrinho,
                br.com.lanbero.qfome.activities.ui.carrinho.CarrinhoEnderecoFragment.class).getView();
        clica(endereco.findViewById(R.id.buscarEstabelecimentoBt));
        clica(endereco.findViewById(R.id.proximoBt));

        Fragment pagamento = fragmentoNo(carrinho,
                br.com.lanbero.qfome.activities.ui.carrinho.CarrinhoPagamentoFragment.class);
        esperaAte(() -> pagamento.getView().findViewById(R.id.progressCarregandoEntrega).getVisibility() != View.VISIBLE);
        clica(pagamento.getView().findViewById(R.id.btDinheiro));
        clica(folha(pagamento, "PrecisaTrocoBottomSheet").findViewById(R.id.naoBt));
        clica(pagamento.getView().findViewById(R.id.proximoBt));

        Fragment revisao = fragmentoNo(carrinho,
                br.com.lanbero.qfome.activities.ui.carrinho.CarrinhoRevisaoFragment.class);
        clica(revisao.getView().findViewById(R.id.saveOrderBt));
        clica(folha(revisao, "ConfirmarPedidoBottomSheet").findViewById(R.id.confirmBt));
        esperaAte(carrinho::isFinishing);
        return carrinho;
    }
}
