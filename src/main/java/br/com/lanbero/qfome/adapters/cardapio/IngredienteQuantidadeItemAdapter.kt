/*
 * A RecyclerView adapter that lists ingredient items with a quantity, each row showing a title, an
 * optional price, the count and plus and minus buttons. onCreateViewHolder inflates the row
 * layout, and onBindViewHolder passes the item at that position, with the adapter-wide
 * showPricePlus flag and listener, to ViewHolder.bindView, which fills in every view. Button taps
 * do not change the quantity here; they only hand the item to OnItemClickListener, so the count on
 * screen changes only when the row is bound again.
 */
package br.com.lanbero.qfome.adapters.cardapio

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.extension.invisible
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.model.ItemIngrediente

/**
 * The listener is nullable; when it is null, the plus and minus buttons still appear but tapping
 * them does nothing.
 */
class IngredienteQuantidadeItemAdapter(private val context: Context, private val ingredientes: List<ItemIngrediente>, private val showPricePlus: Boolean,private val onItemClickListener: OnItemClickListener?) : RecyclerView.Adapter<IngredienteQuantidadeItemAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item: ItemIngrediente = ingredientes[position]
        holder.bindView(item, showPricePlus, onItemClickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView: View = LayoutInflater.from(context).inflate(R.layout.item_ingrediente_quantidade_row, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return ingredientes.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Each view whose visibility depends on the item is set in both branches, because a
         * recycled row otherwise keeps whatever state its previous item left on it.
         */
        fun bindView(item: ItemIngrediente, showPricePlus:Boolean, onItemClickListener: OnItemClickListener?) {
            itemView.findViewById<TextView>(R.id.tituloIngrediente).text = item.ingrediente.titulo
            // A price of zero or below hides the price view. Above zero, showPricePlus picks "+ "
            // followed by precoString rather than precoString alone.
            if (item.ingrediente.preco > 0.00) {
                if (showPricePlus) {
                    itemView.findViewById<TextView>(R.id.precoIngrediente).text = "+ ${item.ingrediente.precoString}"
                } else {
                    itemView.findViewById<TextView>(R.id.precoIngrediente).text = item.ingrediente.precoString
                }
                itemView.findViewById<TextView>(R.id.precoIngrediente).show()

            } else {
                itemView.findViewById<TextView>(R.id.precoIngrediente).hide()

            }
            itemView.findViewById<TextView>(R.id.quantidadeIngrediente).text = item.quantidade.toString()

            // For example, quantity 0 shows only the plus button, 3 shows plus, minus and the
            // count, and 10 or more hides plus after showing it, so the row offers no further
            // increase.
            if (item.quantidade > 0) {
                itemView.findViewById<ImageButton>(R.id.aumentaBt).show()
                itemView.findViewById<ImageButton>(R.id.diminuiBt).show()
                itemView.findViewById<TextView>(R.id.quantidadeIngrediente).show()
                if (item.quantidade >= 10) {
                    itemView.findViewById<ImageButton>(R.id.aumentaBt).invisible()
                }
            } else {
                itemView.findViewById<ImageButton>(R.id.aumentaBt).show()
                itemView.findViewById<ImageButton>(R.id.diminuiBt).invisible()
                itemView.findViewById<TextView>(R.id.quantidadeIngrediente).invisible()
            }

            // The click handlers are set again on every bind so they capture the item now shown in
            // this row, not one from an earlier bind of the recycled view.
            itemView.findViewById<ImageButton>(R.id.aumentaBt).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                     onItemClickListener?.onItemClickedPlus(item)
                }
            })

            itemView.findViewById<ImageButton>(R.id.diminuiBt).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                     onItemClickListener?.onItemClickedMinus(item)
                }
            })
        }
    }


    interface OnItemClickListener{
        fun onItemClickedPlus(itemIngrediente:ItemIngrediente)
        fun onItemClickedMinus(itemIngrediente:ItemIngrediente)
    }

}
