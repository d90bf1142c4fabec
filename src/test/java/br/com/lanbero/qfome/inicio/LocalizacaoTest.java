/*
 * Tests the first-run address screen, both the "use my location" path and the typed city search. A
 * Robolectric shadow replaces Geocoder.getFromLocation with a static list, or throws IOException
 * when that list is null. responde plays the system permission prompt: it sets the rationale flag,
 * grants the permission if asked, and delivers the answer through Activity's non-public dispatch
 * method. The tests cover a refusal that may be asked again and one that may not, a grant that
 * finds an unserved city and then a served one, a typed unserved city, and three ways a fix yields
 * no city.
 */
package br.com.lanbero.qfome.inicio;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static br.com.lanbero.qfome.navegacao.Telas.aperta;
import static br.com.lanbero.qfome.navegacao.Telas.dialogo;
import static br.com.lanbero.qfome.navegacao.Telas.digita;
import static br.com.lanbero.qfome.navegacao.Telas.mensagem;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.TelaTeste;
import br.com.lanbero.qfome.activities.InserePrimeiroEndereco;
import br.com.lanbero.qfome.activities.SplashActivity;
import br.com.lanbero.qfome.activities.ui.insereprimeiroendereco.InserePrimeiroEnderecoFragment;
import br.com.lanbero.qfome.util.Util;

public class LocalizacaoTest extends TelaTeste {

    /** The device's geocoder: the addresses it would find for a fix, or none (null) for an I/O error. */
    @Implements(Geocoder.class)
    public static class GeocoderDoAparelho {
        /**
         * The test sets this before each lookup, and a null value makes the next lookup throw.
         */
        static List<Address> enderecos;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maximo) throws IOException {
            // The IOException stands for a network failure, the case the app must survive when the
            // geocoder cannot be reached.
            if (enderecos == null) throw new IOException("sem rede");
            return enderecos;
        }
    }

    /**
     * Builds the splash through its full lifecycle and follows the activity it starts, which the
     * test expects to be InserePrimeiroEndereco.
     */
    private InserePrimeiroEndereco primeiraAbertura() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return abreProxima(splash, InserePrimeiroEndereco.class);
    }

    /** The user's answer to the system's permission prompt, handed back as the system does. */
    private static void responde(InserePrimeiroEndereco tela, int resposta, boolean perguntarDeNovo) throws Exception {
        // The rationale flag must be set before the result is delivered. With true the app shows
        // the explanation dialog, and with false it shows the blocked-permission dialog, as the
        // first test checks.
        shadowOf(tela.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, perguntarDeNovo);
        // Under Robolectric the permission request appears as a started activity with the
        // request-permissions action.
        Intent pergunta = shadowOf(tela).getNextStartedActivity(); // the system's prompt
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, pergunta.getAction());
        // The requested permission and its request code are kept so the answer can be sent back
        // with the same code.
        ShadowActivity.PermissionsRequest pedido = shadowOf(tela).getLastRequestedPermission();
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION}, pedido.requestedPermissions);
        // Granting on the application makes the app's later permission checks succeed, not just
        // this one callback.
        if (resposta == PERMISSION_GRANTED) shadowOf(tela.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        Intent dados = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, pedido.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {resposta});
        // dispatchRequestPermissionsResult is not public, so it is called by reflection. This
        // routes the answer to the activity's permission callback by request code, as the system
        // does.
        Method entrega = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
        entrega.setAccessible(true);
        entrega.invoke(tela, pedido.requestCode, dados);
        // Idling runs what the callback posted, such as showing a dialog, before the caller
        // asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void localizacaoPedePermissaoEACidadeDaLocalizacaoEGuardada() throws Exception {
        InserePrimeiroEndereco tela = primeiraAbertura();
        InserePrimeiroEnderecoFragment fragment = (InserePrimeiroEnderecoFragment) tela.getSupportFragmentManager().findFragmentById(R.id.container);

        clica(tela.findViewById(R.id.usaLocalizacaoBt));
        responde(tela, PERMISSION_DENIED, true);
        assertEquals(tela.getString(R.string.precisa_autorizacao_localizacao), mensagem(dialogo()));
        // After the first refusal the location button stays visible, so the user can try again.
        assertTrue(tela.findViewById(R.id.usaLocalizacaoBt).isShown());
        // The positive button asks for the permission again, which is answered on the next line
        // with no further prompt allowed.
        aperta(dialogo(), DialogInterface.BUTTON_POSITIVE);
        responde(tela, PERMISSION_DENIED, false);
        assertEquals(tela.getString(R.string.autorizacao_localizacao_bloqueada), mensagem(dialogo()));
        aperta(dialogo(), DialogInterface.BUTTON_NEUTRAL);

        clica(tela.findViewById(R.id.usaLocalizacaoBt));
        responde(tela, PERMISSION_GRANTED, true);
        // Once granted, the button is hidden while the app looks up the location.
        assertFalse(tela.findViewById(R.id.usaLocalizacaoBt).isShown());
        // the fix and its place name come from Google Play services and the device's geocoder:
        // the city name they would give goes where the code takes it, off the main thread
        new Thread(() -> fragment.procuraCidade$qfome("Gurupi")).start();
        // An unserved city opens the city sheet, and its not-served label must show.
        esperaAte(() -> fragment.getChildFragmentManager().findFragmentByTag("InsereCidadeBottomSheet") != null);
        Fragment sheet = fragment.getChildFragmentManager().findFragmentByTag("InsereCidadeBottomSheet");
        esperaAte(() -> sheet.getView() != null && sheet.getView().findViewById(R.id.labelNaoAtendemos).isShown());
        ((com.google.android.material.bottomsheet.BottomSheetDialogFragment) sheet).dismiss();

        // The lowercase name still resolves to city 1, so the match ignores case.
        new Thread(() -> fragment.procuraCidade$qfome("palmas")).start();
        esperaAte(() -> shadowOf(tela).peekNextStartedActivity() != null);
        // Following the new splash also confirms that the address screen started it.
        abreProxima(tela, SplashActivity.class);
        assertEquals(1, Util.getPreferences(tela).getInt("SELECTED_CITY", 0));
        // The address screen finishes after saving the city, so back does not return to it.
        assertTrue(tela.isFinishing());
    }

    @Test
    public void cidadeDigitadaQueNaoAtendemosMostraOAviso() {
        InserePrimeiroEndereco tela = primeiraAbertura();
        clica(tela.findViewById(R.id.preencheEnderecoBt));
        // The sheet is read right after the tap, so opening it must not depend on asynchronous
        // work.
        Fragment sheet = tela.getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().findFragmentByTag("InsereCidadeBottomSheet");
        View aviso = sheet.getView().findViewById(R.id.labelNaoAtendemos);
        RecyclerView cidades = sheet.getView().findViewById(R.id.listaCidades);

        digita(sheet.getView().findViewById(R.id.cidadeEditText), "Gurupi");
        esperaAte(aviso::isShown);
        // For an unserved city the filtered list is empty, with the label shown instead.
        assertEquals(0, cidades.getAdapter().getItemCount());
        digita(sheet.getView().findViewById(R.id.cidadeEditText), "Pal");
        assertFalse(aviso.isShown());
        // Changing the text to a served prefix hides the label and lists the one match.
        assertEquals(1, cidades.getAdapter().getItemCount());
    }

    /** Taps "use my location" and hands the fix the device gives; the user is told and sees the fields again. */
    private static void avisaSemCidade(InserePrimeiroEndereco tela, Location fix) {
        clica(tela.findViewById(R.id.usaLocalizacaoBt));
        assertFalse(tela.findViewById(R.id.usaLocalizacaoBt).isShown());
        ((InserePrimeiroEnderecoFragment) tela.getSupportFragmentManager().findFragmentById(R.id.container)).getCityFromLocation$qfome(fix);
        esperaAte(() -> tela.findViewById(R.id.usaLocalizacaoBt).isShown());
        // All three no-city cases end in the same localizacao_erro dialog.
        assertEquals(tela.getString(R.string.localizacao_erro), mensagem(dialogo()));
        aperta(dialogo(), DialogInterface.BUTTON_NEUTRAL);
    }

    @Test
    @Config(shadows = GeocoderDoAparelho.class)
    public void localizacaoSemCidadeAvisaEVoltaAosCampos() {
        InserePrimeiroEndereco tela = primeiraAbertura();
        shadowOf(tela.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        // An Address built from a locale alone has no city name, so the app finds no city in it.
        GeocoderDoAparelho.enderecos = Collections.singletonList(new Address(Locale.getDefault())); // no city in it
        avisaSemCidade(tela, new Location("fused"));
        GeocoderDoAparelho.enderecos = null; // the geocoder's service unreachable
        avisaSemCidade(tela, new Location("fused"));
        // A null fix is handled like a failed lookup, with the same message and the fields shown
        // again.
        avisaSemCidade(tela, null); // no last known location
    }
}
