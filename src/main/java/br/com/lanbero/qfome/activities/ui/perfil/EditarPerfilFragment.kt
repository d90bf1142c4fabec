/*
 * Profile screen that shows the user's name, phone and birth date, fetched from
 * UsuarioService.getDadosPessoais. On each resume, loadInfo hides the three rows, shows a spinner
 * and requests the data. exibeInformacoes then stores the JSON in dados, fills in the formatted
 * values and shows the rows. Tapping a row navigates to the personal-data edit screen with a
 * bundle naming the field and carrying its current raw value from dados.
 */
package br.com.lanbero.qfome.activities.ui.perfil

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.activities.MainControllerActivity
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.services.UsuarioService
import br.com.lanbero.qfome.util.FormatadorUtil
import com.github.ybq.android.spinkit.SpinKitView
import com.google.gson.JsonObject

class EditarPerfilFragment : Fragment() {

    /**
     * Assigned only in exibeInformacoes, when the body is not null. The rows stay hidden until
     * then, so the click handlers that read it only become reachable after it is set.
     */
    lateinit var dados: JsonObject

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.editar_perfil_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The listeners are registered once. They read dados at click time, so each click sends
        // the values from the latest load.
        setUpViews()
    }

    override fun onResume() {
        super.onResume()
        // The data is reloaded on every resume, so coming back from the edit screen shows the
        // updated values.
        loadInfo()
    }

    private fun setUpViews() {
        view?.run {
            findViewById<ConstraintLayout>(R.id.nomeBt).setOnClickListener {
                val bundle = Bundle()
                // TIPO_DADO tells the edit screen which field to edit. VALOR_DADO carries the
                // unformatted string from the server, not the text shown on screen.
                bundle.putString("TIPO_DADO", "NOME_USUARIO")
                bundle.putString("VALOR_DADO", dados["nome"].asString)
                (activity as? MainControllerActivity)?.navigateInternalFragment(R.id.navigation_editar_perfil_to_navigation_editar_dados_pessoais, bundle)
            }
            findViewById<ConstraintLayout>(R.id.dataNascimentoBt).setOnClickListener {
                val bundle = Bundle()
                bundle.putString("TIPO_DADO", "DATA_NASCIMENTO")
                bundle.putString("VALOR_DADO", dados["data_nascimento"].asString)
                (activity as? MainControllerActivity)?.navigateInternalFragment(R.id.navigation_editar_perfil_to_navigation_editar_dados_pessoais, bundle)
            }
            findViewById<ConstraintLayout>(R.id.telefoneBt).setOnClickListener {
                val bundle = Bundle()
                bundle.putString("TIPO_DADO", "TELEFONE")
                bundle.putString("VALOR_DADO", dados["telefone"].asString)
                (activity as? MainControllerActivity)?.navigateInternalFragment(R.id.navigation_editar_perfil_to_navigation_editar_dados_pessoais, bundle)
            }
        }
    }

    private fun loadInfo() {
        view?.run {
            findViewById<SpinKitView>(R.id.progress).show()
            findViewById<ConstraintLayout>(R.id.nomeBt).hide()
            findViewById<ConstraintLayout>(R.id.telefoneBt).hide()
            findViewById<ConstraintLayout>(R.id.dataNascimentoBt).hide()
            loadInfoServidor()
        }
    }

    private fun loadInfoServidor() {
        // Failures are ignored here, so on error the spinner keeps showing and the three rows stay
        // hidden.
        UsuarioService.getDadosPessoais({ exibeInformacoes(it) },
            { _, _ -> })
    }

    private fun exibeInformacoes(body: JsonObject?) {
        body?.let {
            dados = body
            view?.run {
                findViewById<SpinKitView>(R.id.progress).hide()
                findViewById<ConstraintLayout>(R.id.nomeBt).show()
                findViewById<ConstraintLayout>(R.id.telefoneBt).show()
                findViewById<ConstraintLayout>(R.id.dataNascimentoBt).show()
                findViewById<TextView>(R.id.nomeValue).text = body["nome"].asString
                // Phone and birth date are formatted only for display. The raw strings stay in
                // dados.
                findViewById<TextView>(R.id.telefoneValue).text = FormatadorUtil.formataTelefone(body["telefone"].asString)
                findViewById<TextView>(R.id.dataNascimentoValue).text = FormatadorUtil.formataDataNascimento(body["data_nascimento"].asString)
            }
        }
    }

    companion object {
        fun newInstance() = EditarPerfilFragment()
    }
}
