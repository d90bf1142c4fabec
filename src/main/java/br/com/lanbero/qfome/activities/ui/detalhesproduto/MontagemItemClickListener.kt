/*
 * Reacts to the minus and plus buttons of ingredient rows by changing each ItemIngrediente's
 * quantity. It keeps the fragment's itemProduto.ingredientesAdicionais list in step with those
 * quantities, then redraws the listaAdicionais list and asks the fragment to recompute the total
 * price. The fragment's itemProduto must be non-null whenever a quantity actually changes, because
 * both handlers dereference it with !!.
 */
package br.com.lanbero.qfome.activities.ui.detalhesproduto

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.adapters.cardapio.IngredienteQuantidadeItemAdapter
import br.com.lanbero.qfome.model.ItemIngrediente

class MontagemItemClickListener(
    private val view: View,
    private val ingredientesSecoes: List<ItemIngrediente>,
    private val subsecoesIngredientes: List<br.com.lanbero.qfome.model.secaoCardapio.SubSecaoIngrediente>,
    private val fragment: DetalhesProdutoFragment
) : IngredienteQuantidadeItemAdapter.OnItemClickListener {
    override fun onItemClickedMinus(itemIngrediente: ItemIngrediente) {
        // A click at zero does nothing, so quantities never go negative and no redraw or price
        // update happens.
        if (itemIngrediente.quantidade > 0) {
            itemIngrediente.decrementaQuantidade()

            // An ingredient leaves the added list exactly when its count reaches zero, e.g. 1 → 0
            // removes it.
            if (itemIngrediente.quantidade == 0)
                fragment.itemProduto!!.ingredientesAdicionais.remove(itemIngrediente)

            val listaAdicionais = view.findViewById<RecyclerView>(R.id.listaAdicionais)
            listaAdicionais.adapter?.notifyDataSetChanged()
            fragment.atualizaPrecoTotal()
        }
    }

    override fun onItemClickedPlus(itemIngrediente: ItemIngrediente) {

        // The product decides whether another unit is allowed, given this ingredient, the
        // ingredient list and the subsections; when the limit is reached, the click is ignored.
        if (!fragment.produto.atingiuMaximo(
                itemIngrediente,
                ingredientesSecoes,
                subsecoesIngredientes
            )
        ) {
            itemIngrediente.incrementaQuantidade()
            // The contains check keeps each ingredient in the list once, however many units it
            // has, e.g. the second plus on the same item only raises its quantity.
            if (!fragment.itemProduto!!.ingredientesAdicionais.contains(itemIngrediente))
                fragment.itemProduto!!.ingredientesAdicionais.add(itemIngrediente)

            val listaAdicionais = view.findViewById<RecyclerView>(R.id.listaAdicionais)
            listaAdicionais.adapter?.notifyDataSetChanged()

            fragment.atualizaPrecoTotal()
        }
    }
}
