/*
 * Handles the minus and plus buttons of an add-on ingredient row. It keeps each ingredient's
 * quantity between 0 and 10 and keeps the product's add-on list in step with that quantity. After
 * each accepted change it redraws only the touched row and has the fragment recompute the total
 * price.
 */
package br.com.lanbero.qfome.activities.ui.detalhesproduto

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.adapters.cardapio.IngredienteQuantidadeItemAdapter
import br.com.lanbero.qfome.model.ItemIngrediente

class IngredienteQuantidadeListener(
    private val view: View,
    private val fragment: DetalhesProdutoFragment
) : IngredienteQuantidadeItemAdapter.OnItemClickListener {

    override fun onItemClickedMinus(itemIngrediente: ItemIngrediente) {
        // Checked before decrementing: at 1 the ingredient is about to reach 0, so it leaves the
        // add-on list.
        if (itemIngrediente.quantidade == 1) {
            fragment.itemProduto?.ingredientesAdicionais?.remove(itemIngrediente)
        }
        if (itemIngrediente.quantidade > 0) {
            itemIngrediente.decrementaQuantidade()
            view
                    .findViewById<RecyclerView>(R.id.listaAdicionais)
                    .adapter
                    ?.notifyItemChanged(fragment.listIngredientes.indexOf(itemIngrediente))
            fragment.atualizaPrecoTotal()
        }
    }

    override fun onItemClickedPlus(itemIngrediente: ItemIngrediente) {
        // Added before incrementing, so the step from 0 to 1 puts it in the add-on list once,
        // while later steps leave the list alone.
        if (itemIngrediente.quantidade == 0) {
            fragment.itemProduto?.ingredientesAdicionais?.add(itemIngrediente)
        }
        if (itemIngrediente.quantidade < 10) {
            itemIngrediente.incrementaQuantidade()
            view
                    .findViewById<RecyclerView>(R.id.listaAdicionais)
                    .adapter
                    ?.notifyItemChanged(fragment.listIngredientes.indexOf(itemIngrediente))
            fragment.atualizaPrecoTotal()
        }
    }
}
