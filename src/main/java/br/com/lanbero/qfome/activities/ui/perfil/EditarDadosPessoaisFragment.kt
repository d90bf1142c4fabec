package br.com.lanbero.qfome.activities.ui.perfil

import android.app.Activity
import android.os.Bundle
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.activities.MainControllerActivity
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.extension.hideKeyboard
import br.com.lanbero.qfome.extension.invisible
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.services.UsuarioService
import br.com.lanbero.qfome.services.showErrorNotification
import br.com.lanbero.qfome.services.showWarningNotification
import com.redmadrobot.inputmask.MaskedTextChangedListener
import kotlinx.android.synthetic.main.editar_dados_pessoais_fragment.*
import kotlinx.android.synthetic.main.editar_dados_pessoais_fragment.view.*

/**
 * Uma {@link Fragment} para Edição dos Dados Pessoais do usuario
 */
class EditarDadosPessoaisFragment : Fragment() {

    // region Variáveis
    /** Tipo de dado que está sendo editado **/
    var tipoDado = ""
    /** Valor do dado a ser editado **/
    var valorDado = ""
    /** Lida com o processamento de requisição **/
    var processando = false
    /** Lida com formatação dos campos **/
    var textChangedListener: MaskedTextChangedListener? = null
    /** Indica o preenchimento do campo conforme a máscara (quando houver) **/
    var campoPreenchido = true
    /** Valor do campo sem a máscara **/
    var valorCampoSemMask = ""
    /** Telefone a ser confirmado  **/
    var telefone = ""
    // endregion

    // region Init
    companion object {
        fun newInstance() = EditarDadosPessoaisFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.editar_dados_pessoais_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // getExtras must run here, after onCreateView, because montaInfo works on the inflated
        // view and does nothing while view is null. Without arguments the fields stay empty and
        // nothing is built.
        getExtras()
        setUpViews()
    }
    // endregion

    // region Inicialização
    /** Busca os parâmetros passados **/
    private fun getExtras() {
        // Recebe o tipo e o valor do dado ou padrão se não houver
        arguments?.let {
            // A missing key yields "". An empty or unknown TIPO_DADO reaches the else branch of
            // montaInfo, which goes back.
            tipoDado = it.getString("TIPO_DADO", "")
            valorDado  = it.getString("VALOR_DADO", "")

            montaInfo()
        }
    }

    /** Configura os componentes da view **/
    private fun setUpViews() {
        view?.let {
            it.salvarBt.setOnClickListener {
                // processando is set by showProgress, so taps while a request is pending are
                // ignored until hideProgress runs.
                if (!processando) {
                    processaInformacao()
                }
            }
        }
    }

    /** Monta o conteúdo conforme os dados e o tipo **/
    private fun montaInfo() {
        view?.let {
            val valueListener = object : MaskedTextChangedListener.ValueListener {
                override fun onTextChanged(maskFilled: Boolean, extractedValue: String, formattedValue: String) {
                    // campoPreenchido is true only when every mask slot holds a digit.
                    // valorCampoSemMask holds just the bracketed digits, e.g. "(11) 98765-4321"
                    // gives "11987654321".
                    campoPreenchido = maskFilled
                    valorCampoSemMask = extractedValue
                }
            }

            // campoPreenchido starts true and only a mask listener changes it, so NOME_USUARIO
            // relies on its own length check instead.
            when (tipoDado) {
                "NOME_USUARIO" -> {
                    it.tituloSecondario.text = getString(R.string.label_nome_usuario)

                    // Inicia cada palavra com letra maiúscula
                    it.campoTexto.inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS
                }
                "TELEFONE" -> {
                    it.tituloSecondario.text = getString(R.string.label_telefone)

                    // Aplica a mascara de formatação
                    textChangedListener = MaskedTextChangedListener.installOn(
                            it.campoTexto,
                            "([00]) [00000]-[0000]",
                            valueListener
                    )
                    // Aplica o teclado apenas para numeros
                    it.campoTexto.inputType = InputType.TYPE_CLASS_NUMBER
                    // The accepted characters include the mask's literals "(", ")", "-" and space
                    // alongside the digits.
                    it.campoTexto.keyListener = DigitsKeyListener.getInstance("()- 0123456789")
                }
                "CONFIRMA_CODIGO" -> {
                    it.tituloSecondario.text = getString(R.string.label_telefone_codigo)

                    // Não deve formatar nada de inicio
                    it.campoTexto.removeTextChangedListener(textChangedListener)
                    // The phone listener is removed first, so clearing the text is not reformatted
                    // by the phone mask.
                    it.campoTexto.setText("")
                    // The code must count as unfilled until the six digits are typed, so an empty
                    // submit is rejected.
                    campoPreenchido = false

                    // Aplica a mascara de formatação
                    textChangedListener = MaskedTextChangedListener.installOn(
                            it.campoTexto,
                            "[000000]",
                            valueListener
                    )
                    // Aplica o teclado apenas para numeros
                    it.campoTexto.keyListener = DigitsKeyListener.getInstance("0123456789")
                }
                "DATA_NASCIMENTO" -> {
                    it.tituloSecondario.text = getString(R.string.label_data_nascimento)

                    // Aplica a mascara de formatação
                    textChangedListener = MaskedTextChangedListener.installOn(
                            it.campoTexto,
                            "[00]/[00]/[0000]",
                            valueListener
                    )
                    // Aplica o teclado apenas para numeros
                    it.campoTexto.inputType = InputType.TYPE_CLASS_NUMBER
                    // For example, "25/12/1990" is extracted as "25121990". Only the digit count
                    // is checked, not whether the date exists.
                    it.campoTexto.keyListener = DigitsKeyListener.getInstance("/ 0123456789")
                }
                else -> {
                    // Não há tipo valido
                    (activity as? MainControllerActivity)?.onBack()
                }
            }

            // Carrega o conteudo
            it.campoTexto.setText(valorDado)
        }
    }
    // endregion

    // region Processamento
    /** Processa a informação de acordo com o tipo **/
    private fun processaInformacao() {
        // Any other tipoDado makes the button do nothing.
        when (tipoDado) {
            "NOME_USUARIO" -> salvaNomeUsuario()
            "TELEFONE" -> enviaSMSConfirmacao()
            "CONFIRMA_CODIGO" -> confirmaCodigo()
            "DATA_NASCIMENTO" -> salvaDataNascimento()
        }
    }
    // endregion

    // region Processamento
    /** Inicia a execução da variável de processamento e exibe a espera **/
    private fun showProgress() {
        processando = true

        view?.progress?.let { pro -> pro.show() }
        view?.salvarBt?.let { sub -> sub.invisible() }
    }

    /** Informa que o processamento terminou e esconde a espera **/
    internal fun hideProgress() {
        processando = false

        view?.progress?.let { pro -> pro.hide() }
        view?.salvarBt?.let { acb -> acb.show() }
    }
    // endregion

    // region Salva Nome Usuario
    /** Salva o nome do usuario **/
    private fun salvaNomeUsuario() {

        // Verifica o nome inserido
        if (campoTexto.text.toString().trim().length <= 2) {
            // The name is trimmed first, so "Al" or "  Ab " is rejected and "Ana" is accepted.
            showWarningNotification(activity as Activity, "Insira um nome válido!")
            return
        }

        showProgress()

        UsuarioService.salvaNomeUsuarioLocal(
                campoTexto.text.toString().trim(),
                { _ ->
                    run {
                        // Guarda o nome localmente
                        UsuarioService.salvaNomeUsuarioLocal(context!!, campoTexto.text.toString().trim())

                        // Progress is not hidden on success because confirmaAlteracao leaves the
                        // screen.
                        confirmaAlteracao()
                    }
                },
                { _, responseCode ->
                    run {
                        hideProgress()

                        // A 400 means the server rejected the data sent. Any other failure is
                        // reported as a connection problem.
                        if (responseCode == 400) {
                            // Avisa ao usuario o erro
                            showErrorParamRequest()
                        } else {
                            // Avisa ao usuario o erro
                            showErrorRequest()
                        }
                    }
                }
        )
    }
    // endregion

    // region Confirma Codigo
    /** Envia o SMS para confirmação do usuário **/
    private fun enviaSMSConfirmacao() {

        // Verifica o telefone inserida
        if (!campoPreenchido) {
            showWarningNotification(activity as Activity, "Insira um telefone válido!")
            return
        }

        showProgress()

        // The phone is kept here because switching to the code field overwrites valorCampoSemMask
        // with the code. confirmaCodigo later sends both.
        telefone = valorCampoSemMask

        UsuarioService.enviaSMS(
                valorCampoSemMask,
                { _ ->
                    run {
                        // The field is rebuilt for the code before the button is shown again, so
                        // the next tap goes to confirmaCodigo.
                        exibeLayoutConfirmacaoCodigo()

                        hideProgress()
                    }
                },
                { _, responseCode ->
                    run {
                        hideProgress()

                        if (responseCode == 400) {
                            // Avisa ao usuario o erro
                            showErrorParamRequest()
                        } else {
                            // Avisa ao usuario o erro
                            showErrorRequest()
                        }
                    }
                }
        )
    }

    /** Exibe o código de Confirmação **/
    private fun exibeLayoutConfirmacaoCodigo() {

        // Realiza a mudança
        tipoDado = "CONFIRMA_CODIGO"
        // Empty, so the final setText in montaInfo leaves the code field blank.
        valorDado = ""

        // Atualiza os dados
        montaInfo()
    }
    // endregion

    // region Confirma Codigo
    /** Confirma o código informado pelo usuário **/
    private fun confirmaCodigo() {

        // Verifica o telefone inserida
        if (!campoPreenchido) {
            showWarningNotification(activity as Activity, "Preencha o código!")
            return
        }

        showProgress()

        UsuarioService.confirmaSMS(
                telefone,
                valorCampoSemMask,
                { _ ->
                    run {
                        // The phone is saved only after the server accepts the code. This second
                        // request has its own error handling.
                        UsuarioService.salvaTelefone(
                                telefone,
                                { _ -> confirmaAlteracao() },
                                { _, responseCode ->
                                    run {
                                        hideProgress()

                                        if (responseCode == 400) {
                                            // Avisa ao usuario o erro
                                            showErrorParamRequest()
                                        } else {
                                            // Avisa ao usuario o erro
                                            showErrorRequest()
                                        }
                                    }
                                }
                        )
                    }
                },
                { _, responseCode ->
                    run {
                        hideProgress()

                        // Here a 400 means the code did not match the one sent.
                        if (responseCode == 400) {
                            // Avisa ao usuario o erro
                            showErrorCodigoInvalido()
                        } else {
                            // Avisa ao usuario o erro
                            showErrorRequest()
                        }
                    }
                }
        )
    }
    // endregion

    // region Salva Data
    /** Salva a data de nascimento do usuario **/
    private fun salvaDataNascimento() {

        // Verifica o data inserida
        if (!campoPreenchido) {
            showWarningNotification(activity as Activity, "Insira uma data de nascimento válida!")
            return
        }

        showProgress()

        UsuarioService.salvaDataNascimento(
                valorCampoSemMask,
                { _ -> confirmaAlteracao() },
                { _, _ ->
                    run {
                        // Every failure, 400 included, shows the generic message.
                        hideProgress()

                        // Avisa ao usuario o erro
                        showErrorRequest()
                    }
                }
        )
    }

    // endregion

    // region Confirmação
    /** Alerta ao usuário um erro de requisição **/
    internal fun showErrorRequest() {
        showErrorNotification(activity as Activity, "Não foi possível completar a requisição, verifique a conexão e tente novamente!")
    }

    /** Alerta ao usuário um erro nos dados informados **/
    internal fun showErrorParamRequest() {
        showErrorNotification(activity as Activity, "Não foi possível completar a requisição com os dados informados, verifique-os e tente novamente!")
    }

    /** Alerta ao usuário que o código informado é inválido **/
    private fun showErrorCodigoInvalido() {
        showErrorNotification(activity as Activity, "O código informado não é o mesmo que enviamos para você! Verifique e tente novamente.")
    }

    /** Informa a confirmação da alteração e volta para página anterior **/
    internal fun confirmaAlteracao() {

        // Oculta o teclado
        hideKeyboard()

        // Volta para a página anterior
        (activity as? MainControllerActivity)?.onBack()
    }
    // endregion
}
