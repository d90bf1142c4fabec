package br.com.lanbero.qfome.carrinho;

import static br.com.lanbero.qfome.carrinho.Compra.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.TelaTeste;
import br.com.lanbero.qfome.activities.MainControllerActivity;
import br.com.lanbero.qfome.activities.ui.cardapio.CardapioFragment;
import br.com.lanbero.qfome.activities.ui.carrinho.CarrinhoEnderecoFragment;
import br.com.lanbero.qfome.activities.ui.carrinho.CarrinhoPagamentoFragment;
import br.com.lanbero.qfome.model.CestaCompras;

public class CarrinhoItensTest extends TelaTeste {

    @Test
    public void quantidadesMudamOTotalEOMenosNoUltimoRemoveComConfirmacao() {
        MainControllerActivity app = carrinhoCom("Pizzaria Bella Massa", "Água mineral");
        CarrinhoEnderecoFragment carrinho = abreCarrinho(app, "ana@exemplo.com");
        aumenta(carrinho, 9);
        assertEquals("10", texto(linhaDoCarrinho(carrinho), R.id.quantidade));
        assertFalse(linhaDoCarrinho(carrinho).findViewById(R.id.aumentaBt).isShown()); // 10 at most
        clica(linhaDoCarrinho(carrinho).findViewById(R.id.diminuiBt));
        assertEquals("9", texto(linhaDoCarrinho(carrinho), R.id.quantidade));

        clica(carrinho.getView().findViewById(R.id.buscarEstabelecimentoBt));
        CarrinhoPagamentoFragment pagamento = paraPagamento(app, carrinho);
        assertEquals("R$ 31,50", texto(pagamento, R.id.valorPedido));
        assertEquals("Total R$ 31,50", texto(pagamento, R.id.valorTotal));

        app.onBack();
        carrinho = esperaTela(app, CarrinhoEnderecoFragment.class);
        for (int i = 0; i < 9; i++) clica(linhaDoCarrinho(carrinho).findViewById(R.id.diminuiBt));
        Dialog alerta = dialogo(carrinho.getChildFragmentManager(), "AlertDialog");
        assertTrue(textosVisiveis(alerta.getWindow().getDecorView()).contains("Tem certeza que deseja remover este item?"));
        clica(alerta.findViewById(R.id.confirm_button));

        esperaTela(app, CardapioFragment.class);
        assertTrue(CestaCompras.getInstance(app).getItens().isEmpty());
    }
}
