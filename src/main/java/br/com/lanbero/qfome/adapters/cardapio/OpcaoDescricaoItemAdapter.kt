/*
 * Shows a generic list of options in a RecyclerView, inflating one shared row layout for every
 * item and picking a view holder from each element's runtime class. getItemViewType maps an
 * element to a type code, onCreateViewHolder turns that code into a holder, and onBindViewHolder
 * casts both the element and the shared listener to that holder's type before binding. Product
 * rows show title, description, a size-specific price and a check icon. Ingredient rows hide the
 * description, show an added price only when it is positive, and fade unselected rows while
 * escondeOpcoes is set.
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
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.extension.invisible
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.model.ItemIngrediente
import br.com.lanbero.qfome.model.produto.Produto
import br.com.lanbero.qfome.model.produto.SaborProduto
import br.com.lanbero.qfome.model.produto.TamanhoProduto

class OpcaoDescricaoItemAdapter<T>( private val context: Context,
                                    private val opcoes: List<T>,
                                    private val tamanhoProduto: TamanhoProduto?,
                                    private val onItemClickListener: OnItemClickListener<T>?
                                    )
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Plain Int codes returned by getItemViewType and compared in onCreateViewHolder, so the two
     * methods must keep using the same values.
     */
    val PRODUTO_TYPE = 1
    val SABOR_PRODUTO_TYPE = 2
    val TAMANHO_PRODUTO_TYPE = 3
    val ITEM_INGREDIENTE_TYPE = 4

    /**
     * Read only at bind time, so rows already on screen keep their old alpha until they are bound
     * again.
     */
    var escondeOpcoes = false

    interface OnItemClickListener<T> {
        fun onItemClicked(opcao: T);
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The position indexes opcoes directly, so it must stay within getItemCount().
        val opcao = opcoes[position]
        if (holder is ViewHolderProduto) {
            (opcao as Produto).let {
                // The listener cast is unchecked because of type erasure, so it succeeds at
                // runtime whatever T is.
                holder.bindView(
                        produto = it,
                        tamanhoProduto = tamanhoProduto,
                        onItemClickListener = onItemClickListener as OnItemClickListener<Produto>?
                )
            }
        } else if (holder is ViewHolderItemIngrediente) {
            (opcao as ItemIngrediente).let {
                holder.bindView(
                            itemIngrediente = it,
                            escondeOpcoes = escondeOpcoes,
                            onItemClickListener = onItemClickListener as OnItemClickListener<ItemIngrediente>?
                )
            }
        }
    }

    /**
     * The checks run in order and the first match wins; any element of another class falls back to
     * PRODUTO_TYPE.
     */
    override fun getItemViewType(position: Int): Int {
        return when  {
            opcoes[position] is Produto -> {
                PRODUTO_TYPE
            }
            opcoes[position] is SaborProduto -> {
                SABOR_PRODUTO_TYPE
            }
            opcoes[position] is TamanhoProduto -> {
                TAMANHO_PRODUTO_TYPE
            }
            opcoes[position] is ItemIngrediente -> {
                ITEM_INGREDIENTE_TYPE
            }
            else -> {
                PRODUTO_TYPE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Every view type inflates the same layout; attachToRoot is false because the RecyclerView
        // attaches the row itself.
        val view = LayoutInflater.from(context)
                .inflate(R.layout.item_opcao_com_descricao_row, parent, false)

        // Only ITEM_INGREDIENTE_TYPE yields ViewHolderItemIngrediente; every other code, including
        // unknown ones, yields ViewHolderProduto.
        return if (viewType == PRODUTO_TYPE) {
            ViewHolderProduto(view)
        } else if (viewType == SABOR_PRODUTO_TYPE) {
            ViewHolderProduto(view)
        } else if (viewType == TAMANHO_PRODUTO_TYPE) {
            ViewHolderProduto(view)
        } else if (viewType == ITEM_INGREDIENTE_TYPE) {
            ViewHolderItemIngrediente(view)
        } else {
            ViewHolderProduto(view)
        }
    }

    class ViewHolderProduto(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindView(produto: Produto,
                     tamanhoProduto: TamanhoProduto?,
                     onItemClickListener: OnItemClickListener<Produto>?) {

            itemView.findViewById<TextView>(R.id.tituloOpcao).text = produto.titulo
            itemView.findViewById<TextView>(R.id.descricaoOpcao).text = produto.descricao
            // The price depends on the adapter's size; the !! throws a NullPointerException if a
            // Produto row is bound while tamanhoProduto is null.
            itemView.findViewById<TextView>(R.id.precoOpcao).text = produto.getPrecoTamanhoString(tamanhoProduto!!.tamanho)

            if (produto.isSelecionado) {
                itemView.findViewById<View>(R.id.iconChecked).show()
            } else {
                itemView.findViewById<View>(R.id.iconChecked).invisible()
            }

            // The listener is set again on every bind, so a recycled row reports the element it
            // currently shows; a null listener makes the click do nothing.
            itemView.findViewById<ConstraintLayout>(R.id.itemOpcao).setOnClickListener {
                onItemClickListener?.onItemClicked(produto)
            }
        }
    }

    class ViewHolderItemIngrediente(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindView(
                itemIngrediente: ItemIngrediente,
                escondeOpcoes: Boolean,
                onItemClickListener: OnItemClickListener<ItemIngrediente>?
        ) {

            itemView.findViewById<TextView>(R.id.tituloOpcao).text = itemIngrediente.ingrediente.titulo

            itemView.findViewById<TextView>(R.id.descricaoOpcao).hide()

            // Only a strictly positive price is shown, with a "+ " prefix; a price of 0 hides the
            // field.
            if (itemIngrediente.ingrediente.preco > 0) {
                itemView.findViewById<TextView>(R.id.precoOpcao).show()
                itemView.findViewById<TextView>(R.id.precoOpcao).text = "+ " + itemIngrediente.ingrediente.precoString
            } else {
                itemView.findViewById<TextView>(R.id.precoOpcao).hide()
            }

            // Only a quantidade of exactly 1 counts as selected, so 0 or 2 both take the
            // unselected branch.
            if (itemIngrediente.quantidade == 1) {
                itemView.findViewById<View>(R.id.iconChecked).show()
                // Alpha is reset explicitly because holders are recycled; otherwise a row faded
                // earlier would stay faded.
                itemView.alpha = 1.0f
            } else {
                itemView.findViewById<View>(R.id.iconChecked).invisible()
                if (escondeOpcoes) {
                    itemView.alpha = 0.4f
                } else {
                    itemView.alpha = 1.0f
                }
            }

            itemView.findViewById<ConstraintLayout>(R.id.itemOpcao).setOnClickListener {
                onItemClickListener?.onItemClicked(itemIngrediente)
            }
        }
    }

    /**
     * One row per element, with no header or footer rows.
     */
    override fun getItemCount(): Int {
        return opcoes.size
    }
}
