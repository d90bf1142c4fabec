package br.com.lanbero.qfome.carrinho;

import static br.com.lanbero.qfome.carrinho.Compra.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.TelaTeste;
import br.com.lanbero.qfome.activities.MainControllerActivity;
import br.com.lanbero.qfome.activities.ui.carrinho.CarrinhoEnderecoFragment;

public class AbreCarrinhoTest extends TelaTeste {

    @Test
    public void semLoginPedeParaEntrarEDepoisAbreOCarrinho() {
        MainControllerActivity app = carrinhoCom("Pizzaria Bella Massa", "Água mineral");
        CarrinhoEnderecoFragment carrinho = abreCarrinho(app, "ana@exemplo.com"); // LoginActivity for a result, then the cart
        assertEquals("Pizzaria Bella Massa", texto(carrinho, R.id.nomeEstabelecimento));
        assertEquals("Água mineral", texto(linhaDoCarrinho(carrinho), R.id.tituloPrincipal));
        assertEquals("Escolher um endereço de entrega", texto(carrinho, R.id.ruaNumeroBairro));
    }
}
