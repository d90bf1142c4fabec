/*
 * Renders the items of a single promotion as rows of item_promocao_itens_row, each showing the
 * titulo() of a ProdutoPromocao. PromocaoItemAdapter creates one of these for each bound promotion
 * row. The list is fixed at construction, and the rows have no click handling.
 */
package br.com.lanbero.qfome.adapters.promocao

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.model.promocao.ProdutoPromocao
import kotlinx.android.synthetic.main.item_promocao_itens_row.view.*

class PromocaoItensProdutoAdapter(
    private val context: Context,
    private val itens: List<ProdutoPromocao>
) : RecyclerView.Adapter<PromocaoItensProdutoAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindView(itens[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(context).inflate(R.layout.item_promocao_itens_row, parent, false)
        )
    }

    // The count follows the list given at construction, so an empty list produces no rows.
    override fun getItemCount(): Int {
        return itens.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindView(promocao: ProdutoPromocao) {
            itemView.tituloPrincipal.text = promocao.titulo()
        }
    }
}
