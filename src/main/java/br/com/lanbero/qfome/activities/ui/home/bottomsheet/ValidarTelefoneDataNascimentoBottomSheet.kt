/*
 * A two-step bottom sheet that checks a user's phone: step 1 takes a phone number and birth date,
 * saves them and asks for an SMS, and step 2 takes a six-digit code, confirms it and marks the
 * phone as validated. The constructor value passo picks which input groups are shown and which
 * request chain the confirm button starts. Mask listeners write the extracted digits and "filled"
 * flags into fields that verificaCampos reads before any request. While the chained UsuarioService
 * calls run, inProgress blocks repeat taps, and on success the sheet closes and hands the phone to
 * callback.
 */
package br.com.lanbero.qfome.activities.ui.home.bottomsheet

import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import androidx.constraintlayout.widget.Group

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.extension.hideKeyboard
import br.com.lanbero.qfome.extension.invisible
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.services.showErrorNotification
import br.com.lanbero.qfome.services.showWarningNotification
import br.com.lanbero.qfome.services.UsuarioService

import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.redmadrobot.inputmask.MaskedTextChangedListener

/**
 * telefone prefills the step 1 field and is then overwritten by the mask listener. For a passo
 * other than 1 or 2, no group visibility is set, verificaCampos returns true and the confirm
 * button does nothing. With callbackBack null, the back button only dismisses.
 */
class ValidarTelefoneDataNascimentoBottomSheet(
    private var telefone: String = "",
    private val passo: Int = 1,
    private val callback: (telefone: String) -> Unit = {},
    private val callbackBack: (() -> Unit)? = null
) : BottomSheetDialogFragment() {

    // These flags are set only from each mask's maskFilled. They start false, so confirm is
    // rejected until every mask for the current step is complete.
    var telefoneOk = false
    var dataNascimentoOk = false
    var codigoOk = false
    var dataNascimento: String = ""
    var codigo: String = ""
    // Set true when a request chain starts and reset in every success and failure callback. While
    // it is true, taps with valid fields are ignored without any message.
    var inProgress = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system, the sheet has lost its phone, step and callbacks: it closes, and
        // MainControllerActivity asks again when it starts.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Expands the sheet as soon as it is shown, so the whole form is visible instead of only
        // its peek height.
        dialog.setOnShowListener { dialogInterface ->
            val bottomSheetDialog = dialogInterface as BottomSheetDialog
            val bottomSheet = bottomSheetDialog
                .findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
            val behavior = BottomSheetBehavior.from(bottomSheet!!)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(
            R.layout.fragment_validar_telefone_data_nascimento, container, false
        )

        // evento

        view.findViewById<ImageButton>(R.id.btSair).setOnClickListener {
            // Closes without calling callback, so the caller gets no phone.
            dialog?.dismiss()
        }

        view.findViewById<ImageButton>(R.id.btVoltar).setOnClickListener {
            // Runs before dismiss, so the caller can react while the sheet is still attached.
            callbackBack?.invoke()
            dialog?.dismiss()
        }

        when (passo) {
            1 -> {

                view.findViewById<Group>(R.id.telefoneLayout).show()
                view.findViewById<Group>(R.id.dataNascimentoLayout).show()
                view.findViewById<Group>(R.id.codigoLayout).hide()
                view.findViewById<ImageButton>(R.id.btVoltar).hide()

                // Typing 11 digits such as 11912345678 shows "(11) 91234-5678". extractedValue is
                // the bare 11 digits, and maskFilled becomes true only when all 11 are present.
                MaskedTextChangedListener.installOn(
                    editText = view.findViewById(R.id.telefoneInput),
                    primaryFormat = "([00]) [00000]-[0000]",
                    valueListener = object : MaskedTextChangedListener.ValueListener {
                        override fun onTextChanged(maskFilled: Boolean, extractedValue: String, formattedValue: String) {
                            telefone = extractedValue
                            telefoneOk = maskFilled
                        }
                    }
                )

                // For example, 01/02/1990 yields the extracted value "01021990". The mask only
                // counts digits and does not check that the date exists.
                MaskedTextChangedListener.installOn(
                    editText = view.findViewById(R.id.dataNascimentoInput),
                    primaryFormat = "[00]/[00]/[0000]",
                    valueListener = object : MaskedTextChangedListener.ValueListener {
                        override fun onTextChanged(maskFilled: Boolean, extractedValue: String, formattedValue: String) {
                            dataNascimento = extractedValue
                            dataNascimentoOk = maskFilled
                        }
                    }
                )

                // Set after the listener is installed, so the prefilled number passes through the
                // mask and sets telefone and telefoneOk.
                if (telefone.isNotBlank()) {
                    view.findViewById<EditText>(R.id.telefoneInput).setText(telefone)
                }

                view.findViewById<EditText>(R.id.telefoneInput).apply {
                    // inputType is set before keyListener because setting an EditText's input type
                    // replaces its key listener. The listener then accepts digits plus the mask's
                    // own punctuation.
                    inputType = InputType.TYPE_CLASS_NUMBER
                    keyListener = DigitsKeyListener.getInstance("() -0123456789")
                }

                view.findViewById<EditText>(R.id.dataNascimentoInput).apply {
                    inputType = InputType.TYPE_CLASS_NUMBER
                    keyListener = DigitsKeyListener.getInstance("/ 0123456789")
                }

                if (telefone.isNotBlank()) {
                    // Applies the prefilled phone again 100 ms later, after the input type and key
                    // listener changes above, and again through the mask listener.
                    view.findViewById<EditText>(R.id.telefoneInput).postDelayed({
                        view.findViewById<EditText>(R.id.telefoneInput).setText(telefone)
                    },100)
                }

                view.findViewById<TextView>(R.id.tvMensagem).text = getString(R.string.confirme_telefone_data_nascimento)
            }
            2 -> {
                view.findViewById<Group>(R.id.telefoneLayout).hide()
                view.findViewById<Group>(R.id.dataNascimentoLayout).hide()
                view.findViewById<Group>(R.id.codigoLayout).show()
                view.findViewById<ImageButton>(R.id.btVoltar).show()

                // Six digits are required, so codigoOk is true only for a complete six-digit code.
                MaskedTextChangedListener.installOn(
                    editText = view.findViewById(R.id.codigoInput),
                    primaryFormat = "[000000]",
                    valueListener = object : MaskedTextChangedListener.ValueListener {
                        override fun onTextChanged(maskFilled: Boolean, extractedValue: String, formattedValue: String) {
                            codigo = extractedValue
                            codigoOk = maskFilled
                        }
                    }
                )

                view.findViewById<EditText>(R.id.codigoInput).apply {
                    inputType = InputType.TYPE_CLASS_NUMBER
                }

                view.findViewById<TextView>(R.id.tvMensagem).text = getString(R.string.insira_codigo_sms)
            }
        }

        view.findViewById<Button>(R.id.confirmBt).setOnClickListener {
            // The check order matters: a tap during a request with valid fields falls to the else
            // branch and shows nothing.
            if (!inProgress && verificaCampos()) {
                when (passo) {
                    1 -> {
                        salvaDadoseEnviaSMS()
                    }
                    2 -> {
                        confirmaCodigoeSalvaDados()
                    }
                }
            } else {
                // Fields are checked again here, so the warning appears only for incomplete input,
                // not for a busy state.
                if (!verificaCampos()) showAlertDadosInvalidos()
            }
        }

        return view
    }

    // Returns false for step 1 unless both the phone and date masks are filled, and for step 2
    // unless the code is filled. Any other passo passes.
    private fun verificaCampos(): Boolean {

        var campoOk = true

        when (passo) {
            1 -> {
                if (!telefoneOk || !dataNascimentoOk) campoOk = false
            }
            2 -> {
                if (!codigoOk) campoOk = false
            }
        }

        return campoOk
    }

    private fun showAlertDadosInvalidos() {
        showWarningNotification(this, "Os dados informados não são válidos, corrija-os e tente novamente!")
    }

    private fun salvaDadoseEnviaSMS(){

        // If the view is already destroyed, no request is started and inProgress stays unchanged.
        val view = view ?: return

        inProgress = true

        view.findViewById<SpinKitView>(R.id.progress).show()
        view.findViewById<Button>(R.id.confirmBt).invisible()

        // The SMS is requested only after the phone and birth date are saved. A failure at either
        // stage hides the spinner, brings the button back and clears inProgress, so the user can
        // retry the whole chain.
        UsuarioService.salvaDataNascimentoTelefone(requireContext(), telefone, dataNascimento, { json ->

            UsuarioService.enviaSMS(telefone, {

                // The spinner is not reset on success because the sheet is closing. inProgress is
                // cleared only after callback has run.
                dialog?.dismiss()

                callback.invoke(telefone)

                inProgress = false

            }, { error, code ->
                view.findViewById<SpinKitView>(R.id.progress).hide()
                view.findViewById<Button>(R.id.confirmBt).show()
                showErrorNotification(this, "Não foi possível completar a requisição, verifique a conexão e tente novamente!")
                inProgress = false
            })

        }, { error, code ->
            view.findViewById<SpinKitView>(R.id.progress).hide()
            view.findViewById<Button>(R.id.confirmBt).show()
            inProgress = false
            showErrorNotification(this, "Não foi possível completar a requisição, verifique a conexão e tente novamente!")
        })

    }

    private fun confirmaCodigoeSalvaDados(){

        val view = view ?: return

        inProgress = true

        view.findViewById<SpinKitView>(R.id.progress).show()
        view.findViewById<Button>(R.id.confirmBt).invisible()

        // validaTelefone runs only after confirmaSMS succeeds. Its failure always shows the
        // connection message.
        UsuarioService.confirmaSMS(telefone, codigo, { json ->
           UsuarioService.validaTelefone(requireContext(), telefone, { json ->

               dialog?.dismiss()

               callback.invoke(telefone)

               inProgress = false

           }, { error, code ->
                view.findViewById<SpinKitView>(R.id.progress).hide()
                view.findViewById<Button>(R.id.confirmBt).show()
                showErrorNotification(this, "Não foi possível completar a requisição, verifique a conexão e tente novamente!")
               inProgress = false
           })
        }, { error, code ->
            view.findViewById<SpinKitView>(R.id.progress).hide()
            view.findViewById<Button>(R.id.confirmBt).show()
            inProgress = false
            // Only a 400 from code confirmation is reported as a wrong code. Every other status
            // gets the connection message.
            when(code) {
                400 -> {
                    showErrorNotification(this, "O código informado é inválido, verifique-o e tente novamente!")
                }
                else -> {
                    showErrorNotification(this, "Não foi possível completar a requisição, verifique a conexão e tente novamente!")
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Posted to the view's queue so that hiding the keyboard runs after resume finishes.
        // Nothing happens when there is no view.
        view?.postDelayed({
            hideKeyboard()
        },1L)
    }
}
