/*
 * Keeps a single size selected in the size/flavor list. On a click it clears the old size's
 * isSelecionado flag and lets the fragment apply the new size. Only the two affected rows are
 * redrawn, and their positions come from listTamanhos. The fragment then checks the pizza division
 * for this size, scrolls to the other-flavors section and recomputes the price.
 */
package br.com.lanbero.qfome.activities.ui.detalhesproduto

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.adapters.cardapio.TamanhoItemAdapter
import br.com.lanbero.qfome.model.produto.TamanhoProduto

class TamanhosItemClickListener(
    private val view: View,
    private val listTamanhos: List<TamanhoProduto>,
    private val fragment: DetalhesProdutoFragment
) : TamanhoItemAdapter.OnItemClickListener {
    override fun onItemClicked(tamanhoProduto: TamanhoProduto) {
        // Re-clicking the current size is ignored. itemProduto and its current tamanhoProduto must
        // be non-null, or the !! throws.
        if (!fragment.itemProduto?.tamanhoProduto?.equals(tamanhoProduto)!!) {

            if (fragment.itemProduto?.tamanhoProduto != null) {
                val listaTamanhoSabores = view.findViewById<RecyclerView>(R.id.listaTamanhoSabores)
                fragment.itemProduto?.tamanhoProduto!!.isSelecionado = false
                listaTamanhoSabores.adapter?.notifyItemChanged(
                    listTamanhos.indexOf(
                        fragment.itemProduto?.tamanhoProduto!!
                    )
                )
            }

            // This is called before the new row is redrawn and before verificaDivisaoPizza, so
            // both of those see the size after the fragment has applied it.
            fragment.escolheTamanho(tamanhoProduto)

            val listaTamanhoSabores = view.findViewById<RecyclerView>(R.id.listaTamanhoSabores)
            listaTamanhoSabores.adapter?.notifyItemChanged(listTamanhos.indexOf(tamanhoProduto))

            fragment.verificaDivisaoPizza(tamanhoProduto)

            val layout = view.findViewById<ConstraintLayout>(R.id.outrosSaboresOpcao)
            fragment.scrollToView(layout)
            // Price is recomputed last, after the division check, so it reflects the new size.
            fragment.atualizaPrecoTotal()
        }
    }
}
