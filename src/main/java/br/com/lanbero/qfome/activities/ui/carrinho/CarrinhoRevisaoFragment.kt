/*
 * Shows a review of a cart order before it is sent, then posts it to the server. onViewCreated
 * reads the order, the establishment and the pickup flag from the arguments, fills the items,
 * payment, delivery, coupon and totals sections, and wires the save button. The button opens
 * ConfirmarPedidoBottomSheet, and its callback calls salvaPedidoServidor, which sends pedido as
 * JSON through Volley. The inProgressPedido flag blocks a second submission while a request is
 * running, and its value is copied into CarrinhoActivity. What happens on success depends on the
 * host activity: MainControllerActivity navigates to the orders screen, and CarrinhoActivity opens
 * the order detail and finishes.
 */
package br.com.lanbero.qfome.activities.ui.carrinho

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.activities.BaseActivity
import br.com.lanbero.qfome.activities.CarrinhoActivity
import br.com.lanbero.qfome.activities.MainControllerActivity
import br.com.lanbero.qfome.activities.PedidoDetalheActivity
import br.com.lanbero.qfome.activities.ui.carrinho.bottomsheet.ConfirmarPedidoBottomSheet
import br.com.lanbero.qfome.activities.ui.carrinho.bottomsheet.PedidoErroBottomSheet
import br.com.lanbero.qfome.activities.ui.carrinho.bottomsheet.PedidoRealizadoBottomSheet
import br.com.lanbero.qfome.adapters.carrinho.CarrinhoItemAdapter
import br.com.lanbero.qfome.database.DataSource
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.extension.invisible
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.fragments.FeedbackDialog
import br.com.lanbero.qfome.model.CestaCompras
import br.com.lanbero.qfome.model.Estabelecimento
import br.com.lanbero.qfome.model.pedido.Pedido
import br.com.lanbero.qfome.util.Util
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.github.ybq.android.spinkit.SpinKitView
import org.json.JSONException
import org.json.JSONObject

class CarrinhoRevisaoFragment : Fragment() {

    private lateinit var viewModel: CarrinhoViewModel
    /**
     * Assigned only in getExtras from the "pedido" argument. Every mountInfo step and the request
     * body read it, so reading it before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var pedido: Pedido
    /**
     * When true, mountInfoEntrega hides the address group, mountInfoSubtotal forces valorEntrega
     * to 0.0, and the flag is passed to the confirmation sheet.
     */
    var buscarPedidoEstabelecimento = false
    lateinit var estabelecimento: Estabelecimento
    /**
     * Set by showProgressPedido and cleared by hideProgressPedido. Both the click listener and
     * salvaPedidoServidor check it, so a second tap during a request does nothing.
     */
    var inProgressPedido = false

    companion object {
        fun newInstance() = CarrinhoRevisaoFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.carrinho_revisao_fragment, container, false)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(CarrinhoViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both calls reach the layout through the view property, which is already set by the time
        // onViewCreated runs.
        getExtras()
        configureButtons()
    }

    /*Lê o pedido dos argumentos, busca o estabelecimento pelo id
    e monta a tela; em caso de erro a activity é encerrada*/
    private fun getExtras() {
        try {
            // If arguments are null, the fallback mountInfo reads the lateinit fields before they
            // are assigned. That exception lands in the catch below and finishes the activity.
            arguments?.let {
                // The !! throws when the "pedido" entry is missing, which leads to the same catch
                // and finish.
                pedido = it.getParcelable<Pedido>("pedido")!!
                estabelecimento = DataSource.getInstance(context)
                    .getEstabelecimento(it.getInt("ESTABELECIMENTO_ID"));
                buscarPedidoEstabelecimento =
                    it.getBoolean("BUSCAR_NO_ESTABELECIMENTO")
                // Called only after all three fields are assigned, because every section builder
                // reads them.
                mountInfo()
            } ?: mountInfo()
        } catch (e: Exception) {
            activity?.finish()
            e.printStackTrace()
        }
    }

    private fun configureButtons() {
        view?.let { view ->
            view.findViewById<View>(R.id.saveOrderBt).setOnClickListener {
                if (!inProgressPedido)
                    ConfirmarPedidoBottomSheet(pedido, buscarPedidoEstabelecimento) {
                        salvaPedidoServidor()
                    }.show(childFragmentManager, "ConfirmarPedidoBottomSheet")
            }
        }
    }

    private fun mountInfo() {
        view?.let { view ->
            mountInfoCarrinhoItens(view)
            mountInfoPagamento(view)
            mountInfoEntrega(view)
            mountInfoCupom(view)
            mountInfoSubtotal(view)

            // Posted with a 100 ms delay so the scroll reset happens after the sections above have
            // changed content and visibility.
            view.findViewById<ScrollView>(R.id.scrollView).postDelayed({
                view.findViewById<ScrollView>(R.id.scrollView).scrollTo(0, 0)
            }, 100)
        }
    }

    private fun mountInfoCarrinhoItens(view: View) {
        view.findViewById<TextView>(R.id.nomeEstabelecimento).text = estabelecimento.nome
        view.findViewById<RecyclerView>(R.id.listaCarrinho).apply {
            layoutManager = LinearLayoutManager(this@CarrinhoRevisaoFragment.context)
            adapter = CarrinhoItemAdapter(view.context, pedido.itens, null)
        }
    }

    private fun mountInfoSubtotal(view: View) {
        // Pickup or an already zero fee both show "Grátis" in green. For example, a pickup order
        // with valorEntrega 5.0 is rewritten to 0.0 on pedido itself, before the total text is
        // built below.
        if (buscarPedidoEstabelecimento || pedido.valorEntrega == 0.0) {
            pedido.valorEntrega = 0.0
            view.findViewById<TextView>(R.id.entregaValor).text = "Grátis"
            view.findViewById<TextView>(R.id.entregaValor)
                .setTextColor(ContextCompat.getColor(view.context, R.color.green_icon))
        } else {
            view.findViewById<TextView>(R.id.entregaValor)
                .text = pedido.getValorEntregaString()
            view.findViewById<TextView>(R.id.entregaValor).setTextColor(
                ContextCompat.getColor(
                    view.context, R.color.secondaryGray
                )
            )
        }

        view.findViewById<TextView>(R.id.valorPedido).text =
            pedido.getValorProdutosString()
        view.findViewById<TextView>(R.id.valorTotal).text =
            "Total ${pedido.getValorTotalString()}"
    }

    private fun mountInfoCupom(view: View) {
        // The coupon group is only ever shown here, never hidden, so without a coupon its
        // visibility comes from the layout.
        if (pedido.hasCupom()) {
            view.findViewById<Group>(R.id.groupCupom).show()
            view.findViewById<TextView>(R.id.cupomLabel).text =
                "Cupom #${pedido.cupom.nomeCupom}"
            view.findViewById<TextView>(R.id.cupomValor).text =
                "- ${pedido.getValorDescontoString()}"
        }
    }

    private fun mountInfoEntrega(view: View) {
        if (buscarPedidoEstabelecimento) {
            view.findViewById<Group>(R.id.groupSelecionaEndereco).hide()
            view.findViewById<View>(R.id.iconCheckedPegarEstabelecimento).show()
        } else {
            view.findViewById<Group>(R.id.groupPegarEstabelecimento).hide()

            pedido.enderecoEntrega.also {
                // A blank apelido hides the field entirely, and a blank complemento does the same
                // below, so no empty rows are left.
                if (!it.apelido.isBlank()) {
                    view.findViewById<TextView>(R.id.apelidoEndereco).apply {
                        text = it.apelido
                        show()
                    }
                } else {
                    view.findViewById<TextView>(R.id.apelidoEndereco).hide()
                }

                view.findViewById<TextView>(R.id.ruaNumeroBairro).text =
                    it.ruaNumeroBairro

                if (!it.complemento.isBlank()) {
                    view.findViewById<TextView>(R.id.complemento).apply {
                        text = "Observação: " + it.complemento
                        show()
                    }
                } else {
                    view.findViewById<TextView>(R.id.complemento).hide()
                }
            }
        }
    }

    private fun mountInfoPagamento(view: View) {
        // Three exclusive branches (PIX, card, everything else as cash). Each one hides the other
        // two layouts and shows its own check icon.
        if (pedido.formaPagamento.isPIX()) {
            view.findViewById<ConstraintLayout>(R.id.dinheiroLayout).hide()
            view.findViewById<ConstraintLayout>(R.id.cartaoEntregaLayout).hide()
            view.findViewById<View>(R.id.iconCheckedPixEntrega).show()
        } else if (pedido.formaPagamento.isCartao()) {
            view.findViewById<ConstraintLayout>(R.id.dinheiroLayout).hide()
            view.findViewById<ConstraintLayout>(R.id.pixEntregaLayout).hide()
            view.findViewById<View>(R.id.iconCheckedCartaoEntrega).show()
            view.findViewById<TextView>(R.id.tvCartaoEntrega).text =
                "Cartão na entrega - " + pedido.formaPagamento.nome
        } else {
            view.findViewById<ConstraintLayout>(R.id.pixEntregaLayout).hide()
            view.findViewById<ConstraintLayout>(R.id.cartaoEntregaLayout).hide()
            view.findViewById<View>(R.id.iconCheckedDinheiro).show()
            // A troco of 0.0 means no change was requested, so only the R.string.dinheiro label is
            // shown. A troco of 50.0 gives that label, then " - Troco para ", then
            // Util.formatoDinheiro(50.0).
            if (pedido.troco == 0.0) {
                view.findViewById<TextView>(R.id.tvDinheiro)
                    .setText(getString(R.string.dinheiro))
            } else {
                view.findViewById<TextView>(R.id.tvDinheiro).text =
                    "${getString(R.string.dinheiro)} - Troco para ${Util.formatoDinheiro(pedido.troco)}"
            }
        }
    }

    private fun showProgressPedido() {
        inProgressPedido = true
        view?.let { view ->
            view.findViewById<TextView>(R.id.titleButtonSave).invisible()
            view.findViewById<SpinKitView>(R.id.progressPedido).show()

            // The listener returns true, so it consumes every touch and scrolling is frozen while
            // the request runs.
            view.findViewById<ScrollView>(R.id.scrollView).setOnTouchListener { _, _ -> true }
        }
        alteraProgressPedidoActivity(true)
    }

    private fun hideProgressPedido() {
        inProgressPedido = false
        view?.let { view ->
            view.findViewById<TextView>(R.id.titleButtonSave).show()
            view.findViewById<SpinKitView>(R.id.progressPedido).hide()

            // Removing the listener gives scrolling back.
            view.findViewById<ScrollView>(R.id.scrollView).setOnTouchListener(null)
        }
        alteraProgressPedidoActivity(false)
    }

    /**
     * The safe cast makes this a no-op when the host is not CarrinhoActivity.
     */
    private fun alteraProgressPedidoActivity(inProgress: Boolean) {
        (activity as? CarrinhoActivity)?.inProgressPedido = inProgress
    }

    private fun pedidoRealizado() {
        hideProgressPedido()

        (activity as? MainControllerActivity)?.let {
            PedidoRealizadoBottomSheet().apply {
                // showNow commits the transaction at once, which is why dialog is read right after
                // it to attach the dismiss listener.
                showNow(it.supportFragmentManager, "PedidoRealizadoBottomSheet")
                dialog?.setOnDismissListener { dialogInterface ->
                    onDismiss(dialogInterface)
                    mostrarFeedbackDialog(it)
                }
            }
            var bundle = Bundle();
            bundle.putParcelable("pedido", pedido);
            bundle.putBoolean("PEDIDO_REALIZADO", true);
            // Navigation from home to orders runs 200 ms later and carries pedido with
            // PEDIDO_REALIZADO. If view is already null, no navigation is scheduled.
            view?.findViewById<View>(R.id.saveOrderBt)?.postDelayed({
                it.backToAndNavigate(
                    R.id.navigation_home,
                    R.id.navigation_orders,
                    bundle,
                    true
                )
            }, 200)
        }
        (activity as? CarrinhoActivity)?.let {
            // This path passes only the order id and the flag to PedidoDetalheActivity. RESULT_OK
            // is set before finish so the caller receives it.
            it.startActivity(Intent(it, PedidoDetalheActivity::class.java)
                .putExtra("PEDIDO_ID", pedido.id).putExtra("PEDIDO_REALIZADO", true))
            it.setResult(Activity.RESULT_OK)
            it.finish()
        }
    }

    internal fun showDialogErroPedido() {
        PedidoErroBottomSheet().show(
            childFragmentManager, "PedidoErroBottomSheet"
        )
        // Clearing progress after the error sheet re-enables the save button, so the order can be
        // sent again.
        hideProgressPedido()
    }

    internal fun showDialogEstabelecimentoFechado() {
        PedidoErroBottomSheet("estabelecimento_fechado").show(
            childFragmentManager, "PedidoErroBottomSheet"
        )
        hideProgressPedido()
    }

    internal fun salvaPedidoServidor() {
        // Repeats the button's guard, because the confirmation callback can still fire after a
        // request has started.
        if (inProgressPedido) return

        showProgressPedido()
        val retryPolicy = BaseActivity.getRetryPolicy(60);
        val url = "https://painel.pedidos.example/api/" + getString(R.string.request_pedido)

        // The request body is built from pedido.toJSON() when the request is created, so it
        // reflects the valorEntrega written by mountInfoSubtotal.
        val request: JsonObjectRequest = object : JsonObjectRequest(Method.POST,
            url, pedido.toJSON(), Response.Listener<JSONObject> { dados ->

                try {
                    // Order matters here. The response data is applied to pedido before it is
                    // saved locally, and the cart is reset only after that. A JSONException skips
                    // the cart reset and pedidoRealizado, and shows the error, which clears the
                    // progress state so the order can be sent again.
                    pedido.setDados(dados)
                    pedido.saveServer(context)

                    CestaCompras.getInstance(context!!).reset(context)
                    pedidoRealizado()
                } catch (e: JSONException) {
                    e.printStackTrace()
                    showDialogErroPedido()
                }
            },
            Response.ErrorListener { error ->
                error.printStackTrace()
                Log.i("QFome", "Erro ao receber as informações do pedido")
            }) {

            // Volley calls this on its network thread, so the sheet and the progress reset are
            // posted to the UI thread.
            override fun parseNetworkError(volleyError: VolleyError): VolleyError {
                Log.i("QFome", "Erro no pedido")
                activity?.runOnUiThread {
                    showDialogErroPedido()
                }
                return super.parseNetworkError(volleyError)
            }

            // Also runs on the network thread. A 201 only logs, a 204 shows the
            // closed-establishment sheet, and any other code, 200 included, shows the error sheet.
            // The super parse still decides whether the success listener runs.
            override fun parseNetworkResponse(respostaRede: NetworkResponse): Response<JSONObject> {
                val statusCode: Int = respostaRede.statusCode;

                activity?.runOnUiThread {
                    when (statusCode) {
                        201 -> Log.i("QFome", "Pedido realizado")
                        204 -> showDialogEstabelecimentoFechado()
                        else -> showDialogErroPedido()
                    }
                }

                return super.parseNetworkResponse(respostaRede)
            }
        }

        request.retryPolicy = retryPolicy
        // Each submission creates a new request queue.
        Volley.newRequestQueue(context).add(request)
    }

    internal fun mostrarFeedbackDialog(activity: MainControllerActivity) {
        // The dialog is skipped whenever the "FEEDBACK" preference key exists, whatever its value.
        // This code never writes that key.
        if (Util.getPreferences(context).contains("FEEDBACK")) {
            return
        }

        val fragment = FeedbackDialog()
        fragment.show(activity.supportFragmentManager, FeedbackDialog.TAG)
    }
}
