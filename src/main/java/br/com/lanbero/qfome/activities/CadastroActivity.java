/*
 * Collects a new user's name, email, phone, CPF and, for email sign-up, a password, then validates
 * them and posts the user as JSON with Volley. onCreate reads the CADASTRO_EMAIL extra before
 * setUpViews, because the password field's visibility depends on it. setUpInfos then creates the
 * Usuario that saveUser later fills from the form. While typing, TextWatchers rewrite the CPF and
 * phone fields into masked form, and saveUser strips the masks again before sending. The
 * requisicaoAtiva flag is set when a request starts and cleared in the request's parse hooks, and
 * the save menu action does nothing while it is true.
 */
package br.com.lanbero.qfome.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.model.Usuario;
import br.com.lanbero.qfome.util.Util;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONException;
import org.json.JSONObject;

/*
    Activity de cadastro de usuario
 */
public class CadastroActivity extends BaseActivity{

    /**
     * Created in setUpInfos with the social id and photo URL from preferences; saveUser adds the
     * form values just before sending.
     */
    private Usuario usuario;
    private LinearLayout progressLayout;
    private LinearLayout cadastroLayout;
    private EditText edtNome;
    private EditText edtEmail;
    private EditText edtTelefone;
    private EditText edtSenha;
    private EditText edtCPF;
    private TextView txtPrivacidade;
    private RelativeLayout layoutPrivacidade;

    // indica se ha uma requisicao ativa
    private boolean requisicaoAtiva = false;
    /**
     * Set just before the CPF watcher writes its own formatted text, so the nested
     * afterTextChanged caused by that setText is skipped once and clears the flag; without it the
     * watcher would keep reformatting its own output.
     */
    private boolean isUpdatingCPF = false;
    /**
     * Same re-entry guard as isUpdatingCPF, for the phone watcher.
     */
    private boolean isUpdatingTelefone = false;
    // indica se o login eh por email
    private boolean cadastroEmail = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cadastro);
        setUpToolbar(R.string.title_activity_cadastro);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // pega dados da intent
        getExtra();
        // faz o set up na views
        setUpViews();
        // seta as informacoes do usuario para poder salvar
        setUpInfos();
    }

    /*
        Pega a extra informando se eh cadastro por email
     */
    private void getExtra(){
        // Defaults to false when the extra is absent, so the password field stays hidden and is
        // never validated or sent.
        cadastroEmail = getIntent().getBooleanExtra("CADASTRO_EMAIL", false);
    }

    /*
        Seta a views
     */
    private void setUpViews() {

        edtNome = findViewById(R.id.edtNome);
        edtEmail = findViewById(R.id.edtEmail);
        edtTelefone = findViewById(R.id.edtTelefone);
        edtCPF = findViewById(R.id.edtCpf);
        edtSenha = findViewById(R.id.edtSenha);
        // The password field is shown only for email sign-up; saveUser checks it and stores it on
        // the user only in that case.
        edtSenha.setVisibility(cadastroEmail ? View.VISIBLE : View.GONE);
        progressLayout = findViewById(R.id.progressLayout);
        cadastroLayout = findViewById(R.id.cadastroLayout);
        txtPrivacidade = findViewById(R.id.txtPrivacidade);
        layoutPrivacidade = findViewById(R.id.layoutPrivacidade);
        // deixa o texto sublinhado
        txtPrivacidade.setPaintFlags(txtPrivacidade.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // seta o listener
        layoutPrivacidade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityPrivacidade();
            }
        });
        // deixa a progress invisivel
        setProgressVisible(false);
        // seta o form validator
        setFormValidator();
    }

    /*
        Seta o form validator
    */
    private void setFormValidator() {

        // pontuacao em cima do CPF
        edtCPF.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                String newStr = "";
                if (isUpdatingCPF) {
                    isUpdatingCPF = false;
                } else {

                    // Strips every non-digit, so previously inserted dots and dashes are removed
                    // before the mask is rebuilt from the raw digits.
                    newStr = str.replaceAll("[^0-9]*", "");

                    // Keeps the first 11 digits. The flag is not set here, so this setText runs
                    // the watcher again and the cut text gets reformatted.
                    if (newStr.length() > 11) {
                        String substr = newStr.substring(0, 11);
                        edtCPF.setText(substr);
                        return;
                    } else if (newStr.length() > 9) {
                        // Ten or eleven digits get the full mask, e.g. "12345678909" becomes
                        // "123.456.789-09" and "1234567890" becomes "123.456.789-0".
                        newStr = newStr.substring(0, 3) + "." + newStr.substring(3, 6) + "." + newStr.substring(6, 9) + "-" + newStr.substring(9, newStr.length());
                    } else if (newStr.length() > 6) {
                        // Seven to nine digits, e.g. "1234567" becomes "123.456.7"; four to six
                        // digits take the next branch, e.g. "1234" becomes "123.4"; three or fewer
                        // are left unmasked.
                        newStr = newStr.substring(0, 3) + "." + newStr.substring(3, 6) + "." + newStr.substring(6, newStr.length());
                    } else if (newStr.length() > 3) {
                        newStr = newStr.substring(0, 3) + "." + newStr.substring(3, newStr.length());
                    }

                    // The flag must be set before setText, because setText calls afterTextChanged
                    // again synchronously; an empty field is written back as "" under the same
                    // guard.
                    isUpdatingCPF = true;
                    edtCPF.setText(newStr);
                    // Moves the cursor to the end of the rebuilt text, so typing continues after
                    // the last digit.
                    edtCPF.setSelection(newStr.length());
                }

            }
        });

        // pontuacao em cima do telefone
        edtTelefone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                String newStr = "";
                if (isUpdatingTelefone) {
                    isUpdatingTelefone = false;
                } else {
                    // Same digit-only stripping as the CPF watcher; the mask is recomputed from
                    // scratch on each edit.
                    newStr = str.replaceAll("[^0-9]*", "");
                    if (newStr.length() > 11) {
                        // Keeps the first 11 digits. The flag is not set, so the cut text is
                        // reformatted on re-entry.
                        String substr = newStr.substring(0, 11);
                        edtTelefone.setText(substr);
                        return;
                    } else if (newStr.length() == 11) {
                        // Eleven digits use a five-digit middle part, e.g. "11987654321" becomes
                        // "(11) 98765-4321".
                        newStr = "(" + newStr.substring(0, 2) + ") " + newStr.substring(2, 7) + "-" + newStr.substring(7, newStr.length());
                    } else if (newStr.length() > 6) {
                        // Seven to ten digits use a four-digit middle part, e.g. "1134567890"
                        // becomes "(11) 3456-7890", and "1134567" becomes "(11) 3456-7".
                        newStr = "(" + newStr.substring(0, 2) + ") " + newStr.substring(2, 6) + "-" + newStr.substring(6, newStr.length());
                    } else if (newStr.length() > 2) {
                        // Three to six digits show only the area code and the rest, e.g. "119876"
                        // becomes "(11) 9876"; one or two digits become e.g. "(1)".
                        newStr = "(" + newStr.substring(0, 2) + ") " + newStr.substring(2, newStr.length());
                    } else if (newStr.length() > 0) {
                        newStr = "(" + newStr.substring(0, newStr.length()) + ")";
                    }

                    // Set before setText so the nested watcher call is skipped; see
                    // isUpdatingTelefone.
                    isUpdatingTelefone = true;
                    edtTelefone.setText(newStr);
                    edtTelefone.setSelection(newStr.length());
                }
            }
        });

    }

    /*
        Pega todas as Infos do usuario
     */
    private void setUpInfos(){
        usuario = new Usuario();
        // Each stored value falls back to "" when the key is absent, so the fields may start
        // empty.
        usuario.setIdSocial(Util.getPreferences(this).getString("ID_SOCIAL_NETWORK", ""));
        usuario.setUrlFoto(Util.getPreferences(this).getString("URL_PHOTO_USER", ""));
        // Setting the phone text below runs the phone watcher, so a stored number appears masked.
        edtNome.setText(Util.getPreferences(this).getString("NAME_USER", ""));
        edtEmail.setText(Util.getPreferences(this).getString("EMAIL_USER", ""));
        edtTelefone.setText(Util.getPreferences(this).getString("PHONE_USER", ""));
    }

    /*
        Deixa layout da progress visivel
        @param visible indica que eh pra ficar visivel
     */
    private void setProgressVisible(boolean visible){
        // Shows exactly one of the two layouts: the form or the progress indicator.
        if (visible) {
            cadastroLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
        }
        else {
            cadastroLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
        }
    }

    /*
        Verifica os dados do usuario, se estiverem ok, cadastra no servidor o usuario
     */
    private void saveUser() {

        closeKeyboard();

        String nomeUser = edtNome.getText().toString().trim();
        String emailUser = edtEmail.getText().toString().trim();
        String telefone = edtTelefone.getText().toString().trim();
        // Removes the mask characters, so the phone and CPF are validated and sent as digits only.
        telefone = telefone.replaceAll("[^0-9]*", "");
        String cpf = edtCPF.getText().toString().trim();
        cpf = cpf.replaceAll("[^0-9]*", "");
        String senha = edtSenha.getText().toString().trim();

        // The checks run in this order and stop at the first failure, showing a single snackbar;
        // only when all of them pass is the request sent.
        if (nomeUser.isEmpty()){
            showSnackbarMessage(edtNome, getString(R.string.nome_obrigatorio));
        } else if (emailUser.isEmpty()){
            showSnackbarMessage(edtEmail, getString(R.string.email_obrigatorio));
        } else if (!Patterns.EMAIL_ADDRESS.matcher(emailUser).matches()){
            showSnackbarMessage(edtEmail, getString(R.string.email_invalido));
        } else if (telefone.isEmpty()){
            showSnackbarMessage(edtTelefone, getString(R.string.telefone_obrigatorio));
        } else if (cpf.isEmpty()) {
            showSnackbarMessage(edtCPF, getString(R.string.cpf_obrigatorio));
        } else if (!Util.validaCPF(cpf)) {
            showSnackbarMessage(edtCPF, getString(R.string.cpf_invalido));
        } else if (telefone.length() < 10){
            showSnackbarMessage(edtCPF, getString(R.string.telefone_invalido));
        } else if (cadastroEmail && senha.isEmpty()){
            showSnackbarMessage(edtSenha, getString(R.string.senha_obrigatoria));
        } else if (cadastroEmail && senha.length() < 8){
            showSnackbarMessage(edtSenha, getString(R.string.senha_invalida));
        } else {

            // seta progress visivel
            setProgressVisible(true);

            // seta os dados do usuario
            usuario.setNome(nomeUser);
            usuario.setEmail(emailUser);
            // The password is stored only for email sign-up.
            if (cadastroEmail) usuario.setSenha(senha);
            usuario.setTelefone(telefone);
            usuario.setCpf(cpf);

            // pega registration id para o push notification
            try {
                // Any exception here is only logged and the registration id is left unset; the
                // request is still sent.
                String token = FirebaseInstanceId.getInstance().getToken();
                usuario.setRegistrationId(token);
            } catch (Exception e) {
                Log.e("QFome", "Erro ao tentar pegar o token do usuário");
            }

            // envia para o servidor
            sendUserToServer(usuario);
        }

    }

    /*
        Dialog para avisar sobre o erro no cadastro
     */
    private void showDialogErroCadastro(){
        // The dialog cannot be dismissed by back or by tapping outside, so the user must pick
        // retry or return.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.cadastro_erro);
        builder.setMessage(R.string.cadastro_erro_msg);
        builder.setPositiveButton(R.string.tentar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Retrying reruns saveUser, which re-reads and revalidates the current fields
                // before sending a new request.
                saveUser();
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.voltar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Returning only shows the form again, keeping the typed values.
                showFields();
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /*
        Dialog para avisar quando o email ja esta cadastrado
     */
    private void showDialogEmailJaCadastrado(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pedido_erro);
        builder.setMessage(R.string.cadastro_erro_email_msg);
        // A null listener means OK just closes the dialog.
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }

    /*
        Salva id do usuario
        @param id do usuario
     */
    private void saveIdUser(int id) {
        SharedPreferences.Editor editor = Util.getPreferences(this).edit();
        // Stores the server id under ID_USER; apply writes asynchronously.
        editor.putInt("ID_USER", id);
        editor.apply();
    }

    /*
        Envia o perfil do usuario para o servidor
        @param usuario a ser enviado
     */
    private void sendUserToServer(Usuario usuario){

        RetryPolicy retryPolicy = getRetryPolicy(15);
        // Stays true until parseNetworkError or parseNetworkResponse clears it;
        // onOptionsItemSelected ignores taps on save meanwhile.
        requisicaoAtiva = true;
        // The body is built now, so later changes to usuario do not alter what is sent.
        final JSONObject json = usuario.toJSON();

        Log.i("QFome", "Sending user to server");

        // requisicao para cadastrar o usuario no servidor
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, "https://painel.example/api/" + getString(R.string.request_user), json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The body must carry an integer "pk"; if it is missing or not an
                            // integer, a JSONException is printed and no id is saved.
                            int id = response.getInt("pk");
                            saveIdUser(id);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("QFome", "Error when sending user");
            }
        }) {
            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                Log.i("QFome", "Erro no cadastro");
                requisicaoAtiva = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDialogErroCadastro();
                    }
                });
                return super.parseNetworkError(volleyError);
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Dispatches on the HTTP status: 201 saves the user and finishes with RESULT_OK,
                // 204 means the email is already registered, and any other status shows the form
                // with an error snackbar.
                int status = response.statusCode;
                requisicaoAtiva = false;
                if (status == 201) {
                    // salva os dados do usuario
                    usuario.saveInPreferences(getApplicationContext());
                    Log.i("QFome", "User token saved");
                    setResult(RESULT_OK);
                    finish();
                } else if (status == 204){
                    Log.i("QFome", "Email exists");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDialogEmailJaCadastrado();
                            showFields();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showFields();
                            showSnackbarMessage(cadastroLayout, getString(R.string.erro_cadastro));
                        }
                    });
                }
                // The parent parses the body into a JSONObject, which is then delivered to
                // onResponse above.
                return super.parseNetworkResponse(response);
            }
        };
        request.setRetryPolicy(retryPolicy);
        Volley.newRequestQueue(getApplicationContext()).add(request);
    }

    /*
    Deixa o progressLayout invisivel e os campos visiveis
    */
    private void showFields(){
        // Same effect as setProgressVisible(false).
        cadastroLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cadastro, menu);
        // Returning true makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_save) {
            // Save is ignored while a request is in flight, so repeated taps do not send duplicate
            // registrations.
            if (!requisicaoAtiva) {
                saveUser();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
