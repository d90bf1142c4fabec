/*
 * Renders cart items as rows from item_carrinho_revisao, showing title, price, quantity, and, when
 * present, the note and flavours. The listener decides the row mode: with one, plus and minus
 * controls are shown and report the item; with null, a read-only quantity group is shown instead.
 * The adapter never changes quantities itself; the listener handles that, and the list must be
 * updated and rebound before new values appear.
 */
package br.com.lanbero.qfome.adapters.carrinho

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.extension.invisible
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.model.produto.ItemProduto
import kotlinx.android.synthetic.main.item_carrinho_revisao.view.*

class CarrinhoItemAdapter(
    private val context: Context,
    private val itens: List<ItemProduto>,
    private val onItemClickListener: OnItemClickListener?

) : RecyclerView.Adapter<CarrinhoItemAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindView(itens[position], onItemClickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_carrinho_revisao, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return itens.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindView(item: ItemProduto, onItemClickListener: OnItemClickListener?) {

            itemView.tituloPrincipal.text = item.tituloPrincipal
            itemView.preco.text = item.precoString
            // Both quantity views get the value on every bind, whichever quantity group is made
            // visible below.
            itemView.quantidade.text = item.quantidade.toString()
            itemView.quantidade2.text = item.quantidade.toString()

            // isNotBlank hides the note for an empty or whitespace-only description, while the
            // flavour check below uses isNotEmpty, so flavours made only of spaces are still
            // shown.
            if (item.descricao.isNotBlank()) {
                itemView.observacao.show()
                itemView.observacao.text = item.descricao
            } else {
                itemView.observacao.hide()
            }

            if (item.sabores.isNotEmpty()) {
                itemView.saboresIngredientes.show()
                itemView.saboresIngredientes.text = item.sabores
            } else {
                itemView.saboresIngredientes.hide()
            }

            // The plus button is made invisible only when the quantity is exactly 10; the else
            // branch restores it on recycled rows.
            if (item.quantidade == 10) {
                itemView.aumentaBt.invisible()
            } else {
                itemView.aumentaBt.show()
            }

            // A null listener selects read-only mode, in which no click handlers are set. With a
            // listener, the handlers are reattached on every bind so recycled rows report their
            // current item.
            if (onItemClickListener == null) {
                itemView.groupQuantidadeItemAtivo.hide()
                itemView.groupQuantidadeItemInativo.show()
            } else {
                itemView.groupQuantidadeItemAtivo.show()
                itemView.groupQuantidadeItemInativo.hide()

                itemView.aumentaBt.setOnClickListener {
                    onItemClickListener.onItemClickedPlus(item)
                }

                itemView.diminuiBt.setOnClickListener {
                    onItemClickListener.onItemClickedMinus(item)
                }
            }


        }

    }

    //Listener
    interface OnItemClickListener {
        fun onItemClickedPlus(itemProduto: ItemProduto)
        fun onItemClickedMinus(itemProduto: ItemProduto)
    }
}
