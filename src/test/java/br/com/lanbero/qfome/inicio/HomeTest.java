/*
 * Opens the home screen for city 1 and checks its three horizontal strips, the order of the
 * establishment list, and the alarm that polls order status. The strip adapters are set
 * asynchronously, so the test waits until all three have one before counting rows. The
 * establishment list is checked row by row against a fixed order, with only the last row marked
 * closed. The alarm is read back from Robolectric's AlarmManager shadow.
 */
package br.com.lanbero.qfome.inicio;

import static br.com.lanbero.qfome.navegacao.Telas.linha;
import static br.com.lanbero.qfome.navegacao.Telas.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.TelaTeste;
import br.com.lanbero.qfome.activities.MainControllerActivity;

public class HomeTest extends TelaTeste {

    @Test
    public void inicioMostraAsFaixasEAListaComOsAbertosPrimeiroEAgendaAConsultaDeStatus() {
        MainControllerActivity principal = abreAppNaCidade(1);

        RecyclerView destaques = principal.findViewById(R.id.listDestaques);
        RecyclerView categorias = principal.findViewById(R.id.listCategorias);
        RecyclerView exclusivos = principal.findViewById(R.id.listExclusivos);
        // Any of the three strips can be checked before it has data, so the test waits until all
        // three adapters are set.
        esperaAte(() -> destaques.getAdapter() != null && categorias.getAdapter() != null && exclusivos.getAdapter() != null);
        assertEquals(3, destaques.getAdapter().getItemCount());
        List<String> nomesCategorias = new ArrayList<>();
        // Each category name is read from the rendered row through linha, so the check covers what
        // the row shows and not just the data.
        for (int i = 0; i < categorias.getAdapter().getItemCount(); i++) nomesCategorias.add(texto(linha(categorias, i), R.id.nomeCategoria));
        assertEquals(7, nomesCategorias.size());
        // The list is the assertion message, so a failure shows which categories actually
        // appeared.
        assertTrue(nomesCategorias.toString(), nomesCategorias.contains("Pizzas") && !nomesCategorias.contains("Pastéis"));
        List<String> nomesExclusivos = Arrays.asList(texto(linha(exclusivos, 0), R.id.nomeEstabelecimento),
                texto(linha(exclusivos, 1), R.id.nomeEstabelecimento));
        assertEquals(2, exclusivos.getAdapter().getItemCount());
        assertTrue(nomesExclusivos.containsAll(Arrays.asList("Pizzaria Bella Massa", "Restaurante Sabor Caseiro")));
        // With only two exclusive establishments, the exclusivosVerMais view must stay hidden.
        assertFalse(principal.findViewById(R.id.exclusivosVerMais).isShown());

        // open ones first (new ones before the others, then the best rated), the closed one last
        RecyclerView lista = principal.findViewById(R.id.listEstabelecimentos);
        // Expected top-to-bottom order of the rows. Only index 3, the last row, may show the
        // closed overlay, as i == 3 checks.
        String[] ordem = {"Restaurante Sabor Caseiro", "Hamburgueria do Zé", "Pizzaria Bella Massa", "Sushi Oriental"};
        for (int i = 0; i < ordem.length; i++) {
            assertEquals(ordem[i], texto(linha(lista, i), R.id.tvName));
            assertEquals(i == 3, linha(lista, i).findViewById(R.id.viewFechado).isShown());
        }
        // startsWith leaves room for any text after the time and the free-delivery note.
        assertTrue(texto(linha(lista, 0), R.id.tvTimeDelivery).startsWith("35 min | Entrega grátis"));
        assertEquals("Fechado", texto(linha(lista, 3), R.id.statusTv));

        ShadowAlarmManager alarmes = shadowOf((AlarmManager) principal.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarme = alarmes.peekNextScheduledAlarm();
        // 5 * 60 * 1000 = 300000 ms, so the status check repeats every five minutes.
        assertEquals(5 * 60 * 1000, alarme.getIntervalMs());
        // The PendingIntent the alarm fires carries the STATUS_PEDIDO_LISTENER action.
        assertEquals("STATUS_PEDIDO_LISTENER", shadowOf(alarme.operation).getSavedIntent().getAction());
    }
}
