/*
 * Shows one destaque, whose id comes from the "DESTAQUE_ID" argument. It fetches the destaque and
 * puts its title, upper-cased, in the header. It then fills listEstabelecimentos with either its
 * establishments, through the inherited list, or its products, through a CardapioItemAdapter.
 * Tapping a product checks that its establishment is open and that the shopping basket holds no
 * items from another establishment, then navigates to the cardapio screen. If the basket belongs
 * to another establishment, a dialog lets the user discard it or keep it. The resolved products
 * are kept in a field so that onResume can draw them again.
 */
package br.com.lanbero.qfome.activities.ui.estabelecimento

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.activities.MainControllerActivity
import br.com.lanbero.qfome.adapters.AdapterUtil
import br.com.lanbero.qfome.adapters.cardapio.CardapioItemAdapter
import br.com.lanbero.qfome.database.DataSource
import br.com.lanbero.qfome.database.EstabelecimentosDataSource
import br.com.lanbero.qfome.exception.CestaException
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.interfaces.Destaque
import br.com.lanbero.qfome.interfaces.EntidadePk
import br.com.lanbero.qfome.model.CestaCompras
import br.com.lanbero.qfome.model.Estabelecimento
import br.com.lanbero.qfome.model.produto.Produto
import br.com.lanbero.qfome.util.Util

class DestaqueFragment : EstabelecimentosAbstractFragment() {
    companion object {
        fun newInstance() = DestaqueFragment()
    }

    private var destaque: Destaque? = null

    /**
     * Starts empty, so onResume does no redraw until fillProdutos has stored something.
     */
    private var produtos: List<Produto> = mutableListOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated layout must contain listEstabelecimentos and titulo, because both are
        // looked up by id below.
        return inflater.inflate(R.layout.fragment_destaque, container, false)
    }

    override fun onResume() {
        super.onResume()

        // Products are drawn again on every return, as the establishments are.
        if (this.produtos.isNotEmpty())
            this.loadProdutosList()
    }


    override fun loadEstabelecimentos(retry: Boolean) {
        arguments?.run {

            if (!retry)
                showLoading()

            // view!! throws if this runs when the fragment has no view, so it must be called only
            // while the view exists.
            this@DestaqueFragment
                .view!!
                .findViewById<RecyclerView>(R.id.listEstabelecimentos)
                .hide()

            val destaqueId = this.getInt("DESTAQUE_ID")

            EstabelecimentosDataSource.getDestaqueByPk(this@DestaqueFragment.context!!, destaqueId, { destaque ->

                // The user may have left the screen before the answer came: its view is gone.
                if (destaque != null && this@DestaqueFragment.view != null) {
                    this@DestaqueFragment.destaque = destaque

                    this@DestaqueFragment
                        .view!!
                        .findViewById<TextView>(R.id.titulo)
                        .let {
                            it.text = destaque.titulo.toUpperCase()
                        }

                    // Establishments take priority: a destaque with 2 establishments and 5
                    // products shows only the 2 establishments.
                    if (destaque.estabelecimentos.isNotEmpty())
                        this@DestaqueFragment.fillEstabelecimentos(destaque.estabelecimentos)
                    else this@DestaqueFragment.fillProdutos(destaque.produtos)

                    this@DestaqueFragment.hideLoading()
                    this@DestaqueFragment.hideError()
                }

            }, { error, code ->
                Log.e("QFomeApp", "Erro ao recuperar destaque na página de destaque. [$code]: $error")
                // As in the success path, the loading and error state is touched only while the
                // view still exists.
                if (this@DestaqueFragment.view != null) {
                    this@DestaqueFragment.hideLoading()
                    this@DestaqueFragment.showLoadingError()
                }
            })
        }
    }

    /**
     * Keys with no local record are dropped. The list is drawn here, as the data may arrive after
     * onResume.
     */
    private fun fillEstabelecimentos(estabelecimentosPk: List<EntidadePk>) {
        this.context?.run {
            this@DestaqueFragment.estabelecimentos = estabelecimentosPk.map {
                DataSource.getInstance(this).getEstabelecimento(it.pk)
            }.filterNotNull().toMutableList()
            this@DestaqueFragment.loadDataList()
        }
    }

    /**
     * Stores the products and draws them (loadProdutosList), as the data may arrive after onResume.
     */
    private fun fillProdutos(produtosPk: List<EntidadePk>) {
        this.context?.let { context ->
            this@DestaqueFragment.produtos = produtosPk.map {
                DataSource.getInstance(context).getProduto(it.pk)
            }.filterNotNull().toMutableList()
            this@DestaqueFragment.loadProdutosList()
        }
    }

    /**
     * Builds a new adapter on every call and passes it the establishments as a second list, one
     * per product in the same order, looked up through DataSource.
     */
    private fun loadProdutosList() {
        this.context?.let { context ->

            val diffTimeWithFuso = Util.getDiffTimeWithFuso(context)

            try {

                val cardapioAdapter = CardapioItemAdapter(
                    context,
                    this.produtos,
                    object : CardapioItemAdapter.OnItemClickListener {
                        override fun onItemClicked(produto: Produto) {

                            // A CestaException is treated as having no basket, which skips the
                            // check for another establishment.
                            val compras: CestaCompras? = try {
                                CestaCompras.getInstance(context)
                            } catch (e: CestaException) {
                                // Nenhum
                                null
                            }

                            // The establishment is looked up again at tap time rather than taken
                            // from the list passed to the adapter.
                            val estabelecimento =
                                DataSource
                                    .getInstance(context)
                                    .getEstabelecimento(produto.idEstabelecimento)

                            // Verify if is opened
                            if (estabelecimento.isAberto(diffTimeWithFuso).not()) {
                                AdapterUtil.openDialogEstabelecimentoFechado(context)

                                return
                            }

                            // No basket, or an empty one, goes straight to the product. A basket
                            // from the same establishment also goes straight there. A basket from
                            // establishment 7 with a product from establishment 9 opens the dialog
                            // instead.
                            if (compras != null && compras.isEmpty().not()) {
                                if (compras.idEstabelecimento != estabelecimento.idEstabelecimento) {
                                    this@DestaqueFragment.openDialogNovoEstabelecimento(produto, estabelecimento)

                                    return
                                }
                            }

                            this@DestaqueFragment.redirectToProduto(produto, estabelecimento)
                        }
                    },
                    this.produtos.map { produto ->
                        DataSource.getInstance(context).getEstabelecimento(produto.idEstabelecimento)
                    }
                )

                this.view!!.findViewById<RecyclerView>(R.id.listEstabelecimentos).adapter = cardapioAdapter
                this.view!!.findViewById<RecyclerView>(R.id.listEstabelecimentos).layoutManager =
                    LinearLayoutManager(context)
            } catch (e: NullPointerException) {
                this.requireActivity().finish()
            }
        }
    }


    /**
     * Does nothing unless the host is a MainControllerActivity. It passes the establishment id,
     * its closed flag and the product id to the cardapio destination.
     */
    fun redirectToProduto(produto: Produto, estabelecimento: Estabelecimento) {
        (this.activity as? MainControllerActivity)?.let { mainActivity ->
            val bundle = Bundle()
            bundle.putInt("ESTABELECIMENTO_ID", estabelecimento.idEstabelecimento)
            bundle.putBoolean("ESTABELECIMENTO_FECHADO", estabelecimento.isFechado)
            bundle.putInt("PRODUTO_ID", produto._id)

            mainActivity.navigateInternalFragment(R.id.action_navigation_destaque_to_navigation_cardapio, bundle)
        }
    }


    /**
     * "Descartar" resets the basket and then opens the product. "Manter" only closes the dialog,
     * which leaves the basket and the screen as they were.
     */
    fun openDialogNovoEstabelecimento(produto: Produto, estabelecimento: Estabelecimento) {
        val builder = AlertDialog.Builder(this.context!!)
        builder.setMessage(R.string.cesta_aberta)
            .setPositiveButton(R.string.descartar, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, which: Int) {
                    try {
                        // If getInstance or reset throws CestaException, the dismiss call and the
                        // navigation are skipped and an error dialog is shown.
                        CestaCompras.getInstance(this@DestaqueFragment.context).reset(this@DestaqueFragment.context)

                        di.dismiss()

                        this@DestaqueFragment.redirectToProduto(produto, estabelecimento)
                    } catch (e: CestaException) {
                        AdapterUtil.openDialogErro(this@DestaqueFragment.context)
                    }
                }
            })
            .setNeutralButton(R.string.manter, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, which: Int) {

                    di.dismiss()
                }
            })
        builder.show()
    }

}
