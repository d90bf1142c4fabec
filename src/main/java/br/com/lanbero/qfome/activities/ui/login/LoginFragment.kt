/*
 * Runs the login screen: one button starts an email/password login, another starts a Google
 * sign-in round trip, a third opens a sign-up sheet, and a text link opens a password-reset sheet.
 * Both login paths POST the user's JSON through LoginRequest with a single-attempt, 30-second
 * policy. A response carrying "pk" fills and saves the Usuario, hands its token to AuthService and
 * finishes the hosting activity with RESULT_OK. Google sign-in returns through onActivityResult
 * before loginWithGoogle runs. Each request pairs setLoadingState on start with resetState on
 * every outcome, restoring the button label from string resources.
 */
package br.com.lanbero.qfome.activities.ui.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.activities.ui.login.bottomsheet.EsqueciSenhaBottomSheet
import br.com.lanbero.qfome.fragments.BaseFragment
import br.com.lanbero.qfome.fragments.CadastroUsuarioBottomSheet
import br.com.lanbero.qfome.model.Usuario
import br.com.lanbero.qfome.services.AuthService

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText

import org.json.JSONObject

class LoginFragment : BaseFragment(), GoogleApiClient.OnConnectionFailedListener {

    private var viewModel: LoginViewModel? = null
    /**
     * Ties the Google sign-in activity launched in onCreateView to its result in onActivityResult.
     */
    private val RC_SIGN_IN_GOOGLE = 7859
    /**
     * Built on first use, from the Google button click or the sign-out in the error path. The !!
     * on context and activity require the fragment to be attached at that moment. enableAutoManage
     * ties connecting and disconnecting to the activity lifecycle and routes connection failures
     * to onConnectionFailed.
     */
    private val mGoogleApiClient: GoogleApiClient by lazy {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()
        GoogleApiClient.Builder(context!!)
            .enableAutoManage(activity!!, this)
            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
            .build()
    }

    companion object {
        fun newInstance() = LoginFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.login_fragment, container, false)

        // The loading state set here stays until onActivityResult, loginWithGoogle's listeners or
        // onConnectionFailed resets it.
        view.findViewById<Button>(R.id.botao_google).setOnClickListener {
            val signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient)
            closeKeyboard()
            startActivityForResult(signInIntent, RC_SIGN_IN_GOOGLE)

            setLoadingState(
                view.findViewById(R.id.botao_google),
                view.findViewById(R.id.progressbar_google)
            )
        }

        // The loading state comes before the request, so the disabled button blocks a second tap
        // while the request runs.
        view.findViewById<Button>(R.id.botao_entrar).setOnClickListener {
            closeKeyboard()
            setLoadingState(
                view.findViewById(R.id.botao_entrar),
                view.findViewById(R.id.progressbar_entrar)
            )
            loginWithCredentials()
        }

        view.findViewById<Button>(R.id.botao_cadastrar).setOnClickListener {
            closeKeyboard()
            showCadastroBottomSheet(null)
        }

        view.findViewById<TextView>(R.id.esqueci_senha_textview).setOnClickListener {
            closeKeyboard()
            showEsqueciSenhaBottomSheet()
        }

        return view
    }

    /**
     * Blanks the label, so resetState must be given the text to put back. Null-safe because the
     * view may already be gone when a callback arrives.
     */
    private fun setLoadingState(button: Button?, progressBar: ProgressBar?) {
        button?.text = ""
        button?.isClickable = false
        progressBar?.visibility = View.VISIBLE
    }

    /**
     * Undoes setLoadingState. Text comes from context and is null once the fragment is detached.
     */
    private fun resetState(button: Button?, progressBar: ProgressBar?, text: String?) {
        button?.text = text
        button?.isClickable = true
        progressBar?.visibility = View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A null signInAccount covers both cancelling the picker and a failed sign-in. The button
        // is restored and no request is sent.
        if (requestCode == RC_SIGN_IN_GOOGLE) {
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            if (result.signInAccount == null) {
                resetState(
                    view?.findViewById(R.id.botao_google),
                    view?.findViewById(R.id.progressbar_google),
                    context?.getString(R.string.continuar_com_google)
                )
                if (view != null) {
                    showSnackbar("O login pelo Google falhou, tente novamente!")
                }

                return
            }

            // Non-null here because the null case returned above.
            loginWithGoogle(result.signInAccount as GoogleSignInAccount)
        }
    }

    private fun loginWithCredentials() {
        // 30000 ms timeout, 0 retries, backoff multiplier 1.0: a single attempt that may wait up
        // to 30 seconds.
        val policy = DefaultRetryPolicy(30000, 0, 1.0f)

        // Either field is null when the fragment's view no longer exists, and it goes to toJSON as
        // null.
        val usuario = Usuario(
            this.view?.findViewById<EditText>(R.id.email_edittext)?.text?.toString(),
            this.view?.findViewById<TextInputEditText>(R.id.senha_edittext)?.text?.toString()
        )

        val data = usuario.toJSON()

        val login = LoginRequest(
            "https://painel.app.example/api/usuario/login-email/",
            data,
            Response.Listener<JSONObject> { response ->

                Log.i("QFome:login:success", response.toString())

                resetState(
                    view?.findViewById(R.id.botao_entrar),
                    view?.findViewById(R.id.progressbar_entrar),
                    context?.getString(R.string.entrar)
                )

                // A 203 or 204 reply reaches this point as {} (see LoginRequest). It has no "pk",
                // so it is reported as user not found.
                when {
                    response.has("pk") -> {
                        // setDados fills the token from the response before the user is saved and
                        // the token is passed on, so this order must hold.
                        usuario.setDados(response)
                        usuario.saveInPreferences(context)
                        val token = usuario.token
                        AuthService.setToken(token)
                        finishActivity()
                    }
                    else -> {
                        showSnackbar(R.string.usuario_nao_encontrado)
                    }
                }
            },
            Response.ErrorListener { error ->
                Log.i("QFome:login:error", error.message ?: error.toString())

                resetState(
                    view?.findViewById(R.id.botao_entrar),
                    view?.findViewById(R.id.progressbar_entrar),
                    context?.getString(R.string.entrar)
                )

                showSnackbar("Login falhou. Verifique seus dados e tente novamente.")
            }
        )

        login.retryPolicy = policy

        Volley.newRequestQueue(context).add(login)
    }

    private fun loginWithGoogle(account: GoogleSignInAccount) {

        // Only the Google account id is sent. A reply without "pk" opens the sign-up sheet with
        // the account for the user to finish registering.
        val usuario = Usuario(account.id)
        val policy = DefaultRetryPolicy(30000, 0, 1.0f)
        val data = usuario.toJSON()

        val login = LoginRequest(
            "https://painel.app.example/api/usuario/login/",
            data,
            Response.Listener<JSONObject> { response ->
                Log.i("QFome:Glogin:success", response.toString())

                resetState(
                    view?.findViewById(R.id.botao_google),
                    view?.findViewById(R.id.progressbar_google),
                    context?.getString(R.string.continuar_com_google)
                )

                if (response.has("pk")) {
                    usuario.setDados(response)
                    usuario.saveInPreferences(context)
                    val token = usuario.token
                    AuthService.setToken(token)
                    finishActivity()
                } else {
                    showCadastroBottomSheet(account)
                }
            },
            Response.ErrorListener { error ->
                Log.e("QFome:Glogin:error", error.message ?: error.toString())
                /// Evita usar a conta anterior no próximo login.
                Auth.GoogleSignInApi.signOut(mGoogleApiClient)

                resetState(
                    view?.findViewById(R.id.botao_google),
                    view?.findViewById(R.id.progressbar_google),
                    context?.getString(R.string.continuar_com_google)
                )

                if (view != null) {
                    showSnackbar("Não foi possível realizar o login via Google. Tente novamente mais tarde.")
                }
            }
        )

        login.retryPolicy = policy

        val requestQueue = Volley.newRequestQueue(context)
        requestQueue.add(login)
    }

    /**
     * setResult comes before finish so the caller receives RESULT_OK.
     */
    internal fun finishActivity() {
        activity?.setResult(Activity.RESULT_OK)
        activity?.finish()
    }

    /**
     * Reached through enableAutoManage when the sign-in client cannot connect.
     */
    override fun onConnectionFailed(result: ConnectionResult) {
        resetState(
            view?.findViewById(R.id.botao_google),
            view?.findViewById(R.id.progressbar_google),
            context?.getString(R.string.continuar_com_google)
        )

        showSnackbar("Ocorreu um erro ao tentar conectar com o Google Sign-in")
    }

    private fun showCadastroBottomSheet(account: GoogleSignInAccount?) {
        // The completion callback finishes the activity 100 ms later, posted on the view, and only
        // while the view still exists.
        val fragment = CadastroUsuarioBottomSheet(account, {
            if (view != null) {
                view?.postDelayed({
                    finishActivity()
                }, 100)
            }
        })

        activity?.supportFragmentManager?.let {
            // showNow commits the transaction at once instead of queueing it. Nothing is shown
            // when the fragment has no activity.
            fragment.showNow(it, CadastroUsuarioBottomSheet.TAG)
        }
    }

    private fun showEsqueciSenhaBottomSheet(){
        val fragment = EsqueciSenhaBottomSheet()
        activity?.supportFragmentManager?.let {
            fragment.showNow(it, "EsqueciSenhaBottomSheet")
        }
    }

    /**
     * Resolves the resource only while attached, then defers to the String overload.
     */
    private fun showSnackbar(messageId: Int) {
        context?.let {
            val message = it.getString(messageId)
            showSnackbar(message)
        }
    }

    private fun showSnackbar(message: String) {
        // The Snackbar anchors on the fragment's view, so once detached no message is shown.
        if (this.view != null && context != null) {
            Snackbar.make(view!!, message, Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * JsonObjectRequest sends a non-null data object as a POST body. This subclass adjusts some
     * status codes before the JSON body is parsed.
     */
    inner class LoginRequest (url:String, data:JSONObject, listener: Response.Listener<JSONObject>, errorListener:Response.ErrorListener): JsonObjectRequest(
        url, data, listener, errorListener) {

        override fun parseNetworkResponse(response: NetworkResponse?): Response<JSONObject> {
            // 202 parses normally. 203 and 204 get their body replaced by "{}", so an empty 204
            // parses to an empty object instead of failing, and it reaches the success listener
            // without "pk". Any other code shows the unexpected-error message and still parses the
            // original body.
            when (response?.statusCode) {
                202 -> {
                    Log.i("QFome:login:request", "User found")
                }
                203, 204 -> {
                    Log.i("QFome:login:request", "User not found")
                    // Replaces the body with an empty JSON object
                    return super.parseNetworkResponse(NetworkResponse(response!!.statusCode, "{}".toByteArray(), response.headers, response.notModified, response.networkTimeMs))
                }
                else -> {
                    showSnackbar(R.string.erro_inesperado)
                }
            }

            return super.parseNetworkResponse(response)
        }

    }
}
