/*
 * Walks the first launch screen by screen. At each hop, abreProxima takes the intent that the
 * current activity started and builds the next activity from it, failing if another screen was
 * opened. The city search runs inside a bottom sheet of the first-address screen. Once a city row
 * is tapped, the splash screen runs again before the main screen opens.
 */
package br.com.lanbero.qfome;

import static br.com.lanbero.qfome.navegacao.Telas.digita;
import static br.com.lanbero.qfome.navegacao.Telas.linha;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import br.com.lanbero.qfome.activities.InserePrimeiroEndereco;
import br.com.lanbero.qfome.activities.MainControllerActivity;
import br.com.lanbero.qfome.activities.SplashActivity;

/**
 * The start (README, "Start"): the app opened from its launcher with no city stored and the
 * backend's replacement running; the city is chosen as a user does, and the main screen it reaches
 * is printed and saved as target/screens/inicio.png. Not named *Test: CI does not run it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Inicio extends TelaTeste {

    @Test
    public void inicia() throws Exception {
        // abreProxima fails unless the splash's next screen is InserePrimeiroEndereco.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        InserePrimeiroEndereco cidade = abreProxima(splash, InserePrimeiroEndereco.class);
        System.out.println("Primeira tela: " + textoDa(cidade));

        clica(cidade.findViewById(R.id.preencheEnderecoBt));
        Fragment sheet = cidade.getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().findFragmentByTag("InsereCidadeBottomSheet");
        digita(sheet.getView().findViewById(R.id.cidadeEditText), "Palmas");
        RecyclerView cidades = sheet.getView().findViewById(R.id.listaCidades);
        // The list is filled from a reply that arrives on another thread. Exactly one city must
        // match the typed name before its only row is tapped.
        esperaAte(() -> cidades.getAdapter() != null && cidades.getAdapter().getItemCount() == 1);
        clica(linha(cidades, 0));

        SplashActivity carga = abreProxima(cidade, SplashActivity.class);
        // The second splash opens the main screen only after its loading is done, so the wait
        // comes before abreProxima.
        esperaAte(() -> shadowOf(carga).peekNextStartedActivity() != null);
        MainControllerActivity principal = abreProxima(carga, MainControllerActivity.class);
        // The screen is printed only once both the establishment list and the highlights list have
        // rows.
        esperaAte(() -> ((RecyclerView) principal.findViewById(R.id.listEstabelecimentos)).getChildCount() > 0
                && ((RecyclerView) principal.findViewById(R.id.listDestaques)).getChildCount() > 0);
        espera(3000); // the pictures

        System.out.println("Tela principal: " + textoDa(principal));
        View raiz = principal.getWindow().getDecorView();
        // With w360dp-h640dp at xhdpi, which is two pixels per dp, the screen is 720 by 1280
        // pixels.
        Bitmap imagem = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(imagem));
        File png = new File("target/screens/inicio.png");
        // mkdirs creates target/screens when it is missing; FileOutputStream overwrites the image
        // on each run.
        png.getParentFile().mkdirs();
        try (FileOutputStream saida = new FileOutputStream(png)) {
            imagem.compress(Bitmap.CompressFormat.PNG, 100, saida);
        }
        // An empty file would mean that no PNG was written.
        assertTrue(png.length() > 0);
        System.out.println("Imagem da tela (" + raiz.getWidth() + "x" + raiz.getHeight() + "): " + png.getAbsolutePath());
    }
}
