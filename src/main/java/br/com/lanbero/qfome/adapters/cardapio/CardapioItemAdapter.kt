/*
 * Renders menu products as RecyclerView rows with title, optional description, price, image and,
 * optionally, an establishment block. When a promotion applies, the old price is struck through
 * next to the new one. The optional establishments list is read at the same index as the products
 * list, so each product is paired with the establishment at its position. The item count comes
 * from products alone. A tap on a row forwards the bound product to the listener, if one was
 * given.
 */
package br.com.lanbero.qfome.adapters.cardapio

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.model.Estabelecimento
import br.com.lanbero.qfome.model.produto.Produto
import br.com.lanbero.qfome.services.ImageService
import br.com.lanbero.qfome.util.Util
import com.nostra13.universalimageloader.core.ImageLoader
import kotlinx.android.synthetic.main.item_cardapio_row.view.*

class CardapioItemAdapter(private val context: Context,
                          private val produtos: List<Produto>,
                          private val onItemClickListener: OnItemClickListener?,
                          private val estabelecimentos: List<Estabelecimento>? = null) :
        RecyclerView.Adapter<CardapioItemAdapter.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClicked(produto: Produto)
    }

    // This constructor passes no establishments, so every row hides its establishment container.
    constructor(context: Context,
                produtoList: List<Produto>,
                onItemClickListener: OnItemClickListener) :
            this(context, produtoList, onItemClickListener, null)


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private var mImageLoader: ImageLoader? = null

        fun bindView(estabelecimento: Estabelecimento?, produto: Produto, context: Context, onItemClickListener: OnItemClickListener?) {
            itemView.titulo_item.text = produto.titulo

            itemView.descricao_item.visibility = if (produto.descricao.trim().isEmpty())
                View.GONE
            else
                View.VISIBLE

            itemView.descricao_item.text = produto.descricao

            // The promotion layout is used only when the product has a promotion and its numeric
            // price is below the old one. For example, old 20.0 and new 15.0 shows 20.0 struck
            // through with 15.0 beside it. With equal prices the plain branch runs.
            if (produto.hasPromocao() && produto.precoProdutoDouble < produto.precoAntigoDouble) {

                // Products with flavours, sizes or options get the "A partir de" (starting from)
                // prefix on both prices.
                if (produto.hasSaboresTamanhosOpcoes()) {
                    itemView.preco_item.text = "A partir de ${produto.precoAntigo}"
                    itemView.preco_promocao.text = "A partir de ${produto.precoProduto}"
                } else {
                    itemView.preco_item.text = produto.precoAntigo
                    itemView.preco_promocao.text = produto.precoProduto
                }

                itemView.preco_promocao.show()
                itemView.preco_item.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
            } else {
                itemView.preco_promocao.hide()
                // The flags are reset here because a recycled view may still carry the
                // strike-through from a promotion row it showed before.
                itemView.preco_item.paintFlags = Paint.ANTI_ALIAS_FLAG
                itemView.preco_item.text = if(produto.hasSaboresTamanhosOpcoes())
                    "A partir de ${produto.precoProduto}"
                else
                    produto.precoProduto
            }

            // With a null listener, taps on the row do nothing.
            itemView.itemCardapio.setOnClickListener {
                onItemClickListener?.onItemClicked(produto)
            }

            // The literal text "null" counts as no photo, the same as a blank value.
            if (produto.fotoProduto.isNotBlank() && produto.fotoProduto != "null") {
                val url = "https://images.example${produto.fotoProduto}"
                ImageService.loadImageFromURL(url, itemView.imageView, 10)
                itemView.imageView.show()
            } else {
                itemView.imageView.hide()
            }

            if(estabelecimento == null)
                itemView.estabelecimentoContainer.hide()
            else {
                itemView.estabelecimentoContainer.show()

                itemView.tituloEstabelecimento.text = estabelecimento.nome

                val statusHorario = estabelecimento
                        .getStatusHorario(Util.getDiffTimeWithFuso(context))

                itemView.statusEstabelecimento.text = statusHorario

                ImageService.loadImageFromURL(estabelecimento.urlLogo, itemView.estabelecimentoImageView)

            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_cardapio_row, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // When estabelecimentos is non-null, it must have at least as many entries as produtos.
        // Otherwise get throws for the later positions.
        holder.bindView(estabelecimentos?.get(position),produtos[position], context, onItemClickListener)
    }

    override fun getItemCount(): Int {
        return produtos.size
    }
}
