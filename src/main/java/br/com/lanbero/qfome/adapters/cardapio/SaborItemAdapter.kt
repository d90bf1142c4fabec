/*
 * Shows a list of SaborProduto in a RecyclerView with a single row layout and holder type. Each
 * bind fills the title and price string, shows or hides the check icon from the flavor's selected
 * flag, and wires a row click that sends that flavor to the optional listener.
 */
package br.com.lanbero.qfome.adapters.cardapio

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.extension.invisible
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.model.produto.SaborProduto

class SaborItemAdapter(private val context: Context,
                       private val sabores: List<SaborProduto>,
                       private val onItemClickListener: OnItemClickListener?
)
    : RecyclerView.Adapter<SaborItemAdapter.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClicked(saborProduto: SaborProduto);
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The position indexes sabores directly, and the same listener is passed to every row.
        holder.bindView(sabores[position], onItemClickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context)
                .inflate(R.layout.item_opcao_produto_row, parent, false)

        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindView(saborProduto: SaborProduto, onItemClickListener: OnItemClickListener?) {

            itemView.findViewById<TextView>(R.id.tituloOpcao).text = saborProduto.titulo
            itemView.findViewById<TextView>(R.id.precoOpcao).text = saborProduto.precoString

            // Both branches set the icon, because a recycled row may still show the previous
            // flavor's state.
            if (saborProduto.selecionado) {
                itemView.findViewById<View>(R.id.iconChecked).show()
            } else {
                itemView.findViewById<View>(R.id.iconChecked).invisible()
            }

            // The click handler is replaced on each bind so it reports the current flavor; with a
            // null listener the click does nothing.
            itemView.findViewById<ConstraintLayout>(R.id.itemOpcao).setOnClickListener {
                onItemClickListener?.onItemClicked(saborProduto)
            }
        }
    }

    /**
     * One row per flavor.
     */
    override fun getItemCount(): Int {
        return sabores.size
    }
}
