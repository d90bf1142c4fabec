package br.com.lanbero.qfome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;
import br.com.lanbero.qfome.database.BuscaDataSource;
import br.com.lanbero.qfome.database.CategoriasDataSource;
import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.database.EstabelecimentosDataSource;
import br.com.lanbero.qfome.model.CestaCompras;
import br.com.lanbero.qfome.services.AuthService;
import br.com.lanbero.qfome.activities.LoginActivity;
import br.com.lanbero.qfome.activities.MainControllerActivity;
import br.com.lanbero.qfome.activities.SplashActivity;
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
        // each test is a fresh start of the app's process: its singletons and caches begin empty
        ReflectionHelpers.setStaticField(Util.class, "preferences", null);
        ReflectionHelpers.setStaticField(DataSource.class, "dataSource", null);
        ReflectionHelpers.setStaticField(CestaCompras.class, "cestaCompras", null);
        EstabelecimentosDataSource.INSTANCE.clear();
        CategoriasDataSource.INSTANCE.clear();
        ReflectionHelpers.setField(BuscaDataSource.INSTANCE, "termos", null);
        AuthService.INSTANCE.defineToken(null);
        // the content providers of the manifest, which the system installs when the app starts
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class,
                "br.com.lanbero.qfome.firebaseinitprovider");
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class,
                "br.com.lanbero.qfome.com.squareup.picasso");
        // a spoken-feedback service is on, so the library shows and hides snackbars without animation:
        // with animation, a snackbar queued behind one still on screen now and then never showed in
        // long runs
        AccessibilityServiceInfo leitorDeTela = new AccessibilityServiceInfo();
        leitorDeTela.feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN;
        shadowOf((AccessibilityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(Collections.singletonList(leitorDeTela));
    }

    /** Runs the main looper (and its clock) until the condition holds: replies arrive on other threads. */
    public static void esperaAte(BooleanSupplier condicao) {
        long fim = System.currentTimeMillis() + 60000;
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

    /** What drives the activity's lifecycle as the system does: pause and resume, recreate() when the phone turns. */
    public static <T extends Activity> ActivityController<T> controle(T activity) {
        return ReflectionHelpers.getField(shadowOf(activity), "controller");
    }

    /** Starts the app from its launcher with the city already chosen, up to the main screen's home list. */
    public static MainControllerActivity abreAppNaCidade(int cidade) {
        guardaCidade(cidade);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        esperaAte(() -> shadowOf(splash).peekNextStartedActivity() != null);
        MainControllerActivity principal = abreProxima(splash, MainControllerActivity.class);
        esperaAte(() -> principal.findViewById(R.id.listEstabelecimentos) != null
                && ((RecyclerView) principal.findViewById(R.id.listEstabelecimentos)).getChildCount() > 0);
        return principal;
    }

    /** Types e-mail and password on the sign-in screen that `de` opened and taps "Entrar"; its result goes back to `de`. */
    public static void entra(Activity de, String email, String senha) {
        LoginActivity login = abreProxima(de, LoginActivity.class);
        ((EditText) login.findViewById(R.id.email_edittext)).setText(email);
        ((EditText) login.findViewById(R.id.senha_edittext)).setText(senha);
        clica(login.findViewById(R.id.botao_entrar));
        esperaAte(login::isFinishing);
        devolveResultado(de, login);
    }

    /** Hands the result of a closed screen back to the one that started it for a result, as the system does. */
    public static void devolveResultado(Activity de, Activity aberta) {
        shadowOf(de).receiveResult(aberta.getIntent(), shadowOf(aberta).getResultCode(), shadowOf(aberta).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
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
