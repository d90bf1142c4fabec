/*
 * Lists establishment promotions. Each row shows the establishment's name and logo, a nested
 * vertical list of that promotion's items and a details button. Every bind builds a fresh
 * LinearLayoutManager and PromocaoItensProdutoAdapter for the nested list, so a recycled row shows
 * only the current promotion's items. Taps on detalhesBt go to the optional OnItemClickListener.
 */
package br.com.lanbero.qfome.adapters.promocao

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.model.promocao.EstabelecimentoPromocao
import br.com.lanbero.qfome.services.ImageService
import kotlinx.android.synthetic.main.item_promocao_row.view.*

/**
 * Adapta a lista de promocoes.
 */
class PromocaoItemAdapter(
    private val context: Context,
    private val promocoes: List<EstabelecimentoPromocao>,
    private val onItemClickListener: OnItemClickListener?
) : RecyclerView.Adapter<PromocaoItemAdapter.ViewHolder>() {

    /**
     * Observador de promocoes
     */
    interface OnItemClickListener {
        /**
         * Receives the promotion whose details button was tapped.
         */
        fun onItemClicked(promocao: EstabelecimentoPromocao)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindView(promocoes[position], onItemClickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(context).inflate(R.layout.item_promocao_row, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return promocoes.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindView(promocao: EstabelecimentoPromocao, onItemClickListener: OnItemClickListener?) {
            itemView.nomeEstabelecimento.text = promocao.estabelecimento.nome
            val urlLogo: String = promocao.estabelecimento.urlLogo
            // ImageService loads the establishment's logo URL into iconEstabelecimento.
            ImageService.loadImageFromURL(
                urlLogo,
                itemView.iconEstabelecimento
            )
            itemView.listaItens.layoutManager = LinearLayoutManager(itemView.context)
            // Each row gets its own inner adapter over promocao.itens(), so nested lists never
            // share state between promotions.
            itemView.listaItens.adapter = PromocaoItensProdutoAdapter(itemView.context, promocao.itens())
            itemView.detalhesBt.setOnClickListener {
                // The safe call means that when no listener was given, a tap on the button does
                // nothing.
                onItemClickListener?.onItemClicked(promocao)
            }
        }
    }
}
