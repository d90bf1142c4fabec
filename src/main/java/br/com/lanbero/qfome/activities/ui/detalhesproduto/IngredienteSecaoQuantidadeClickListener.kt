/*
 * Handles minus and plus on ingredient rows in a section whose limit is judged against the
 * fragment's ingredienteConfig. Quantity and add-on membership move together: reaching 0 removes
 * the ingredient, and any increment makes sure it is listed exactly once. Each accepted click
 * redraws the whole list rather than one row, then recomputes the total price.
 */
package br.com.lanbero.qfome.activities.ui.detalhesproduto

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.adapters.cardapio.IngredienteQuantidadeItemAdapter
import br.com.lanbero.qfome.model.ItemIngrediente
import br.com.lanbero.qfome.services.atingiuMaximo

class IngredienteSecaoQuantidadeClickListener(
    private val view: View,
    private val ingredientesSecoes: List<ItemIngrediente>,
    private val fragment: DetalhesProdutoFragment
) : IngredienteQuantidadeItemAdapter.OnItemClickListener {

    override fun onItemClickedMinus(itemIngrediente: ItemIngrediente) {
        if (itemIngrediente.quantidade > 0) {
            itemIngrediente.decrementaQuantidade()
            // Checked after decrementing, so only the step from 1 to 0 drops the ingredient.
            if (itemIngrediente.quantidade == 0) {
                fragment.itemProduto!!.ingredientesAdicionais.remove(itemIngrediente)
            }

            view.findViewById<RecyclerView>(R.id.listaAdicionais).adapter?.notifyDataSetChanged()
            fragment.atualizaPrecoTotal()
        }
    }

    override fun onItemClickedPlus(itemIngrediente: ItemIngrediente) {
        // atingiuMaximo weighs this item against all of the section's items. When it returns true,
        // the click does nothing.
        if (!atingiuMaximo(itemIngrediente, ingredientesSecoes, fragment.ingredienteConfig!!)) {
            itemIngrediente.incrementaQuantidade()
            if (!fragment.itemProduto!!.ingredientesAdicionais.contains(itemIngrediente)) {
                fragment.itemProduto!!.ingredientesAdicionais.add(itemIngrediente)
            }

            view.findViewById<RecyclerView>(R.id.listaAdicionais).adapter?.notifyDataSetChanged()
            fragment.atualizaPrecoTotal()
        }
    }
}
