/*
 * Follows one cart across two restaurants. An item is added from one menu, opening a second
 * restaurant asks whether to drop the cart, and the floating cart bar on the home screen leads
 * back to the first restaurant. The cart is read directly through CestaCompras.getInstance, so its
 * contents outlive the screens. Each dialog answer is tested while the cart still holds the item,
 * so the order of steps matters.
 */
package br.com.lanbero.qfome.navegacao;

import static br.com.lanbero.qfome.navegacao.CardapioTest.abreCardapio;
import static br.com.lanbero.qfome.navegacao.CardapioTest.produto;
import static br.com.lanbero.qfome.navegacao.Telas.aperta;
import static br.com.lanbero.qfome.navegacao.Telas.dialogo;
import static br.com.lanbero.qfome.navegacao.Telas.linhaCom;
import static br.com.lanbero.qfome.navegacao.Telas.mensagem;
import static br.com.lanbero.qfome.navegacao.Telas.telaAtual;
import static br.com.lanbero.qfome.navegacao.Telas.texto;
import static br.com.lanbero.qfome.navegacao.Telas.volta;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.TelaTeste;
import br.com.lanbero.qfome.activities.LoginActivity;
import br.com.lanbero.qfome.activities.MainControllerActivity;
import br.com.lanbero.qfome.activities.ui.cardapio.CardapioFragment;
import br.com.lanbero.qfome.activities.ui.detalhesproduto.DetalhesProdutoFragment;
import br.com.lanbero.qfome.activities.ui.home.HomeFragment;
import br.com.lanbero.qfome.model.CestaCompras;

public class CestaTest extends TelaTeste {

    @Test
    public void cestaAbertaNumEstabelecimentoPedeParaDescartarAoAbrirOutroEABarraReabreOPrimeiro() throws Exception {
        MainControllerActivity principal = abreAppNaCidade(1);
        CardapioFragment pizzaria = abreCardapio(principal, "Pizzaria Bella Massa");
        // Tab 1 of the pizzeria's menu holds the drink.
        clica(((TabLayout) pizzaria.getView().findViewById(R.id.tabs)).getTabAt(1).view);
        clica(produto(pizzaria, "Água mineral").findViewById(R.id.itemCardapio));
        // Adding to the cart leaves the product screen, and the next line waits for the menu to be
        // back on top.
        clica(telaAtual(principal, DetalhesProdutoFragment.class).getView().findViewById(R.id.adicionaCarrinho));
        telaAtual(principal, CardapioFragment.class);
        volta(principal);
        HomeFragment home = telaAtual(principal, HomeFragment.class);

        clica(linhaCom(principal.findViewById(R.id.listEstabelecimentos), "Hamburgueria do Zé").findViewById(R.id.itemEstabelecimento));
        assertEquals(principal.getString(R.string.cesta_aberta), mensagem(dialogo()));
        // The neutral button keeps the cart and goes nowhere. The identity check shows the same
        // home fragment is still on top.
        aperta(dialogo(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(telaAtual(principal, HomeFragment.class) == home);
        assertEquals(1, CestaCompras.getInstance(principal).getItens().size());

        // the floating bar reopens the cart's restaurant, and its cart (sign-in first)
        assertEquals("1 item adicionado ao carrinho", texto(home.getView(), R.id.tvCarrinhosItens));
        // The floating bar opens the cart's restaurant, not the restaurant just refused.
        clica(home.getView().findViewById(R.id.cestaFloatingView));
        assertEquals("Pizzaria Bella Massa", texto(telaAtual(principal, CardapioFragment.class).getView(), R.id.tvNomeEstabelecimento));
        // getNextStartedActivity returns the intent the main screen asked to start, here the login
        // screen. Robolectric records this intent but does not run the login screen, so the menu
        // stays on top.
        assertEquals(LoginActivity.class.getName(), shadowOf(principal).getNextStartedActivity().getComponent().getClassName());

        volta(principal);
        telaAtual(principal, HomeFragment.class);
        clica(linhaCom(principal.findViewById(R.id.listEstabelecimentos), "Hamburgueria do Zé").findViewById(R.id.itemEstabelecimento));
        // The positive button drops the cart and opens the second restaurant's menu. The next two
        // lines check both effects.
        aperta(dialogo(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Hamburgueria do Zé", texto(telaAtual(principal, CardapioFragment.class).getView(), R.id.tvNomeEstabelecimento));
        assertTrue(CestaCompras.getInstance(principal).isEmpty());
    }
}
