/*
 * Keeps a single flavor selected in the size/flavor list. On a click it clears the old flavor's
 * selecionado flag, sets the new one and stores it on the fragment's itemProduto. Only the two
 * affected rows are redrawn, and their positions are looked up in listSabores. It then scrolls to
 * the other-flavors section and recomputes the price.
 */
package br.com.lanbero.qfome.activities.ui.detalhesproduto

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.adapters.cardapio.SaborItemAdapter
import br.com.lanbero.qfome.model.produto.SaborProduto

class SaboresItemClickListener(
    private val view: View,
    private val listSabores: List<SaborProduto>,
    private val fragment: DetalhesProdutoFragment
) : SaborItemAdapter.OnItemClickListener {
    override fun onItemClicked(saborProduto: SaborProduto) {
        // Clicking the flavor that is already chosen does nothing. This line needs itemProduto and
        // its current flavor to be non-null, or the !! throws.
        if (!fragment.itemProduto?.saborProduto?.equals(saborProduto)!!) {

            if (fragment.itemProduto?.saborProduto != null) {
                val listaTamanhoSabores = view.findViewById<RecyclerView>(R.id.listaTamanhoSabores)
                fragment.itemProduto?.saborProduto!!.selecionado = false
                // indexOf uses equality, so the row that refreshes is the first entry in
                // listSabores equal to the old flavor.
                listaTamanhoSabores.adapter?.notifyItemChanged(
                    listSabores.indexOf(
                        fragment.itemProduto?.saborProduto!!
                    )
                )
            }

            // The flag is set before the adapter is notified, so the redrawn row shows as
            // selected.
            saborProduto.selecionado = true
            fragment.itemProduto?.saborProduto = saborProduto

            val listaTamanhoSabores = view.findViewById<RecyclerView>(R.id.listaTamanhoSabores)
            listaTamanhoSabores.adapter?.notifyItemChanged(listSabores.indexOf(saborProduto))

            val layout = view.findViewById<ConstraintLayout>(R.id.outrosSaboresOpcao)
            fragment.scrollToView(layout)
            fragment.atualizaPrecoTotal()
        }
    }
}
