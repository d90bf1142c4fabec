/*
 * Checks the exclusive restaurants strip and its full list in restricted mode for city 2. The
 * first test checks that the strip shows fewer cards than there are restaurants, that the "ver
 * mais" list holds all of them, and that a row opens the menu. The second closes ten restaurants
 * on the server, scrolls the strip so cards are reused, and checks that the open one is still
 * drawn in black. It then turns the phone during a retry on the full list.
 */
package br.com.lanbero.qfome.navegacao;

import static br.com.lanbero.qfome.navegacao.Telas.abreAppGiravel;
import static br.com.lanbero.qfome.navegacao.Telas.linhaCom;
import static br.com.lanbero.qfome.navegacao.Telas.telaAtual;
import static br.com.lanbero.qfome.navegacao.Telas.tentaEGiraAntesDaResposta;
import static br.com.lanbero.qfome.navegacao.Telas.texto;
import static br.com.lanbero.qfome.navegacao.Telas.textos;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.TelaTeste;
import br.com.lanbero.qfome.activities.MainControllerActivity;
import br.com.lanbero.qfome.activities.ui.cardapio.CardapioFragment;
import br.com.lanbero.qfome.activities.ui.estabelecimento.EstabelecimentosExclusivosFragment;
import br.com.lanbero.qfome.util.Util;

public class ExclusivosTest extends TelaTeste {

    @Test
    public void verMaisListaTodosOsExclusivosEUmToqueAbreOCardapio() {
        // Araguaína (city 2, shown in restricted mode) has 11 exclusive restaurants: more than the strip holds
        Util.getPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().putBoolean("RESTRICTED_MODE", true).apply();
        // The restricted-mode preference was written just before this call, so the app already
        // reads it as it starts.
        MainControllerActivity principal = abreAppNaCidade(2);
        RecyclerView faixa = principal.findViewById(R.id.listExclusivos);
        esperaAte(() -> faixa.getAdapter() != null);
        // The strip holds 10 cards against the 11 restaurants counted below.
        assertEquals(10, faixa.getAdapter().getItemCount());

        clica(principal.findViewById(R.id.exclusivosVerMais));
        EstabelecimentosExclusivosFragment exclusivos = telaAtual(principal, EstabelecimentosExclusivosFragment.class);
        assertEquals("EXCLUSIVOS", texto(exclusivos.getView(), R.id.titulo));
        RecyclerView lista = exclusivos.getView().findViewById(R.id.listEstabelecimentos);
        esperaAte(() -> lista.getAdapter() != null);
        // Rows are counted by their status text starting with "Aberto". With all 11 restaurants
        // open, that count is the number of rows.
        assertEquals(11, textos(lista).stream().filter(t -> t.startsWith("Aberto")).count());

        clica(linhaCom(lista, "Lanchonete Central"));
        assertEquals("Lanchonete Central", texto(telaAtual(principal, CardapioFragment.class).getView(), R.id.tvNomeEstabelecimento));
    }

    @Test
    public void faixaRoladaMostraOAbertoSemCinzaEListaGiradaAntesDaRespostaNaoFechaOApp() {
        // Araguaína with all its exclusives closed but Lanchonete Central, which comes first
        Util.getPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().putBoolean("RESTRICTED_MODE", true).apply();
        // Server ids 31 to 40 are closed, ten restaurants, which leaves the first one in the strip
        // as the only open one.
        for (int pk = 31; pk <= 40; pk++) BackendServer.setEstabelecimentoFechado(pk, true);
        ActivityController<MainControllerActivity> tela = abreAppGiravel(2);
        RecyclerView faixa = tela.get().findViewById(R.id.listExclusivos);
        // Waiting for a child as well as the adapter makes sure cards are laid out before
        // scrolling.
        esperaAte(() -> faixa.getAdapter() != null && faixa.getChildCount() > 0);
        // swiped to its end and back, the strip reuses the closed ones' cards
        faixa.scrollBy(100000, 0);
        faixa.scrollBy(-100000, 0);
        // Position 0 is the open restaurant, and it must be bound back after the scroll.
        TextView nome = faixa.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.nomeEstabelecimento);
        assertEquals("Lanchonete Central", nome.getText().toString());
        assertEquals(Color.BLACK, nome.getCurrentTextColor());

        // the full list with no server, "tentar" tapped and the phone turned before the answer comes
        clica(tela.get().findViewById(R.id.exclusivosVerMais));
        telaAtual(tela.get(), EstabelecimentosExclusivosFragment.class);
        // tentaEGiraAntesDaResposta takes the server down, recreates, taps retry with the server
        // up, then recreates again, and returns the fragment then on top.
        RecyclerView lista = tentaEGiraAntesDaResposta(tela, EstabelecimentosExclusivosFragment.class).getView().findViewById(R.id.listEstabelecimentos);
        esperaAte(() -> lista.getAdapter() != null);
    }
}
