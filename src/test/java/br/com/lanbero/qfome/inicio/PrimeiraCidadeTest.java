/*
 * Covers choosing the first city by typing. The splash leads to the address screen, the city sheet
 * filters as letters are typed, and choosing the single match starts a new splash that opens the
 * main screen for that city. The second test empties the fragment's city list by reflection. It
 * then checks that the sheet still fills once the list arrives and that recreating the activity
 * leaves no sheet behind.
 */
package br.com.lanbero.qfome.inicio;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.TelaTeste;
import br.com.lanbero.qfome.activities.InserePrimeiroEndereco;
import br.com.lanbero.qfome.activities.MainControllerActivity;
import br.com.lanbero.qfome.activities.SplashActivity;

public class PrimeiraCidadeTest extends TelaTeste {

    @Test
    public void primeiraAberturaEscolheACidadeDigitandoEChegaAoInicio() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        InserePrimeiroEndereco tela = abreProxima(splash, InserePrimeiroEndereco.class);

        clica(tela.findViewById(R.id.preencheEnderecoBt));
        Fragment fragment = tela.getSupportFragmentManager().findFragmentById(R.id.container);
        Fragment sheet = fragment.getChildFragmentManager().findFragmentByTag("InsereCidadeBottomSheet");
        EditText campo = sheet.getView().findViewById(R.id.cidadeEditText);
        RecyclerView lista = sheet.getView().findViewById(R.id.listaCidades);
        // Text is entered one prefix at a time with a pause after each, so any delayed filtering
        // can run between keystrokes.
        for (String parte : new String[] {"P", "Pa", "Pal"}) {
            campo.setText(parte);
            espera(300);
        }
        esperaAte(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() == 1);
        // The list is measured and laid out by hand so that it creates its child rows and
        // getChildAt(0) has a row to return.
        lista.measure(0, 0);
        lista.layout(0, 0, 1000, 1000);
        clica(lista.getChildAt(0));

        SplashActivity novaSplash = abreProxima(tela, SplashActivity.class);
        // The new splash starts the main activity only after its own loading, so the test waits
        // for that start.
        esperaAte(() -> org.robolectric.Shadows.shadowOf(novaSplash).peekNextStartedActivity() != null);
        MainControllerActivity principal = abreProxima(novaSplash, MainControllerActivity.class);
        esperaAte(() -> textoDa(principal).contains("Pizzaria Bella Massa"));
        String textoPrincipal = textoDa(principal);
        System.out.println(textoPrincipal);
        // The screen text is passed as the message, so a failure shows what the main screen held
        // instead of the city name.
        assertTrue(textoPrincipal, textoPrincipal.contains("Palmas"));
    }

    @Test
    public void listaDeCidadesQueChegaDepoisDeAbrirAFolhaAparece() {
        ActivityController<InserePrimeiroEndereco> tela = Robolectric.buildActivity(InserePrimeiroEndereco.class).setup();
        Fragment fragment = tela.get().getSupportFragmentManager().findFragmentById(R.id.container);
        // Clearing the field makes the sheet open before the screen has its own list, so the sheet
        // must fill itself later.
        ReflectionHelpers.setField(fragment, "cidades", null); // the screen's own list has not arrived yet
        clica(tela.get().findViewById(R.id.preencheEnderecoBt));
        Fragment sheet = fragment.getChildFragmentManager().findFragmentByTag("InsereCidadeBottomSheet");
        RecyclerView lista = sheet.getView().findViewById(R.id.listaCidades);
        // The sheet must show rows even though it opened with no list.
        esperaAte(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() > 0);

        tela.recreate();
        Fragment recriado = tela.get().getSupportFragmentManager().findFragmentById(R.id.container);
        // After recreate the sheet is not restored, so polling until it is absent checks that it
        // went away.
        esperaAte(() -> recriado.getChildFragmentManager().findFragmentByTag("InsereCidadeBottomSheet") == null);
        // With no sheet, the fill-address button is back on screen.
        assertTrue(tela.get().findViewById(R.id.preencheEnderecoBt).isShown());
    }
}
