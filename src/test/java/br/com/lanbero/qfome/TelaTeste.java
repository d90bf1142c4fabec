package br.com.lanbero.qfome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import br.com.lanbero.qfome.util.Util;

/** Base of the screen tests: the backend's replacement running, and what a user does and sees. */
@RunWith(RobolectricTestRunner.class)
public abstract class TelaTeste {

    @BeforeClass
    public static void sobeServidor() {
        BackendServer.ensureStarted();
    }

    @Before
    public void limpaServidor() {
        BackendServer.reset();
        // the content providers of the manifest, which the system installs when the app starts
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class,
                "br.com.lanbero.qfome.firebaseinitprovider");
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class,
                "br.com.lanbero.qfome.com.squareup.picasso");
    }

    /** Runs the main looper (and its clock) until the condition holds: replies arrive on other threads. */
    public static void esperaAte(BooleanSupplier condicao) {
        long fim = System.currentTimeMillis() + 20000;
        while (!condicao.getAsBoolean()) {
            if (System.currentTimeMillis() > fim) throw new AssertionError("tempo esgotado");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void espera(long millis) {
        long fim = System.currentTimeMillis() + millis;
        esperaAte(() -> System.currentTimeMillis() >= fim);
    }

    /** The activity that `de` started next, created and resumed as the system would. */
    public static <T extends Activity> T abreProxima(Activity de, Class<T> tipo) {
        Intent intent = shadowOf(de).getNextStartedActivity();
        assertNotNull("nenhuma tela aberta por " + de.getClass().getSimpleName(), intent);
        assertEquals(tipo.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(tipo, intent).setup().get();
    }

    public static void clica(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void guardaCidade(int id) {
        Util.getPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putInt("SELECTED_CITY", id).apply();
    }

    /** The texts a user sees on the screen, top to bottom. */
    public static List<String> textosVisiveis(View raiz) {
        List<String> textos = new ArrayList<>();
        junta(raiz, textos);
        return textos;
    }

    private static void junta(View view, List<String> textos) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            String texto = ((TextView) view).getText().toString().trim();
            if (!texto.isEmpty()) textos.add(texto);
        }
        if (view instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) view;
            for (int i = 0; i < grupo.getChildCount(); i++) junta(grupo.getChildAt(i), textos);
        }
    }

    public static String textoDa(Activity activity) {
        return String.join(" | ", textosVisiveis(activity.getWindow().getDecorView()));
    }
}
