/*
 * Binds a list of Categoria to rows that show each category's name and image, and reports the
 * tapped category's pk through onSelectCategoria. Each holder's click listener is attached once
 * and reads posicao, which onBindViewHolder updates on every bind, so a recycled row reports the
 * category it currently shows.
 */
package br.com.lanbero.qfome.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.model.Categoria
import br.com.lanbero.qfome.services.ImageService

class CategoriasAdapter(
    private val context: Context,
    var categorias: List<Categoria>,
    private val onSelectCategoria: (Int) -> Unit
) :
    RecyclerView.Adapter<CategoriasAdapter.ViewHolder>() {

    private val layoutInflater = LayoutInflater.from(context)
    private var listView: ViewGroup? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = layoutInflater.inflate(R.layout.categoria_list_item, parent, false)
        listView = parent
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return categorias.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val categoria = categorias[position]
        holder.nome.text = categoria.nome_categoria
        holder.posicao = position
        // foto_categoria is appended to a fixed base address, so it is used as a path on that
        // host.
        val url = "https://dashboard.example" + categoria.foto_categoria
        ImageService.loadImageFromURL(url, holder.foto)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var posicao: Int = 0

        val nome: TextView = itemView.findViewById(R.id.nomeCategoria)

        val foto: ImageView = itemView.findViewById(R.id.imagemCategoria)

        init {
            itemView.setOnClickListener {
                // The lookup happens at click time, so it reads whatever list categorias holds at
                // that moment.
                onSelectCategoria.invoke(categorias[posicao].pk)
            }
        }
    }
}
