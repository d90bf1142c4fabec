/*
 * Lists every FormaPagamentoEnum in formasPagamento as a row with its name and icon, inflated from
 * item_cartao_entrega_row. onBindViewHolder hands the value at each position, the context and the
 * optional listener to ViewHolder.bindView, which reports the tapped value to the listener.
 */
package br.com.lanbero.qfome.adapters.cardapio.bottomsheet

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.model.pedido.FormaPagamentoEnum
import kotlinx.android.synthetic.main.item_cartao_entrega_row.view.*

class CartaoEntregaAdapter(
    private val context: Context,
    private val formasPagamento: List<FormaPagamentoEnum>,
    private val onItemClickListener: OnItemClickListener?

) : RecyclerView.Adapter<CartaoEntregaAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // The context is passed in because ViewHolder is a nested class, not an inner one, and
        // cannot read the adapter's context field.
        holder.bindView(formasPagamento[position], context, onItemClickListener)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val itemView = LayoutInflater.from(context).inflate(R.layout.item_cartao_entrega_row, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {

        return formasPagamento.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindView(formaPagamento: FormaPagamentoEnum, context: Context, onItemClickListener: OnItemClickListener?) {

            itemView.tituloBandeira.text = formaPagamento.nome
            // getIconDrawable maps the value to a drawable resource id, which
            // context.getDrawable(Int) then resolves; that overload needs API 21 or later.
            itemView.iconBandeira.setImageDrawable(context.getDrawable(FormaPagamentoEnum.getIconDrawable(formaPagamento)))
            // Set on each bind so a recycled row reports the payment value it now shows; a null
            // listener makes the tap a no-op.
            itemView.opcao.setOnClickListener {
                onItemClickListener?.onItemClicked(formaPagamento)
            }

        }

    }

    //Listener
    interface OnItemClickListener {
        fun onItemClicked(formaPagamento: FormaPagamentoEnum)
    }
}
