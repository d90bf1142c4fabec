/*
 * Lists Estabelecimento entries in a RecyclerView and adds one footer row after the last entry.
 * getItemCount reports one more than the list size, and getItemViewType marks the position equal
 * to that size as the footer. For that position onCreateViewHolder inflates a divider layout, and
 * for every other position it inflates the full row layout. Each row's ViewHolder fills the row
 * from its entry and the time offset that Util returns. A tap on a row goes to the optional
 * listener.
 */
package br.com.lanbero.qfome.adapters.estabelecimento

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.extension.invisible
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.model.Estabelecimento
import br.com.lanbero.qfome.model.pedido.FormaPagamentoEnum
import br.com.lanbero.qfome.services.ImageService
import br.com.lanbero.qfome.util.Util

import com.nostra13.universalimageloader.core.ImageLoader

class EstabelecimentoAdapter(
    private val context: Context,
    private val estabelecimentos: List<Estabelecimento>,
    private val onItemClickListener: OnItemClickListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * As a fun interface, callers can pass a Kotlin lambda as the listener.
     */
    fun interface OnItemClickListener {
        fun onItemClicked(estabelecimento: Estabelecimento)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        // Any type other than VIEW_TYPE gets the footer layout, and getItemViewType gives
        // FOOTER_TYPE only at the position just past the last entry.
        if (viewType != VIEW_TYPE) {
            val view = LayoutInflater.from(context).inflate(R.layout.item_divider, parent, false)
            viewHolder = FooterHolder(view)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.item_estabelecimento_row, parent, false)
            viewHolder = ViewHolder(view)
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The holder's class chooses the bind. The footer position is never used to index
        // estabelecimentos, because the list has no element there.
        if (holder is FooterHolder) {
            holder.bindView()
        } else if (holder is ViewHolder) {
            holder.bindView(estabelecimentos[position], context, onItemClickListener)
        }
    }

    // The last position holds the footer
    override fun getItemViewType(position: Int): Int {
        // With 3 entries, positions 0 to 2 are rows and position 3 is the footer. An empty list
        // gives a single footer row at position 0.
        return if (position == estabelecimentos.size) FOOTER_TYPE else VIEW_TYPE
    }

    override fun getItemCount(): Int {
        // The extra slot is the footer and must stay in step with getItemViewType.
        return estabelecimentos.size + 1
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var mImageLoader: ImageLoader? = null
        // The row's constraints as the layout has them, put back first on every bind: a recycled
        // row may keep the card icon's anchor of a row with no delivery info.
        private val constraintsLayout = ConstraintSet().apply { clone(itemView.findViewById<ConstraintLayout>(R.id.itemEstabelecimento)) }

        fun bindView(
            estabelecimento: Estabelecimento,
            context: Context,
            onItemClickListener: OnItemClickListener?
        ) {
            constraintsLayout.applyTo(itemView.findViewById(R.id.itemEstabelecimento))
            // One offset feeds both the status text and the open check, so both agree within a
            // bind.
            val diffTime = Util.getDiffTimeWithFuso(context)
            itemView.findViewById<TextView>(R.id.tvName).text = estabelecimento.nome
            itemView.findViewById<TextView>(R.id.statusTv).text = estabelecimento.getStatusHorario(diffTime)
            // Each branch sets both the rating text and the star, so a recycled row keeps nothing
            // from its previous entry.
            if (estabelecimento.isNovo) {
                itemView.findViewById<TextView>(R.id.tvTextRating).setText(R.string.novo)
                itemView.findViewById<ImageView>(R.id.ivIconStar).invisible()
            } else {
                itemView.findViewById<TextView>(R.id.tvTextRating).text = estabelecimento.avaliacaoMedia
                itemView.findViewById<ImageView>(R.id.ivIconStar).show()
            }
            if (estabelecimento.hasCategoriaPrincipal()) {
                itemView.findViewById<TextView>(R.id.categoryTv).text = estabelecimento.categoriaPrincipal
            } else {
                // Entries without a main category show "Lanches".
                itemView.findViewById<TextView>(R.id.categoryTv).text = "Lanches"
            }
            // Closed entries get gray status text and the closed overlay. Open entries get green
            // text with the overlay hidden, and both branches set the color because rows are
            // reused.
            if (!estabelecimento.isAberto(diffTime)) {
                itemView.findViewById<ConstraintLayout>(R.id.itemEstabelecimento).findViewById<TextView>(R.id.statusTv)
                    .setTextColor(context.resources.getColor(R.color.gray))
                itemView.findViewById<ConstraintLayout>(R.id.viewFechado).show()
            } else {
                itemView.findViewById<ConstraintLayout>(R.id.viewFechado).hide()
                itemView.findViewById<TextView>(R.id.statusTv).setTextColor(context.resources.getColor(R.color.green_money))
            }
            // Delivery time above zero and free delivery give four cases. When both hold, the text
            // is the time string followed by " | Entrega grátis". When only one holds, the text
            // shows just that part. When neither holds, the text and time icon are hidden and the
            // card icon moves.
            if (estabelecimento.tempoEntrega > 0 && estabelecimento.entregaGratis()) {
                itemView.findViewById<TextView>(R.id.tvTimeDelivery).show()
                itemView.findViewById<ImageView>(R.id.iconTime).show()
                itemView.findViewById<TextView>(R.id.tvTimeDelivery).text =
                    estabelecimento.tempoEntregaStr + " | " + "Entrega grátis"
            } else if (estabelecimento.tempoEntrega > 0) {
                itemView.findViewById<TextView>(R.id.tvTimeDelivery).show()
                itemView.findViewById<ImageView>(R.id.iconTime).show()
                itemView.findViewById<TextView>(R.id.tvTimeDelivery).text = estabelecimento.tempoEntregaStr
            } else if (estabelecimento.entregaGratis()) {
                itemView.findViewById<TextView>(R.id.tvTimeDelivery).show()
                itemView.findViewById<ImageView>(R.id.iconTime).show()
                itemView.findViewById<TextView>(R.id.tvTimeDelivery).text = "Entrega grátis"
            } else {
                itemView.findViewById<TextView>(R.id.tvTimeDelivery).hide()
                itemView.findViewById<ImageView>(R.id.iconTime).hide()
                // Align the card icon with the status text when no delivery info is shown
                val constraintSet = ConstraintSet()
                // This start constraint holds until the row is bound again.
                constraintSet.clone(itemView.findViewById<ConstraintLayout>(R.id.itemEstabelecimento))
                constraintSet.connect(
                    itemView.findViewById<ImageView>(R.id.iconCard).id,
                    ConstraintSet.START,
                    itemView.findViewById<TextView>(R.id.statusTv).id,
                    ConstraintSet.START,
                    0
                )
                constraintSet.applyTo(itemView.findViewById(R.id.itemEstabelecimento))
            }
            // When a card payment form is accepted, " |" is appended to non-blank delivery text
            // before the card icon shows, so "Entrega grátis" becomes "Entrega grátis |".
            if (FormaPagamentoEnum.contemFormaPagamentoCartao(estabelecimento.getFormaPagamentos())) {
                if (!itemView.findViewById<TextView>(R.id.tvTimeDelivery).text.isBlank()) itemView.findViewById<TextView>(
                    R.id.tvTimeDelivery
                ).text =
                    itemView.findViewById<TextView>(R.id.tvTimeDelivery).text.toString() + " |"
                itemView.findViewById<ImageView>(R.id.iconCard).show()
            } else {
                itemView.findViewById<ImageView>(R.id.iconCard).hide()
            }
            // The listener is captured again on each bind, so a tap reports the entry currently
            // shown.
            itemView.findViewById<ConstraintLayout>(R.id.itemEstabelecimento).setOnClickListener { v: View? ->
                onItemClickListener?.onItemClicked(
                    estabelecimento
                )
            }
            // The logo is requested from ImageService with the entry's URL and this row's logo
            // view, once on every bind.
            ImageService.loadImageFromURL(estabelecimento.getUrlLogo(), itemView.findViewById(R.id.logoEstabelecimento))

        }
    }

    /**
     * Holds the footer row inflated from item_divider. Its bind only makes the line view
     * invisible.
     */
    class FooterHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindView() {
            itemView.findViewById<LinearLayout>(R.id.line).invisible()
        }

    }

    /**
     * Both values are returned by getItemViewType, but onCreateViewHolder only tests for
     * VIEW_TYPE.
     */
    companion object {
        private const val VIEW_TYPE = 1
        private const val FOOTER_TYPE = 2
    }
}
