/*
 * Makes ingredient options behave as a single choice, so the product's add-on list holds at most
 * one selected ingredient. Clicking another option swaps it in. Each change zeroes the old choice,
 * sets the new one to quantity 1, redraws both affected rows, recomputes the total price and
 * scrolls the fragment to the observation section.
 */
package br.com.lanbero.qfome.activities.ui.detalhesproduto

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.adapters.cardapio.OpcaoDescricaoItemAdapter
import br.com.lanbero.qfome.model.ItemIngrediente

class OpcaoIngredienteClickListener(
    private val view: View,
    private val fragment: DetalhesProdutoFragment
) : OpcaoDescricaoItemAdapter.OnItemClickListener<ItemIngrediente> {

    override fun onItemClicked(opcao: ItemIngrediente) {
        // When something is already chosen, it is read as the first add-on. Clicking that same
        // option again changes nothing.
        if (fragment.itemProduto!!.hasIngredientesAdicionais()) {
            // Single choice: swap the previously selected ingredient for the new one
            val ingrediente = fragment.itemProduto!!.ingredientesAdicionais.first()
            if (ingrediente != opcao) {
                ingrediente.quantidade = 0
                view
                        .findViewById<RecyclerView>(R.id.listaAdicionais)
                        .adapter
                        ?.notifyItemChanged(fragment.listIngredientes.indexOf(ingrediente))

                opcao.quantidade = 1
                // Removing before adding keeps the list at one entry, so the next click again
                // finds the current choice with first().
                fragment.itemProduto!!.ingredientesAdicionais.remove(ingrediente)
                fragment.itemProduto!!.ingredientesAdicionais.add(opcao)
                view
                        .findViewById<RecyclerView>(R.id.listaAdicionais)
                        .adapter
                        ?.notifyItemChanged(fragment.listIngredientes.indexOf(opcao))

                fragment.atualizaPrecoTotal()
                fragment.scrollToView(view.findViewById<ConstraintLayout>(R.id.observacaoLayout))
            }
        } else {
            // Nothing is chosen yet, so the clicked option becomes the only add-on.
            opcao.quantidade = 1
            fragment.itemProduto!!.ingredientesAdicionais.add(opcao)
            view
                    .findViewById<RecyclerView>(R.id.listaAdicionais)
                    .adapter
                    ?.notifyItemChanged(fragment.listIngredientes.indexOf(opcao))

            fragment.atualizaPrecoTotal()
            fragment.scrollToView(view.findViewById<ConstraintLayout>(R.id.observacaoLayout))
        }
    }
}
