/*
 * Shows the products found by a search as a list and sends a tapped product to its establishment's
 * menu. Each time the page resumes, setUpList prepares the RecyclerView. Then loadProdutos looks
 * up every stored key in DataSource and either shows the empty-state text or builds a
 * CardapioItemAdapter with one establishment per product. A tap first checks whether that
 * establishment is open, using the time-zone offset. If the basket holds items from another
 * establishment, a dialog appears, and its discard button resets the basket before navigating.
 */
package br.com.lanbero.qfome.fragments.search

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.activities.MainControllerActivity
import br.com.lanbero.qfome.adapters.AdapterUtil
import br.com.lanbero.qfome.adapters.cardapio.CardapioItemAdapter
import br.com.lanbero.qfome.database.DataSource
import br.com.lanbero.qfome.exception.CestaException
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.interfaces.EntidadePk
import br.com.lanbero.qfome.model.CestaCompras
import br.com.lanbero.qfome.model.Estabelecimento
import br.com.lanbero.qfome.model.produto.Produto
import br.com.lanbero.qfome.util.Util

/**
 * Holds only product keys; the products themselves are looked up in DataSource each time the
 * fragment resumes. The empty default lets the system recreate the page; SearchFragment then
 * searches again and replaces it with one holding the results.
 */
class ProdutosSearchResultFragment(val produtosPk: List<EntidadePk> = ArrayList()): Fragment() {
    /**
     * Rebuilt from produtosPk on every resume, so it keeps the same order as the keys.
     */
    private var produtos: MutableList<Produto> = mutableListOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_produtos_search_result, container, false)
    }

    /**
     * Runs on each return to the page, so the list shows DataSource's current products rather than
     * ones kept from an earlier display.
     */
    override fun onResume() {
        super.onResume()
        setUpList()
        loadProdutos()
    }

    private fun loadProdutos() {
        context?.let { context ->
            produtos = produtosPk.map { pk -> DataSource.getInstance(context).getProduto(pk.pk) }.toMutableList()
            // An empty key list gives an empty list here, so a search with no product matches
            // shows the empty-state text instead of the list.
            if (produtos.isEmpty()) view!!.findViewById<TextView>(R.id.semProdutosTextView).show()
            else loadDataProdutos(context)
        }
    }

    private fun loadDataProdutos(context: Context) {
        // This offset goes to isAberto so opening hours are checked against the adjusted time; it
        // is computed once per list build, not once per tap.
        val diff = Util.getDiffTimeWithFuso(context)
        try {
            // The last argument is built index by index from produtos, so establishment i belongs
            // to product i.
            val produtoAdapter = CardapioItemAdapter(context, produtos, object : CardapioItemAdapter.OnItemClickListener {
                override fun onItemClicked(produto: Produto) {
                    var compras: CestaCompras? = null

                    // If the basket lookup throws CestaException, compras stays null and the
                    // product opens with no basket check.
                    try {
                        compras = CestaCompras.getInstance(context)
                    } catch (ignored: CestaException) {}

                    val estabelecimento = DataSource.getInstance(context).getEstabelecimento(produto.idEstabelecimento)
                    if (!estabelecimento.isAberto(diff)) AdapterUtil.openDialogEstabelecimentoFechado(context)
                    else {
                        // A cesta com itens de outro estabelecimento precisa ser descartada antes
                        if (compras != null && !compras.isEmpty()) {
                            val idEstabelecimentoCesta = compras.idEstabelecimento
                            if (idEstabelecimentoCesta != estabelecimento.idEstabelecimento) {
                                openDialogNovoEstabelecimento(produto, estabelecimento)
                                // Navigation waits for the dialog; redirectToProduto then runs
                                // from its discard button instead of here.
                                return
                            }
                        }
                        // Reached when the basket is missing, empty, or already from this
                        // establishment.
                        redirectToProduto(produto, estabelecimento)
                    }
                }
            }, produtos.map { produto -> DataSource.getInstance(context).getEstabelecimento(produto.idEstabelecimento) })
            view?.findViewById<RecyclerView>(R.id.listProdutos)?.adapter = produtoAdapter
            // setUpList already set a layout manager; this replaces it with a new one for the same
            // context.
            view?.findViewById<RecyclerView>(R.id.listProdutos)?.layoutManager = LinearLayoutManager(context)
        } catch (e: NullPointerException) {
            // A NullPointerException while building the adapter closes the whole activity instead
            // of leaving a partial list.
            requireActivity().finish()
        }
    }

    /**
     * Sends the establishment id, its closed flag and the product id to the menu destination; does
     * nothing if the host is not a MainControllerActivity.
     */
    private fun redirectToProduto(produto: Produto, estabelecimento: Estabelecimento) {
        (activity as? MainControllerActivity)?.let { main ->
            val bundle = Bundle()
            bundle.putInt("ESTABELECIMENTO_ID", estabelecimento.idEstabelecimento)
            bundle.putBoolean("ESTABELECIMENTO_FECHADO", estabelecimento.isFechado)
            bundle.putInt("PRODUTO_ID", produto._id)

            main.navigateInternalFragment(
                R.id.action_navigation_search_to_navigation_cardapio,
                bundle
            )
        }
    }

    /**
     * Descartar resets the basket and then navigates, while Manter only closes the dialog and
     * leaves the basket and the page unchanged. If the reset throws, the error dialog is shown and
     * navigation is skipped.
     */
    private fun openDialogNovoEstabelecimento(produto: Produto, estabelecimento: Estabelecimento) {
        val builder = AlertDialog.Builder(context!!)
            .setMessage(R.string.cesta_aberta)
            .setPositiveButton(R.string.descartar, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    try {
                        CestaCompras.getInstance(context).reset(context)
                        dialog.dismiss()
                        redirectToProduto(produto, estabelecimento)
                    } catch (e: CestaException) {
                        AdapterUtil.openDialogErro(context)
                    }
                }
            })
            .setNeutralButton(R.string.manter, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    dialog.dismiss()
                }
            })

        builder.show()
    }

    /**
     * Does nothing before the view exists; because this runs from onResume, the view has already
     * been inflated.
     */
    private fun setUpList() {
        view?.let { view ->
            view.findViewById<RecyclerView>(R.id.listProdutos).setHasFixedSize(true)
            val layoutManager = LinearLayoutManager(view.context)
            view.findViewById<RecyclerView>(R.id.listProdutos).layoutManager = layoutManager
        }
    }

    companion object {

        /**
         * Same as calling the constructor with the keys.
         */
        fun newInstance(produtosPk: List<EntidadePk>): ProdutosSearchResultFragment {
            return ProdutosSearchResultFragment(produtosPk)
        }
    }
}
