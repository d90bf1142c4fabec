/*
 * Builds the profile screen. It inflates the layout in onCreateView and wires every button once in
 * onActivityCreated. On each resume it hides the host's cart icon and switches between the
 * logged-in and logged-out layouts. Buttons either navigate inside MainControllerActivity or
 * launch separate activities. Returning from LoginActivity with request code 8903 and RESULT_OK
 * refreshes the login state, and logging out goes through a confirmation dialog.
 */
package br.com.lanbero.qfome.activities.ui.perfil

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.activities.AboutActivity
import br.com.lanbero.qfome.activities.EnderecosActivity
import br.com.lanbero.qfome.activities.LoginActivity
import br.com.lanbero.qfome.activities.MainControllerActivity
import br.com.lanbero.qfome.database.DataSource
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.extension.launchActivity
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.fragments.AlertDialog
import br.com.lanbero.qfome.services.UsuarioService

class PerfilFragment : Fragment() {

    companion object {
        fun newInstance() =
            PerfilFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.perfil_fragment, container, false)
    }

    /**
     * setUpViews runs here rather than in onCreateView because it reads this.view, which is only
     * set after onCreateView returns.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setUpViews()
    }

    /**
     * checkLogin runs on every resume, so the layout reflects the stored login state whenever the
     * screen comes back to the foreground.
     */
    override fun onResume() {
        super.onResume()
        (activity as? MainControllerActivity)?.removeIconCarrinho()
        checkLogin()
    }

    private fun setUpViews() {

        // If the view is already gone, nothing is wired and no error is raised.
        val view = this.view ?: return

        view.findViewById<View>(R.id.detalhesNotificacoesBt).setOnClickListener { _ ->
            (activity as? MainControllerActivity)?.navigateInternalFragment(R.id.navigation_perfil_to_navigation_notifications)
        }

        view.findViewById<View>(R.id.detalhesEnderecoBt).setOnClickListener {
            EnderecosActivity::class.java.launchActivity(view.context) {
                putExtra("SELECT_ENDERECO", false)
            }

        }

        // The login and signup buttons both open LoginActivity with request code 8903, which is
        // the code onActivityResult checks for.
        view.findViewById<Button>(R.id.loginBt).setOnClickListener {
            activity?.apply {
                LoginActivity::class.java.launchActivity(
                    this,
                    requestCode = 8903
                )
            }

        }

        view.findViewById<Button>(R.id.cadastroBt).setOnClickListener {
            activity?.apply {
                LoginActivity::class.java.launchActivity(
                    this,
                    requestCode = 8903
                )
            }

        }

        view.findViewById<View>(R.id.btEditarPerfil).setOnClickListener {
            (activity as? MainControllerActivity)?.navigateInternalFragment(R.id.navigation_perfil_to_navigation_editar_perfil)
        }

        view.findViewById<View>(R.id.ajudaBt).setOnClickListener {
            (activity as? MainControllerActivity)?.navigateInternalFragment(R.id.navigation_perfil_to_navigation_ajuda)
        }

        view.findViewById<View>(R.id.privacidadeBt).setOnClickListener {
            (activity as? MainControllerActivity)?.navigateInternalFragment(R.id.navigation_perfil_to_navigation_politica_privacidade)
        }

        view.findViewById<View>(R.id.sobreBt).setOnClickListener {
            AboutActivity::class.java.launchActivity(view.context)
        }

        // Logout only happens after the user confirms. Calling checkLogin right after it swaps the
        // screen to the logged-out layout without waiting for a resume.
        view.findViewById<TextView>(R.id.sairBt).setOnClickListener {
            dialogoConfirmaSair {
                UsuarioService.logout(view.context)
                checkLogin()
            }
        }

        // The badge count is read only once, at setup, and is not refreshed in onResume. For
        // example, a count of 3 shows the badge with "3", and 0 hides it.
        val notifications = DataSource.getInstance(view.context).countNotificacoes
        if (notifications > 0) {
            view.findViewById<TextView>(R.id.badgeNotificacoes).show()
            view.findViewById<TextView>(R.id.badgeNotificacoes).text = notifications.toString()
        } else {
            view.findViewById<TextView>(R.id.badgeNotificacoes).hide()
        }
    }

    /**
     * Shows a confirmation dialog in the child fragment manager. Confirm dismisses the dialog and
     * then runs onConfirm, while cancel only closes it.
     */
    fun dialogoConfirmaSair(onConfirm: () -> Unit) {
        val alertDialog = AlertDialog()
        alertDialog.title = "Tem certeza que deseja sair da sua conta?"
        alertDialog.onConfirmListener = {
            alertDialog.dialog?.dismiss()
            onConfirm.invoke()
        }
        alertDialog.onCancelListener = {
            alertDialog.dialog?.cancel()
        }
        alertDialog.show(childFragmentManager, AlertDialog.TAG)
    }

    /**
     * Toggles the logged-in group and the logged-out layout. The user name is written only in the
     * logged-in branch, so a logged-out screen keeps whatever text was there before.
     */
    fun checkLogin() {

        val view = this.view ?: return

        if (UsuarioService.loggedUser(view.context)) {
            view.findViewById<Group>(R.id.usuarioLogado).show()
            view.findViewById<ConstraintLayout>(R.id.semLoginLayout).hide()
            view.findViewById<TextView>(R.id.nomeUsuario).text = UsuarioService.getNomeUsuarioLocal(view.context)
        } else {
            view.findViewById<Group>(R.id.usuarioLogado).hide()
            view.findViewById<ConstraintLayout>(R.id.semLoginLayout).show()
        }

    }

    /**
     * Only a successful result for request code 8903 triggers a refresh, so any other code or a
     * cancelled login leaves the layout unchanged here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 8903) {
            checkLogin()
        }
    }
}
