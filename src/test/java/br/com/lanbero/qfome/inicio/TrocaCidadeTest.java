/*
 * Changes the city from the main screen's top bar. Tapping the city layout opens the address
 * screen with a back button. Typing a prefix narrows the sheet to one city, and tapping that city
 * starts a new splash. The main activity gets the address screen's result and finishes, and the
 * new main screen shows the chosen city's catalog and name.
 */
package br.com.lanbero.qfome.inicio;

import static br.com.lanbero.qfome.navegacao.Telas.digita;
import static br.com.lanbero.qfome.navegacao.Telas.linha;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.TelaTeste;
import br.com.lanbero.qfome.activities.InserePrimeiroEndereco;
import br.com.lanbero.qfome.activities.MainControllerActivity;
import br.com.lanbero.qfome.activities.SplashActivity;

public class TrocaCidadeTest extends TelaTeste {

    @Test
    public void trocaACidadePelaBarraDoTopoERecarregaOCatalogo() {
        MainControllerActivity principal = abreAppNaCidade(1);
        assertTrue(((TextView) principal.findViewById(R.id.tvNomeCidade)).getText().toString().startsWith("Palmas"));

        clica(principal.findViewById(R.id.layoutCidade));
        InserePrimeiroEndereco tela = abreProxima(principal, InserePrimeiroEndereco.class);
        // Opened from the main screen, the address screen shows a back button.
        assertTrue(tela.findViewById(R.id.btBack).isShown());
        clica(tela.findViewById(R.id.preencheEnderecoBt));
        Fragment sheet = tela.getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().findFragmentByTag("InsereCidadeBottomSheet");
        digita(sheet.getView().findViewById(R.id.cidadeEditText), "Porto");
        RecyclerView cidades = sheet.getView().findViewById(R.id.listaCidades);
        // "Porto" must narrow the list to exactly one city before its row is tapped.
        esperaAte(() -> cidades.getAdapter() != null && cidades.getAdapter().getItemCount() == 1);
        clica(linha(cidades, 0));

        // Choosing the city starts a new splash from the address screen.
        SplashActivity splash = abreProxima(tela, SplashActivity.class);
        // Handing the result back makes the old main activity finish, so the stale catalog is not
        // left behind it.
        devolveResultado(principal, tela);
        assertTrue(principal.isFinishing());
        esperaAte(() -> shadowOf(splash).peekNextStartedActivity() != null);
        MainControllerActivity nova = abreProxima(splash, MainControllerActivity.class);
        esperaAte(() -> textoDa(nova).contains("Pastelaria Sabor do Norte"));
        // The new catalog must not contain an establishment from the previous city, which shows it
        // was reloaded.
        assertFalse(textoDa(nova).contains("Pizzaria Bella Massa"));
        assertTrue(((TextView) nova.findViewById(R.id.tvNomeCidade)).getText().toString().startsWith("Porto Velho"));
    }
}
