/*
 * Tests the cart's payment page. It covers which methods the establishment offers, how choosing
 * one clears another and reaches the review, what survives going back, rotating the screen with a
 * sheet open, and how cash change interacts with a coupon. Every test starts from the cart built
 * by pagamentoDe35, whose total the assertions take as R$ 35,00.
 */
package br.com.lanbero.qfome.carrinho;

import static br.com.lanbero.qfome.carrinho.Compra.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;
import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.TelaTeste;
import br.com.lanbero.qfome.activities.MainControllerActivity;
import br.com.lanbero.qfome.activities.ui.carrinho.*;
import br.com.lanbero.qfome.model.pedido.FormaPagamentoEnum;

public class PagamentoTest extends TelaTeste {

    /**
     * Opens the cart as ana, raises the quantity by 9 and chooses pickup at the establishment, so
     * no delivery fee enters the R$ 35,00 the tests expect, then moves on to the payment page.
     */
    private static CarrinhoPagamentoFragment pagamentoDe35(MainControllerActivity app) {
        CarrinhoEnderecoFragment carrinho = abreCarrinho(app, "ana@exemplo.com");
        aumenta(carrinho, 9);
        clica(carrinho.getView().findViewById(R.id.buscarEstabelecimentoBt));
        return paraPagamento(app, carrinho);
    }

    @Test
    public void soAsFormasDoEstabelecimentoECadaEscolhaChegaARevisao() {
        MainControllerActivity app = carrinhoCom("Pizzaria Bella Massa", "Água mineral");
        CarrinhoPagamentoFragment pagamento = pagamentoDe35(app);
        clica(pagamento.getView().findViewById(R.id.proximoBt));
        // Next with no method chosen shows the mandatory-payment warning.
        assertTrue(pagamento.getView().findViewById(R.id.tvObrigatorioPagamento).isShown());

        // the pizzeria takes Mastercard (debit and credit) and Visa credit, and PIX
        clica(pagamento.getView().findViewById(R.id.btCartaoEntrega));
        Fragment cartoes = folha(pagamento, "SelecionaCartaoEntregaBottomSheet");
        // Only brands the pizzeria accepts are listed, each once even though Mastercard covers
        // both debit and credit.
        assertEquals(Arrays.asList("Mastercard", "Visa"), textosVisiveis(cartoes.getView().findViewById(R.id.listaCartoes)));
        tocaEm(cartoes.getView(), "Visa");
        assertEquals("Cartão na entrega - Visa", texto(pagamento, R.id.tvCartaoEntrega));

        pagaComPix(pagamento);
        assertTrue(pagamento.getView().findViewById(R.id.iconCheckedPixEntrega).isShown());
        // Choosing PIX resets the card line to its bare label, dropping the Visa choice.
        assertEquals("Cartão na entrega", texto(pagamento, R.id.tvCartaoEntrega));

        pagaEmDinheiro(pagamento, null);
        assertEquals("Dinheiro", texto(pagamento, R.id.tvDinheiro));
        // Cash in turn unchecks PIX; with null no change amount is given, so the line reads just
        // "Dinheiro".
        assertFalse(pagamento.getView().findViewById(R.id.iconCheckedPixEntrega).isShown());

        CarrinhoRevisaoFragment revisao = paraRevisao(app, pagamento);
        assertEquals("Dinheiro", texto(revisao, R.id.tvDinheiro));
        assertFalse(revisao.getView().findViewById(R.id.cartaoEntregaLayout).isShown());
    }

    /** PIX stays chosen after the review and back; leaving while the fee is still being fetched breaks nothing. */
    @Test
    public void pixSegueNaVoltaDaRevisaoESairComATaxaPendenteNaoQuebra() {
        MainControllerActivity app = carrinhoCom("Pizzaria Bella Massa", "Água mineral");
        CarrinhoPagamentoFragment pagamento = pagamentoDe35(app);
        pagaComPix(pagamento);
        paraRevisao(app, pagamento);
        // The server goes offline before going back, so the fee fetch set off on return can't
        // complete while the test leaves the page.
        BackendServer.setForaDoAr(true);
        app.onBack();
        pagamento = esperaTela(app, CarrinhoPagamentoFragment.class);
        assertTrue(pagamento.getView().findViewById(R.id.iconCheckedPixEntrega).isShown());
        assertEquals(FormaPagamentoEnum.PIX, pagamento.getPedido().getFormaPagamento());

        app.onBack();
        CarrinhoEnderecoFragment carrinho = esperaTela(app, CarrinhoEnderecoFragment.class);
        // Waits a second for any late reply; the cart page must still be current, so the failed
        // fetch neither moved nor broke navigation.
        espera(1000);
        assertSame(carrinho, telaAtual(app));
    }

    /** Turning the phone with a payment or confirmation sheet open closes the sheet, whose caller is gone; the page keeps its order. */
    @Test
    public void folhasDePagamentoFechamAoGirarATela() {
        ActivityController<MainControllerActivity> tela = controle(carrinhoCom("Pizzaria Bella Massa", "Água mineral"));
        CarrinhoPagamentoFragment pagamento = pagamentoDe35(tela.get());
        String[] folhas = {"PrecisaTrocoBottomSheet", "ValorTrocoBottomSheet", "SelecionaCartaoEntregaBottomSheet",
                "PIXEntregaBottomSheet", "AdicionaCupomBottomSheet"};
        for (String nome : folhas) {
            // Picks the button by the sheet name's prefix: "Seleciona" opens the card sheet, "PIX"
            // the PIX one, "Adiciona" the coupon one, and both change sheets start from the cash
            // button.
            clica(pagamento.getView().findViewById(nome.startsWith("Seleciona") ? R.id.btCartaoEntrega
                    : nome.startsWith("PIX") ? R.id.btPixEntrega : nome.startsWith("Adiciona") ? R.id.btAdicionarCupom : R.id.btDinheiro));
            // The change-amount sheet only opens after answering yes on the needs-change sheet.
            if (nome.startsWith("Valor")) clica(folha(pagamento, "PrecisaTrocoBottomSheet").getView().findViewById(R.id.simBt));
            folha(pagamento, nome);
            pagamento = recriaSemAFolha(tela, CarrinhoPagamentoFragment.class, nome);
            assertEquals("Total R$ 35,00", texto(pagamento, R.id.valorTotal));
        }
        digitaCupom(pagamento, "DESCONTO5");
        folha(pagamento, "CupomAtivoExcluirBottomSheet");
        pagamento = recriaSemAFolha(tela, CarrinhoPagamentoFragment.class, "CupomAtivoExcluirBottomSheet");

        pagaComPix(pagamento);
        CarrinhoRevisaoFragment revisao = paraRevisao(tela.get(), pagamento);
        // Saving on the review opens the confirmation sheet, which must also close on recreation.
        clica(revisao.getView().findViewById(R.id.saveOrderBt));
        folha(revisao, "ConfirmarPedidoBottomSheet");
        recriaSemAFolha(tela, CarrinhoRevisaoFragment.class, "ConfirmarPedidoBottomSheet");
    }

    /**
     * Recreates the activity and idles the main looper so pending fragment transactions finish
     * before the page is looked up. The recreated page is returned because the old fragment
     * belonged to the previous activity. The sheet's tag doubles as the failure message.
     */
    private static <T extends Fragment> T recriaSemAFolha(ActivityController<MainControllerActivity> tela, Class<T> pagina, String folha) {
        tela.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        T recriada = esperaTela(tela.get(), pagina);
        assertNull(folha, recriada.getChildFragmentManager().findFragmentByTag(folha));
        return recriada;
    }

    /** Rule: the cash handed over must cover the total, and a coupon's removal drops change that no longer does. */
    @Test
    public void trocoAbaixoDoTotalNaoConfirmaERemoverCupomDescartaTrocoQueNaoCobreMais() {
        MainControllerActivity app = carrinhoCom("Pizzaria Bella Massa", "Água mineral");
        CarrinhoPagamentoFragment pagamento = pagamentoDe35(app);
        aplicaCupom(pagamento, "DESCONTO5");
        assertEquals("Total R$ 30,00", texto(pagamento, R.id.valorTotal));

        // The digits are read as cents: "2999" is R$ 29,99, under the R$ 30,00 total, so confirm
        // stays disabled.
        Fragment valor = pagaEmDinheiro(pagamento, "2999");
        assertEquals("Seu pedido deu R$ 30,00.", texto(valor, R.id.pedidoValorLabel));
        assertFalse(valor.getView().findViewById(R.id.confirmBt).isEnabled());
        // Until an amount is confirmed the cash line shows no change.
        assertEquals("Dinheiro", texto(pagamento, R.id.tvDinheiro));
        EditText campo = valor.getView().findViewById(R.id.inputValue);
        campo.setText("");
        // Clears the field and appends "3000" one key at a time; R$ 30,00 covers the total exactly
        // and is accepted.
        for (char c : "3000".toCharArray()) campo.append(String.valueOf(c));
        clica(valor.getView().findViewById(R.id.confirmBt));
        assertEquals("Dinheiro - Troco para R$ 30,00", texto(pagamento, R.id.tvDinheiro));

        removeCupom(pagamento);
        assertEquals("Total R$ 35,00", texto(pagamento, R.id.valorTotal));
        // Removing the coupon brings the total back to R$ 35,00. Change for R$ 30,00 no longer
        // covers it, so the cash choice is dropped and next again demands a method.
        assertEquals("Dinheiro", texto(pagamento, R.id.tvDinheiro));
        assertFalse(pagamento.getView().findViewById(R.id.iconCheckedDinheiro).isShown());
        clica(pagamento.getView().findViewById(R.id.proximoBt));
        assertTrue(pagamento.getView().findViewById(R.id.tvObrigatorioPagamento).isShown());

        aplicaCupom(pagamento, "DESCONTO5");
        pagaEmDinheiro(pagamento, "4000");
        removeCupom(pagamento);
        // Change for R$ 40,00 still covers R$ 35,00, so it survives the coupon's removal.
        assertEquals("Dinheiro - Troco para R$ 40,00", texto(pagamento, R.id.tvDinheiro));
    }
}
