/*
 * Shows one order in detail: the shop header, the status timeline, the items and totals, the
 * delivery address, the payment method, a help dialog and a rating area. The order comes from the
 * fragment arguments, and the shop comes from the local DataSource. The mount functions then fill
 * the inflated view from those two objects. Tracking refreshes fetch the status history from the
 * server, store it in historicoStatus, update the order status and run the mount pass again, so
 * every mount step must be safe to repeat. The user's "delivered" confirmation goes through a
 * confirm dialog and a network call, and the progress flag blocks a second submit while it runs.
 */
package br.com.lanbero.qfome.activities.ui.pedido

import android.Manifest
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.activities.MainControllerActivity
import br.com.lanbero.qfome.activities.ui.pedido.bottomsheet.RealizarAvaliacaoBottomSheet
import br.com.lanbero.qfome.adapters.carrinho.CarrinhoItemAdapter
import br.com.lanbero.qfome.database.DataSource
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.extension.invisible
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.fragments.AlertDialog
import br.com.lanbero.qfome.model.Avaliacao
import br.com.lanbero.qfome.model.Estabelecimento
import br.com.lanbero.qfome.model.pedido.FormaPagamentoEnum
import br.com.lanbero.qfome.model.pedido.Pedido
import br.com.lanbero.qfome.model.pedido.StatusPedidoEnum
import br.com.lanbero.qfome.model.pedido.TipoEntregaEnum
import br.com.lanbero.qfome.services.ImageService
import br.com.lanbero.qfome.services.confirmaEntrega
import br.com.lanbero.qfome.services.pegaHistoricoStatusPedido
import br.com.lanbero.qfome.services.UsuarioService
import br.com.lanbero.qfome.util.converteDataServidor
import br.com.lanbero.qfome.util.Util

import com.github.ybq.android.spinkit.SpinKitView
import com.google.gson.JsonArray
import com.hedgehog.ratingbar.RatingBar
import com.kotlinpermissions.KotlinPermissions

import java.util.Date

class PedidoDetalheFragment : Fragment() {
    private lateinit var pedido : Pedido
    /**
     * Server status history, one JSON object per entry with "status" and "horario". It stays null
     * until the first tracking fetch succeeds, so every timestamp lookup returns null before then.
     */
    private var historicoStatus : JsonArray? = null
    /**
     * True while a delivery confirmation request is in flight. confirmaEntregaUsuario checks it so
     * a second tap cannot start a second request.
     */
    private var progressConfirmaEntrega : Boolean = false
    private lateinit var estabelecimento : Estabelecimento
    /**
     * Kept after the first creation so repeated mount passes never stack a second rating sheet.
     */
    private var avaliacaoBottomSheet : RealizarAvaliacaoBottomSheet? = null
    /**
     * The time the user confirmed delivery, taken from the server answer. horaEntrega compares it
     * with the history's step-3 time.
     */
    private var horarioEntregueUsuario : Date? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pedido_acompanhamento, container, false)
    }

    /**
     * getDados has to run before configuraBotoes, because the click handlers read pedido. Both
     * functions need the inflated view, which exists by this callback.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        getDados()
        configuraBotoes()
    }

    override fun onResume() {
        super.onResume()
        // Without an order (getDados sent the user back) there is nothing to refresh.
        if (::pedido.isInitialized) atualizaInformacoesRastreamento()
    }

    /**
     * The arguments must hold a Parcelable "pedido", and its shop must be found in the local
     * database. If the parcel is null or the lookup throws, the screen goes back through
     * MainControllerActivity. If there are no arguments at all, nothing is set and no mount
     * happens.
     */
    private fun getDados() {
        try {
            arguments?.let {
                pedido = it.getParcelable("pedido")!!
                val db = DataSource.getInstance(context)
                estabelecimento = db.getEstabelecimento(pedido.idEstabelecimento)
                mountInfo()
            }
        } catch (e : Exception) {
            (activity as? MainControllerActivity)?.onBack()
            e.printStackTrace()
        }
    }

    /**
     * Each section header toggles its group by testing the group's current visibility. When the
     * group opens, the arrow icon turns 180 degrees, and it turns back to 0 when the group closes.
     */
    private fun configuraBotoes() {
        view?.let { view ->
            view.findViewById<View>(R.id.detalhesItensBt).setOnClickListener {
                if(view.findViewById<Group>(R.id.pedidoSecaoAberto).visibility != View.VISIBLE){
                    view.findViewById<ImageView>(R.id.iconDropPedido).rotation = 180.0f
                    view.findViewById<Group>(R.id.pedidoSecaoAberto).show()
                    // Coupon labels open with the items section only when the order has a coupon.
                    // On close they are hidden whatever the coupon state.
                    if(pedido.hasCupom()) view.findViewById<Group>(R.id.cupomLabels).show()
                }
                else {
                    view.findViewById<ImageView>(R.id.iconDropPedido).rotation = 0.0f
                    view.findViewById<Group>(R.id.pedidoSecaoAberto).hide()
                    view.findViewById<Group>(R.id.cupomLabels).hide()
                }
            }
            view.findViewById<View>(R.id.detalhesEnderecoBt).setOnClickListener {
                if(view.findViewById<Group>(R.id.enderecoSecaoAberto).visibility != View.VISIBLE){
                    view.findViewById<ImageView>(R.id.iconDropEndereco).rotation = 180.0f
                    view.findViewById<Group>(R.id.enderecoSecaoAberto).show()
                }
                else {
                    view.findViewById<ImageView>(R.id.iconDropEndereco).rotation = 0.0f
                    view.findViewById<Group>(R.id.enderecoSecaoAberto).hide()
                }
            }
            view.findViewById<View>(R.id.detalhesPagamentoBt).setOnClickListener {
                if(view.findViewById<Group>(R.id.pagamentoSecaoAberto).visibility != View.VISIBLE){
                    view.findViewById<ImageView>(R.id.iconDropPagamento).rotation = 180.0f
                    view.findViewById<Group>(R.id.pagamentoSecaoAberto).show()
                }
                else {
                    view.findViewById<ImageView>(R.id.iconDropPagamento).rotation = 0.0f
                    view.findViewById<Group>(R.id.pagamentoSecaoAberto).hide()
                }
            }
            view.findViewById<View>(R.id.ajudaBt).setOnClickListener {
                showSpinnerAjuda()
            }
            // The confirmation runs only after the user accepts the dialog.
            view.findViewById<Button>(R.id.pedidoEntregueBt).setOnClickListener {
                dialogoConfirmaPedido {
                    confirmaEntregaUsuario()
                }
            }
        }
    }

    /**
     * Runs once from getDados. Later refreshes run only mountInformacoesPedido, so items, address,
     * payment and help are filled once per view.
     */
    private fun mountInfo() {
        mountInformacoesPedido()
        mountItensPedido()
        mountEnderecoPedido()
        mountPagamentoPedido()
        mountAjuda()
    }

    /**
     * Each phone string is checked in turn, and each check sets the help group's visibility again.
     * So with several numbers, the last one decides; for ["(00) 0000-0000", "(11) 91234-5678"],
     * the group is shown. An empty list makes the group invisible.
     */
    private fun mountAjuda() {
        val telefoneEstabelecimento = estabelecimento.telefone
        if(telefoneEstabelecimento.isNotEmpty()){
            for( s in telefoneEstabelecimento){
                if(!s.contains("0000") && !s.contains("(00)") && !s.contains("----") && !s.contains("(--)")){
                    view?.findViewById<Group>(R.id.groupAjuda)?.show()
                }
                else view?.findViewById<Group>(R.id.groupAjuda)?.invisible()
            }
        }
        else view?.findViewById<Group>(R.id.groupAjuda)?.invisible()
    }

    /**
     * Picks a layout by status: delivered, cancelled, waiting for confirmation, or any other
     * in-progress state. It runs again after every tracking refresh or confirmation, so each
     * branch sets every view it depends on.
     */
    private fun mountInformacoesPedido() {
        view?.let {
            it.findViewById<TextView>(R.id.nomeEstabelecimento).text = estabelecimento.nome
            it.findViewById<TextView>(R.id.idPedido).text = "ID do pedido: ${pedido.id}"
            ImageService.loadImageFromURL(estabelecimento.urlLogo, it.findViewById(R.id.iconEstabelecimento))
            if(pedido.statusPedido.entregue()){
                // horaEntrega is blank when neither delivery time is known. In that case the text
                // leaves out the time.
                if(horaEntrega().isBlank()) it.findViewById<TextView>(R.id.previsaoEntrega).text = "Pedido entregue"
                else it.findViewById<TextView>(R.id.previsaoEntrega).text = "Pedido entregue às ${horaEntrega()}"
                it.findViewById<ImageView>(R.id.iconPedidoFinalizado).show()
                it.findViewById<Button>(R.id.pedidoEntregueBt).hide()

                // Uses the step-3 time from the history. With no history, the tracking timeline
                // stays visible.
                if(horaEntregaMaiorQue(120)){
                    //pedido entregue a mais de 2 horas
                    it.findViewById<ConstraintLayout>(R.id.acompanhamentoLayout).hide()
                    it.findViewById<TextView>(R.id.tituloStatus).hide()
                    it.findViewById<Group>(R.id.groupAjuda).hide()
                    // Posted rather than called directly, so the click runs after the current
                    // mount pass. The handler toggles, so the click is made only while the items
                    // section is closed, and a later mount pass leaves it open.
                    it.findViewById<View>(R.id.detalhesItensBt).postDelayed({
                        if (it.findViewById<Group>(R.id.pedidoSecaoAberto).visibility != View.VISIBLE)
                            it.findViewById<View>(R.id.detalhesItensBt).callOnClick()
                    }, 1)
                }
                else mountAcompanhamento()

                // A rating can come with the order or from the local database. The bottom sheet
                // opens only when neither source has one.
                if(pedido.avaliacao == null){
                    val db = DataSource.getInstance(context)
                    val avaliacao = db.getAvaliacao(pedido.id)
                    if(avaliacao == null) showDialogAvaliacao() else showAvaliacaoRealizada(avaliacao)
                }
                else showAvaliacaoRealizada(pedido.avaliacao!!)


            }
            else if(pedido.statusPedido.cancelado()){
                it.findViewById<ConstraintLayout>(R.id.acompanhamentoLayout).hide()
                it.findViewById<TextView>(R.id.tituloStatus).hide()
                it.findViewById<Group>(R.id.groupAjuda).hide()
                it.findViewById<Button>(R.id.pedidoEntregueBt).hide()
                // Posted rather than called directly, so the click runs after the current mount
                // pass. The handler toggles, so the click is made only while the items section is
                // closed, and a later mount pass leaves it open.
                it.findViewById<View>(R.id.detalhesItensBt).postDelayed({
                    if (it.findViewById<Group>(R.id.pedidoSecaoAberto).visibility != View.VISIBLE)
                        it.findViewById<View>(R.id.detalhesItensBt).callOnClick()
                }, 1)
                it.findViewById<TextView>(R.id.motivoCancelamento).show()
                it.findViewById<TextView>(R.id.previsaoEntrega).setTextColor(ContextCompat.getColor(it.context, R.color.red))
                // Only CANCELADO_SEM_INTERNET counts as cancelled by the system. Every other
                // cancelled status is reported as cancelled by the shop.
                it.findViewById<TextView>(R.id.previsaoEntrega).text = when(pedido.statusPedido){
                    StatusPedidoEnum.CANCELADO_SEM_INTERNET -> "Pedido cancelado pelo sistema"
                    else -> "Pedido cancelado pelo estabelecimento"
                }
                // Cancelled statuses without a listed reason get an empty reason text.
                it.findViewById<TextView>(R.id.motivoCancelamento).text = when(pedido.statusPedido){
                    StatusPedidoEnum.CANCELADO_FECHADO -> "O estabelecimento precisou fechar mais cedo"
                    StatusPedidoEnum.CANCELADO_FALTA_ESTOQUE -> "Alguns dos produtos escolhidos estão faltando"
                    StatusPedidoEnum.CANCELADO_SEM_INTERNET -> "O estabelecimento está sem internet no momento"
                    else -> ""
                }
            }
            else if(pedido.statusPedido == StatusPedidoEnum.AGUARDANDO_CONFIRMACAO){
                it.findViewById<Button>(R.id.pedidoEntregueBt).hide()
                it.findViewById<TextView>(R.id.previsaoEntrega).text = ""
                mountAcompanhamento()
            }
            else{
                it.findViewById<TextView>(R.id.previsaoEntrega).text = ""
                it.findViewById<Button>(R.id.pedidoEntregueBt).show()
                mountAcompanhamento()
            }
        }
    }

    /**
     * Fills the timeline cumulatively from the numeric status. For example, status 2 marks the
     * accepted step and the sent step, each with its time from the history, and leaves the
     * delivered step as it was.
     */
    private fun mountAcompanhamento(){
        view?.let {
            it.findViewById<TextView>(R.id.horaEnviadoEstabelecimento).text = Util.getDataHoraAcompanhamento(pedido.data)

            if(pedido.statusPedido.status > 0) {
                preenchePassoAcompanhamento(it.findViewById<ImageView>(R.id.iconRecebidoEstabelecimento), it.findViewById<TextView>(R.id.labelAceitoEstabelecimento))
                // The time is empty when the history has no entry for step 1.
                it.findViewById<TextView>(R.id.horaAceitoEstabelecimento).text = horarioAlteracaoStatusStr(1)
            }
            if(pedido.statusPedido.status > 1) {
                preenchePassoAcompanhamento(it.findViewById<ImageView>(R.id.iconPedidoEnviado), it.findViewById<TextView>(R.id.labelPedidoEnviado))
                it.findViewById<TextView>(R.id.horaPedidoEnviado).text = horarioAlteracaoStatusStr(2)
            }
            if(pedido.statusPedido.status > 2){
                preenchePassoAcompanhamento(it.findViewById<ImageView>(R.id.iconPedidoEntregue), it.findViewById<TextView>(R.id.labelPedidoEntregue))
                it.findViewById<TextView>(R.id.horaPedidoEntregue).text = horarioAlteracaoStatusStr(3)
            }
        }
    }

    private fun mountItensPedido() {
        view?.let {
            it.findViewById<RecyclerView>(R.id.listaItensPedido).layoutManager =  LinearLayoutManager(context)
            it.findViewById<RecyclerView>(R.id.listaItensPedido).adapter = CarrinhoItemAdapter(it.context, pedido.itens, null)
            it.findViewById<TextView>(R.id.subtotalValor).text = pedido.valorProdutosString
            it.findViewById<TextView>(R.id.valorTotal).text = pedido.valorTotalString
            // The comparison is exact, so only a delivery fee of exactly 0.0 shows the green
            // "Grátis" label.
            if(pedido.valorEntrega == 0.0) {
                it.findViewById<TextView>(R.id.entregaValor).text = "Grátis"
                it.findViewById<TextView>(R.id.entregaValor).setTextColor(ContextCompat.getColor(it.context, R.color.green_icon))
            }
            else{
                it.findViewById<TextView>(R.id.entregaValor).text = pedido.valorEntregaString
                it.findViewById<TextView>(R.id.entregaValor).setTextColor(ContextCompat.getColor(it.context, R.color.secondaryGray))
            }
            if(pedido.hasCupom()){
                it.findViewById<TextView>(R.id.cupomLabel).text = "Cupom #${(pedido.cupom!!).nomeCupom}"
                it.findViewById<TextView>(R.id.cupomValor).text = "- ${pedido.valorDescontoString}"
            }
        }
    }

    private fun mountEnderecoPedido() {
        view?.let {
            // Pickup orders have no address to show. The early return leaves the nickname and note
            // views as the layout defines them.
            if(pedido.tipoEntrega == TipoEntregaEnum.BUSCAR_ESTABELECIMENTO){
                it.findViewById<TextView>(R.id.ruaNumeroBairro).text = "Buscar o pedido no estabelecimento"
                return
            }
            // Every order that is not a pickup must carry a delivery address. Otherwise this line
            // throws.
            val enderecoEntrega = pedido.enderecoEntrega!!
            if(enderecoEntrega.apelido.isNotBlank()) {
                it.findViewById<TextView>(R.id.apelidoEndereco).text = enderecoEntrega.apelido
                it.findViewById<TextView>(R.id.apelidoEndereco).show()
            }
            else it.findViewById<TextView>(R.id.apelidoEndereco).hide()

            it.findViewById<TextView>(R.id.ruaNumeroBairro).text = enderecoEntrega.ruaNumeroBairro
            if(enderecoEntrega.complemento.isNotBlank()) {
                it.findViewById<TextView>(R.id.complemento).text = "Observação: ${enderecoEntrega.complemento}"
                it.findViewById<TextView>(R.id.complemento).show()
            }
            else it.findViewById<TextView>(R.id.complemento).hide()
        }
    }

    private fun mountPagamentoPedido() {
        view?.let {
            // PIX is checked before the card test, and any other method is treated as cash. Cash
            // shows a change amount only when troco is not 0.0; for example, troco 50.0 gives the
            // cash label followed by "Troco para" and the formatted amount.
            if(pedido.formaPagamento.isPIX()) it.findViewById<TextView>(R.id.labelPagamentoDetalhes).text = "PIX"
            else if(pedido.formaPagamento.isCartao()) it.findViewById<TextView>(R.id.labelPagamentoDetalhes).text = "Cartão ${pedido.formaPagamento.nome}"
            else {
                if(pedido.troco == 0.0) it.findViewById<TextView>(R.id.labelPagamentoDetalhes).text = getString(R.string.dinheiro)
                else it.findViewById<TextView>(R.id.labelPagamentoDetalhes).text = "${getString(R.string.dinheiro)} - Troco para ${Util.formatoDinheiro(pedido.troco)}"
            }
            it.findViewById<ImageView>(R.id.iconPagamento).setImageDrawable(it.context.resources.getDrawable(FormaPagamentoEnum.getIconDrawable(pedido.formaPagamento)))
        }
    }

    /**
     * Marks one timeline step as reached by colouring its label and icon. It needs an attached
     * context and throws if the fragment is detached.
     */
    private fun preenchePassoAcompanhamento(icon : ImageView, label : TextView) {
        label.setTextColor(ContextCompat.getColor(context!!, R.color.purplePrimary))
        icon.background = context!!.getDrawable(R.drawable.icon_rounded_purple)
        icon.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context!!, R.color.white))
    }

    private fun showDialogAvaliacao() {
        // Both guards are needed, because this runs on every mount pass of a delivered order that
        // has no rating.
        if(avaliacaoBottomSheet == null && pedido.avaliacao == null){
            // When the sheet reports a rating, the rating is saved locally first. A later mount
            // then finds it through getAvaliacao and does not offer the sheet again.
            avaliacaoBottomSheet = RealizarAvaliacaoBottomSheet(pedido, { avaliacao ->
                val db = DataSource.getInstance(context)
                db.saveAvaliacao(avaliacao)
                showAvaliacaoRealizada(avaliacao)
            })
            try {
                // Showing a fragment after the activity has saved its state throws
                // IllegalStateException. The exception is swallowed, and the sheet reference stays
                // set, so this fragment instance does not try again.
                avaliacaoBottomSheet?.show(activity!!.supportFragmentManager, "RealizarAvaliacaoBottomSheet")
            }
            catch (e : IllegalStateException){ }
        }
    }

    private fun showAvaliacaoRealizada(avaliacao : Avaliacao) {
        view?.let {
            it.findViewById<ConstraintLayout>(R.id.layoutAvaliacao).show()
            // The stars show the rating's average score.
            it.findViewById<RatingBar>(R.id.ratingTotal).setStar(avaliacao.mediaAvaliacao().toFloat())
        }
    }

    /**
     * Runs on the UI thread because it touches views. It reloads the order from the local database
     * by id before mounting. The order is mounted first, and then the server history is fetched.
     */
    fun atualizaAcompanhamento() {
        activity?.runOnUiThread {
            val db = DataSource.getInstance(context)
            pedido = db.getPedido(pedido.id)
            mountInformacoesPedido()
            atualizaInformacoesRastreamento()
        }
    }

    /**
     * On success, the server status replaces the order's status. A non-null user delivery time
     * forces status 3 even if the server status is lower, and then the view is mounted again. A
     * null result and the error callback both leave the screen unchanged.
     */
    fun atualizaInformacoesRastreamento(){
        pegaHistoricoStatusPedido(pedido.id, {
            if(it != null){
                historicoStatus = it["historico_status"].asJsonArray
                pedido.setStatusPedido(it["status_pedido"].asInt)
                if(!it["horario_entregue_usuario"].isJsonNull) {
                    try {
                        // Any parse failure leaves the previous user delivery time and status in
                        // place.
                        horarioEntregueUsuario = it["horario_entregue_usuario"].asString.converteDataServidor()
                        if(horarioEntregueUsuario != null) pedido.setStatusPedido(3)
                    }
                    catch (e : Exception){
                    }
                }
                mountInformacoesPedido()
            }
        }, { _, _ -> })
    }

    /**
     * Requires a logged-in user id and an attached context, because both are force-unwrapped.
     */
    fun confirmaEntregaUsuario() {
        if(progressConfirmaEntrega) return
        showProgressConfirmaEntrega()
        confirmaEntrega(pedido.id!!, UsuarioService.getIdUsuarioLogado(context!!)!!, {
            // The button comes back here first. mountInformacoesPedido hides it again when the
            // answer shows the order as delivered.
            hideProgressConfirmaEntrega()
            if(it != null){
                // This answer carries no status history. The status becomes 3 only through the
                // user delivery time.
                if(!it["horario_entregue_usuario"].isJsonNull) {
                    try {
                        horarioEntregueUsuario = it["horario_entregue_usuario"].asString.converteDataServidor()
                        if(horarioEntregueUsuario != null) pedido.setStatusPedido(3)
                    }
                    catch (e : Exception){
                    }
                }
                mountInformacoesPedido()
            }
        }, { _, _ ->
            hideProgressConfirmaEntrega()
            // The user may have left the screen before the answer came.
            context?.let { Toast.makeText(it, "Não foi possível realizar a confirmação. Aguarde e tente novamente!", Toast.LENGTH_LONG).show() }
        })
    }

    fun showProgressConfirmaEntrega() {
        progressConfirmaEntrega = true
        view?.findViewById<SpinKitView>(R.id.progressPedidoEntregue)?.show()
        view?.findViewById<Button>(R.id.pedidoEntregueBt)?.invisible()
    }

    fun hideProgressConfirmaEntrega() {
        progressConfirmaEntrega = false
        view?.findViewById<SpinKitView>(R.id.progressPedidoEntregue)?.hide()
        view?.findViewById<Button>(R.id.pedidoEntregueBt)?.show()
    }

    /**
     * When several history entries match the status, the last one wins, because each match
     * overwrites horarioString. An empty history, no match, or a time that cannot be parsed gives
     * null. For example, entries for statuses 1, 2 and 3, asked for 2, give the second entry's
     * time.
     */
    fun horarioAlteracaoStatus(status : Int) : Date?{
        historicoStatus?.let {
            if(it.size() == 0) return null
            var horarioString: String? = null
            it.forEachIndexed { _, jsonElement ->
                val json = jsonElement.asJsonObject
                if (json["status"].asInt == status) horarioString = json["horario"].asString
            }
            if (horarioString == null) return null
            return try {
                horarioString!!.converteDataServidor()
            }
            catch (e : Exception){
                null
            }
        }
        return null
    }

    /**
     * The dialog is shown with the child fragment manager, so it belongs to this fragment.
     * onConfirm runs after the dialog is dismissed, and cancelling does not run it.
     */
    internal fun dialogoConfirmaPedido(onConfirm : () -> Unit){
        val confirmDialog = AlertDialog()
        confirmDialog.title = "Deseja confirmar que o pedido foi entregue?"
        confirmDialog.onConfirmListener = {
            confirmDialog.dialog?.dismiss()
            onConfirm()
        }
        confirmDialog.onCancelListener = {
            confirmDialog.dialog?.cancel()
        }
        confirmDialog.show(childFragmentManager, AlertDialog.TAG)
    }

    /**
     * Returns an empty string when the step has no time, so the timeline label is cleared rather
     * than left stale.
     */
    fun horarioAlteracaoStatusStr(status: Int) : String {
        val horario = horarioAlteracaoStatus(status)
        horario?.let {
            return Util.getDataHoraAcompanhamento(it)
        }
        return ""
    }

    private fun previsaoEntrega() : String{
        return "20:33"
    }

    /**
     * The minutes are turned into milliseconds. For 120 that gives 120*60000 = 7,200,000 ms. An
     * order delivered 150 minutes ago is 9,000,000 ms old, so the result is true. Without a step-3
     * history time, the result is false.
     */
    private fun horaEntregaMaiorQue(minutos: Int) : Boolean {
        val horaPedidoEntregue = horarioAlteracaoStatus(3)
        return (horaPedidoEntregue != null && Date().time - horaPedidoEntregue.time > minutos*60000)
    }

    /**
     * When both times exist, the user's time is returned only if it is earlier than the history
     * time. Otherwise the result is empty. For example, user 19:10 and history 19:20 give 19:10.
     * When only one time exists, that one is used, and when neither exists, the result is empty.
     */
    private fun horaEntrega(): String{
        val horaPedidoEntregue = horarioAlteracaoStatus(3)
        if(horarioEntregueUsuario != null && horaPedidoEntregue != null) {
            if(horarioEntregueUsuario!! < horaPedidoEntregue) return Util.getHoraMinuto(horarioEntregueUsuario!!)
        }
        else {
            if(horarioEntregueUsuario != null) return Util.getHoraMinuto(horarioEntregueUsuario!!)
            if(horaPedidoEntregue != null) return Util.getHoraMinuto(horaPedidoEntregue)
        }
        return ""
    }

    private fun showSpinnerAjuda(){
        // The list has a single entry, so index 0 is the only choice that does anything.
        val builder = android.app.AlertDialog.Builder(activity!!)
        builder.setTitle("Preciso de ajuda")
        builder.setItems(listOf("Ligar para o estabelecimento").toTypedArray()) { dialogInterface, i ->
            if(i==0){
                ligaParaEstabelecimento()
            }
        }
        builder.show()
    }

    private fun ligaParaEstabelecimento() {
        // ACTION_CALL dials directly, so the CALL_PHONE permission is requested first. The call
        // starts only if the user accepts; a refusal, even a permanent one, does nothing.
        val intent = Intent(Intent.ACTION_CALL)
        intent.data = Uri.parse("tel:" + estabelecimento.telefoneSomenteNumeros)
        KotlinPermissions.with(activity!!)
            .permissions(Manifest.permission.CALL_PHONE)
            .onAccepted {
                startActivity(intent)
            }
            .onDenied {
            }
            .onForeverDenied {
            }
            .ask()
    }

    companion object {
        /**
         * Creates the fragment without arguments. getDados reads the order from the "pedido"
         * argument, which this factory does not set.
         */
        fun newInstance() = PedidoDetalheFragment()
    }
}
