package br.com.lanbero.qfome.carrinho;

import static br.com.lanbero.qfome.carrinho.Compra.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.fragment.app.Fragment;

import org.junit.Test;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.TelaTeste;
import br.com.lanbero.qfome.activities.MainControllerActivity;
import br.com.lanbero.qfome.activities.ui.carrinho.CarrinhoEnderecoFragment;
import br.com.lanbero.qfome.activities.ui.carrinho.CarrinhoPagamentoFragment;

public class CupomTest extends TelaTeste {

    /** Rule: each discount type comes off the products (R$ 35,00), the fee (R$ 4,00) is added after. */
    @Test
    public void cadaTipoDeCupomDescontaDosProdutosEARemocaoVoltaAoTotal() {
        MainControllerActivity app = carrinhoCom("Pizzaria Bella Massa", "Água mineral");
        CarrinhoEnderecoFragment carrinho = abreCarrinho(app, "ana@exemplo.com");
        aumenta(carrinho, 9);
        entregaEm(app, carrinho, "77001002", "100");
        CarrinhoPagamentoFragment pagamento = paraPagamento(app, carrinho);
        assertEquals("Total R$ 39,00", texto(pagamento, R.id.valorTotal));

        String[][] cupons = {
            {"PRIMEIRACOMPRA", "R$ 10,00", "- R$ 10,00", "Total R$ 29,00"},
            {"BEMVINDO15", "15%", "- R$ 5,25", "Total R$ 33,75"},
            {"DESCONTO5", "R$ 5,00", "- R$ 5,00", "Total R$ 34,00"},
            {"QFOME10", "10%", "- R$ 3,50", "Total R$ 35,50"},
        };
        for (String[] c : cupons) {
            digitaCupom(pagamento, c[0]);
            Fragment aplicado = folha(pagamento, "CupomAtivoExcluirBottomSheet");
            assertEquals("Cupom aplicado! Você ganhou " + c[1] + " de desconto.", texto(aplicado, R.id.descontoLabel));
            clica(aplicado.getView().findViewById(R.id.btSair));
            assertEquals("Cupom #" + c[0], texto(pagamento, R.id.cupomLabel));
            assertEquals(c[2], texto(pagamento, R.id.cupomValor));
            assertEquals(c[3], texto(pagamento, R.id.valorTotal));

            removeCupom(pagamento);
            assertFalse(pagamento.getView().findViewById(R.id.cupomValor).isShown());
            assertEquals("Total R$ 39,00", texto(pagamento, R.id.valorTotal));
        }
    }

    @Test
    public void cupomUsadoExpiradoInvalidoEAbaixoDoMinimoTemSuasMensagens() {
        MainControllerActivity app = carrinhoCom("Pizzaria Bella Massa", "Água mineral");
        CarrinhoEnderecoFragment carrinho = abreCarrinho(app, "bruno@exemplo.com");
        clica(carrinho.getView().findViewById(R.id.buscarEstabelecimentoBt));
        CarrinhoPagamentoFragment pagamento = paraPagamento(app, carrinho);

        String[][] recusas = {
            {"DESCONTO5", "Você já utilizou este cupom."},
            {"VERAO2020", "Este cupom expirou."},
            {"NAOEXISTE", "Cupom inválido."},
            {"PEDIDO50", "O pedido não atinge o valor mínimo deste cupom."},
        };
        for (String[] r : recusas) {
            Fragment folha = digitaCupom(pagamento, r[0]);
            assertEquals(r[0], r[1], texto(folha, R.id.mensagemCupom));
            clica(folha.getView().findViewById(R.id.btSair));
        }
        assertEquals("Total R$ 3,50", texto(pagamento, R.id.valorTotal));
    }
}
