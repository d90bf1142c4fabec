/*
 * Tests the table QR scanner for restaurant 10. Before each test the shadow package manager
 * reports a camera and flash and camera 0 is registered, and then the screen is started through
 * BaseActivity's helper. le encodes a code in Base64 and passes it to onQRCodeRead. For restaurant
 * 10, "Mesa/<table>/<restaurant>" finishes the screen with "Mesa <table>"; any other code shows a
 * warning and scanning goes on. The camera tests reach the opened camera by reflection to check
 * the preview on resume and the flash toggles.
 */
package br.com.lanbero.qfome.antigas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.hardware.Camera;
import android.util.Base64;
import android.view.Menu;
import android.widget.TextView;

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
    public void cameraDoAparelho() throws Exception {
        // Runs before iniciaPor so that the screen starts on a device that reports a camera and a
        // flash.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        scanner = iniciaPor(MesaScannerActivity.class, "startActivityMesaScanner", 10);
    }

    private String le(String codigo) {
        // NO_PADDING drops the trailing '=' signs. "Mesa/12/10" is 10 bytes, which is 16 Base64
        // characters with "==" and 14 without. The no-argument getBytes uses the platform's
        // default charset.
        scanner.onQRCodeRead(Base64.encodeToString(codigo.getBytes(), Base64.NO_PADDING), new PointF[0]);
        // Returns null when the screen is still open, which means the code was refused.
        return scanner.isFinishing() ? shadowOf(scanner).getResultIntent().getStringExtra("ENDERECO_MESA_ESTABELECIMENTO") : null;
    }

    @Test
    public void codigoDaMesaDoEstabelecimentoVoltaComAMesa() {
        assertEquals("Mesa 12", le("Mesa/12/10"));
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
    }

    @Test
    public void codigoDeOutroEstabelecimentoOuIlegivelAvisaEALeituraContinua() {
        // "Mesa/12/11" names restaurant 11 and "cardapio" has no slashes, yet both get the same
        // message. After each warning is confirmed, the valid "Mesa/3/10" is still accepted.
        for (String codigo : new String[] {"Mesa/12/11", "cardapio"}) {
            assertNull(le(codigo));
            Dialog aviso = ShadowDialog.getLatestDialog();
            assertTrue(aviso.isShowing());
            assertEquals("Este QR Code não pertence a este estabelecimento.",
                    ((TextView) aviso.findViewById(android.R.id.message)).getText().toString());
            confirma();
        }
        assertEquals("Mesa 3", le("Mesa/3/10"));
    }

    /** The camera the reader opens once its preview surface exists. */
    private Camera cameraAberta() {
        QRCodeReaderView leitor = scanner.findViewById(R.id.qrdecoderview);
        leitor.surfaceCreated(leitor.getHolder());
        // Reads the reader's private mCameraManager field, then that object's openCamera field,
        // then calls getCamera on it. These names must match the library's fields or reflection
        // throws.
        return ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(
                ReflectionHelpers.getField(leitor, "mCameraManager"), "openCamera"), "getCamera");
    }

    @Test
    public void cameraVoltaAoRetornarParaATela() {
        Camera camera = cameraAberta();
        // The camera must be previewing again after a pause and resume through the controller.
        controle(scanner).pause().resume();
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void itensDoFlashLigamEDesligamALanterna() {
        Camera camera = cameraAberta();
        Menu menu = ((Toolbar) scanner.findViewById(R.id.toolbar)).getMenu();

        // Turning the flash on moves away from FLASH_MODE_OFF and swaps which flash item is
        // visible. Turning it off restores both.
        menu(scanner, R.id.action_flash_on);
        assertNotEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertFalse(menu.findItem(R.id.action_flash_on).isVisible());
        assertTrue(menu.findItem(R.id.action_flash_off).isVisible());
        menu(scanner, R.id.action_flash_off);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertTrue(menu.findItem(R.id.action_flash_on).isVisible());
    }
}
