/*
 * Checks the promotions tab of the bottom navigation: it lists restaurants of city 1 with a
 * promotion today, leaves one without a promotion out, and the details button on a row opens that
 * restaurant's menu.
 */
package br.com.lanbero.qfome.navegacao;

import static br.com.lanbero.qfome.navegacao.Telas.linhaCom;
import static br.com.lanbero.qfome.navegacao.Telas.telaAtual;
import static br.com.lanbero.qfome.navegacao.Telas.texto;
import static br.com.lanbero.qfome.navegacao.Telas.textos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Test;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.TelaTeste;
import br.com.lanbero.qfome.activities.MainControllerActivity;
import br.com.lanbero.qfome.activities.ui.cardapio.CardapioFragment;
import br.com.lanbero.qfome.activities.ui.promocao.PromocaoFragment;

public class PromocaoTest extends TelaTeste {

    @Test
    public void promocoesDeHojeNaCidadeEUmToqueAbreOCardapio() {
        MainControllerActivity principal = abreAppNaCidade(1);
        // The bottom-navigation item switches the host to the promotions fragment.
        clica(principal.findViewById(R.id.navigation_promocoes));
        PromocaoFragment promocoes = telaAtual(principal, PromocaoFragment.class);

        RecyclerView lista = promocoes.getView().findViewById(R.id.listaPromocoes);
        List<String> textos = textos(lista);
        assertTrue(textos.toString(), textos.containsAll(java.util.Arrays.asList("Pizzaria Bella Massa", "Hamburgueria do Zé")));
        // A restaurant of the city with no promotion today must not be listed.
        assertFalse(textos.contains("Pastelaria Sabor do Norte"));

        // The tap goes to the row's details button, not to the row itself.
        clica(linhaCom(lista, "Pizzaria Bella Massa").findViewById(R.id.detalhesBt));
        assertEquals("Pizzaria Bella Massa", texto(telaAtual(principal, CardapioFragment.class).getView(), R.id.tvNomeEstabelecimento));
    }
}
