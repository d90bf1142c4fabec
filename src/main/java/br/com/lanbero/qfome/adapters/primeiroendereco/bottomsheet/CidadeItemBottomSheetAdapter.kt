/*
 * Shows a list of cities in a RecyclerView bottom sheet, each row displaying a city's cidadeUF and
 * reporting taps through the callback given to the constructor. onCreateViewHolder inflates
 * item_cidade_row, and onBindViewHolder passes the city at that position, together with the
 * callback, to ViewHolder.bindView. setData swaps in a whole new list.
 */
package br.com.lanbero.qfome.adapters.primeiroendereco.bottomsheet

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.model.endereco.Cidade
import kotlinx.android.synthetic.main.item_cidade_row.view.*

class CidadeItemBottomSheetAdapter(
    private val context: Context,
    private var cidades: List<Cidade>,
    private val onItemClick: ((cidade: Cidade) -> Unit)
) : RecyclerView.Adapter<CidadeItemBottomSheetAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindView(cidades[position], onItemClick)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(context).inflate(R.layout.item_cidade_row, parent, false)
        )
    }

    override fun getItemCount(): Int = cidades.size

    // Only the list reference is replaced. notifyDataSetChanged then rebinds every visible row,
    // because no per-item changes are computed.
    fun setData(cidades: List<Cidade>) {
        this.cidades = cidades
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindView(cidade: Cidade, onItemClick: ((cidade: Cidade) -> Unit)) {
            itemView.cidade.text = cidade.cidadeUF

            // The listener is set again on each bind, so a recycled row reports the city it
            // currently shows, not one it showed before.
            itemView.item.setOnClickListener {
                onItemClick(cidade)
            }
        }
    }

}
