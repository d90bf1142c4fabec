/*
 * Opens restaurant 10's detail screen through BaseActivity's startActivityEstabelecimentos helper.
 * It checks that the name, street, both phones and the opening hours are in the screen's text,
 * then taps the menu button and expects the menu for the same restaurant.
 */
package br.com.lanbero.qfome.antigas;

import static org.junit.Assert.*;

import org.junit.Test;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.activities.CardapioActivity;
import br.com.lanbero.qfome.activities.EstabelecimentoDetalheActivity;

/** A restaurant's card, as BaseActivity.startActivityEstabelecimentos opens it. */
public class EstabelecimentoDetalheTest extends TelaAntiga {

    @Test
    public void mostraEnderecoTelefonesEHorarioEAbreOCardapio() throws Exception {
        abreAppNaCidade(1);
        EstabelecimentoDetalheActivity detalhe =
                iniciaPor(EstabelecimentoDetalheActivity.class, "startActivityEstabelecimentos", 10, false);
        String tela = textoDa(detalhe);
        for (String esperado : new String[] {"Pizzaria Bella Massa", "Avenida Brasil", "(63) 3214-1010",
                "(63) 99912-1010", "Aberto de 00:00 a 23:59h"}) {
            assertTrue(esperado + " em " + tela, tela.contains(esperado));
        }

        clica(detalhe.findViewById(R.id.cardapioButton));
        assertEquals(10, (int) abreProxima(detalhe, CardapioActivity.class).getIdEstabelecimento());
    }
}
