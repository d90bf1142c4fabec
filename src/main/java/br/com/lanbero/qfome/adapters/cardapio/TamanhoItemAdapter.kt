/*
 * Displays a list of TamanhoProduto entries as selectable rows, one per list position, with
 * getItemCount returning the list size. onCreateViewHolder inflates item_opcao_produto_row, and
 * onBindViewHolder hands the entry at that position and the optional listener to
 * ViewHolder.bindView. bindView fills in the title and price, sets the check icon from
 * isSelecionado, and forwards row taps. The adapter never changes selection itself: the caller
 * must update isSelecionado in the list and rebind rows before the icon changes.
 */
package br.com.lanbero.qfome.adapters.cardapio

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.extension.invisible
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.model.produto.TamanhoProduto
import kotlinx.android.synthetic.main.item_opcao_produto_row.view.*

class TamanhoItemAdapter(
    private val context: Context,
    private val tamanhos: List<TamanhoProduto>,
    private val onItemClickListener: OnItemClickListener?

) : RecyclerView.Adapter<TamanhoItemAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindView(tamanhos[position], onItemClickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing parent with attachToRoot false applies the parent's layout params without
        // attaching the view, since RecyclerView attaches it itself.
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_opcao_produto_row, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return tamanhos.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindView(tamanhoProduto: TamanhoProduto, onItemClickListener: OnItemClickListener?) {

            itemView.tituloOpcao.text = tamanhoProduto.tamanho
            itemView.precoOpcao.text = tamanhoProduto.precoString

            // Both branches set the icon state because holders are recycled; without the else, a
            // row reused from a selected size would keep its check icon.
            if (tamanhoProduto.isSelecionado) {
                itemView.iconChecked.show()
            } else {
                itemView.iconChecked.invisible()
            }

            // The click handler is replaced on every bind so a recycled row reports its current
            // entry; with a null listener a tap does nothing.
            itemView.itemOpcao.setOnClickListener {
                onItemClickListener?.onItemClicked(tamanhoProduto)
            }

        }

    }

    //Listener
    interface OnItemClickListener {
        fun onItemClicked(tamanhoProduto: TamanhoProduto)
    }
}
