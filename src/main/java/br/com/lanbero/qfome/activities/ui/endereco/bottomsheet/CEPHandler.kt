/*
 * Turns an 8-character CEP typed into a field into a filled address form. As a TextWatcher it acts
 * only in onTextChanged, which starts queryCEP. The Volley response is matched against the
 * DataSource cities by getCidade. Then either showError reports the problem, or the view's initial
 * layout is swapped for the manual layout and fillManualForm writes the address and hands the city
 * to cityCaptured. The progress bar, error text and edit text are shared by these steps; they are
 * nullable and touched only through safe calls.
 */
package br.com.lanbero.qfome.activities.ui.endereco.bottomsheet

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.database.DataSource
import br.com.lanbero.qfome.model.endereco.Cidade

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley

import org.json.JSONObject

import java.util.Locale

class CEPHandler(
    val context: Context?,
    val activity: Activity?,
    val view: View,
    private val editText: EditText?,
    private val progress: ProgressBar?,
    private val errorTextView: TextView?,
    private val cityCaptured: ((cidade: Cidade) -> Unit)
) : TextWatcher {

    companion object {
        /**
         * Length of a CEP without punctuation; reaching it is what triggers a lookup.
         */
        const val CEP_LENGTH = 8
    }

    override fun afterTextChanged(s: Editable) = Unit
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Fires only when the eighth character arrives as a single insertion at the end. Typing
        // 1234567 then 8 gives length 8, start 7, count 1 and queries; pasting all eight at once
        // gives start 0, count 8 and does not. Any other change hides a previous error.
        if (s.length == CEP_LENGTH && start == CEP_LENGTH - 1 && count == 1) {
            progress?.visibility = View.VISIBLE
            queryCEP(s.toString())
        } else
            errorTextView?.visibility = View.GONE
    }

    /**
     * Scans every DataSource city, comparing its name with the response's localidade and its uf
     * with the response's uf, both lowercased in the default locale; the first match wins, and
     * null means no city fits.
     */
    private fun getCidade(json: JSONObject): Cidade? {
        val data = DataSource.getInstance(context)
        data.getCidades().forEach { cidade ->
            if (cidade.nome.lowercase(Locale.getDefault()) == json.getString("localidade").lowercase(Locale.getDefault())) {
                if (cidade.uf.lowercase(Locale.getDefault()) == json.getString("uf").lowercase(Locale.getDefault())) {
                    return cidade
                }
            }
        }
        return null
    }

    /**
     * Serves both the unknown-CEP and the unserved-city cases, falling back to the
     * novo_endereco_cep_erro string when no message is given. INVISIBLE keeps the progress bar's
     * space, unlike the GONE used on success.
     */
    private fun showError(errorMessage: String? = null) {
        progress?.visibility = View.INVISIBLE
        errorTextView?.text = errorMessage ?: context?.resources?.getString(R.string.novo_endereco_cep_erro)
        errorTextView?.visibility = View.VISIBLE
        editText?.inputType = InputType.TYPE_CLASS_NUMBER

    }

    private fun queryCEP(cep: String) {
        val url = "https://viacep.com.br/ws/%s/json/".format(cep)
        // Every lookup creates a new request queue, stopped once its answer arrives so that its
        // threads end.
        val requestQueue = Volley.newRequestQueue(context)
        val jsonObjectRequest = JsonObjectRequest(Request.Method.GET, url, "", { response ->
            requestQueue.stop()
            // A response whose erro field is true counts as an unknown CEP and gets the default
            // message.
            if (response.has("erro") && response.getBoolean("erro")) {
                // error
                showError()
            } else {
                // Check if QFome works in that city
                val city = getCidade(response)
                if (city == null) {
                    showError("O QFomeApp ainda não está em ${response.getString("localidade")}. Insira um novo CEP")
                } else {
                    progress?.visibility = View.GONE
                    editText?.clearFocus()
                    editText?.inputType = InputType.TYPE_CLASS_NUMBER
                    // The keyboard is hidden through the initial CEP field's window token only
                    // while the initial layout still shows, which is checked before that layout is
                    // set to GONE below.
                    if (view.findViewById<ConstraintLayout>(R.id.initial_layout)?.visibility == View.VISIBLE) {
                        val imm: InputMethodManager? = activity?.getSystemService(
                            Context.INPUT_METHOD_SERVICE
                        ) as InputMethodManager?
                        imm?.hideSoftInputFromWindow(view.findViewById<EditText>(R.id.initial_cep_edittext).windowToken, 0)
                    }

                    view.findViewById<ConstraintLayout>(R.id.initial_layout)?.visibility = View.GONE
                    view.findViewById<ConstraintLayout>(R.id.manual_layout)?.visibility = View.VISIBLE

                    val road = response.getString("logradouro")
                    val bairro = response.getString("bairro")

                    fillManualForm(
                        cep = cep,
                        road = road,
                        complemento = "",
                        neighborhood = bairro,
                        city = city
                    )
                }
            }
        }, {error ->
            requestQueue.stop()
            // Any network or parse failure is logged and then shown with the default message.
            Log.e("error", error.toString())
            showError()
        })

        requestQueue.add(jsonObjectRequest)
    }

    private fun fillManualForm(
        cep: String,
        road: String,
        complemento: String,
        neighborhood: String,
        city: Cidade
    ) {
        view.findViewById<EditText>(R.id.manual_cep_edittext).setText(cep)
        view.findViewById<EditText>(R.id.rua_edittext).setText(road)
        view.findViewById<EditText>(R.id.complemento_edittext).setText(complemento)
        view.findViewById<EditText>(R.id.bairro_edittext).setText(neighborhood)
        view.findViewById<EditText>(R.id.estado_edittext).setText(city.uf)
        view.findViewById<EditText>(R.id.cidade_edittext).setText(city.nome)
        // Runs only after every field is written, so the receiver acts on an already filled form.
        cityCaptured(city)
    }
}
