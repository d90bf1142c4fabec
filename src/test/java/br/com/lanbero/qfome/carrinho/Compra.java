package br.com.lanbero.qfome.carrinho;

import static br.com.lanbero.qfome.TelaTeste.clica;
import static br.com.lanbero.qfome.TelaTeste.esperaAte;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.TelaTeste;
import br.com.lanbero.qfome.activities.EnderecosActivity;
import br.com.lanbero.qfome.activities.MainControllerActivity;
import br.com.lanbero.qfome.activities.ui.carrinho.CarrinhoEnderecoFragment;
import br.com.lanbero.qfome.activities.ui.carrinho.CarrinhoPagamentoFragment;
import br.com.lanbero.qfome.activities.ui.carrinho.CarrinhoRevisaoFragment;
import br.com.lanbero.qfome.activities.ui.endereco.bottomsheet.EdicaoEnderecoBottomSheet;

/** Shared steps of the checkout tests: what a user does to fill a cart and walk through it. */
final class Compra {

    private Compra() {
    }

    /** The screen the bottom-navigation host shows now. */
    static Fragment telaAtual(MainControllerActivity app) {
        Fragment host = app.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T esperaTela(MainControllerActivity app, Class<T> tipo) {
        esperaAte(() -> tipo.isInstance(telaAtual(app)) && telaAtual(app).getView() != null);
        return (T) telaAtual(app);
    }

    /** A bottom sheet or dialog fragment shown by `dono`, once its view exists. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T folha(Fragment dono, String tag) {
        esperaAte(() -> {
            Fragment f = dono.getChildFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null;
        });
        return (T) dono.getChildFragmentManager().findFragmentByTag(tag);
    }

    /** The dialog of a dialog fragment that `dono` (an Activity's or a Fragment's manager) shows under `tag`. */
    static android.app.Dialog dialogo(androidx.fragment.app.FragmentManager dono, String tag) {
        esperaAte(() -> dono.findFragmentByTag(tag) != null
                && ((androidx.fragment.app.DialogFragment) dono.findFragmentByTag(tag)).getDialog() != null);
        return ((androidx.fragment.app.DialogFragment) dono.findFragmentByTag(tag)).getDialog();
    }

    /** The first shown view whose text holds `texto` (lists laid out first). */
    static View comTexto(View raiz, String texto) {
        if (!raiz.isShown()) return null;
        if (raiz instanceof RecyclerView) {
            raiz.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
            raiz.layout(0, 0, 1080, raiz.getMeasuredHeight());
        }
        if (raiz instanceof TextView && ((TextView) raiz).getText().toString().contains(texto)) return raiz;
        if (raiz instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) raiz;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = comTexto(g.getChildAt(i), texto);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Taps what shows `texto` (its nearest clickable ancestor), as a finger would. */
    static void tocaEm(View raiz, String texto) {
        esperaAte(() -> comTexto(raiz, texto) != null);
        View v = comTexto(raiz, texto);
        while (!v.isClickable()) v = (View) v.getParent();
        clica(v);
    }

    /** Opens the app in Palmas, the establishment's menu from the home list, and adds a simple product. */
    static MainControllerActivity carrinhoCom(String estabelecimento, String produto) {
        aparelhoNovo();
        MainControllerActivity app = TelaTeste.abreAppNaCidade(1);
        tocaEm(app.findViewById(R.id.listEstabelecimentos), estabelecimento);
        Fragment cardapio = esperaTela(app, br.com.lanbero.qfome.activities.ui.cardapio.CardapioFragment.class);
        tocaEm(cardapio.getView(), produto);
        Fragment detalhe = esperaTela(app, br.com.lanbero.qfome.activities.ui.detalhesproduto.DetalhesProdutoFragment.class);
        clica(detalhe.getView().findViewById(R.id.adicionaCarrinho));
        esperaTela(app, br.com.lanbero.qfome.activities.ui.cardapio.CardapioFragment.class);
        return app;
    }

    /** Taps the floating cart bar of the menu; signs in on the way when the app asks. */
    static CarrinhoEnderecoFragment abreCarrinho(MainControllerActivity app, String email) {
        clica(telaAtual(app).getView().findViewById(R.id.cestaFloatingView));
        if (org.robolectric.Shadows.shadowOf(app).peekNextStartedActivity() != null) {
            TelaTeste.entra(app, email, "senha123");
        }
        return esperaTela(app, CarrinhoEnderecoFragment.class);
    }

    /** Step 1: "Escolher um endereço de entrega" opens the saved addresses. */
    static EnderecosActivity abreEnderecos(MainControllerActivity app, CarrinhoEnderecoFragment carrinho) {
        clica(carrinho.getView().findViewById(R.id.enderecoBt));
        return TelaTeste.abreProxima(app, EnderecosActivity.class);
    }

    /** "Novo endereço", then the postal code typed digit by digit. */
    static EdicaoEnderecoBottomSheet digitaCep(EnderecosActivity enderecos, String cep) {
        clica(enderecos.findViewById(R.id.botao_novo_endereco));
        EdicaoEnderecoBottomSheet folha = (EdicaoEnderecoBottomSheet)
                enderecos.getSupportFragmentManager().findFragmentByTag("novoEnderecoBottomSheet");
        EditText campo = folha.getView().findViewById(R.id.initial_cep_edittext);
        for (char c : cep.toCharArray()) campo.append(String.valueOf(c));
        return folha;
    }

    /** Fills what the postal code did not give and taps "Salvar". */
    static void salvaEndereco(EdicaoEnderecoBottomSheet folha, String numero, String referencia) {
        View v = folha.getView();
        ((EditText) v.findViewById(R.id.numero_edittext)).setText(numero);
        ((EditText) v.findViewById(R.id.referencia_edittext)).setText(referencia);
        clica(v.findViewById(R.id.botao_novo_endereco));
    }

    /** Taps the saved address shown with `rua` and "Confirmar" in its sheet. */
    static void confirmaEndereco(EnderecosActivity enderecos, String rua) {
        tocaEm(enderecos.findViewById(R.id.enderecosView), rua);
        esperaAte(() -> {
            Fragment f = enderecos.getSupportFragmentManager().findFragmentByTag("selecaoEnderecoBottomSheet");
            return f != null && f.getView() != null;
        });
        Fragment selecao = enderecos.getSupportFragmentManager().findFragmentByTag("selecaoEnderecoBottomSheet");
        clica(selecao.getView().findViewById(R.id.confirm_button));
    }

    /** Confirms the address and hands the chooser's result back to the cart. */
    static void escolheEndereco(MainControllerActivity app, EnderecosActivity enderecos, String rua) {
        confirmaEndereco(enderecos, rua);
        devolveQuandoFechar(app, enderecos);
    }

    static void devolveQuandoFechar(MainControllerActivity app, EnderecosActivity enderecos) {
        esperaAte(enderecos::isFinishing);
        TelaTeste.devolveResultado(app, enderecos);
    }

    /** "Próximo" on step 1, then waits until the delivery fee has arrived. */
    static CarrinhoPagamentoFragment paraPagamento(MainControllerActivity app, CarrinhoEnderecoFragment carrinho) {
        clica(carrinho.getView().findViewById(R.id.proximoBt));
        CarrinhoPagamentoFragment pagamento = esperaTela(app, CarrinhoPagamentoFragment.class);
        esperaAte(() -> pagamento.getView().findViewById(R.id.progressCarregandoEntrega).getVisibility() != View.VISIBLE);
        return pagamento;
    }

    static String texto(Fragment f, int id) {
        return texto(f.getView(), id);
    }

    static String texto(View raiz, int id) {
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }

    /** Types a coupon in its sheet and taps confirm; returns the sheet (its message or its closing tells the answer). */
    static Fragment digitaCupom(CarrinhoPagamentoFragment pagamento, String codigo) {
        clica(pagamento.getView().findViewById(R.id.btAdicionarCupom));
        Fragment folha = folha(pagamento, "AdicionaCupomBottomSheet");
        ((EditText) folha.getView().findViewById(R.id.cupomField)).setText(codigo);
        clica(folha.getView().findViewById(R.id.confirmBt));
        esperaAte(() -> folha.getView() == null || folha.getView().findViewById(R.id.confirmBt).isShown());
        return folha;
    }

    /** Taps "+" on the cart's first row `vezes` times. */
    static void aumenta(CarrinhoEnderecoFragment carrinho, int vezes) {
        for (int i = 0; i < vezes; i++) clica(linhaDoCarrinho(carrinho).findViewById(R.id.aumentaBt));
    }

    static View linhaDoCarrinho(CarrinhoEnderecoFragment carrinho) {
        RecyclerView lista = carrinho.getView().findViewById(R.id.listaCarrinho);
        comTexto(lista, "");
        return lista.getChildAt(0);
    }

    /** A new address by postal code whose neighbourhood the app finds by itself, chosen for the order. */
    static void entregaEm(MainControllerActivity app, CarrinhoEnderecoFragment carrinho, String cep, String numero) {
        EnderecosActivity enderecos = abreEnderecos(app, carrinho);
        EdicaoEnderecoBottomSheet folha = digitaCep(enderecos, cep);
        EditText bairro = folha.getView().findViewById(R.id.bairro_edittext);
        esperaAte(() -> !bairro.isFocusable() && bairro.getText().length() > 0);
        String rua = ((EditText) folha.getView().findViewById(R.id.rua_edittext)).getText().toString();
        salvaEndereco(folha, numero, "Portão azul");
        escolheEndereco(app, enderecos, rua + ", " + numero);
    }

    /** Step 2 → 3: "Próximo" with a payment chosen. */
    static CarrinhoRevisaoFragment paraRevisao(MainControllerActivity app, CarrinhoPagamentoFragment pagamento) {
        clica(pagamento.getView().findViewById(R.id.proximoBt));
        return esperaTela(app, CarrinhoRevisaoFragment.class);
    }

    static void pagaComPix(CarrinhoPagamentoFragment pagamento) {
        clica(pagamento.getView().findViewById(R.id.btPixEntrega));
        clica(folha(pagamento, "PIXEntregaBottomSheet").getView().findViewById(R.id.simBt));
    }

    /** Cash: "Sim" and the amount typed as digits (cents) when change is wanted, else "Não". */
    static Fragment pagaEmDinheiro(CarrinhoPagamentoFragment pagamento, String centavos) {
        clica(pagamento.getView().findViewById(R.id.btDinheiro));
        Fragment precisa = folha(pagamento, "PrecisaTrocoBottomSheet");
        if (centavos == null) {
            clica(precisa.getView().findViewById(R.id.naoBt));
            return null;
        }
        clica(precisa.getView().findViewById(R.id.simBt));
        Fragment valor = folha(pagamento, "ValorTrocoBottomSheet");
        EditText campo = valor.getView().findViewById(R.id.inputValue);
        for (char c : centavos.toCharArray()) campo.append(String.valueOf(c));
        clica(valor.getView().findViewById(R.id.confirmBt));
        return valor;
    }

    /** "Fazer pedido" and "Confirmar pedido" in its sheet. */
    static void confirmaPedido(CarrinhoRevisaoFragment revisao) {
        clica(revisao.getView().findViewById(R.id.saveOrderBt));
        clica(folha(revisao, "ConfirmarPedidoBottomSheet").getView().findViewById(R.id.confirmBt));
    }

    /** A simple product, picked up at the store, paid by PIX, up to the review step. */
    static CarrinhoRevisaoFragment revisaoComRetiradaEPix(MainControllerActivity app) {
        CarrinhoEnderecoFragment carrinho = abreCarrinho(app, "ana@exemplo.com");
        clica(carrinho.getView().findViewById(R.id.buscarEstabelecimentoBt));
        CarrinhoPagamentoFragment pagamento = paraPagamento(app, carrinho);
        pagaComPix(pagamento);
        return paraRevisao(app, pagamento);
    }

    /** The server's orders (BackendServer.estado()). */
    static org.json.JSONArray pedidosNoServidor() throws org.json.JSONException {
        return new org.json.JSONObject(backend.BackendServer.estado()).getJSONArray("pedidos");
    }

    /** A valid coupon: typed, applied, its confirmation closed. */
    static void aplicaCupom(CarrinhoPagamentoFragment pagamento, String codigo) {
        digitaCupom(pagamento, codigo);
        clica(folha(pagamento, "CupomAtivoExcluirBottomSheet").getView().findViewById(R.id.btSair));
    }

    /** The coupon button again, then "remover" in the active coupon's sheet. */
    static void removeCupom(CarrinhoPagamentoFragment pagamento) {
        clica(pagamento.getView().findViewById(R.id.btAdicionarCupom));
        clica(folha(pagamento, "CupomAtivoExcluirBottomSheet").getView().findViewById(R.id.removeBt));
    }

    /**
     * The app keeps its database, cart and preferences in statics that outlive a test under
     * Robolectric (one class loader for all tests): each test starts as a fresh install.
     */
    static void aparelhoNovo() {
        try {
            for (String[] campo : new String[][] {{"br.com.lanbero.qfome.database.DataSource", "dataSource"},
                    {"br.com.lanbero.qfome.model.CestaCompras", "cestaCompras"}, {"br.com.lanbero.qfome.util.Util", "preferences"}}) {
                java.lang.reflect.Field f = Class.forName(campo[0]).getDeclaredField(campo[1]);
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The push token as Google's service leaves it in firebase-iid 20's store (null: no token yet),
     * written through the store's own preferences (a static of FirebaseInstanceId); getToken() reads it back.
     */
    static void tokenDoGoogle(String token) {
        com.google.firebase.iid.FirebaseInstanceId iid = com.google.firebase.iid.FirebaseInstanceId.getInstance();
        try {
            for (java.lang.reflect.Field f : iid.getClass().getDeclaredFields()) {
                if (!java.lang.reflect.Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                f.setAccessible(true);
                Object loja = f.get(null);
                if (loja == null) continue;
                for (java.lang.reflect.Field g : loja.getClass().getDeclaredFields()) {
                    if (g.getType() != android.content.SharedPreferences.class) continue;
                    g.setAccessible(true);
                    ((android.content.SharedPreferences) g.get(loja)).edit().putString("|T|000000000000|*", token).commit();
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        org.junit.Assert.assertEquals(token, iid.getToken());
    }
}
