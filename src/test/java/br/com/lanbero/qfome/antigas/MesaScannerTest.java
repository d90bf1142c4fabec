package br.com.lanbero.qfome.antigas;

import static br.com.lanbero.qfome.antigas.Antigas.iniciaPor;
import static br.com.lanbero.qfome.antigas.Antigas.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.hardware.Camera;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.activities.MesaScannerActivity;

/**
 * Table QR codes, started for restaurant 10 as BaseActivity.startActivityMesaScanner starts it.
 * The device's camera hands the decoded text to onQRCodeRead; the test does the same.
 */
public class MesaScannerTest extends TelaAntiga {

    private MesaScannerActivity scanner;

    @Before
    public void cameraDoAparelho() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Camera.CameraInfo traseira = new Camera.CameraInfo();
        traseira.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, traseira);
        scanner = iniciaPor(MesaScannerActivity.class, "startActivityMesaScanner", 10);
    }

    private void le(String conteudo) {
        scanner.onQRCodeRead(Base64.encodeToString(conteudo.getBytes(), Base64.NO_PADDING), new PointF[0]);
    }

    @Test
    public void codigoDaMesaDoEstabelecimentoVoltaComAMesa() {
        le("Mesa/12/10");
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("Mesa 12", shadowOf(scanner).getResultIntent().getStringExtra("ENDERECO_MESA_ESTABELECIMENTO"));
    }

    @Test
    public void codigoDeOutroEstabelecimentoOuIlegivelAvisaEALeituraContinua() {
        for (String codigo : new String[] {"Mesa/12/11", "cardapio"}) {
            le(codigo);
            AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(aviso.isShowing());
            assertEquals("Este QR Code não pertence a este estabelecimento.", textoDa(aviso));
            assertFalse(scanner.isFinishing());
            clica(aviso.getButton(DialogInterface.BUTTON_POSITIVE));
        }
        le("Mesa/3/10");
        assertEquals("Mesa 3", shadowOf(scanner).getResultIntent().getStringExtra("ENDERECO_MESA_ESTABELECIMENTO"));
    }

    private static String textoDa(AlertDialog dialogo) {
        return ((android.widget.TextView) dialogo.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void itensDoFlashLigamEDesligamALanterna() {
        QRCodeReaderView leitor = scanner.findViewById(R.id.qrdecoderview);
        leitor.surfaceCreated(leitor.getHolder());
        Object aberta = ReflectionHelpers.getField(ReflectionHelpers.getField(leitor, "mCameraManager"), "openCamera");
        Camera camera = ReflectionHelpers.callInstanceMethod(aberta, "getCamera");
        Toolbar toolbar = scanner.findViewById(R.id.toolbar);

        menu(scanner, R.id.action_flash_on);
        assertNotEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertFalse(toolbar.getMenu().findItem(R.id.action_flash_on).isVisible());
        assertTrue(toolbar.getMenu().findItem(R.id.action_flash_off).isVisible());

        menu(scanner, R.id.action_flash_off);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertTrue(toolbar.getMenu().findItem(R.id.action_flash_on).isVisible());
    }
}
