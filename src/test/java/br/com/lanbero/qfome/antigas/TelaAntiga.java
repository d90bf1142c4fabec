package br.com.lanbero.qfome.antigas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.*;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.*;

import java.lang.reflect.Method;
import java.util.*;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.TelaTeste;
import br.com.lanbero.qfome.activities.*;
import br.com.lanbero.qfome.activities.ui.carrinho.*;
import br.com.lanbero.qfome.fragments.SecaoCardapioFragment;

/**
 * Base of the older screens' tests and their shared steps. Every screen a test opened must be one
 * the manifest registers, or the system could not have started it.
 */
public abstract class TelaAntiga extends TelaTeste {

    private final Set<String> registradas = new HashSet<>();
    private final List<String> abertas = new ArrayList<>();

    @Before
    public void telasDoManifesto() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        for (ActivityInfo tela : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            registradas.add(tela.name);
        }
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { abertas.add(a.getClass().getName()); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
    }

    @After
    public void telasAbertasEstaoNoManifesto() {
        for (String tela : abertas) assertTrue(tela + " fora do manifesto", registradas.contains(tela));
    }

    /** The last record of one of the server's lists. */
    static JsonObject ultimoNoServidor(String lista) {
        JsonArray registros = JsonParser.parseString(BackendServer.estado()).getAsJsonObject().getAsJsonArray(lista);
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
    static <T extends Activity> T iniciaPor(Class<T> tipo, String helper, Object... args) throws Exception {
        BaseActivity base = Robolectric.buildActivity(AboutActivity.class).setup().get();
        for (Method m : BaseActivity.class.getDeclaredMethods()) {
            if (m.getName().equals(helper) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(base, args);
            }
        }
        return abreProxima(base, tipo);
    }

    /** Taps an item of the screen's toolbar menu. */
    static void menu(Activity tela, int item) {
        Toolbar toolbar = tela.findViewById(R.id.toolbar);
        assertNotNull("item fora do menu", toolbar.getMenu().findItem(item));
        toolbar.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the positive button of the dialog on screen. */
    static void confirma() {
        clica(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The text of the snackbar on screen. */
    static String snackbar(Activity tela) {
        List<View> achados = new ArrayList<>();
        junta(tela.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text, achados);
        return achados.isEmpty() ? "" : ((TextView) achados.get(achados.size() - 1)).getText().toString();
    }

    private static void junta(View view, int id, List<View> achados) {
        if (view.getId() == id || id == 0 && view.isClickable()) achados.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            junta(((ViewGroup) view).getChildAt(i), id, achados);
        }
    }

    /** Taps the row of a list that shows the text. */
    static void clicaLinha(RecyclerView lista, String texto) {
        lista.measure(0, 0);
        lista.layout(0, 0, 1080, 5000);
        for (int i = 0; i < lista.getChildCount(); i++) {
            List<View> clicaveis = new ArrayList<>();
            junta(lista.getChildAt(i), 0, clicaveis);
            if (textosVisiveis(lista.getChildAt(i)).contains(texto)) {
                clica(clicaveis.get(0));
                return;
            }
        }
        fail(texto + " fora da lista");
    }

    /** The view of a bottom sheet shown by a fragment. */
    static View folha(Fragment dono, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return dono.getChildFragmentManager().findFragmentByTag(tag).getView();
    }

    static View fragmento(FragmentActivity tela, Class<? extends Fragment> tipo) {
        for (Fragment f : tela.getSupportFragmentManager().getFragments()) if (tipo.isInstance(f)) return f.getView();
        throw new AssertionError(tipo.getSimpleName());
    }

    /** The menu of restaurant 10 as BaseActivity.startCardapioEstabelecimento opens it. */
    static ActivityController<CardapioActivity> cardapioDaPizzaria() {
        return cardapio(10, false);
    }

    /** A restaurant's menu as BaseActivity.startCardapioEstabelecimento opens it, flagged closed or not. */
    static ActivityController<CardapioActivity> cardapio(int estabelecimento, boolean fechado) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardapioActivity.class)
                .putExtra("ESTABELECIMENTO_ID", estabelecimento).putExtra("ESTABELECIMENTO_FECHADO", fechado);
        return Robolectric.buildActivity(CardapioActivity.class, intent).setup();
    }

    /** The product list of the menu's tab that is showing. */
    static RecyclerView abaVisivel(CardapioActivity cardapio) {
        for (Fragment f : cardapio.getSupportFragmentManager().getFragments()) {
            if (f instanceof SecaoCardapioFragment && f.isMenuVisible()) return f.getView().findViewById(R.id.listCardapioItens);
        }
        throw new AssertionError("nenhuma aba visível");
    }

    /** On the menu: the drinks tab, "Água mineral", then "adicionar" on its page. */
    static void adicionaAgua(CardapioActivity cardapio) {
        ((androidx.viewpager.widget.ViewPager) cardapio.findViewById(R.id.container)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        clicaLinha(abaVisivel(cardapio), "Água mineral");
        DetalhesProduto detalhe = abreProxima(cardapio, DetalhesProduto.class);
        clica(detalhe.findViewById(R.id.adicionaCarrinho));
        detalhe.finish();
    }

    /** The cart, filled from the menu, then opened on its own as the drawer's "Cesta" (startActivityCesta) opens it. */
    static CardapioActivity cestaComAgua() throws Exception {
        ActivityController<CardapioActivity> cardapio = cardapioDaPizzaria();
        adicionaAgua(cardapio.get());
        cardapio.pause().stop().destroy();
        return iniciaPor(CardapioActivity.class, "startActivityCesta");
    }

    /** "forma de pagamento" on the cart, then pickup, cash without change, review and confirm. */
    static CarrinhoActivity fazPedido(CardapioActivity cesta) {
        clica(cesta.findViewById(R.id.formaPagamentoLayout));
        CarrinhoActivity carrinho = abreProxima(cesta, CarrinhoActivity.class);
        View endereco = fragmento(carrinho, CarrinhoEnderecoFragment.class);
        clica(endereco.findViewById(R.id.buscarEstabelecimentoBt));
        clica(endereco.findViewById(R.id.proximoBt));

        View pagamento = fragmento(carrinho, CarrinhoPagamentoFragment.class);
        esperaAte(() -> pagamento.findViewById(R.id.progressCarregandoEntrega).getVisibility() != View.VISIBLE);
        clica(pagamento.findViewById(R.id.btDinheiro));
        clica(folha(FragmentManager.findFragment(pagamento), "PrecisaTrocoBottomSheet").findViewById(R.id.naoBt));
        clica(pagamento.findViewById(R.id.proximoBt));

        View revisao = fragmento(carrinho, CarrinhoRevisaoFragment.class);
        assertTrue(textosVisiveis(revisao).toString(), textosVisiveis(revisao).contains("Água mineral"));
        clica(revisao.findViewById(R.id.saveOrderBt));
        clica(folha(FragmentManager.findFragment(revisao), "ConfirmarPedidoBottomSheet").findViewById(R.id.confirmBt));
        esperaAte(carrinho::isFinishing);
        return carrinho;
    }

    /** The order-status alarm the home screen scheduled goes off, as the system fires it. */
    static void disparaAlarme() {
        android.app.AlarmManager alarmes = (android.app.AlarmManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ALARM_SERVICE);
        shadowOf(alarmes).fireAlarm(shadowOf(alarmes).peekNextScheduledAlarm());
        espera(500);
    }

    /** A signed-in user's order of one "Água mineral" through the older menu's checkout; its number. */
    static int pedidoFeito() throws Exception {
        abreAppNaCidade(1);
        entraComo("ana@exemplo.com");
        fazPedido(cestaComAgua());
        return ultimoNoServidor("pedidos").get("pk").getAsInt();
    }
}
