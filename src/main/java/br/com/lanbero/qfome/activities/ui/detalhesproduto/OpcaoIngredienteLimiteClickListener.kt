/*
 * Lets the user toggle ingredient options on and off, with at most maxQtd selections. Selecting
 * sets quantity 1 and adds the option to the product's add-ons, and deselecting sets 0 and removes
 * it. When the count reaches the limit, the adapter's escondeOpcoes flag is set after 100 ms to
 * hide the unselected options. Removing a selection clears the flag again.
 */
package br.com.lanbero.qfome.activities.ui.detalhesproduto

import androidx.recyclerview.widget.RecyclerView
import android.view.View
import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.adapters.cardapio.OpcaoDescricaoItemAdapter
import br.com.lanbero.qfome.model.ItemIngrediente

class OpcaoIngredienteLimiteClickListener(
    private val view: View,
    private val maxQtd: Int?,
    private val fragment: DetalhesProdutoFragment
) : OpcaoDescricaoItemAdapter.OnItemClickListener<ItemIngrediente> {

    override fun onItemClicked(opcao: ItemIngrediente) {
        // A click on a selected option always deselects it, whatever the count.
        if (fragment.itemProduto!!.ingredientesAdicionais.contains(opcao)) {
            opcao.quantidade = 0
            fragment.itemProduto!!.ingredientesAdicionais.remove(opcao)
            view
                    .findViewById<RecyclerView>(R.id.listaAdicionais)
                    .adapter
                    ?.notifyItemChanged(fragment.listIngredientes.indexOf(opcao))

            // Below the limit again: show the unselected options
            view.findViewById<RecyclerView>(R.id.listaAdicionais).postDelayed({
                (view.findViewById<RecyclerView>(R.id.listaAdicionais)!!.adapter as OpcaoDescricaoItemAdapter<*>).escondeOpcoes = false
                view.findViewById<RecyclerView>(R.id.listaAdicionais)?.adapter?.notifyDataSetChanged()
            }, 100)

            fragment.atualizaPrecoTotal()
        } else if (fragment.itemProduto!!.ingredientesAdicionais.size < maxQtd!!) {
            opcao.quantidade = 1
            fragment.itemProduto!!.ingredientesAdicionais.add(opcao)
            view
                    .findViewById<RecyclerView>(R.id.listaAdicionais)
                    .adapter
                    ?.notifyItemChanged(fragment.listIngredientes.indexOf(opcao))

            // Limit reached: hide the unselected options
            if (fragment.itemProduto!!.ingredientesAdicionais.size == maxQtd) {
                view.findViewById<RecyclerView>(R.id.listaAdicionais).postDelayed({
                    (view.findViewById<RecyclerView>(R.id.listaAdicionais)!!.adapter as OpcaoDescricaoItemAdapter<*>).escondeOpcoes = true
                    view.findViewById<RecyclerView>(R.id.listaAdicionais)?.adapter?.notifyDataSetChanged()
                }, 100)
            }
            fragment.atualizaPrecoTotal()
        }
    }
}
