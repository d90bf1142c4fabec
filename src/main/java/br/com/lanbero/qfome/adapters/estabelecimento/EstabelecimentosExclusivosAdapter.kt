/*
 * Shows each establishment as a row with its name and logo, dims the ones that are closed, and
 * passes the tapped establishment to the callback given at construction. onCreateViewHolder
 * inflates a row, and the row's ViewHolder sets its click listener once. onBindViewHolder then
 * stores the row's position in the holder, so the listener looks up the matching element of
 * estabelecimentos when the tap happens. Because estabelecimentos is a public var, that lookup
 * uses whichever list is assigned at the moment of the click.
 */
package br.com.lanbero.qfome.adapters.estabelecimento

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.model.Estabelecimento
import br.com.lanbero.qfome.services.ImageService
import br.com.lanbero.qfome.util.Util

class EstabelecimentosExclusivosAdapter(
        private val context: Context,
        var estabelecimentos: List<Estabelecimento>,
        private val onSelectEstabelecimento: ((estabelecimento: Estabelecimento) -> Unit)
) : RecyclerView.Adapter<EstabelecimentosExclusivosAdapter.ViewHolder>() {

    private val layoutInflater = LayoutInflater.from(this.context)
    private var listView: ViewGroup? = null

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nome: TextView = itemView.findViewById(R.id.nomeEstabelecimento)
        val foto: ImageView = itemView.findViewById(R.id.imagemEstabelecimento)
        /**
         * Rewritten on every bind and read only by the click listener; before the first bind it
         * still points at index 0.
         */
        var posicao = 0
        val container = itemView

        init {
            itemView.setOnClickListener {
                // Reads posicao at tap time instead of capturing an element, so a recycled holder
                // reports the establishment it currently shows.
                onSelectEstabelecimento.invoke(estabelecimentos[posicao])
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // infla o layout para cada item da lita
        val view: View = this.layoutInflater.inflate(R.layout.estabelecimento_exclusivo_list_item, parent, false)
        listView = parent
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return this.estabelecimentos.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        //recupera o estabelecimento correspondente e a posição
        val estabelecimento: Estabelecimento = this.estabelecimentos.get(position)
        holder.nome.text = estabelecimento.nome
        holder.posicao = position
        // Closed establishments are dimmed to half opacity; open ones reset alpha and the name's
        // colour because holders are reused. The city's time zone counts, as in the list's sort.
        if(!estabelecimento.isAberto(Util.getDiffTimeWithFuso(this.context))){
            holder.nome.setTextColor(this.context.resources.getColor(R.color.gray))
            holder.container.alpha = 0.5f
        }else{
            holder.nome.setTextColor(this.context.resources.getColor(android.R.color.black))
            holder.container.alpha = 1f
        }
        // Runs on every bind, so a reused holder's logo is replaced by the current
        // establishment's.
        ImageService.loadImageFromURL(estabelecimento.urlLogo, holder.foto)
    }

}
