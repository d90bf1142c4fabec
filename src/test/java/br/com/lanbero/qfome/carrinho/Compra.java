/*
 * Scripts user steps for the checkout tests on top of TelaTeste. Each helper taps views, then
 * waits with esperaAte until the next screen, sheet or dialog has a view before returning it, so
 * callers can chain steps without their own waits. Screens are read as the current destination of
 * the main activity's nav host, sheets are found by tag in a fragment manager, and lists are laid
 * out by hand before their rows are searched. The flow helpers follow the app's order: fill the
 * cart, open it with sign-in, then address, payment, review and order. Server state and the push
 * token are read or written directly.
 */
package br.com.lanbero.qfome.carrinho;

import static br.com.lanbero.qfome.TelaTeste.clica;
import static br.com.lanbero.qfome.TelaTeste.esperaAte;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import backend.BackendServer;
import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.TelaTeste;
import br.com.lanbero.qfome.activities.EnderecosActivity;
import br.com.lanbero.qfome.activities.MainControllerActivity;
import br.com.lanbero.qfome.activities.ui.cardapio.CardapioFragment;
import br.com.lanbero.qfome.activities.ui.carrinho.CarrinhoEnderecoFragment;
import br.com.lanbero.qfome.activities.ui.carrinho.CarrinhoPagamentoFragment;
import br.com.lanbero.qfome.activities.ui.carrinho.CarrinhoRevisaoFragment;
import br.com.lanbero.qfome.activities.ui.detalhesproduto.DetalhesProdutoFragment;
import br.com.lanbero.qfome.activities.ui.endereco.bottomsheet.EdicaoEnderecoBottomSheet;

/** Shared steps of the checkout tests: what a user does to fill a cart and walk through it. */
final class Compra {

    /**
     * No instances; every member is a static step.
     */
    private Compra() {
    }

    /**
     * The current screen is the fragment that the nav host's child manager marks as primary
     * navigation fragment; it is null while the host has none.
     */
    static Fragment telaAtual(MainControllerActivity app) {
        return app.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /**
     * Waits until the current screen is an instance of tipo and has a view, then reads the screen
     * again for the return, so callers can look up views at once.
     */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T esperaTela(MainControllerActivity app, Class<T> tipo) {
        esperaAte(() -> tipo.isInstance(telaAtual(app)) && telaAtual(app).getView() != null);
        return (T) telaAtual(app);
    }

    /**
     * Looks a fragment up by tag in dono and waits until it exists and has a view; the bottom
     * sheets in these tests are reached this way.
     */
    static Fragment folha(FragmentManager dono, String tag) {
        esperaAte(() -> dono.findFragmentByTag(tag) != null && dono.findFragmentByTag(tag).getView() != null);
        return dono.findFragmentByTag(tag);
    }

    /**
     * Searches the fragment's child manager, where sheets opened as its children are kept.
     */
    static Fragment folha(Fragment dono, String tag) {
        return folha(dono.getChildFragmentManager(), tag);
    }

    /**
     * Waits until the tagged fragment exists and its dialog has been created; the tag must belong
     * to a DialogFragment, or the cast fails.
     */
    static Dialog dialogo(FragmentManager dono, String tag) {
        esperaAte(() -> dono.findFragmentByTag(tag) != null && ((DialogFragment) dono.findFragmentByTag(tag)).getDialog() != null);
        return ((DialogFragment) dono.findFragmentByTag(tag)).getDialog();
    }

    /**
     * Runs a measure and layout pass by hand, exactly 1080 px wide and at most 20000 px tall, so a
     * RecyclerView creates its rows as child views before they are read.
     */
    static void dispoe(View lista) {
        lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        lista.layout(0, 0, 1080, lista.getMeasuredHeight());
    }

    /**
     * Depth-first search, children in index order, for the first shown TextView whose text
     * contains texto. A view that is not shown ends its whole branch, and an empty texto matches
     * the first shown TextView.
     */
    static View comTexto(View raiz, String texto) {
        if (!raiz.isShown()) return null;
        // RecyclerViews are laid out before the search descends, so their rows exist as children.
        if (raiz instanceof RecyclerView) dispoe(raiz);
        // Substring match: searching "Rua dos Ipês, 12" would also find a row reading "Rua dos
        // Ipês, 12 - Centro".
        if (raiz instanceof TextView && ((TextView) raiz).getText().toString().contains(texto)) return raiz;
        if (raiz instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) raiz).getChildCount(); i++) {
                View v = comTexto(((ViewGroup) raiz).getChildAt(i), texto);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Taps what shows `texto` (its nearest clickable ancestor). */
    static void tocaEm(View raiz, String texto) {
        // The wait keeps no result, so the search runs again once it succeeds.
        esperaAte(() -> comTexto(raiz, texto) != null);
        // The matched text need not be clickable itself; the tap goes to the first clickable view
        // found walking up its parents.
        View v = comTexto(raiz, texto);
        while (!v.isClickable()) v = (View) v.getParent();
        clica(v);
    }

    static String texto(Fragment f, int id) {
        return texto(f.getView(), id);
    }

    /**
     * Casts to TextView, so it also reads EditText fields, as entregaEm does for the street.
     */
    static String texto(View raiz, int id) {
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }

    /** The app started in Palmas: the establishment's menu from the home list, a simple product added. */
    static MainControllerActivity carrinhoCom(String estabelecimento, String produto) {
        // Passes city 1 to abreAppNaCidade, picks the establishment from the home list and the
        // product from its menu, then adds the product from its details.
        MainControllerActivity app = TelaTeste.abreAppNaCidade(1);
        tocaEm(app.findViewById(R.id.listEstabelecimentos), estabelecimento);
        tocaEm(esperaTela(app, CardapioFragment.class).getView(), produto);
        clica(esperaTela(app, DetalhesProdutoFragment.class).getView().findViewById(R.id.adicionaCarrinho));
        // Adding returns to the menu; waiting for it makes the next step start from the screen
        // that holds the cart bar.
        esperaTela(app, CardapioFragment.class);
        return app;
    }

    /** The menu's floating cart bar: a fresh install asks to sign in first, then opens the cart. */
    static CarrinhoEnderecoFragment abreCarrinho(MainControllerActivity app, String email) {
        // The cart bar is looked up on whatever screen is current, so this must run while the menu
        // is shown, as carrinhoCom leaves it.
        clica(telaAtual(app).getView().findViewById(R.id.cestaFloatingView));
        // Signs in through TelaTeste.entra with the given email and a fixed password before the
        // cart opens.
        TelaTeste.entra(app, email, "senha123");
        return esperaTela(app, CarrinhoEnderecoFragment.class);
    }

    static View linhaDoCarrinho(CarrinhoEnderecoFragment carrinho) {
        RecyclerView lista = carrinho.getView().findViewById(R.id.listaCarrinho);
        // Lays the list out and returns row 0, which fits carts holding one product, as in these
        // tests.
        dispoe(lista);
        return lista.getChildAt(0);
    }

    static void aumenta(CarrinhoEnderecoFragment carrinho, int vezes) {
        // The row is fetched and laid out again before each tap, so each tap hits the row as bound
        // after the previous change.
        for (int i = 0; i < vezes; i++) clica(linhaDoCarrinho(carrinho).findViewById(R.id.aumentaBt));
    }

    static EnderecosActivity abreEnderecos(MainControllerActivity app, CarrinhoEnderecoFragment carrinho) {
        clica(carrinho.getView().findViewById(R.id.enderecoBt));
        // The address list is a separate activity, reached through TelaTeste.abreProxima after the
        // tap.
        return TelaTeste.abreProxima(app, EnderecosActivity.class);
    }

    /** "Adicionar novo endereço", then the postal code typed digit by digit. */
    static EdicaoEnderecoBottomSheet digitaCep(EnderecosActivity enderecos, String cep) {
        clica(enderecos.findViewById(R.id.botao_novo_endereco));
        EdicaoEnderecoBottomSheet folha = (EdicaoEnderecoBottomSheet) folha(enderecos.getSupportFragmentManager(), "novoEnderecoBottomSheet");
        EditText campo = folha.getView().findViewById(R.id.initial_cep_edittext);
        // Appending one character at a time fires the field's text watchers once per digit, as
        // typing would, rather than once for the whole code.
        for (char c : cep.toCharArray()) campo.append(String.valueOf(c));
        return folha;
    }

    static void salvaEndereco(EdicaoEnderecoBottomSheet folha, String numero, String referencia) {
        ((EditText) folha.getView().findViewById(R.id.numero_edittext)).setText(numero);
        ((EditText) folha.getView().findViewById(R.id.referencia_edittext)).setText(referencia);
        // The sheet's save button shares its id with the activity's add-address button, but it is
        // looked up inside the sheet's view.
        clica(folha.getView().findViewById(R.id.botao_novo_endereco));
    }

    /** Taps the saved address shown with `rua` and "Confirmar" in its sheet. */
    static void confirmaEndereco(EnderecosActivity enderecos, String rua) {
        // Finds the address row by a substring of its text, then confirms the selection sheet that
        // the row opens.
        tocaEm(enderecos.findViewById(R.id.enderecosView), rua);
        clica(folha(enderecos.getSupportFragmentManager(), "selecaoEnderecoBottomSheet").getView().findViewById(R.id.confirm_button));
    }

    static void devolveQuandoFechar(MainControllerActivity app, EnderecosActivity enderecos) {
        // The result is handed over only after the address activity has started finishing, so it
        // carries what that activity set.
        esperaAte(enderecos::isFinishing);
        TelaTeste.devolveResultado(app, enderecos);
    }

    static void escolheEndereco(MainControllerActivity app, EnderecosActivity enderecos, String rua) {
        confirmaEndereco(enderecos, rua);
        // Picks a saved address and returns the result to the main activity, where the cart's
        // address step shows it.
        devolveQuandoFechar(app, enderecos);
    }

    /** A new address by postal code, its neighbourhood found by the app, chosen for the order. */
    static void entregaEm(MainControllerActivity app, CarrinhoEnderecoFragment carrinho, String cep, String numero) {
        EnderecosActivity enderecos = abreEnderecos(app, carrinho);
        EdicaoEnderecoBottomSheet folha = digitaCep(enderecos, cep);
        EditText bairro = folha.getView().findViewById(R.id.bairro_edittext);
        // The neighbourhood field stops being focusable and gets text once the postal code lookup
        // has filled it; only then is the found street read.
        esperaAte(() -> !bairro.isFocusable() && bairro.getText().length() > 0);
        String rua = texto(folha, R.id.rua_edittext);
        salvaEndereco(folha, numero, "Portão azul");
        // The list shows the address as "rua, numero", for example "Rua dos Ipês, 7", and that is
        // how the new address is picked there.
        escolheEndereco(app, enderecos, rua + ", " + numero);
    }

    static CarrinhoPagamentoFragment paraPagamento(MainControllerActivity app, CarrinhoEnderecoFragment carrinho) {
        clica(carrinho.getView().findViewById(R.id.proximoBt));
        CarrinhoPagamentoFragment pagamento = esperaTela(app, CarrinhoPagamentoFragment.class);
        // The result is returned only after the delivery fee's progress indicator is no longer
        // visible, so the fee and total on screen are final.
        esperaAte(() -> pagamento.getView().findViewById(R.id.progressCarregandoEntrega).getVisibility() != View.VISIBLE);
        return pagamento;
    }

    /** Types a coupon and confirms; the sheet then shows a refusal or has closed. */
    static Fragment digitaCupom(CarrinhoPagamentoFragment pagamento, String codigo) {
        clica(pagamento.getView().findViewById(R.id.btAdicionarCupom));
        Fragment folha = folha(pagamento, "AdicionaCupomBottomSheet");
        ((EditText) folha.getView().findViewById(R.id.cupomField)).setText(codigo);
        clica(folha.getView().findViewById(R.id.confirmBt));
        // An accepted code closes the sheet and its view goes; a refusal keeps it open with the
        // confirm button shown again. The sheet is returned in either case for the caller to
        // check.
        esperaAte(() -> folha.getView() == null || folha.getView().findViewById(R.id.confirmBt).isShown());
        return folha;
    }

    static void aplicaCupom(CarrinhoPagamentoFragment pagamento, String codigo) {
        digitaCupom(pagamento, codigo);
        // An accepted coupon opens the active-coupon sheet, which is closed here with its exit
        // button.
        clica(folha(pagamento, "CupomAtivoExcluirBottomSheet").getView().findViewById(R.id.btSair));
    }

    static void removeCupom(CarrinhoPagamentoFragment pagamento) {
        clica(pagamento.getView().findViewById(R.id.btAdicionarCupom));
        // With a coupon active, the same button opens the active-coupon sheet, which offers
        // removal.
        clica(folha(pagamento, "CupomAtivoExcluirBottomSheet").getView().findViewById(R.id.removeBt));
    }

    static void pagaComPix(CarrinhoPagamentoFragment pagamento) {
        clica(pagamento.getView().findViewById(R.id.btPixEntrega));
        // The PIX sheet asks for confirmation, given with its simBt button.
        clica(folha(pagamento, "PIXEntregaBottomSheet").getView().findViewById(R.id.simBt));
    }

    /** Cash: "Não" (centavos null) or "Sim", the amount typed as digits, and confirm. */
    static Fragment pagaEmDinheiro(CarrinhoPagamentoFragment pagamento, String centavos) {
        clica(pagamento.getView().findViewById(R.id.btDinheiro));
        Fragment precisa = folha(pagamento, "PrecisaTrocoBottomSheet");
        // A null centavos answers that no change is needed and ends here, returning null;
        // otherwise the change amount sheet follows.
        clica(precisa.getView().findViewById(centavos == null ? R.id.naoBt : R.id.simBt));
        if (centavos == null) return null;
        Fragment valor = folha(pagamento, "ValorTrocoBottomSheet");
        EditText campo = valor.getView().findViewById(R.id.inputValue);
        // Digits are appended one at a time, as for the postal code, so the field's watchers see
        // each keystroke.
        for (char c : centavos.toCharArray()) campo.append(String.valueOf(c));
        clica(valor.getView().findViewById(R.id.confirmBt));
        // Returns the change sheet so the caller can inspect it after confirming.
        return valor;
    }

    static CarrinhoRevisaoFragment paraRevisao(MainControllerActivity app, CarrinhoPagamentoFragment pagamento) {
        clica(pagamento.getView().findViewById(R.id.proximoBt));
        return esperaTela(app, CarrinhoRevisaoFragment.class);
    }

    /** Ana's cart, picked up at the store, paid by PIX, up to the review. */
    static CarrinhoRevisaoFragment revisaoComRetiradaEPix(MainControllerActivity app) {
        CarrinhoEnderecoFragment carrinho = abreCarrinho(app, "ana@exemplo.com");
        // Pickup at the establishment needs no address, so the payment step opens without one
        // being chosen.
        clica(carrinho.getView().findViewById(R.id.buscarEstabelecimentoBt));
        CarrinhoPagamentoFragment pagamento = paraPagamento(app, carrinho);
        pagaComPix(pagamento);
        return paraRevisao(app, pagamento);
    }

    static void confirmaPedido(CarrinhoRevisaoFragment revisao) {
        clica(revisao.getView().findViewById(R.id.saveOrderBt));
        // Saving the order asks for confirmation in a sheet opened from the review screen.
        clica(folha(revisao, "ConfirmarPedidoBottomSheet").getView().findViewById(R.id.confirmBt));
    }

    static JSONArray pedidosNoServidor() throws JSONException {
        // Parses the backend's whole state as JSON and returns its "pedidos" array; a
        // JSONException propagates to the test.
        return new JSONObject(BackendServer.estado()).getJSONArray("pedidos");
    }

    /** "chave=valor ..." of a server record (whole numbers without ".0"). */
    static String campos(JSONObject o, String... chaves) {
        StringBuilder s = new StringBuilder();
        // Joins "key=value" pairs with single spaces. A missing key prints "null" and a trailing
        // ".0" is stripped, so 35.0 prints 35 while 3.5 stays. For example, {"total":35.0,"id":2}
        // with keys total and id gives "total=35 id=2".
        for (String k : chaves) s.append(s.length() > 0 ? " " : "").append(k).append('=').append(String.valueOf(o.opt(k)).replaceAll("\\.0$", ""));
        return s.toString();
    }

    /**
     * The push token (null: none) where Google's service leaves it: firebase-iid 20's store, whose
     * preferences a static of FirebaseInstanceId holds; getToken() reads it back.
     */
    static void tokenDoGoogle(String token) {
        // The instance is fetched before the scan; its getToken is what the final check reads
        // back.
        FirebaseInstanceId iid = FirebaseInstanceId.getInstance();
        try {
            for (Field f : FirebaseInstanceId.class.getDeclaredFields()) {
                // Only static, non-primitive fields can hold the store object; null ones are
                // skipped through an empty field array.
                if (!Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                f.setAccessible(true);
                Object loja = f.get(null);
                // Each SharedPreferences field declared on each static's class receives the token,
                // and commit writes it synchronously so getToken can see it at once.
                for (Field g : loja == null ? new Field[0] : loja.getClass().getDeclaredFields()) {
                    if (g.getType() != SharedPreferences.class) continue;
                    g.setAccessible(true);
                    ((SharedPreferences) g.get(loja)).edit().putString("|T|000000000000|*", token).commit();
                }
            }
        } catch (IllegalAccessException e) {
            // A reflection access failure fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
        // Proves the written value is the one getToken now returns.
        assertEquals(token, iid.getToken());
    }
}
