/*
 * Every test starts the app in city 1 through abreAppNaCidade. It then opens the older menu or
 * cart screens with the helpers of TelaAntiga and checks three things: what the user sees, the
 * cart in DataSource and what the server stored. A screen that another one starts is built by
 * abreProxima from the started intent. Results go back to the opener through devolveResultado,
 * since Robolectric does neither of these by itself.
 */
package br.com.lanbero.qfome.antigas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.activities.*;
import br.com.lanbero.qfome.activities.ui.carrinho.CarrinhoEnderecoFragment;
import br.com.lanbero.qfome.database.DataSource;

/** The older menu screen with its in-page cart (CestaComprasFragment). */
public class CardapioActivityTest extends TelaAntiga {

    @Test
    public void navegaPelasAbasEAdicionaUmProdutoACesta() {
        abreAppNaCidade(1);
        ActivityController<CardapioActivity> controle = cardapioDaPizzaria();
        CardapioActivity cardapio = controle.get();
        String tela = textoDa(cardapio);
        assertTrue(tela, tela.contains("Pizzaria Bella Massa") && tela.contains("Bebidas") && tela.contains("Muçarela"));

        adicionaAgua(cardapio);
        // The cart text is read only after the menu is paused and resumed, as happens when coming
        // back from another screen.
        controle.pause().resume();
        assertEquals(1, DataSource.getInstance(cardapio).getCesta().getItens().size());
        assertTrue(textoDa(cardapio), textoDa(cardapio).contains("1 item adicionado ao carrinho"));
    }

    @Test
    public void produtoDeRestauranteFechadoSoAvisaQueEstaFechado() {
        abreAppNaCidade(1);
        CardapioActivity cardapio = cardapio(13, true).get();
        // Tapping a product of this restaurant must show a dialog with the closed notice and start
        // no product screen.
        clicaLinha(abaVisivel(cardapio), "Temaki de salmão");

        Dialog aviso = ShadowDialog.getLatestDialog();
        assertEquals(cardapio.getString(R.string.estabelecimento_fechado_itens),
                ((TextView) aviso.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(cardapio).getNextStartedActivity());
    }

    @Test
    public void menosNoUltimoItemDoCarrinhoFechaOCarrinhoEOCardapioFicaSemABarra() {
        abreAppNaCidade(1);
        ActivityController<CardapioActivity> controle = cardapioDaPizzaria();
        CardapioActivity cardapio = controle.get();
        adicionaAgua(cardapio);
        controle.pause().resume();
        clica(cardapio.findViewById(R.id.cestaFloatingView));

        CarrinhoActivity carrinho = abreProxima(cardapio, CarrinhoActivity.class);
        CarrinhoEnderecoFragment endereco = (CarrinhoEnderecoFragment) carrinho.getSupportFragmentManager().findFragmentById(R.id.container);
        RecyclerView itens = endereco.getView().findViewById(R.id.listaCarrinho);
        // The list has no rows until it is measured and laid out; without these two calls,
        // getChildAt(0) would be null.
        itens.measure(0, 0);
        itens.layout(0, 0, 1080, 5000);
        // Minus on the only item asks for confirmation first, in a dialog fragment tagged
        // "AlertDialog" in the fragment's child manager.
        clica(itens.getChildAt(0).findViewById(R.id.diminuiBt));
        clica(((DialogFragment) endereco.getChildFragmentManager().findFragmentByTag("AlertDialog"))
                .getDialog().findViewById(R.id.confirm_button));
        // Once the last item is gone, the cart screen closes itself and the basket is empty.
        esperaAte(carrinho::isFinishing);
        assertTrue(DataSource.getInstance(cardapio).getCesta().isEmpty());

        // Resuming the menu again is what hides the floating cart bar.
        controle.pause().resume();
        assertFalse(cardapio.findViewById(R.id.cestaFloatingView).isShown());
    }

    @Test
    public void infoDoCardapioMostraOsDadosDoRestaurante() {
        abreAppNaCidade(1);
        CardapioActivity cardapio = cardapioDaPizzaria().get();
        clica(cardapio.findViewById(R.id.ivIconInfo));
        String tela = textoDa(abreProxima(cardapio, EstabelecimentoInfoActivity.class));
        for (String esperado : new String[] {"Pizzaria Bella Massa", "Aberto das 00:00 às 23:59", "Avenida Brasil", "Dinheiro"}) {
            assertTrue(esperado + " em " + tela, tela.contains(esperado));
        }
    }

    @Test
    public void limparCestaEsvaziaEUmaCestaVaziaNaoSegueParaOPagamento() throws Exception {
        abreAppNaCidade(1);
        // On the cart page itself, the floating bar stays hidden even with an item in the cart.
        CardapioActivity cesta = cestaComAgua();
        assertTrue(textoDa(cesta), textoDa(cesta).contains("Água mineral"));
        assertFalse(cesta.findViewById(R.id.cestaFloatingView).isShown());

        // After the delete action is confirmed, the empty-cart view shows, and the payment row
        // only answers with a snackbar.
        menu(cesta, R.id.action_delete_itens);
        confirma();
        assertTrue(DataSource.getInstance(cesta).getCesta().isEmpty());
        assertFalse(cesta.findViewById(R.id.cestaFloatingView).isShown());
        assertEquals(View.VISIBLE, cesta.findViewById(R.id.cesta_vazia).getVisibility());
        clica(cesta.findViewById(R.id.formaPagamentoLayout));
        assertEquals("Adicione itens à cesta antes de continuar.", snackbar(cesta));
        assertNull(shadowOf(cesta).getNextStartedActivity());
    }

    /** A row scrolled into a holder that hid its note and flavours shows its own. */
    @Test
    public void cestaRoladaMostraSaborEObservacaoDaPizza() throws Exception {
        abreAppNaCidade(1);
        ActivityController<CardapioActivity> cardapio = cardapioDaPizzaria();
        // The four waters fill more rows than the list shows, so the pizza's row comes from
        // recycling. The pager is then set back to its first tab, where the test looks for the
        // pizza.
        for (int i = 0; i < 4; i++) adicionaAgua(cardapio.get());
        ((androidx.viewpager.widget.ViewPager) cardapio.get().findViewById(R.id.container)).setCurrentItem(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        clicaLinha(abaVisivel(cardapio.get()), "Calabresa");
        DetalhesProduto pizza = abreProxima(cardapio.get(), DetalhesProduto.class);
        clicaLinha(pizza.findViewById(R.id.listaTamanhoSabores), "Broto");
        ((android.widget.EditText) pizza.findViewById(R.id.observacaoField)).setText("Sem cebola");
        clica(pizza.findViewById(R.id.adicionaCarrinho));
        // The menu is destroyed, and then the cart page is opened afresh, as startActivityCesta
        // does.
        cardapio.pause().stop().destroy();

        RecyclerView lista = iniciaPor(CardapioActivity.class, "startActivityCesta").findViewById(R.id.listItensCesta);
        // one pixel tall: scrolling down hands the pizza a row that a water had, its note and flavours hidden
        lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1080, 1);
        // Four scrolls of 100 pixels reach the end of the list, so the last child is the pizza's
        // row: name and size, flavour, note, and then count and price.
        for (int i = 0; i < 4; i++) lista.scrollBy(0, 100);
        assertEquals(Arrays.asList("Pizza - Broto", "Calabresa", "Obs: Sem cebola", "1x R$ 20,00"),
                textosVisiveis(lista.getChildAt(lista.getChildCount() - 1)));
    }

    @Test
    public void formaDePagamentoFazOPedidoEVoltaAoCardapioComOk() throws Exception {
        abreAppNaCidade(1);
        // The order placed below is sent as this user, and the server stores it under usuario 1.
        entraComo("ana@exemplo.com");
        CardapioActivity cesta = cestaComAgua();
        CarrinhoActivity carrinho = fazPedido(cesta);

        assertEquals(Activity.RESULT_OK, shadowOf(carrinho).getResultCode());
        // The last stored order must name user 1. Its first item must be product 107, the water
        // that cestaComAgua put in the cart.
        JsonObject pedido = ultimoNoServidor("pedidos");
        assertEquals(1, pedido.get("usuario").getAsInt());
        assertEquals(107, pedido.getAsJsonArray("itens").get(0).getAsJsonObject().get("produto").getAsInt());
        // The cart screen opens the order detail itself, and a dialog with the restaurant's name
        // and phone shows over the detail.
        PedidoDetalheActivity realizado = abreProxima(carrinho, PedidoDetalheActivity.class);
        assertTrue(textoDa(realizado), textoDa(realizado).contains("Pedido #" + pedido.get("pk").getAsInt()));
        String aviso = textosVisiveis(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
        assertTrue(aviso, aviso.contains("Pizzaria Bella Massa") && aviso.contains("(63) 3214-1010"));

        // Handing the cart's RESULT_OK back to the cart page makes that page finish.
        devolveResultado(cesta, carrinho);
        assertTrue(cesta.isFinishing());
    }
}
