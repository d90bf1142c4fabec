/*
 * Lists an order's items as rows that show each item's tituloPrincipal and, unless showQuantidade
 * is false, its quantity. PedidoItemAdapter creates one instance per order row and relies on the
 * default, so quantities appear there. The flag applies to every row of a given instance.
 */
package br.com.lanbero.qfome.adapters.pedido

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.model.produto.ItemProduto
import kotlinx.android.synthetic.main.item_pedido_itens_row.view.*

class PedidoItensCarrinhoAdapter(
        private val context: Context,
        private val itens: List<ItemProduto>,
        private val showQuantidade: Boolean = true
): RecyclerView.Adapter<PedidoItensCarrinhoAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) =
            holder.bindView(itens[position], showQuantidade)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_pedido_itens_row, parent, false))

    override fun getItemCount() =
            itens.size

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        fun bindView(itemProduto: ItemProduto, showQuantidade: Boolean) {
            itemView.tituloPrincipal.text = itemProduto.tituloPrincipal

            // The quantity and view16 are shown or hidden together. Both branches set visibility
            // explicitly because a recycled row keeps whatever state it had last.
            if (showQuantidade) {
                itemView.quantidade.text = itemProduto.quantidade.toString()
                itemView.quantidade.show()
                itemView.view16.show()
            } else {
                itemView.quantidade.hide()
                itemView.view16.hide()
            }
        }
    }
}
