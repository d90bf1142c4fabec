/*
 * Scans a table QR code with the back camera and returns the table address to the calling
 * activity. onCreate reads the establishment id from the intent and starts the reader. Each
 * decoded text goes through processaTexto, which either sets RESULT_OK with an
 * ENDERECO_MESA_ESTABELECIMENTO extra and finishes, or opens an invalid-code dialog that pauses
 * decoding until the user taps OK. The torch is toggled from the options menu, whose two items
 * swap visibility with the flash flag, and the camera is stopped in onPause and started again in
 * onResume.
 */
package br.com.lanbero.qfome.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import br.com.lanbero.qfome.R;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

public class MesaScannerActivity extends BaseActivity implements
		QRCodeReaderView.OnQRCodeReadListener {

	/**
	 * Establishment the scanned code must match; 0 when the intent carries no ID_ESTABELECIMENTO
	 * extra.
	 */
	private int idEstabelecimento;
	private QRCodeReaderView qrCodeReaderView;

	private boolean flash = false;

	/**
	 * True while the invalid-code dialog is open, so repeated reads of the same bad code don't
	 * stack dialogs.
	 */
	private boolean showDialog = false;

	@Override
	protected void onCreate(
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mesa_scanner);
		setUpToolbar(R.string.title_activity_mesa_scanner);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getExtra();
		setUpQRCodeReader();
	}

	private void getExtra() {
		idEstabelecimento =
				getIntent().getIntExtra("ID_ESTABELECIMENTO", 0);
	}

	private void setUpQRCodeReader() {
		try {
			qrCodeReaderView = findViewById(R.id.qrdecoderview);
			qrCodeReaderView.setOnQRCodeReadListener(this);
			qrCodeReaderView.setQRDecodingEnabled(true);
			qrCodeReaderView.setAutofocusInterval(2000L);
			qrCodeReaderView.setBackCamera();
			qrCodeReaderView.startCamera();
		} catch (Exception e) {
			// Any failure while binding or starting the camera ends in a non-cancelable dialog
			// whose only button finishes the activity.
			showDialogErroAbrirCamera();
		}
	}

	private void showDialogErroAbrirCamera() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.abrir_qrcode_erro);
		builder.setMessage(R.string.abrir_qrcode_erro_msg);
		builder.setPositiveButton(R.string.voltar, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				finish();
			}
		});

		builder.setCancelable(false);

		builder.show();
	}

	private void qrCodeInvalido() {
		if (showDialog) {
			return;
		}

		// Decoding stays off until the user taps OK, which clears showDialog and turns decoding
		// back on.
		qrCodeReaderView.setQRDecodingEnabled(false);
		showDialog = true;
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.qrcode_erro);
		builder.setMessage(R.string.qrcode_erro_msg);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				showDialog = false;
				qrCodeReaderView.setQRDecodingEnabled(true);
			}
		});

		builder.setCancelable(false);

		// create alert dialog
		builder.show();
	}

	@Override
	public void onQRCodeRead(String text, PointF[] points) {
		processaTexto(text);
	}

	/**
	 * Both menu items route here; flashOn shows while the torch is off and flashOff while it is
	 * on.
	 */
	private void changeFlash() {
		flash = !flash;
		qrCodeReaderView.setTorchEnabled(flash);
		flashOn.setVisible(!flash);
		flashOff.setVisible(flash);
	}

	/**
	 * Expects Base64 text that decodes to three slash-separated parts: the word Mesa in any case,
	 * the table, and an id equal to idEstabelecimento. Example: decoded Mesa/12/5 with
	 * idEstabelecimento 5 gives Mesa 12. A wrong part count, a wrong word, a wrong id or a
	 * non-numeric id all throw and end in qrCodeInvalido.
	 */
	private void processaTexto(String textoCriptografado) {
		String texto;
		String enderecoMesa;
		String mesa;
		try {
			texto = new String(Base64.decode(textoCriptografado, Base64.NO_PADDING));
			if (texto.split("/").length != 3) {
				// Quando nao é um qrcode valido ele lança exceçaõ
				throw new Exception();
			}
			if (!texto.split("/")[0].equalsIgnoreCase("Mesa")) {
				throw new Exception();
			}
			if (Integer.parseInt(texto.split("/")[2]) != idEstabelecimento) {
				throw new Exception();
			}
			mesa = texto.split("/")[1];
			// The first part keeps its scanned case, so mesa/12/5 yields mesa 12.
			texto = texto.split("/")[0];
			enderecoMesa = texto + " " + mesa;

			Intent intent = new Intent();
			intent.putExtra("ENDERECO_MESA_ESTABELECIMENTO", enderecoMesa);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} catch (Exception e) {
			qrCodeInvalido();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with stopCamera in onPause; on first launch this follows the start already made
		// in setUpQRCodeReader.
		qrCodeReaderView.startCamera();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the camera preview whenever the activity leaves the foreground; onResume starts it
		// again.
		qrCodeReaderView.stopCamera();
	}

	//-------------------------------------------------------//
	//--------------------   MENU   ------------------------//
	//-----------------------------------------------------//
	private MenuItem flashOn;
	private MenuItem flashOff;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_qrscanner, menu);

		flashOn = menu.findItem(R.id.action_flash_on);
		flashOff = menu.findItem(R.id.action_flash_off);
		// Without a flash, flashOn is hidden; otherwise the torch is forced off to match flash
		// starting as false.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			flashOn.setVisible(false);
		} else {
			qrCodeReaderView.setTorchEnabled(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		switch (id) {
			case R.id.action_flash_on:
			case R.id.action_flash_off:
				changeFlash();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(Activity.RESULT_CANCELED);
	}
}
