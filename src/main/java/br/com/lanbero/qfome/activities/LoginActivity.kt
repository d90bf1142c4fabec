/*
 * Login screen that hosts LoginFragment and a city picker dialog. Picking a city different from
 * the current one saves it, clears the stored menu preferences, resets the shopping basket and
 * restarts the app through the splash screen.
 */
package br.com.lanbero.qfome.activities

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.activities.ui.login.LoginFragment
import br.com.lanbero.qfome.exception.CestaException
import br.com.lanbero.qfome.model.CestaCompras
import br.com.lanbero.qfome.services.clearPreferenceCardapio
import br.com.lanbero.qfome.services.getCidadeAtual
import br.com.lanbero.qfome.services.getCidadesString
import br.com.lanbero.qfome.services.getIdCidadeInList
import br.com.lanbero.qfome.services.getPositionCidadeAtual
import br.com.lanbero.qfome.services.saveCidade

class LoginActivity: BaseActivity() {

    /**
     * Null until setUpSpinnerCidades builds it, and the click listener ignores taps while it is
     * null.
     */
    private var dialogCidades: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_activity)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, LoginFragment.newInstance())
                .commitNow()
        }
        findViewById<View>(R.id.layoutCidade).setOnClickListener {
            if (dialogCidades != null) {
                dialogCidades!!.show()
            }
        }
        findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }
        setUpSpinnerCidades()
    }

    private fun setUpSpinnerCidades() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Escolha a cidade")

        dialogCidades = builder.setItems(getCidadesString()) { _, which ->
            val oldIdItemCidade = getCidadeAtual()
            val newItemCidade = getIdCidadeInList(which)
            // Choosing the city that is already current does nothing. A null id from the list
            // still goes through the save-and-restart path.
            if (newItemCidade == null || oldIdItemCidade != newItemCidade) {
                saveCidade(getIdCidadeInList(which))
                clearPreferenceCardapio()
                // A CestaException from reset is swallowed, so the city change still reaches the
                // splash restart.
                try {
                    CestaCompras.getInstance(this).reset(this)
                } catch (e: CestaException) { }
                this.startActivitySplash()
            }
        }
        .create()
        val positionCidadeAtual = getPositionCidadeAtual()

        // The label shows the name at the current city's position. If getCidadesString returns
        // null, the safe call sets the text to null.
        findViewById<TextView>(R.id.tvNomeCidade).text = getCidadesString()?.get(positionCidadeAtual)
    }

    /**
     * Always reports RESULT_CANCELED to the caller before closing, whether the hardware back or
     * the toolbar backButton triggers it.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }
}
