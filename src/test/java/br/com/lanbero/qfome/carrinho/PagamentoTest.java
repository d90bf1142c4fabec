package br.com.lanbero.qfome.carrinho;

import static br.com.lanbero.qfome.carrinho.Compra.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.fragment.app.Fragment;

import java.util.Arrays;

import org.junit.Test;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.TelaTeste;
import br.com.lanbero.qfome.activities.MainControllerActivity;
import br.com.lanbero.qfome.activities.ui.carrinho.CarrinhoEnderecoFragment;
import br.com.lanbero.qfome.activities.ui.carrinho.CarrinhoPagamentoFragment;
import br.com.lanbero.qfome.activities.ui.carrinho.CarrinhoRevisaoFragment;

public class PagamentoTest extends TelaTeste {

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
        assertTrue(pagamento.getView().findViewById(R.id.tvObrigatorioPagamento).isShown());

        // the pizzeria takes Mastercard (debit and credit) and Visa credit, and PIX
        clica(pagamento.getView().findViewById(R.id.btCartaoEntrega));
        Fragment cartoes = folha(pagamento, "SelecionaCartaoEntregaBottomSheet");
        assertEquals(Arrays.asList("Mastercard", "Visa"), textosVisiveis(cartoes.getView().findViewById(R.id.listaCartoes)));
        tocaEm(cartoes.getView(), "Visa");
        assertEquals("Cartão na entrega - Visa", texto(pagamento, R.id.tvCartaoEntrega));

        pagaComPix(pagamento);
        assertTrue(pagamento.getView().findViewById(R.id.iconCheckedPixEntrega).isShown());
        assertEquals("Cartão na entrega", texto(pagamento, R.id.tvCartaoEntrega));

        pagaEmDinheiro(pagamento, null);
        assertEquals("Dinheiro", texto(pagamento, R.id.tvDinheiro));
        assertFalse(pagamento.getView().findViewById(R.id.iconCheckedPixEntrega).isShown());

        CarrinhoRevisaoFragment revisao = paraRevisao(app, pagamento);
        assertEquals("Dinheiro", texto(revisao, R.id.tvDinheiro));
        assertFalse(revisao.getView().findViewById(R.id.cartaoEntregaLayout).isShown());
    }

    /** Rule: the cash handed over must cover the total, and a coupon's removal drops change that no longer does. */
    @Test
    public void trocoAbaixoDoTotalNaoConfirmaERemoverCupomDescartaTrocoQueNaoCobreMais() {
        MainControllerActivity app = carrinhoCom("Pizzaria Bella Massa", "Água mineral");
        CarrinhoPagamentoFragment pagamento = pagamentoDe35(app);
        aplicaCupom(pagamento, "DESCONTO5");
        assertEquals("Total R$ 30,00", texto(pagamento, R.id.valorTotal));

        Fragment valor = pagaEmDinheiro(pagamento, "2999");
        assertEquals("Seu pedido deu R$ 30,00.", texto(valor, R.id.pedidoValorLabel));
        assertFalse(valor.getView().findViewById(R.id.confirmBt).isEnabled());
        assertEquals("Dinheiro", texto(pagamento, R.id.tvDinheiro));
        EditText campo = valor.getView().findViewById(R.id.inputValue);
        campo.setText("");
        for (char c : "3000".toCharArray()) campo.append(String.valueOf(c));
        clica(valor.getView().findViewById(R.id.confirmBt));
        assertEquals("Dinheiro - Troco para R$ 30,00", texto(pagamento, R.id.tvDinheiro));

        removeCupom(pagamento);
        assertEquals("Total R$ 35,00", texto(pagamento, R.id.valorTotal));
        assertEquals("Dinheiro", texto(pagamento, R.id.tvDinheiro));
        assertFalse(pagamento.getView().findViewById(R.id.iconCheckedDinheiro).isShown());
        clica(pagamento.getView().findViewById(R.id.proximoBt));
        assertTrue(pagamento.getView().findViewById(R.id.tvObrigatorioPagamento).isShown());

        aplicaCupom(pagamento, "DESCONTO5");
        pagaEmDinheiro(pagamento, "4000");
        removeCupom(pagamento);
        assertEquals("Dinheiro - Troco para R$ 40,00", texto(pagamento, R.id.tvDinheiro));
    }
}
