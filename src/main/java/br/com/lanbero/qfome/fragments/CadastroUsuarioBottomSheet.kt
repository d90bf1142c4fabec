/*
 * Runs a multi-step user sign-up inside a bottom sheet. Step 1 takes name, e-mail, CPF and birth
 * date, step 2 the phone, step 3 the SMS code, and step 4 the password, which is skipped when a
 * Google account is given. The next button dispatches on currentStep, but first checks that step's
 * required fields through RequiredFieldTextWatcher entries tagged with their step number. The
 * masked-input listeners fill raw values and filled flags, which both validation and
 * montaObjUsuario read. updateSteps keeps currentStep, the counter and the button labels in sync,
 * while goNextStep and goPrevStep slide the step layouts. UsuarioService calls are wrapped by
 * showProgress and hideProgress, whose inProgress flag ignores further next taps until the reply
 * arrives.
 */
package br.com.lanbero.qfome.fragments

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.method.DigitsKeyListener
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.extension.invisible
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.model.Usuario
import br.com.lanbero.qfome.services.AuthService
import br.com.lanbero.qfome.services.UsuarioService
import br.com.lanbero.qfome.services.showErrorNotification
import br.com.lanbero.qfome.services.showWarningNotification
import br.com.lanbero.qfome.util.ui.RequiredFieldTextWatcher

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputEditText
import com.redmadrobot.inputmask.MaskedTextChangedListener

import kotlinx.android.synthetic.main.fragment_cadastro_usuario_bottom_sheet_dialog.view.*

class CadastroUsuarioBottomSheet(val account: GoogleSignInAccount? = null, val callbackOk: () -> Unit = {}) : BottomSheetDialogFragment()  {

    // ANIMATION_DURATION is in milliseconds, passed to ViewPropertyAnimator.setDuration for every
    // slide.
    companion object {
        const val ANIMATION_DURATION: Long = 300
        const val TAG = "cadastroUsuarioBottomSheet"
    }

    // With a Google account there is no password step, so the counter reads "x of 3" and step 3
    // already shows the finish label.
    private val TOTAL_STEPS = if (account == null) 4 else 3
    // updateSteps is the only method that writes this value. It selects which watchers
    // validateFields checks and which layouts next and previous move between.
    var currentStep = 1
    // The value and Ok pairs below are written only by the mask listeners: the value holds the
    // mask's extracted digits, and Ok is true only once the mask is completely filled.
    var cpfValue: String = ""
    var cpfOk = false
    var telefoneValue: String = ""
    var telefoneOk = false
    var dataNascimentoValue: String = ""
    var dataNascimentoOk = false
    // Set only after a 204 reply in the non-Google flow. While true, next on step 1 jumps straight
    // to step 4; the previous button clears it.
    var emailInvalido = false
    // True while an SMS or registration request is pending; the next-button handler does nothing
    // while it is set.
    var inProgress = false

    // Each pair links a step number to the watcher of one required field, so validateFields can
    // pick just the current step's fields.
    val requiredFieldWatchers = arrayListOf<Pair<Int, RequiredFieldTextWatcher>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system, the sheet has lost the Google account and callbackOk: it closes,
        // and the user starts the sign-up again.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    // When the dialog is shown, the sheet is forced to fully expanded, so a whole step is visible
    // instead of a partly collapsed sheet.
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnShowListener {
            BottomSheetBehavior.from(
                (it as BottomSheetDialog
                        ).findViewById<FrameLayout>(R.id.design_bottom_sheet)
            ).state = BottomSheetBehavior.STATE_EXPANDED
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_cadastro_usuario_bottom_sheet_dialog, container, false)

        // Mostra somente os fields do step atual
        view.first_steps_layout.visibility = View.VISIBLE
        // Only step 1 starts visible; the other layouts are revealed by the slide animations.
        view.second_steps_layout.visibility = View.GONE
        view.third_steps_layout.visibility = View.GONE

        // Called with currentStep 1, this sets the "1 of N" text and hides the previous button.
        updateSteps(view, currentStep)

        // Watcher para fields obrigatórios
        registerRequiredFieldsWatchers(view)

        // Closing here dismisses without calling callbackOk, so the caller learns nothing of a
        // partial sign-up.
        view.close_icon.setOnClickListener {
            dialog?.dismiss()
        }

        // Formatação para o edittext de data de nascimento
        MaskedTextChangedListener.installOn(
            view.findViewById(R.id.data_nascimento_edittext),
            "[00]/[00]/[0000]",
            object : MaskedTextChangedListener.ValueListener {
                override fun onTextChanged(
                    maskFilled: Boolean,
                    extractedValue: String,
                    formattedValue: String
                ) {
                    // For example, typing 01012000 shows 01/01/2000, stores "01012000" and sets
                    // the flag; with only 7 digits the flag stays false.
                    dataNascimentoValue = extractedValue
                    dataNascimentoOk = maskFilled
                }
            }
        )

        // Formatação para o edittext de telefone
        MaskedTextChangedListener.installOn(
            view.findViewById(R.id.telefone_edittext),
            "([00]) [00000]-[0000]",
            object : MaskedTextChangedListener.ValueListener {
                override fun onTextChanged(
                    maskFilled: Boolean,
                    extractedValue: String,
                    formattedValue: String
                ) {
                    // Needs 11 digits, e.g. 11987654321 shows as (11) 98765-4321; the digits-only
                    // value is what enviaSMS and confirmaSMS receive.
                    telefoneValue = extractedValue
                    telefoneOk = maskFilled
                }
            }
        )

        // Formatação para o edittext de cpf
        MaskedTextChangedListener.installOn(
            view.findViewById(R.id.cpf_edittext),
            "[000].[000].[000]-[00]",
            object : MaskedTextChangedListener.ValueListener {
                override fun onTextChanged(
                    maskFilled: Boolean,
                    extractedValue: String,
                    formattedValue: String
                ) {
                    // Needs all 11 CPF digits before cpfOk turns true; cpfValue keeps only the
                    // digits, without dots or dash.
                    cpfValue = extractedValue
                    cpfOk = maskFilled
                }
            }
        )

        // Configuração de caracteres permitidos para os edittexts
        view.cpf_edittext.keyListener = DigitsKeyListener.getInstance(".- 0123456789")
        // Typed characters are limited to digits plus the mask's own literals, so the mask
        // listener can still format the text it receives.
        view.telefone_edittext.keyListener = DigitsKeyListener.getInstance("() -0123456789")
        view.data_nascimento_edittext.keyListener = DigitsKeyListener.getInstance("/ 0123456789")

        // validateFields runs first on every tap, so empty or incomplete fields get marked even
        // while a request is in progress.
        view.botao_next_step.setOnClickListener {
            if (validateFields()) {
                if (!inProgress) {
                    when (currentStep) {
                        1 -> {
                            // verifica se houve erro de e-mail já existente
                            if (emailInvalido) {
                                // The phone was already confirmed earlier, so after a rejected
                                // e-mail this goes from step 1 straight to the password step and
                                // sets the counter to 4.
                                goNextStep(
                                    view.findViewById(R.id.first_steps_layout),
                                    view.findViewById(R.id.fourth_steps_layout),
                                    view.findViewById(R.id.steps_layout)
                                )
                                updateSteps(view, 4)
                            } else {
                                nextStep()
                            }
                        }

                        2 -> {
                            // Chama serviço para enviar SMS
                            showProgress()
                            // On success the flow moves to the code step; on any failure it stays
                            // on step 2 with a network alert.
                            UsuarioService.enviaSMS(
                                telefoneValue,
                                { json ->
                                    nextStep()
                                    hideProgress()
                                },
                                { errorJSON, errorCode ->
                                    showAlertErrorNetwork()
                                    hideProgress()
                                }
                            )
                        }

                        3 -> {
                            // Chama serviço para validar SMS
                            showProgress()
                            // The code is sent with the same digits-only phone used to request it.
                            UsuarioService.confirmaSMS(
                                telefoneValue,
                                view.findViewById<EditText>(R.id.codigo_telefone_edittext).text.toString(),
                                callbackOk = { json ->
                                    // Fluxo que não usa login pelo google, pela API, exige a confirmação de senha, então executa a validação
                                    if (!registerWithGoogle()) {
                                        nextStep()
                                        hideProgress()
                                    // Fluxo que utilizando login pelo google inicia efetivamente o cadastro do Usuário na API
                                    } else {
                                        // Progress stays shown here; cadastraUsuario's own
                                        // callbacks call hideProgress once registration answers.
                                        cadastraUsuario()
                                    }
                                },
                                callbackError = { errorJSON, errorCode ->
                                    if (errorCode == 400) {
                                        // An error code of 400 means the code was rejected. The
                                        // field is cleared and validated again, so it is marked as
                                        // required before a new try.
                                        showAlertErrorSMSCode()
                                        view.findViewById<EditText>(R.id.codigo_telefone_edittext)
                                            .setText("")
                                        validateFields()
                                    } else {
                                        showAlertErrorNetwork()
                                    }
                                    hideProgress()
                                }
                            )
                        }

                        4 -> {
                            val senha =
                                view.findViewById<TextInputEditText>(R.id.senha_edittext).text.toString()
                            val confirmarSenha =
                                view.findViewById<TextInputEditText>(R.id.confirmar_senha_edittext).text.toString()

                            // Only on a match is the request sent; on a mismatch both fields are
                            // emptied and re-validated, and no request is made.
                            if (senha.equals(confirmarSenha)) {
                                showProgress()
                                cadastraUsuario()
                            } else {
                                showAlertErrorSenhas()
                                view.findViewById<TextInputEditText>(R.id.senha_edittext).setText("")
                                view.findViewById<TextInputEditText>(R.id.confirmar_senha_edittext)
                                    .setText("")
                                validateFields()
                            }
                        }
                    }
                }
            }
        }

        // Going back from step 4 returns to step 2, not 3, because the code step has already been
        // passed. Traced: 4→2, 3→2, 2→1.
        view.botao_previous_step.setOnClickListener {
            goPrevStep(
                when (currentStep) {
                    3 -> {
                        view.findViewById(R.id.third_steps_layout)
                    }
                    4 -> {
                        view.findViewById(R.id.fourth_steps_layout)
                    }
                    else -> {
                        view.findViewById(R.id.second_steps_layout)
                    }
                },
                when (currentStep) {
                    3 -> {
                        view.findViewById(R.id.second_steps_layout)
                    }
                    4 -> {
                        view.findViewById(R.id.second_steps_layout)
                    }
                    else -> {
                        view.findViewById(R.id.first_steps_layout)
                    }
                },
                view.findViewById(R.id.steps_layout)
            )
            // Resetting emailInvalido here makes step 1's next go through the SMS steps again.
            updateSteps(view, if (currentStep == 4) currentStep - 2 else currentStep - 1)
            emailInvalido = false
        }

        // In the Google flow, name and e-mail are prefilled from the account; the fields stay
        // editable and are still validated.
        if (registerWithGoogle()) {
            view.nome_edittext.setText(account!!.displayName)
            view.email_edittext.setText(account.email)
        }

        return view
    }

    // A 201 reply reads "pk" and "token" from the JSON into the Usuario, sets AuthService.token,
    // saves the user in preferences, runs callbackOk and dismisses. A 204 reply means the e-mail
    // is taken: the sheet slides back to step 1 and clears the e-mail field. Failure statuses map
    // to alerts: 400 for bad data, 500 for an internal error, anything else for the network.
    private fun cadastraUsuario() {
        view?.let { view ->
            val usuario = montaObjUsuario()
            UsuarioService.cadastraUsuario(montaObjUsuario(), { json, statusCode ->
                if (statusCode == 201) {
                    usuario.id = json!!.get("pk").asInt
                    usuario.token = json.get("token").asString

                    AuthService.token = usuario.token
                    usuario.saveInPreferences(view.context)

                    callbackOk.invoke()
                    dialog?.dismiss()
                } else if (statusCode == 204) {
                    showAlertErrorEmail()
                    // The layout shown last is the third in the Google flow and the fourth
                    // otherwise, so the slide starts from that one.
                    goPrevStep(
                        view.findViewById(if (registerWithGoogle()) R.id.third_steps_layout else R.id.fourth_steps_layout),
                        view.findViewById(R.id.first_steps_layout),
                        view.findViewById(R.id.steps_layout)
                    )
                    updateSteps(view, 1)
                    view.findViewById<EditText>(R.id.email_edittext).setText("")
                    validateFields()

                    // faz o botão next do step 1 pular direto para o step 4; the Google flow has no
                    // step 4, so it goes through steps 2 and 3 again
                    emailInvalido = !registerWithGoogle()
                }

                // Runs after any success status, so the next button comes back even when the
                // status is neither 201 nor 204.
                hideProgress()
            }, { json, statusCode ->
                when (statusCode) {
                    400 -> {
                        showAlertErrorData()
                    }
                    500 -> {
                        showAlertErrorInternal()
                    }
                    else -> {
                        showAlertErrorNetwork()
                    }
                }

                hideProgress()
            })
        }
    }

    // Uses the digits-only mask values, not the formatted text. The password comes from
    // senha_edittext, which the Google flow never shows. Without a view, an empty Usuario() is
    // returned.
    private fun montaObjUsuario(): Usuario {
        return if (view != null) {
            val nome = view!!.nome_edittext.text.toString()
            val email = view!!.email_edittext.text.toString()
            val senha = view!!.findViewById<TextInputEditText>(R.id.senha_edittext).text.toString()

            val usuario = Usuario(nome, email, telefoneValue, cpfValue, dataNascimentoValue, senha)

            if (registerWithGoogle()) {
                // idSocial links the new user to the Google account; it is set only in that flow.
                usuario.idSocial = account!!.id
            }

            return usuario
        } else {
            Usuario()
        }
    }

    // Warnings are used for input the user can correct; the error notifications below are used for
    // failed requests.
    private fun showAlertErrorSenhas() {
        showWarningNotification(this,
            "As senhas informadas não são iguais, verifique e corrija-as!"
        )
    }

    private fun showAlertErrorEmail() {
        showWarningNotification(this,
            "O e-mail informado já está em uso! Você pode recuperar sua conta utilizando a opção \"Esqueci minha senha\" no login."
        )
    }

    private fun showAlertErrorSMSCode() {
        showWarningNotification(this,
            "Código informado é inválido. Verifique-o e tente novamente!"
        )
    }

    private fun showAlertErrorData() {
        showErrorNotification(this,
            "Não foi possível completar a requisição. Verifique os dados inseridos e tente novamente!"
        )
    }

    private fun showAlertErrorInternal() {
        showErrorNotification(this,
            "Não foi possível completar a requisição. Entre em contato com o suporte!"
        )
    }

    private fun showAlertErrorNetwork() {
        showErrorNotification(this,
            "Não foi possível completar a requisição. Verifique a conexão e tente novamente!"
        )
    }

    private fun registerWithGoogle(): Boolean {
        return account != null
    }

    // INVISIBLE rather than GONE keeps the button's space, so the progress indicator takes its
    // place without the layout shifting.
    private fun showProgress() {
        inProgress = true
        view?.let {
            it.progress.show()
            it.botao_next_step.invisible()
        }
    }

    private fun hideProgress() {
        inProgress = false
        view?.let {
            it.progress.hide()
            it.botao_next_step.show()
        }
    }

    // The else branches cover step 3 to 4, which is reached only when registerWithGoogle is false.
    // The counter then moves to currentStep + 1.
    private fun nextStep() {
        view?.let {
            goNextStep(
                when (currentStep) {
                    1 -> it.findViewById(R.id.first_steps_layout)
                    2 -> it.findViewById(R.id.second_steps_layout)
                    else -> it.findViewById(R.id.third_steps_layout)
                },
                when (currentStep) {
                    1 -> it.findViewById(R.id.second_steps_layout)
                    2 -> it.findViewById(R.id.third_steps_layout)
                    else -> it.findViewById(R.id.fourth_steps_layout)
                },
                it.findViewById(R.id.steps_layout)
            )
            updateSteps(it, currentStep + 1)
        }
    }

    // map runs validate on every field of the step before reduce combines them, so all invalid
    // fields get marked, not just the first. reduce needs a non-empty list, and steps 1 to 4 each
    // have at least one watcher.
    private fun validateFields(): Boolean {
        return requiredFieldWatchers
            .filter { it.first == currentStep }
            .map {
                val editText = it.second.editText
                // Executa o validate() para cada edittext obrigatório + validação customizada para telefone/cpf/data de nascimento
                it.second.validate(valueInPattern(editText))
            }
            .reduce { acc, b -> acc && b }
    }

    // On a non-group view, findViewById returns the view itself only when its id matches,
    // otherwise null. So each branch matches by the edit text's id: phone, CPF and birth date pass
    // their mask flag, and every other field passes true.
    private fun valueInPattern(view: View?): Boolean {
        return when (view) {
            view?.findViewById<EditText>(R.id.telefone_edittext) -> telefoneOk
            view?.findViewById<EditText>(R.id.cpf_edittext) -> cpfOk
            view?.findViewById<EditText>(R.id.data_nascimento_edittext) -> dataNascimentoOk
            else -> true
        }
    }

    // The step numbers must match the currentStep values used by the next button. For example, the
    // code field is tagged 3, so it is checked only while currentStep is 3.
    private fun registerRequiredFieldsWatchers(view: View) {
        requiredFieldWatchers.addAll(
            arrayListOf(
                // nome edittext
                1 to registerWatcher(
                    context,
                    view.findViewById(R.id.nome_edittext),
                    view.findViewById(R.id.nome_edittext_label)
                ),
                // email edittext
                1 to registerWatcher(
                    context,
                    view.findViewById(R.id.email_edittext),
                    view.findViewById(R.id.email_edittext_label)
                ),
                // cpf edittext
                1 to registerWatcher(
                    context,
                    view.findViewById(R.id.cpf_edittext),
                    view.findViewById(R.id.cpf_edittext_label)
                ),
                // data de nascimento edittext
                1 to registerWatcher(
                    context,
                    view.findViewById(R.id.data_nascimento_edittext),
                    view.findViewById(R.id.data_nascimento_edittext_label)
                ),
                // telefone edittext
                2 to registerWatcher(
                    context,
                    view.findViewById(R.id.telefone_edittext),
                    view.findViewById(R.id.telefone_edittext_label)
                ),
                // codigo de confirmacao edittext
                3 to registerWatcher(
                    context,
                    view.findViewById(R.id.codigo_telefone_edittext),
                    view.findViewById(R.id.codigo_telefone_edittext_label)
                ),
                // senha edittext
                4 to registerWatcher(
                    context,
                    view.findViewById<TextInputEditText>(R.id.senha_edittext),
                    view.findViewById(R.id.senha_edittext_label)
                ),
                // confirmar senha edittext
                4 to registerWatcher(
                    context,
                    view.findViewById<TextInputEditText>(R.id.confirmar_senha_edittext),
                    view.findViewById(R.id.confirmar_senha_edittext_label)
                )
            )
        )
    }

    // The watcher is attached as a text listener so it reacts while the user types. If editText is
    // null, nothing is attached, but the watcher is still returned and stored.
    private fun registerWatcher(
        context: Context?,
        editText: EditText?,
        label: TextView?
    ): RequiredFieldTextWatcher {
        return RequiredFieldTextWatcher(
            context,
            editText,
            label
        ).also {
            editText?.addTextChangedListener(it)
        }
    }

    // Every layout switch must be paired with a call here; otherwise currentStep and the visible
    // layout disagree. Example: with TOTAL_STEPS 3 and step 3, the text reads "3 of 3", previous
    // is visible and next shows the finish label.
    private fun updateSteps(view: View, step: Int) {
        view.passos_textview.text = getString(R.string.passos_x_de_y, step, TOTAL_STEPS)
        if (step == 1) {
            view.botao_previous_step.visibility = View.GONE
        } else {
            view.botao_previous_step.visibility = View.VISIBLE
        }

        if (step == TOTAL_STEPS) {
            view.botao_next_step.text = getString(R.string.concluir)
        } else {
            view.botao_next_step.text = getString(R.string.proximo)
        }

        currentStep = step
    }

    // With a 1080 px container, the current layout slides from 0 to -1080. Then it is hidden, and
    // the next one is placed at 1080 and slides to 0. The second animation is posted so it starts
    // after the visibility change is handled.
    private fun goNextStep(fromStepLayout: View, toStepLayout: View, containerLayout: View) {
        animateBackwards(fromStepLayout, containerLayout).withEndAction {
            fromStepLayout.visibility = View.GONE
            toStepLayout.visibility = View.VISIBLE
            toStepLayout.translationX = containerLayout.width.toFloat()
            toStepLayout.post {
                animateBackwards(toStepLayout, containerLayout)
            }
        }
    }

    // This mirrors goNextStep: the current layout slides right by the container width, and the
    // previous one starts at -width and slides back to 0.
    private fun goPrevStep(fromStepLayout: View, toStepLayout: View, containerLayout: View) {
        animateForward(fromStepLayout, containerLayout).withEndAction {
            fromStepLayout.visibility = View.GONE
            toStepLayout.visibility = View.VISIBLE
            toStepLayout.translationX = -containerLayout.width.toFloat()
            toStepLayout.post {
                animateForward(toStepLayout, containerLayout)
            }
        }
    }

    // The target is relative to the current translation, so a layout already at 0 ends exactly one
    // container width to the right.
    private fun animateForward(view: View, container: View): ViewPropertyAnimator {
        return view.animate()
            .translationX(view.translationX + container.width)
            .setDuration(ANIMATION_DURATION)
    }

    // Besides moving one container width left, this also forces alpha to 1, so a layout always
    // ends fully opaque.
    private  fun animateBackwards(view: View, container: View): ViewPropertyAnimator {
        return view.animate()
            .translationX(view.translationX - container.width)
            .alpha(1f)
            .setDuration(ANIMATION_DURATION)
    }

}
