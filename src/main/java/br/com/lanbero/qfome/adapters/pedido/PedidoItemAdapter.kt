/*
 * Lists orders as rows showing the establishment's name and logo, the order id, a relative date,
 * the total and a preview of some of the order's items. Each bind looks up the establishment in
 * the DataSource singleton by the order's idEstabelecimento. It also builds a fresh nested
 * PedidoItensCarrinhoAdapter for the item preview. Taps on a row's details button go to the
 * optional listener, and when that listener is null the button does nothing.
 */
package br.com.lanbero.qfome.adapters.pedido

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.database.DataSource
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.model.pedido.Pedido
import br.com.lanbero.qfome.services.ImageService
import br.com.lanbero.qfome.util.Util
import kotlinx.android.synthetic.main.item_pedido_row.view.*

class PedidoItemAdapter(
        private val context: Context,
        private val pedidos: List<Pedido>,
        private val onItemClickListener: OnItemClickListener?
) : RecyclerView.Adapter<PedidoItemAdapter.ViewHolder>() {

    // Hands the listener to the holder so it can be attached to the button together with the order
    // being shown.
    override fun onBindViewHolder(holder: ViewHolder, position: Int) =
            holder.bindView(pedidos[position], onItemClickListener)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_pedido_row, parent, false))

    override fun getItemCount() =
            pedidos.size

    // Nested rather than inner, so the holder keeps no reference to the adapter and gets
    // everything it needs through bindView's arguments.
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        fun bindView(pedido: Pedido, onItemClickListener: OnItemClickListener?) {
            // If the establishment lookup throws (not stored on this device), the name and logo are
            // cleared, as the row may show another order's, and the rest of the row is still bound.
            try {
                val estabelecimento = DataSource.getInstance(itemView.context).getEstabelecimento(pedido.idEstabelecimento)
                itemView.nomeEstabelecimento.text = estabelecimento.nome

                ImageService.loadImageFromURL(
                        url = estabelecimento.urlLogo, into = itemView.iconEstabelecimento)

            } catch (e: Exception) {
                itemView.nomeEstabelecimento.text = ""
                itemView.iconEstabelecimento.setImageDrawable(null)
            }

            itemView.idPedido.text = "ID do pedido: ${pedido.id}"
            itemView.dataPedido.text = Util.getDataDiferenca(pedido.data)
            itemView.valorTotalPedido.text = "Total ${pedido.valorTotalString}"
            // With more than three items, the label counts the items left out of the preview: with
            // 5 items, 2 are listed and the label reads "+ 3 itens".
            if (pedido.itens.size > 3) {
                itemView.outrosItens.show()
                itemView.outrosItens.text = "+ ${pedido.itens.size - 2} itens"
            } else {
                itemView.outrosItens.hide()
            }

            // An order with three or fewer items shows all of them; with four or more, only the
            // first two are shown, next to the label set above.
            val itens = when {
                pedido.itens.size > 3 -> pedido.itens.subList(0, 2)
                pedido.itens.size == 3 -> pedido.itens
                else -> pedido.itens
            }

            // A new layout manager and adapter are set on every bind, so the nested list never
            // keeps items from the order this row showed before.
            itemView.listaItens.layoutManager = LinearLayoutManager(itemView.context)
            itemView.listaItens.adapter = PedidoItensCarrinhoAdapter(itemView.context, itens)

            // The listener is replaced on each bind, so a recycled row reports the order it
            // currently displays.
            itemView.detalhesBt.setOnClickListener {
                onItemClickListener?.onItemClicked(pedido)
            }

        }
    }

    interface OnItemClickListener {
        fun onItemClicked(pedido: Pedido)
    }
}
