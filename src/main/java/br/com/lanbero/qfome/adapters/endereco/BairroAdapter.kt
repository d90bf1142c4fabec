/*
 * Shows a list of Bairro entries in a RecyclerView, one row per entry, and passes a tapped entry
 * to an optional listener. onCreateViewHolder inflates each row, and onBindViewHolder hands the
 * entry at that position to ViewHolder.bindView, which sets the name and the click handler.
 */
package br.com.lanbero.qfome.adapters.endereco

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.model.endereco.Bairro

class BairroAdapter(
    private val context: Context,
    private val bairros: List<Bairro>,
    private val onItemClickListener: OnItemClickListener?
) : RecyclerView.Adapter<BairroAdapter.ViewHolder>() {
    interface OnItemClickListener {
        fun onItemClicked(bairro: Bairro)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindView(bairro: Bairro, context: Context, onItemClickListener: OnItemClickListener?) {
            itemView.findViewById<TextView>(R.id.nome).text = bairro.nome
            // The click handler is replaced on every bind, so a recycled row reports the entry it
            // shows now. With a null listener a tap does nothing.
            itemView.findViewById<ConstraintLayout>(R.id.opcao)
                .setOnClickListener { onItemClickListener?.onItemClicked(bairro) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_bairro_row, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindView(bairros[position], context, onItemClickListener)
    }

    override fun getItemCount(): Int {
        return bairros.size
    }
}
