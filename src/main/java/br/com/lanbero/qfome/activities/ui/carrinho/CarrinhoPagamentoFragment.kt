/*
 * Drives the payment step of a cart order: it reads an order and a store from the fragment
 * arguments, lets the user pick cash (with optional change), card on delivery or PIX through
 * bottom sheets, applies a discount coupon checked by the server, and fetches the delivery fee.
 * Every choice is written into the shared `pedido` object and mirrored on the view, where
 * selecting one method, through its handler, clears the others' check icons. onCreate must run
 * getExtras before onActivityCreated builds the screen from `pedido`, and each onResume starts a
 * fee request. The next button passes the order on only when a payment method is set and the fee
 * spinner is hidden.
 */
package br.com.lanbero.qfome.activities.ui.carrinho

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.activities.CarrinhoActivity
import br.com.lanbero.qfome.activities.MainControllerActivity
import br.com.lanbero.qfome.activities.ui.carrinho.bottomsheet.AdicionaCupomBottomSheet
import br.com.lanbero.qfome.activities.ui.carrinho.bottomsheet.CupomAtivoExcluirBottomSheet
import br.com.lanbero.qfome.activities.ui.carrinho.bottomsheet.PIXEntregaBottomSheet
import br.com.lanbero.qfome.activities.ui.carrinho.bottomsheet.PrecisaTrocoBottomSheet
import br.com.lanbero.qfome.activities.ui.carrinho.bottomsheet.SelecionaCartaoEntregaBottomSheet
import br.com.lanbero.qfome.activities.ui.carrinho.bottomsheet.ValorTrocoBottomSheet
import br.com.lanbero.qfome.components.CupomChip
import br.com.lanbero.qfome.database.DataSource
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.extension.invisible
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.interfaces.ActionListener
import br.com.lanbero.qfome.model.Estabelecimento
import br.com.lanbero.qfome.model.pedido.Cupom
import br.com.lanbero.qfome.model.pedido.FormaPagamentoEnum
import br.com.lanbero.qfome.model.pedido.Pedido
import br.com.lanbero.qfome.util.Util
import br.com.lanbero.qfome.util.getRetryPolicy

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.github.ybq.android.spinkit.SpinKitView

import org.json.JSONException
import org.json.JSONObject

class CarrinhoPagamentoFragment : Fragment() {

    companion object {
        fun newInstance() = CarrinhoPagamentoFragment()
    }

    /**
     * Loaded from DataSource by the ESTABELECIMENTO_ID argument; being lateinit, it must be set by
     * getExtras before mountInfo or any click handler reads its payment forms.
     */
    lateinit var estabelecimento: Estabelecimento
    /**
     * The order being edited: every selection, fee and coupon change is written here, and it is
     * forwarded as a Parcelable to the review step. It is null until getExtras runs, and most
     * methods dereference it with !!.
     */
    var pedido: Pedido? = null
    /**
     * True while a coupon is applied; it decides whether the coupon button opens the removal sheet
     * or the add sheet.
     */
    var cupomValido = false
    /**
     * When true, exibeValorEntrega shows the fee as free and sets it to 0 whatever the server
     * returned.
     */
    var buscarPedidoEstabelecimento: Boolean = false
    /**
     * Kept so that the coupon request's response handlers can show error messages inside the sheet
     * that is open.
     */
    var adicionaCupomBottomSheet: AdicionaCupomBottomSheet? = null
    /**
     * Ignores a second coupon submission while one is in flight; cleared when a response or a
     * network error is parsed.
     */
    var validandoCupom = false

    /**
     * Last fee read from the server; a value of 0 is shown as free delivery.
     */
    private var valorEntregaEstabelecimento: Double = 0.0
    private var quantidadeTentativasEntrega: Int = 100

    // One queue serves the fee and coupon requests of this screen. onDestroy stops it;
    // CarrinhoActivity may add this fragment again, and its next request then starts a new one.
    private var queue: RequestQueue? = null
    private fun fila(): RequestQueue = queue ?: Volley.newRequestQueue(context).also { queue = it }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are read here, before any view exists, so pedido and estabelecimento are ready
        // by onActivityCreated.
        getExtras()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.carrinho_pagamento_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Order matters: mountPedido restores a coupon and payment choice on the view, mountInfo
        // then sets the totals and which payment rows are visible, and configureButtons wires the
        // clicks.
        mountPedido()
        mountInfo()
        configureButtons()
    }

    private fun getExtras() {
        // Any exception here, such as a missing pedido argument failing the !!, finishes the host
        // activity.
        try {
            arguments?.let {
                estabelecimento =
                    DataSource.getInstance(context).getEstabelecimento(it.getInt("ESTABELECIMENTO_ID"))
                buscarPedidoEstabelecimento = it.getBoolean("BUSCAR_NO_ESTABELECIMENTO")

                // Only when no order is held yet: the coupon and payment method that came in the
                // arguments are cleared, so the user chooses them again on this screen.
                if (pedido == null) {
                    pedido = it.getParcelable<Pedido>("pedido")!!
                    pedido?.cupom = null
                    pedido?.formaPagamento = null
                }
            }
        } catch (e: Exception) {
            activity?.finish()
            e.printStackTrace()
        }
    }

    /**
     * Restores the view from `pedido` when it already holds a coupon or a payment choice, as when
     * this instance's view is rebuilt; on a fresh instance getExtras cleared both, so nothing is
     * checked.
     */
    private fun mountPedido() {
        //exibe cupom resgatado caso adicionado anteriormente
        view ?: return
        if (pedido!!.hasCupom()) {
            inserirCupomDesconto(pedido!!.cupom!!)
        }

        // No payment method yet: every option stays unchecked.
        val formaPagamento = pedido!!.formaPagamento ?: return

        if (formaPagamento.isCartao()) {
            cartaoEscolhido(formaPagamento)
        } else if (formaPagamento.isPIX()) {
            pixEscolhido()
        } else {
            // Any method that is neither card nor PIX is treated as cash, with the stored change
            // amount.
            dinheiroEscolhido(pedido!!.troco)
        }
    }

    private fun configureButtons() {
        view?.let { view ->
            view.findViewById<Button>(R.id.cardapioBt).setOnClickListener {
                (activity as? MainControllerActivity)?.run {
                    // onBack is called twice in a row; how far that goes back depends on
                    // MainControllerActivity.
                    onBack()
                    onBack()
                }
            }

            view.findViewById<View>(R.id.btAdicionarCupom).setOnClickListener {
                // With a coupon applied the button offers removal instead of adding another one;
                // the sheet is given removerCupomDesconto as its action.
                if (cupomValido) {
                    val mensagemCupom = String.format(
                        getString(R.string.cupom_valor),
                        pedido!!.cupom!!.valorDescontoStr
                    )

                    CupomAtivoExcluirBottomSheet(mensagemCupom, ::removerCupomDesconto).show(
                        childFragmentManager,
                        "CupomAtivoExcluirBottomSheet"
                    )

                    return@setOnClickListener
                }

                // The sheet reference is stored so that verificaValidadeCupom can show server
                // errors inside it.
                adicionaCupomBottomSheet = AdicionaCupomBottomSheet(::verificaValidadeCupom)
                adicionaCupomBottomSheet?.show(
                    childFragmentManager,
                    "AdicionaCupomBottomSheet"
                )
            }

            // Both host types are tried: in CarrinhoActivity the check gates revisaoFinal, in
            // MainControllerActivity it gates navigation to the review fragment with the same
            // argument keys getExtras reads.
            view.findViewById<Button>(R.id.proximoBt).setOnClickListener {
                (activity as? CarrinhoActivity)?.run { if (verificaInformacoesObrigatorias()) revisaoFinal() }
                (activity as? MainControllerActivity)?.run {
                    if (!verificaInformacoesObrigatorias()) return@run

                    val bundle = Bundle()
                    bundle.putParcelable("pedido", pedido)
                    bundle.putInt("ESTABELECIMENTO_ID", estabelecimento.idEstabelecimento)
                    bundle.putBoolean("BUSCAR_NO_ESTABELECIMENTO", buscarPedidoEstabelecimento)
                    navigateInternalFragment(
                        R.id.action_navigation_carrinho_pagamento_to_navigation_carrinho_revisao,
                        bundle,
                        false
                    )
                }
            }


            view.findViewById<View>(R.id.btDinheiro).setOnClickListener {
                // The positive action of the first sheet opens a second sheet, built with the
                // order total, that asks for the change amount; the negative action selects cash
                // with change 0.
                PrecisaTrocoBottomSheet(object : ActionListener<Any> {
                    override fun positiveAction(param: Any?) {
                        ValorTrocoBottomSheet(
                            pedido!!.valorTotal,
                            object : ActionListener<Double> {
                                override fun positiveAction(param: Double?) {
                                    // A null amount leaves the current selection unchanged.
                                    param?.let { dinheiroEscolhido(it) }
                                }

                                override fun negativeAction(param: Double?) {

                                }

                            }).show(childFragmentManager, "ValorTrocoBottomSheet")
                    }

                    override fun negativeAction(param: Any?) {
                        dinheiroEscolhido()
                    }

                }).show(childFragmentManager, "PrecisaTrocoBottomSheet")
            }

            view.findViewById<View>(R.id.btCartaoEntrega).setOnClickListener {
                // Offers only the store's card forms; cash is reset first because cartaoEscolhido
                // itself clears only the PIX option.
                SelecionaCartaoEntregaBottomSheet(
                    estabelecimento.formasPagamentosCartao
                ) { cartao ->
                    resetDinheiroOpcao()
                    cartaoEscolhido(cartao)
                }.show(childFragmentManager, "SelecionaCartaoEntregaBottomSheet")
            }

            view.findViewById<View>(R.id.btPixEntrega).setOnClickListener {
                // Only the positive action selects PIX; the negative action leaves the current
                // choice as it is.
                PIXEntregaBottomSheet(object : ActionListener<Any> {
                    override fun positiveAction(param: Any?) {
                        pixEscolhido()
                    }

                    override fun negativeAction(param: Any?) {

                    }

                }).show(childFragmentManager, "PIXEntregaBottomSheet")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The fee is requested again on every resume, within the attempt cap kept in
        // pegaValorEntrega.
        pegaValorEntrega()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the queue's dispatchers and forgets it, so fila() builds a new queue if a request
        // follows.
        queue?.stop()
        queue = null
    }

    /**
     * A change of 0 means none, and the label shows just the cash text; with troco 50.0 the label
     * gets " - Troco para " plus 50.0 formatted by Util.formatoDinheiro.
     */
    internal fun dinheiroEscolhido(troco: Double = 0.toDouble()) {

        // liga a opção de dinheiro
        view?.findViewById<View>(R.id.iconCheckedDinheiro)?.let {
            it.show()
        }

        // seta o valor do troco caso tenha sido informado
        if (troco == 0.toDouble()) {
            view?.findViewById<TextView>(R.id.tvDinheiro)?.text = getString(R.string.dinheiro)
        } else {
            view?.findViewById<TextView>(R.id.tvDinheiro)?.text =
                getString(
                    R.string.dinheiro
                ) + " - Troco para " + Util.formatoDinheiro(
                    troco
                )
        }

        // The order gets the cash method and the change value, then the card and PIX options are
        // cleared.
        pedido!!.formaPagamento = FormaPagamentoEnum.getFormaPagamentoDinheiro()
        pedido!!.troco = troco

        resetCartaoOpcao()
        resetPIXOpcao()
    }

    /**
     * opção de cartão selecionado
     */
    internal fun cartaoEscolhido(cartao: FormaPagamentoEnum) {
        // escolhe a opção de cartão
        view?.findViewById<View>(R.id.iconCheckedCartaoEntrega)?.let {
            it.show()
        }
        // The card enum becomes the payment method and change is set to 0; the label shows the
        // card's nome after the fixed prefix.
        pedido!!.formaPagamento = cartao
        pedido!!.troco = 0.0

        // seta o nome do cartão escolhido na tela
        view?.findViewById<TextView>(R.id.tvCartaoEntrega)?.text =
            "Cartão na entrega - " + cartao.nome

        resetPIXOpcao()
    }

    /**
     * opção de PIX selecionado
     */
    internal fun pixEscolhido() {
        // escolhe a opção de PIX
        view?.findViewById<View>(R.id.iconCheckedPixEntrega)?.let {
            it.show()
        }

        // PIX zeroes the change and clears both other options, leaving only the PIX icon checked.
        pedido!!.formaPagamento = FormaPagamentoEnum.getFormaPagamentoPIX()
        pedido!!.troco = 0.0

        resetDinheiroOpcao()
        resetCartaoOpcao()
    }

    /**
     * Returns the order to having no payment method, so verificaInformacoesObrigatorias blocks the
     * next step until one is chosen again.
     */
    private fun resetaFormaPagamento() {
        pedido!!.troco = 0.0
        pedido!!.formaPagamento = null

        resetCartaoOpcao()
        resetDinheiroOpcao()
        resetPIXOpcao()
    }

    /**
     * reseta a opção do cartão caso necessário
     */
    private fun resetCartaoOpcao() {
        // Puts back the default card label, removing the chosen card's name.
        view?.let { view ->
            // reseta o cartão de crédito/débito
            view.findViewById<View>(R.id.iconCheckedCartaoEntrega).hide()
            view.findViewById<TextView>(R.id.tvCartaoEntrega).text =
                getString(R.string.cartao_credito_entrega)
        }
    }

    /**
     * reseta a opção do dinheiro caso necessário
     */
    internal fun resetDinheiroOpcao() {
        view?.let { view ->
            // reseta a escolha do dinheiro
            view.findViewById<View>(R.id.iconCheckedDinheiro).hide()
            view.findViewById<TextView>(R.id.tvDinheiro).text = getString(R.string.dinheiro)
        }
    }

    /**
     * reseta a opção do PIX caso necessário
     */
    private fun resetPIXOpcao() {
        // The PIX option has no label that changes, so only its icon is hidden.
        view?.let { view ->
            // reseta a escolha do PIX
            view.findViewById<View>(R.id.iconCheckedPixEntrega).hide()
        }
    }

    /**
     * While the spinner is visible, verificaInformacoesObrigatorias refuses to advance to the
     * review.
     */
    private fun exibeProgressEntrega() {
        view?.let { view ->
            view.findViewById<TextView>(R.id.entregaValor).invisible()
            view.findViewById<SpinKitView>(R.id.progressCarregandoEntrega).show()
        }
    }

    private fun exibeValorEntrega() {
        view?.let { view ->
            //entregaValor
            view.findViewById<TextView>(R.id.entregaValor).show()

            //progressCarregandoEntrega
            view.findViewById<SpinKitView>(R.id.progressCarregandoEntrega).hide()
            // A fee is charged only when buscarPedidoEstabelecimento is false and the server value
            // is non-zero; e.g. 5.0 sets valorEntrega to 5.0 and shows valorEntregaString in gray,
            // while 0.0 or the flag set gives 0 and a green free label.
            if (!buscarPedidoEstabelecimento && valorEntregaEstabelecimento != 0.toDouble()) {
                // mostra o valor da entrega
                pedido!!.valorEntrega = valorEntregaEstabelecimento
                view.findViewById<TextView>(R.id.entregaValor).text =
                    pedido!!.valorEntregaString
                view.findViewById<TextView>(R.id.entregaValor).setTextColor(
                    ContextCompat.getColor(
                        view.context,
                        R.color.secondaryGray
                    )
                )
            } else {
                // mostra o valor da entrega
                pedido!!.valorEntrega = 0.0
                view.findViewById<TextView>(R.id.entregaValor).text =
                    "Grátis"
                view.findViewById<TextView>(R.id.entregaValor).setTextColor(
                    ContextCompat.getColor(
                        view.context,
                        R.color.green_icon
                    )
                )
            }

            // The total is redrawn after valorEntrega has been written into the order.
            view.findViewById<TextView>(R.id.valorTotal).text =
                "Total " + pedido!!.valorTotalString
        }
    }

    /**
     * Busca o valor da entrega
     */
    private fun pegaValorEntrega() {
        // The counter is decremented before each request and never reset, so one fragment instance
        // sends at most 99 fee requests across all resumes and retries; after that the spinner
        // state is left as it was. A retry that comes after the fragment left its activity stops.
        if (!isAdded || --quantidadeTentativasEntrega <= 0) return

        exibeProgressEntrega()
        // The retry policy is built by the shared helper from 15; Volley retries under it before
        // the error listener runs.
        val retryPolicy = getRetryPolicy(15)
        val json = JSONObject()
        // The body carries the store id, the product subtotal and the delivery address's bairroId,
        // plus the key added by Util.setAccessApiKey.
        try {
            json.put("ESTABELECIMENTO_ID", pedido!!.idEstabelecimento)
            json.put("VALOR_PEDIDO", pedido!!.valorProdutos)
            json.put("BAIRRO_ID", pedido!!.enderecoEntrega.bairroId)
            Util.setAccessApiKey(json)
        } catch (e: Exception) {
        }

        val requestUpdate = JsonObjectRequest(
            Request.Method.POST,
            "https://panel.example/api/" + getString(R.string.request_estabelecimento_entrega),
            json,
            object : Response.Listener<JSONObject> {
                override fun onResponse(response: JSONObject) {
                    try {
                        // A reply without a numeric valor_entrega throws JSONException and goes to
                        // the delayed retry.
                        valorEntregaEstabelecimento = response.getDouble("valor_entrega")
                        exibeValorEntrega()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        // The retry waits two seconds without blocking the main thread.
                        Handler(Looper.getMainLooper()).postDelayed({ pegaValorEntrega() }, 2000)
                    }
                }
            },
            Response.ErrorListener {
                // Network errors retry at once, each retry using one of the remaining attempts
                // while the spinner stays on.
                pegaValorEntrega()
            }
        )

        requestUpdate.setRetryPolicy(retryPolicy)
        // Sent through the fragment's queue so that onDestroy can stop it.
        fila().add(requestUpdate)
    }

    @SuppressLint("SetTextI18n")
    private fun inserirCupomDesconto(cupom: Cupom) {
        view?.let { view ->
            //nome do cupom
            view.findViewById<CupomChip>(R.id.cupomChip).setNomeCupom(cupom.nomeCupom)
            view.findViewById<CupomChip>(R.id.cupomChip).show()

            //imagem de observação
            view.findViewById<View>(R.id.iconCheckedCupom).show()

            //labels do valor de desconto
            view.findViewById<Group>(R.id.groupCupom).show()
            view.findViewById<TextView>(R.id.cupomLabel).text =
                "Cupom #" + cupom.nomeCupom
            view.findViewById<TextView>(R.id.cupomValor).text =
                "- " + pedido!!.valorDescontoString
            cupomValido = true

            //atualiza total
            view.findViewById<TextView>(R.id.valorTotal).text =
                "Total " + pedido!!.valorTotalString
        }
    }

    /**
     * Remove do objeto pedido o valor e cupom de desconto
     */
    internal fun removerCupomDesconto() {
        // Without the discount the total can rise above a change amount chosen earlier; e.g.
        // change for 50.0 and a new total of 55.0 clears the payment choice so the user picks
        // again. A change of 0 means none and keeps the choice.
        pedido!!.removeCupom()
        cupomValido = false

        if (pedido!!.troco != null && pedido!!.troco != 0.toDouble()) {
            if (pedido!!.troco < pedido!!.valorTotal) {
                resetaFormaPagamento()
            }
        }

        // The order is updated above even when there is no view; only the screen part depends on
        // it.
        view?.let { view ->
            //nome do cupom
            view.findViewById<CupomChip>(R.id.cupomChip).hide()

            //imagem de observação
            view.findViewById<View>(R.id.iconCheckedCupom).hide()

            //labels do valor de desconto
            view.findViewById<Group>(R.id.groupCupom).hide()

            //atualiza total
            view.findViewById<TextView>(R.id.valorTotal).text =
                "Total " + pedido!!.valorTotalString
        }
    }

    internal fun verificaValidadeCupom(cupom: String, dialog: Dialog?) {
        // Repeated submissions are dropped while a validation is in flight.
        if (validandoCupom) return

        val retryPolicy = getRetryPolicy(30)
        // cupomValido is cleared before sending, so the coupon button opens the add sheet until a
        // successful reply applies a coupon again.
        cupomValido = false
        validandoCupom = true

        val json = JSONObject()
        try {
            json.put("ESTABELECIMENTO_ID", estabelecimento.idEstabelecimento)
            // The coupon is checked against the order total, while the fee request sends the
            // product subtotal.
            json.put("VALOR_PEDIDO", pedido!!.valorTotal)
            json.put("USUARIO_ID", pedido!!.idUsuario)
            json.put("CUPOM_DESCONTO", cupom)
            Util.setAccessApiKey(json)
        } catch (e: Exception) {
        }

        // Volley runs parseNetworkResponse and parseNetworkError on a worker thread, hence the
        // runOnUiThread wrappers; the success listener is delivered on the main thread.
        val validaCupom = object : JsonObjectRequest(
            Request.Method.POST,
            "https://panel.example/api/" + getString(R.string.request_cupom_desconto),
            json, Response.Listener {
                try {
                    // setCupom reads the reply JSON; if it throws JSONException the coupon is
                    // removed and the add sheet is not dismissed.
                    pedido!!.setCupom(it)
                    inserirCupomDesconto(pedido!!.cupom!!)
                    dialog?.dismiss()
                    val mensagemCupom = String.format(
                        getString(R.string.cupom_valor),
                        pedido!!.cupom!!.valorDescontoStr
                    )
                    // The confirmation reuses the removal sheet class, built with only the message
                    // and without removerCupomDesconto.
                    showDialogCupomResgatado(mensagemCupom)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    pedido!!.removeCupom()
                    cupomValido = false
                }
            }, null
        ) {
            override fun parseNetworkError(volleyError: VolleyError): VolleyError {
                activity?.runOnUiThread(Runnable {
                    // Reached once the retry policy gives up: the flag is cleared so the user can
                    // submit again, and the generic error is shown in the coupon sheet.
                    validandoCupom = false
                    adicionaCupomBottomSheet?.exibeMensagemErro(getString(R.string.erro_validar_cupom))
                })
                return super.parseNetworkError(volleyError)
            }

            override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject> {
                // Only status 200 posts no message; 202, 203, 204 and 205 each post their own
                // string and any other status posts the generic error.
                val statusCode = response.statusCode
                activity?.runOnUiThread(Runnable {
                    // o servidor indica o motivo da recusa do cupom pelo status
                    when (statusCode) {
                        200 -> {
                        }
                        202 -> adicionaCupomBottomSheet?.exibeMensagemErro(
                            getString(
                                R.string.cupom_ja_utilizado
                            )
                        )
                        203 -> adicionaCupomBottomSheet?.exibeMensagemErro(
                            getString(
                                R.string.cupom_expirado
                            )
                        )
                        204 -> adicionaCupomBottomSheet?.exibeMensagemErro(
                            getString(
                                R.string.cupom_invalido
                            )
                        )
                        205 -> adicionaCupomBottomSheet?.exibeMensagemErro(
                            getString(
                                R.string.cupom_valor_minimo
                            )
                        )
                        else -> adicionaCupomBottomSheet?.exibeMensagemErro(
                            getString(
                                R.string.erro_validar_cupom
                            )
                        )
                    }
                })
                // Cleared for every parsed response, whatever the status, so another code can be
                // tried.
                validandoCupom = false
                return super.parseNetworkResponse(response)
            }
        }

        validaCupom.setRetryPolicy(retryPolicy)
        fila().add(validaCupom)
    }

    private fun showDialogCupomResgatado(mensagem: String) {
        CupomAtivoExcluirBottomSheet(mensagem).show(
            childFragmentManager,
            "CupomAtivoExcluirBottomSheet"
        )
    }

    /**
     * The card and PIX options are shown only when the store's payment forms contain them; the
     * cash option keeps its layout visibility.
     */
    private fun mountInfo() {
        view?.let { view ->
            view.findViewById<TextView>(R.id.valorPedido).text =
                pedido!!.valorProdutosString
            view.findViewById<TextView>(R.id.valorTotal).text =
                "Total " + pedido!!.valorTotalString

            //cartao de crédito/débito na entrega
            if (FormaPagamentoEnum.contemFormaPagamentoCartao(estabelecimento.formaPagamentos)) {
                view.findViewById<ConstraintLayout>(R.id.cartaoEntregaLayout).show()
            } else {
                view.findViewById<ConstraintLayout>(R.id.cartaoEntregaLayout).hide()
            }

            //pix na entrega
            if (FormaPagamentoEnum.contemFormaPagamentoPIX(estabelecimento.formaPagamentos)) {
                view.findViewById<ConstraintLayout>(R.id.pixEntregaLayout).show()
            } else {
                view.findViewById<ConstraintLayout>(R.id.pixEntregaLayout).hide()
            }

            // The scroll to the top is posted 100 ms later so it runs after the views set above
            // have been laid out.
            view.findViewById<ScrollView>(R.id.scrollView)
                .postDelayed({
                    view.findViewById<ScrollView>(R.id.scrollView).scrollTo(0, 0)
                }, 100)
        }
    }

    /**
     * With no view both checks are skipped and the result is true. A missing payment method shows
     * and shakes the required label and scrolls to it; a visible fee spinner blocks without any
     * message.
     */
    private fun verificaInformacoesObrigatorias(): Boolean {

        view?.let { view ->
            val height = view.findViewById<ConstraintLayout>(R.id.passosRevisao).measuredHeight +
                    view.findViewById<ConstraintLayout>(R.id.subtotalItens).measuredHeight

            if (pedido!!.formaPagamento == null) {
                view.findViewById<TextView>(R.id.tvObrigatorioPagamento).show()
                YoYo.with(Techniques.Shake)
                    .duration(1000)
                    .playOn(view.findViewById<TextView>(R.id.tvObrigatorioPagamento))
                // The offset is the sum of the measured heights of passosRevisao and
                // subtotalItens, so the scroll lands just below both.
                scrollTo(height)
                return false
            }

            //enquanto estiver carregando o valor da entrega o usuário não pode avançar para a revisão do pedido
            if (view.findViewById<SpinKitView>(R.id.progressCarregandoEntrega).visibility == View.VISIBLE) {
                return false
            }
        }


        return true
    }

    /**
     * The smooth scroll runs 100 ms later against the view current at that time; if the view is
     * gone by then, nothing happens.
     */
    private fun scrollTo(position: Int) {
        view?.findViewById<ScrollView>(R.id.scrollView)?.postDelayed({
            view?.findViewById<ScrollView>(R.id.scrollView)?.smoothScrollTo(0, position)
        }, 100)
    }
}
