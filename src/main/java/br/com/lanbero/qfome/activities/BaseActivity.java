/*
 * Common base for the app's screens: it locks them to portrait, builds the toolbar and status bar
 * colour, and launches the other screens and two dialogs about a shop's menu. City helpers turn
 * the list from DataSource into "name/UF" labels and map list positions back to city ids. The
 * cidades field is shared state: getCidadesString and getPositionCidadeAtual reload it, while
 * getCidadeFromPosition and getIdCidadeInList read whatever list was loaded last, so positions
 * only match when one of the loaders ran first. The current city, user and menu update date are
 * stored through service helpers and preferences.
 */
package br.com.lanbero.qfome.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.adapters.AdapterUtil;
import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.exception.CestaException;
import br.com.lanbero.qfome.model.CestaCompras;
import br.com.lanbero.qfome.model.Estabelecimento;
import br.com.lanbero.qfome.model.endereco.Cidade;
import br.com.lanbero.qfome.model.endereco.Endereco;
import br.com.lanbero.qfome.services.CidadeServiceKt;
import br.com.lanbero.qfome.services.GooglePlayServiceKt;
import br.com.lanbero.qfome.services.UsuarioService;
import br.com.lanbero.qfome.util.Util;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RetryPolicy;
import com.google.android.material.snackbar.Snackbar;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity {

    protected final String LOG = "QFome";
    protected Toolbar toolbar;
    /**
     * Last city list loaded from DataSource; it stays null until a loader runs, so a position
     * lookup made before that throws.
     */
    protected List<Cidade> cidades;

    /* Intent Parameters */
    protected final int CADASTRO_USER = 5746;
    /**
     * Along with CADASTRO_USER, these are request codes for startActivityForResult; they are
     * distinct so a returning result can be told apart by its code.
     */
    protected final int LOGIN_USER = 5747;
    protected final int ENDERECO = 6483;
    protected final int MESA_QRCODE = 8751;
    protected final int FORMA_PAGAMENTO = 1827;

    // Constants
    protected final String ID_ESTABELECIMENTO = "ID_ESTABELECIMENTO";
    /**
     * Intent extra key carrying a boolean to CadastroActivity, set in startActivityCadastro.
     */
    protected final String CADASTRO_EMAIL = "CADASTRO_EMAIL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs for every subclass, so no screen that extends this one rotates.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * The layout must contain R.id.toolbar; otherwise toolbar is null and setTitle throws.
     */
    protected void setUpToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.app_name));
        setSupportActionBar(toolbar);
    }

    protected void setToolbarSubtitle(String title) {
        // Needs an action bar to exist, for example one set by setUpToolbar.
        getSupportActionBar().setSubtitle(title);
    }

    protected void tintPurpleStatusBar() {
        // setStatusBarColor exists only from API 21, and the system bar backgrounds flag must be
        // on for the colour to be drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.purplePrimary));
        }
    }

    protected int getCidadeAtual() {
        return CidadeServiceKt.getCidadeAtual(this);
    }

    protected boolean hasCidadeAtual() {
        return CidadeServiceKt.hasCidadeAtual(this);
    }

    protected void saveCidade(Integer id) {
        // A null id throws.
        CidadeServiceKt.saveCidade(this, id);
    }

    protected String[] getCidadesString() {
        // Reloads the shared list so later position lookups index the same order as the returned
        // labels.
        cidades = DataSource.getInstance(this).getCidades();
        return getCidades(cidades);
    }

    protected String[] getCidadesString(int idCidade) {
        cidades = DataSource.getInstance(this).getCidades();
        // Unlike the overload above, the returned array holds only cities whose id matches, while
        // cidades still gets the full list.
        return getCidadeStringFromId(cidades, idCidade);
    }

    protected Integer getIdCidadeInList(int position) {
        // Depends on cidades having been loaded by one of the loaders; position is an index into
        // that list.
        Cidade cidade = getCidadeFromPosition(position);
        return cidade.getId();
    }

    private String[] getCidades(List<Cidade> cidades) {
        String[] result = new String[cidades.size()];
        int cont = 0;
        for (Cidade c : cidades) {
            // Each label is name and state joined by a slash, in list order, so index i of the
            // array is cities.get(i).
            result[cont++] = c.getNome() + "/" + c.getUf();
        }
        return result;
    }

    /**
     * Only matches are returned, in list order. For example, 10 cities with one match give an
     * array of one.
     */
    private String[] getCidadeStringFromId(List<Cidade> cidades, int idCidade) {
        // Sized for the worst case where every city matches; the unused tail is cut off by copyOf.
        String[] result = new String[cidades.size()];
        int cont = 0;
        for (Cidade c : cidades) {
            if (c.getId() == idCidade) {
                result[cont++] = c.getNome() + "/" + c.getUf();
            }
        }
        return Arrays.copyOf(result, cont);
    }

    protected int getPositionCidadeAtual() {
        // Also refreshes cidades, so the index returned can be passed straight to
        // getCidadeFromPosition.
        cidades = DataSource.getInstance(this).getCidades();
        int cidadeAtual = getCidadeAtual();
        int cont = 0;
        for (Cidade c : cidades) {
            if (c.getId() == cidadeAtual) {
                // The first city whose id equals the stored current city wins; with no match the
                // result is -1, which must not be passed to getCidadeFromPosition.
                return cont;
            }
            cont++;
        }
        return -1;
    }

    protected void openGooglePlay() {
        GooglePlayServiceKt.openGooglePlay(this);
    }

    protected Cidade getCidadeFromPosition(int posicao) {
        return cidades.get(posicao);
    }

    protected void changeToolbarTitle(String title) {
        // Needs setUpToolbar to have run first, since toolbar is only assigned there.
        toolbar.setTitle(title);
    }

    protected void changeToolbarTitle(int title) {
        toolbar.setTitle(title);
    }

    protected void startActivity(Class cls) {
        startActivity(new Intent(this, cls));
    }

    protected void saveAtualizacaoCardapio(Date data) {
        // The caller's Date is changed in place; Date normalises a negative minute, so 10:02
        // becomes 09:57.
        data.setMinutes(data.getMinutes() - 5);
        SharedPreferences preferences = Util.getPreferences(getApplicationContext());
        // Stored as a formatted string under DATE_UPDATE_CARDAPIO, not as a timestamp.
        preferences.edit().putString("DATE_UPDATE_CARDAPIO", Util.getDateComplete(data)).apply();
    }

    protected void clearPreferenceCardapio() {
        CidadeServiceKt.clearPreferenceCardapio(getApplicationContext());
    }

    protected void setUpToolbar(String title) {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
    }

    protected void setUpToolbar(int title) {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
    }


    protected boolean loggedUser() {
        return UsuarioService.INSTANCE.loggedUser(this);
    }

    protected Integer getIdLoggedUser() {
        return UsuarioService.INSTANCE.getIdUsuarioLogado(this);
    }

    protected void closeKeyboard() {
        try {
            View view = this.getCurrentFocus();
            // With nothing focused there is no window token to hide, so the call is skipped.
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            // Any failure is only logged, so closing the keyboard never interrupts the caller.
            Log.e(LOG, "Error occured when try close keyboard");
        }
    }

    protected void showSnackbarMessage(View view, String text) {
        try {
            Snackbar.make(view, text, Snackbar.LENGTH_LONG).show();
        } catch (Exception e) {
            // The text is logged so the message is not lost when the Snackbar cannot be shown.
            Log.e(LOG, "Não foi possível exibir a mensagem a seguir na Snackbar: " + text);
        }
    }

    /**
     * Timeout is seconds times 1000 ms with zero retries, so 30 gives one 30000 ms attempt; values
     * above 2147483 overflow the int.
     */
    public static RetryPolicy getRetryPolicy(int seconds) {
        // Add a time out
        return new DefaultRetryPolicy((seconds * 1000), 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shared handler for every subclass menu: the up arrow acts as back, known menu ids open
        // their screens and consume the event, and anything else goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_help:
                startActivityHelp();
                return true;
            case R.id.action_about:
                startActivityAbout();
                return true;
            case R.id.action_offer:
                startActivityPromocoes();
                return true;
            case R.id.action_notification:
                startActivityNotification();
                return true;
            case R.id.action_politica:
                startActivityPrivacidade();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void startActivityMain(boolean finish) {
        startActivity(new Intent(this, MainControllerActivity.class));
        // With finish true, the current screen leaves the back stack, so back does not return to
        // it.
        if (finish) {
            finish();
        }
    }

    protected void startActivitySplash() {
        startActivity(new Intent(this, SplashActivity.class));
        // Always finishes, so the current screen is not kept under the splash screen.
        finish();
    }

    protected void startActivityEstabelecimentos(int idEstabelecimento, boolean finish) {
        startActivity(new Intent(this, EstabelecimentoDetalheActivity.class).putExtra("ESTABELECIMENTO_ID", idEstabelecimento));
        if (finish) {
            finish();
        }
    }

    protected void startActivityCadastro(boolean cadastroEmail) {
        Intent returnIntent = new Intent(this, CadastroActivity.class);
        returnIntent.putExtra(CADASTRO_EMAIL, cadastroEmail);
        // The result comes back under CADASTRO_USER.
        startActivityForResult(returnIntent, CADASTRO_USER);
    }

    protected void startActivityEndereco(Endereco mEnderecoSelecionado) {
        Intent enderecoIntent = new Intent(this, EnderecosActivity.class);
        // The selected address id is only sent when one exists; with null the address screen gets
        // no preselection.
        if (mEnderecoSelecionado != null) {
            enderecoIntent.putExtra("ID_ENDERECO_SELECIONADO", mEnderecoSelecionado.getIdLocal());
        }
        startActivityForResult(enderecoIntent, ENDERECO);
    }

    protected void startActivityCardapio() {
        startActivity(new Intent(this, CardapioActivity.class));
    }

    protected void startActivityPedidos() {
        startActivity(new Intent(this, PedidoActivity.class));
    }

    protected void startActivityPromocoes() {
        startActivity(new Intent(this, PromocoesActivity.class));
    }

    protected void startActivityNotification() {
        startActivity(new Intent(this, NotificacoesActivity.class));
    }

    protected void startActivityPrivacidade() {
        startActivity(new Intent(this, PoliticaPrivacidadeActivity.class));
    }

    protected void startActivityMesaScanner(int idEstabelecimento) {
        Intent returnIntent = new Intent(this, MesaScannerActivity.class);
        returnIntent.putExtra(ID_ESTABELECIMENTO, idEstabelecimento);
        startActivityForResult(returnIntent, MESA_QRCODE);
    }

    protected void startActivityAbout() {
        startActivity(new Intent(this, AboutActivity.class));
    }

    protected void startActivityHelp() {
        startActivity(new Intent(this, AjudaActivity.class));
    }

    protected void startActivityPrimeiroEndereco() {
        startActivity(new Intent(this, InserePrimeiroEndereco.class));
    }

    protected void startActivityCesta() {
        Intent intent = new Intent(this, CardapioActivity.class);
        // Opens the same menu screen as startActivityCardapio, with OPEN_CESTA set to true.
        intent.putExtra("OPEN_CESTA", true);
        startActivity(intent);
    }

    protected void openDialogEstabelecimentoFechado(final Estabelecimento estabelecimento) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(R.string.estabelecimento_fechado)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Opens the menu with ESTABELECIMENTO_FECHADO true; the neutral button has
                        // no listener and only closes the dialog.
                        startCardapioEstabelecimento(estabelecimento, true);
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.voltar, null);
        builder.show();
    }


    protected void openDialogNovoEstabelecimento(final Estabelecimento estabelecimento) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(R.string.cesta_aberta)
                .setPositiveButton(R.string.descartar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        try {
                            // The basket is emptied before the new shop's menu opens; if reset
                            // throws, the error dialog shows and no navigation happens.
                            CestaCompras.getInstance(getApplicationContext()).reset(getApplicationContext());
                            startCardapioEstabelecimento(estabelecimento, false);
                        } catch (CestaException e) {
                            AdapterUtil.openDialogErro(builder.getContext());
                        }

                    }
                })
                .setNeutralButton(R.string.manter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    protected void startCardapioEstabelecimento(Estabelecimento estabelecimento, boolean tipoAgendar) {
        Intent intent = new Intent(this, CardapioActivity.class);
        intent.putExtra("ESTABELECIMENTO_ID", estabelecimento.getIdEstabelecimento());
        // The flag is true from the closed-shop dialog and false from the discard-basket dialog.
        intent.putExtra("ESTABELECIMENTO_FECHADO", tipoAgendar);
        startActivity(intent);
        // The current screen always finishes, so back from the menu skips it.
        finish();
    }

}
