/*
 * A bottom sheet where a user requests a password-recovery email. When shown, the sheet is forced
 * fully expanded. The confirm button checks that the email field holds at least five characters,
 * then sends the trimmed text through UsuarioService.recuperacaoSenha. The inProgress flag is set
 * by showProgress and cleared by hideProgress, and it drops extra taps while a request is pending.
 * Success replaces the form with a confirmation state; failure shows an error notification and
 * brings the button back for a retry.
 */
package br.com.lanbero.qfome.activities.ui.login.bottomsheet

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.extension.invisible
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.services.showErrorNotification
import br.com.lanbero.qfome.services.showWarningNotification
import br.com.lanbero.qfome.services.UsuarioService
import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class EsqueciSenhaBottomSheet : BottomSheetDialogFragment() {

    /**
     * True from showProgress until hideProgress; while it is set, the confirm listener returns
     * without sending anything.
     */
    var inProgress: Boolean = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog: Dialog = super.onCreateDialog(savedInstanceState)
        // The listener runs once the dialog is on screen, when design_bottom_sheet can be found;
        // setting STATE_EXPANDED opens the sheet at full height rather than at its collapsed peek
        // height.
        dialog.setOnShowListener { it ->
            val d: BottomSheetDialog = it as BottomSheetDialog
            val bottomSheet = d.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            val behavior: BottomSheetBehavior<View> = BottomSheetBehavior.from(bottomSheet)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val v: View = inflater.inflate(R.layout.esqueci_senha_fragment, container, false)
        v.run {
            findViewById<ImageButton>(R.id.btSair).setOnClickListener {
                dialog?.dismiss()
            }
            findViewById<Button>(R.id.confirmBt).setOnClickListener {
                if (inProgress) {
                    return@setOnClickListener
                }
                findViewById<EditText>(R.id.emailField).run {
                    // The length is measured before trimming, so surrounding spaces count toward
                    // the five; for example, "  ab " passes but sends "ab".
                    if (text.toString().length >= 5) {
                        enviaEmailRecuperacao()
                    } else {
                        showAlertDadosInvalidos()
                    }
                }
            }
        }
        return v
    }

    private fun showAlertDadosInvalidos() {
        showWarningNotification("E-mail informado é inválido!")
    }

    private fun showAlertError() {
        showErrorNotification("Não foi possível completar a requisição. Verifique a conexão e tente novamente!")
    }

    private fun showProgress() {
        inProgress = true
        // If the fragment's view is gone, only the flag changes and no views are touched.
        view?.run {
            findViewById<SpinKitView>(R.id.progress).apply { show() }
            findViewById<Button>(R.id.confirmBt).apply { invisible() }
        }
    }

    private fun hideProgress() {
        inProgress = false
        view?.run {
            findViewById<SpinKitView>(R.id.progress).apply { hide() }
            findViewById<Button>(R.id.confirmBt).apply { show() }
        }
    }

    private fun enviaEmailRecuperacao() {
        view?.run {
            // Progress is shown before the request starts, so inProgress is already true if the
            // user taps confirm again before the callback arrives.
            showProgress()
            val email = findViewById<EditText>(R.id.emailField).text.toString().trim()
            UsuarioService.recuperacaoSenha(
                email,
                {
                    // hideProgress makes confirmBt visible again and showEmailEnviado then hides
                    // it; swapping these two calls would leave the button visible after success.
                    hideProgress()
                    showEmailEnviado()
                },
                { _, _ ->
                    showAlertError()
                    // On failure the button comes back and inProgress is cleared, so the user can
                    // submit the same email again.
                    hideProgress()
                })
        }
    }

    /**
     * Final state after success: the field and button stay hidden, so no further request can be
     * sent from this sheet.
     */
    private fun showEmailEnviado() {
        view?.run {
            findViewById<ImageView>(R.id.iconChecked).apply { show() }
            findViewById<SpinKitView>(R.id.progress).apply { hide() }
            findViewById<Button>(R.id.confirmBt).apply { invisible() }
            findViewById<EditText>(R.id.emailField).apply { hide() }
            findViewById<TextView>(R.id.tituloLabel).text = "Recuperação iniciada"
            findViewById<TextView>(R.id.instrucoesLabel).text =
                "Você receberá as instruções no e-mail informado caso ele esteja vinculado a sua conta"
            findViewById<TextView>(R.id.tituloLabel)
                .setTextColor(ContextCompat.getColor(context, R.color.green_icon))
        }
    }
}
