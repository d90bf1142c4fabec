/*
 * Shows the basket's items and lets the user choose between delivery to an address and pickup at
 * the establishment before going on to payment. onCreate loads the basket and establishment and
 * builds a Pedido from the basket items. It may prefill the delivery address from the first stored
 * order with delivery. Once the activity exists, the buttons are wired, the item list is filled
 * and the address block is drawn. The fields enderecoEntrega, buscarEstabelecimento and
 * enderecoEscolhido hold the choice: picking an address and picking pickup each clear the other,
 * mountEndereco redraws from them, and the next button checks them before passing the order to the
 * host activity.
 */
package br.com.lanbero.qfome.activities.ui.carrinho

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.activities.EnderecosActivity
import br.com.lanbero.qfome.activities.CarrinhoActivity
import br.com.lanbero.qfome.activities.MainControllerActivity
import br.com.lanbero.qfome.adapters.carrinho.CarrinhoItemAdapter
import br.com.lanbero.qfome.database.DataSource
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.extension.invisible
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.fragments.AlertDialog
import br.com.lanbero.qfome.model.CestaCompras
import br.com.lanbero.qfome.model.Estabelecimento
import br.com.lanbero.qfome.model.endereco.Endereco
import br.com.lanbero.qfome.model.pedido.Pedido
import br.com.lanbero.qfome.model.pedido.TipoEntregaEnum
import br.com.lanbero.qfome.model.produto.ItemProduto
import br.com.lanbero.qfome.services.getCidadeAtualObj
import br.com.lanbero.qfome.services.UsuarioService
import br.com.lanbero.qfome.util.getScreenResolution

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

/***
 * Pagina que exibe os produtos escolhidos e as opçoes de endereço e pick up
 */
class CarrinhoEnderecoFragment : Fragment() {

    /**
     * Set in getData and onActivityResult, and cleared by selecionaBuscarEstabelecimento; while
     * null, the next button refuses to continue unless pickup is selected.
     */
    private var enderecoEntrega: Endereco? = null // endereço posciionado ou vindo do ultimo pedido

    /**
     * Loaded in getData from the basket's establishment id and read by the buttons, mountInfo and
     * the pickup selection.
     */
    private lateinit var estabelecimento: Estabelecimento
    /**
     * Item removals are written here as well as to pedido, so the stored basket follows the
     * screen.
     */
    internal lateinit var cestaCompras: CestaCompras
    /**
     * Only created in getData when still null, so an order assigned before onCreate is kept as it
     * is.
     */
    internal var pedido: Pedido? = null
    /**
     * Set true only by selecionaBuscarEstabelecimento and back to false by enderecoSelecionado.
     */
    private var buscarEstabelecimento = false // indica se ele buscará no estabelecimento
    /**
     * Becomes true only after a valid address comes back from EnderecosActivity, and lets
     * verificaInformacoesObrigatorias skip its scroll check.
     */
    private var enderecoEscolhido = false // indica se ele escolheu manualmente um endereço

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Data is loaded before any view exists, so mountInfo and mountEndereco can rely on
        // estabelecimento and pedido later.
        getData()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.carrinho_endereco_fragment, container, false)
    }

    /**
     * Runs after onCreateView, so the view?.let blocks in these three calls find a view;
     * mountEndereco must follow configureButtons and mountInfo only for display order.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        configureButtons()
        mountInfo()
        mountEndereco()
    }

    override fun onResume() {
        // The as? cast makes this a no-op when the host is CarrinhoActivity.
        super.onResume()
        (activity as? MainControllerActivity)?.removeIconCarrinho()
    }

    private fun getData() {
        try {
            cestaCompras = CestaCompras.getInstance(context)
            estabelecimento = DataSource.getInstance(context)
                    .getEstabelecimento(cestaCompras.idEstabelecimento)

            // The order gets the basket's item list directly, which is why removals later touch
            // both objects.
            if (pedido == null) {
                pedido = Pedido(cestaCompras.itens, estabelecimento.idEstabelecimento)
                pedido?.setIdUsuario(UsuarioService.getIdUsuarioLogado(context!!))
            }

            // Prefill is skipped if an address was already set, and it takes pedidos[0] of the
            // delivery orders.
            if (enderecoEntrega == null) {
                val pedidos = DataSource.getInstance(context).pedidosComEntrega
                if (pedidos.isNotEmpty()) {
                    val ultimoPedido = pedidos[0]
                    // An address that would force a neighbourhood choice is not reused, so the
                    // user must pick one.
                    if (!precisaSelecionarBairro(ultimoPedido.enderecoEntrega)) {
                        enderecoEntrega = ultimoPedido.enderecoEntrega
                        pedido?.enderecoEntrega = enderecoEntrega
                    }
                }
            }

        } catch (e: Exception) {
            // Any failure while loading, such as a missing establishment, closes the host activity
            // instead of showing a half-built screen.
            e.printStackTrace()
            activity?.finish()
        }
    }

    /**
     * True only when a current city exists, it delivers by neighbourhood and the address has
     * bairroId 0. Example: city with isEntregaPorBairro true and bairroId 0 gives true; no current
     * city gives false.
     */
    private fun precisaSelecionarBairro(enderecoEntrega: Endereco): Boolean {
        val cidade = getCidadeAtualObj(context!!)
        return cidade != null && enderecoEntrega.bairroId == 0 && cidade.isEntregaPorBairro
    }

    private fun configureButtons() {
        view?.let { view ->
            view.findViewById<Button>(R.id.cardapioBt).setOnClickListener {
                activity?.onBackPressed()
            }

            // The order's delivery type is set only after validation passes, then the order is
            // handed on in one of two ways depending on the host.
            view.findViewById<Button>(R.id.proximoBt).setOnClickListener {
                activity?.let { host ->
                    if (verificaInformacoesObrigatorias()) {
                        if (buscarEstabelecimento) {
                            pedido?.setTipoEntrega(TipoEntregaEnum.BUSCAR_ESTABELECIMENTO)
                        } else {
                            pedido?.setTipoEntrega(TipoEntregaEnum.ENTREGA_NORMAL)
                        }
                        // Keys "pedido", "ESTABELECIMENTO_ID" and "BUSCAR_NO_ESTABELECIMENTO" are
                        // what the payment destination receives when navigating inside
                        // MainControllerActivity.
                        val bundle = Bundle()
                        bundle.putParcelable("pedido", pedido)
                        bundle.putInt("ESTABELECIMENTO_ID", estabelecimento.idEstabelecimento)
                        bundle.putBoolean("BUSCAR_NO_ESTABELECIMENTO", buscarEstabelecimento)
                        (host as? MainControllerActivity)?.navigateInternalFragment(R.id.action_navigation_carrinho_endereco_to_navigation_carrinho_pagamento, bundle)
                        (host as? CarrinhoActivity)?.apply {
                            // With CarrinhoActivity as host, the values are copied into its fields
                            // instead of a bundle, and then its revisaoPagamento is called.
                            pedido = this@CarrinhoEnderecoFragment.pedido!!
                            estabelecimento = this@CarrinhoEnderecoFragment.estabelecimento
                            buscarPedidoEstabelecimento = buscarEstabelecimento
                            revisaoPagamento()
                        }
                    }
                }
            }

            view.findViewById<ImageButton>(R.id.editEnderecoBt).setOnClickListener {
                abreEscolhaEnderecos()
            }

            view.findViewById<View>(R.id.enderecoBt).setOnClickListener {
                abreEscolhaEnderecos()
            }

            view.findViewById<View>(R.id.buscarEstabelecimentoBt).setOnClickListener {
                // Taps are ignored when the establishment does not accept pickup, even though the
                // button stays clickable.
                if(estabelecimento.isAceitaBuscarEstabelecimento)
                    selecionaBuscarEstabelecimento()
            }
        }
    }

    /**
     * Passes the current address id so the address screen receives the existing selection; the
     * request code 1928 must match the check in onActivityResult.
     */
    private fun abreEscolhaEnderecos() {
        activity?.let {
            val intent = Intent(it, EnderecosActivity::class.java)
            enderecoEntrega?.let { endereco ->
                val idEndereco: Int = endereco.idLocal
                intent.putExtra("ID_ENDERECO_SELECIONADO", idEndereco)
            }
            // The three-argument overload with options exists only from API 16, so older devices
            // use the two-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                it.startActivityForResult(intent, 1928, null)
            } else {
                it.startActivityForResult(intent, 1928)
            }
        }
    }

    /**
     * Confirm dismisses the dialog and then runs onConfirm; cancel only closes it, leaving the
     * item untouched.
     */
    internal fun dialogoConfirmaExclusao(onConfirm: () -> Unit) {
        val dialog = AlertDialog()
        dialog.title = "Tem certeza que deseja remover este item?"
        dialog.onConfirmListener = { dialog.dialog?.dismiss(); onConfirm() }
        dialog.onCancelListener = { dialog.dialog?.cancel() }
        dialog.show(childFragmentManager, AlertDialog.TAG)
    }

    private fun mountInfo() {
        view?.let { view ->
            view.findViewById<TextView>(R.id.nomeEstabelecimento).text = estabelecimento.nome

            // Pickup controls are shown only when the establishment accepts pickup.
            if (estabelecimento.isAceitaBuscarEstabelecimento) {
                view.findViewById<Group>(R.id.groupPegarEstabelecimento).show()
            } else {
                view.findViewById<Group>(R.id.groupPegarEstabelecimento).invisible()
            }

            view.findViewById<RecyclerView>(R.id.listaCarrinho).layoutManager =
                    LinearLayoutManager(context)

            // The adapter displays pedido.itens itself, the same list the listener mutates, so
            // indexOf gives the adapter position.
            view.findViewById<RecyclerView>(R.id.listaCarrinho).adapter =
                    CarrinhoItemAdapter(view.context,
                            pedido!!.itens, object : CarrinhoItemAdapter.OnItemClickListener {
                        override fun onItemClickedMinus(itemProduto: ItemProduto) {
                            // Removing the last unit asks for confirmation; any larger quantity
                            // just goes down by one.
                            if (itemProduto.quantidade == 1) {
                                dialogoConfirmaExclusao { // faz as animacoes e só desaparece a celula depois que fecha o dialog
                                    // The 500 ms delay lets the dialog close before the row
                                    // animates out.
                                    view.postDelayed({
                                        // The position is looked up before the item leaves the
                                        // list, since indexOf would return -1 afterwards.
                                        view.findViewById<RecyclerView>(R.id.listaCarrinho).adapter
                                                ?.notifyItemRemoved(pedido!!.itens.indexOf(itemProduto))
                                        // The item is removed both from the stored basket and
                                        // from the order being built, so the two stay in sync. The
                                        // order may share the basket's list, so the basket goes
                                        // first: its removeItem saves nothing once the list is empty.
                                        cestaCompras.removeItem(itemProduto, view.context)
                                        pedido?.itens?.remove(itemProduto)
                                        // se chegou a 0, significa que removeu o ultimo item
                                        if (pedido!!.itens.isEmpty()) {
                                            (activity as? MainControllerActivity)?.onBack()
                                            (activity as? CarrinhoActivity)?.voltaParaCardapio()
                                        }
                                    }, 500)
                                }
                            } else {
                                itemProduto.decrementaQuantidade()
                                view.findViewById<RecyclerView>(R.id.listaCarrinho).adapter
                                        ?.notifyItemChanged(pedido!!.itens.indexOf(itemProduto))
                            }
                        }

                        override fun onItemClickedPlus(itemProduto: ItemProduto) {
                            // Quantity is capped at 10: a tap at 9 makes it 10, and taps at 10 do
                            // nothing.
                            if (itemProduto.quantidade < 10) {
                                itemProduto.incrementaQuantidade()
                                view.findViewById<RecyclerView>(R.id.listaCarrinho).adapter
                                        ?.notifyItemChanged(pedido!!.itens.indexOf(itemProduto))
                            }
                        }
                    })

            // rola o scroll para o topo após um pequeno atraso
            view.findViewById<ScrollView>(R.id.scrollView).postDelayed({
                // Posted with a delay so the scroll happens after the list has been laid out.
                view.findViewById<ScrollView>(R.id.scrollView).scrollTo(0, 0)
            }, 100)
        }
    }

    /**
     * Draws the address block from enderecoEntrega; with no address it shows the prompt text and,
     * if pickup is chosen, re-applies the pickup address to the order and shows its check.
     */
    private fun mountEndereco() {
        view?.let { view ->
            if (enderecoEntrega != null) {

                // verifica se o apelido do endereço está vazio
                if (!enderecoEntrega!!.apelido.isBlank()) {
                    view.findViewById<TextView>(R.id.apelidoEndereco).text = enderecoEntrega!!.apelido
                    view.findViewById<TextView>(R.id.apelidoEndereco).show()
                } else {
                    view.findViewById<TextView>(R.id.apelidoEndereco).hide()
                }

                view.findViewById<TextView>(R.id.ruaNumeroBairro).text = enderecoEntrega!!.getRuaNumeroBairro()

                // verifica se o complemento do endereço está vazio
                if (!enderecoEntrega!!.complemento.isBlank()) {
                    view.findViewById<TextView>(R.id.complemento).text = "Observação: ${enderecoEntrega!!.complemento}"
                    view.findViewById<TextView>(R.id.complemento).show()
                } else {
                    view.findViewById<TextView>(R.id.complemento).hide()
                }

            } else {
                // verifica se selecionou ir ate o estabelecimento
                if (buscarEstabelecimento) {
                    // Re-applied on every redraw while pickup is active.
                    pedido?.setBuscarEstabelecimento(estabelecimento.endereco) // define o endereco do estabelecimento como endereco de entrega
                    view.findViewById<View>(R.id.iconCheckedPegarEstabelecimento)?.show() // mostra o check do selecionado
                }
                view.findViewById<TextView>(R.id.apelidoEndereco).hide()
                view.findViewById<TextView>(R.id.ruaNumeroBairro).text = "Escolher um endereço de entrega"
                view.findViewById<TextView>(R.id.complemento).hide()
            }
        }
    }

    /**
     * Clears pickup after a real address is chosen; it runs after mountEndereco, whose address
     * branch never touches the pickup check.
     */
    private fun enderecoSelecionado() {
        view?.let { view ->
            view.findViewById<View>(R.id.iconCheckedPegarEstabelecimento)?.hide()
        }
        buscarEstabelecimento = false
    }

    private fun selecionaBuscarEstabelecimento() {
        buscarEstabelecimento = true
        pedido?.setBuscarEstabelecimento(estabelecimento.endereco) // define o endereco do estabelecimento como endereco de entrega
        // Clearing the address sends mountEndereco into its no-address branch, which shows the
        // pickup state.
        enderecoEntrega = null // reseta o endereco de entrega caso ele tenha sido previamente selecionado
        mountEndereco()
        view?.let { view ->
            view.findViewById<View>(R.id.iconCheckedPegarEstabelecimento)?.show() // mostra o check do selecionado
        }
    }

    /**
     * Returns true without checks when there is no view. Otherwise it blocks when neither an
     * address nor pickup is chosen, or when the user has not scrolled far enough through a layout
     * taller than screenResolution.second.
     */
    private fun verificaInformacoesObrigatorias(): Boolean {
        view?.let { view ->
            val tamRevisaoPasso = view.findViewById<ConstraintLayout>(R.id.passosRevisao).measuredHeight
            val tamCarrinho = view.findViewById<ConstraintLayout>(R.id.carrinhoItens).measuredHeight
            // The scroll target is the combined height of the two top sections, so the view lands
            // just below them; measured heights are 0 before layout.
            val dialogTamanho = tamRevisaoPasso + tamCarrinho

            if (enderecoEntrega == null && !buscarEstabelecimento) { // não escolheu endereço ou nao foi buscar no estabelecimento
                view.findViewById<TextView>(R.id.tvObrigatorioEndereco).show()
                YoYo.with(Techniques.Shake).duration(1000).playOn(view.findViewById(R.id.tvObrigatorioEndereco))
                scrollTo(dialogTamanho)
                return false // não pode prosseeguir
            }

            // verifica se a tela do carrinho é maior que a do monitor
            val tamTela = view.findViewById<ConstraintLayout>(R.id.layout).measuredHeight
            val screenResolution = view.context.getScreenResolution()

            // nao escolehu endereco manualmente
            // nao escolheu estabelecimento
            // a tela é maior que a resoulucao do monitor
            if (!enderecoEscolhido && !buscarEstabelecimento && tamTela > screenResolution.second) {
                // Example: tamTela 2400, screenResolution.second 1920 and scrollY 0 give 2400,
                // above 1920, so it scrolls and blocks; after scrolling to 600 the difference is
                // 1800 and the check passes.
                val scrollDiff = tamTela - view.findViewById<ScrollView>(R.id.scrollView).scrollY
                // verifica se ainda tem conteudo para ser mostrado no scrollView
                if (scrollDiff  > screenResolution.second) {
                    scrollTo(dialogTamanho)
                    return false
                }
            }

        }

        return true
    }

    // faz o scroll do carrinho para mostrar o dialog
    private fun scrollTo(dialogHeight: Int) {
        // The delayed action re-reads the fragment's view, so nothing happens if the view is gone
        // by then.
        view?.let { view ->
            view.findViewById<ScrollView>(R.id.scrollView)?.postDelayed({
                this@CarrinhoEnderecoFragment.view?.findViewById<ScrollView>(R.id.scrollView)?.smoothScrollTo(0, dialogHeight)
            }, 100)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only results for request code 1928 with RESULT_OK are handled; an id with no stored
        // address leaves the state unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 1928) {
            data?.extras?.let {
                val endereco = DataSource.getInstance(context)
                        .getEnderecoLocal(it.getInt("ID_ENDERECO_SELECIONADO"))
                if (endereco != null) {
                    // The address is stored in both the field and the order so the next button and
                    // the payment step agree.
                    enderecoEntrega = endereco
                    pedido?.setEnderecoEntrega(endereco)
                    enderecoEscolhido = true
                    mountEndereco()
                    // Runs after mountEndereco so pickup is cleared only once the new address is
                    // drawn.
                    enderecoSelecionado()
                }
            }
        }
    }

    companion object {
        fun newInstance(): CarrinhoEnderecoFragment {
            return CarrinhoEnderecoFragment()
        }
    }
}
