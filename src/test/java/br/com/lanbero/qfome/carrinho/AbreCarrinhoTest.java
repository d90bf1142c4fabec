package br.com.lanbero.qfome.carrinho;

import static br.com.lanbero.qfome.carrinho.Compra.*;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.TelaTeste;
import br.com.lanbero.qfome.activities.MainControllerActivity;
import br.com.lanbero.qfome.activities.ui.carrinho.CarrinhoEnderecoFragment;

public class AbreCarrinhoTest extends TelaTeste {

    @Test
    public void semLoginPedeParaEntrarEDepoisAbreOCarrinho() {
        MainControllerActivity app = carrinhoCom("Pizzaria Bella Massa", "Água mineral");
        clica(telaAtual(app).getView().findViewById(R.id.cestaFloatingView));
        entra(app, "ana@exemplo.com", "senha123");

        CarrinhoEnderecoFragment carrinho = esperaTela(app, CarrinhoEnderecoFragment.class);
        String tela = String.join(" | ", textosVisiveis(carrinho.getView()));
        System.out.println(tela);
        assertTrue(tela, tela.contains("Água mineral"));
    }
}
