/*
 * Binds a list of Destaque to image-only rows loaded through ImageService, and passes the whole
 * tapped Destaque to onSelectDestaque. The holder's click listener is set once and looks up
 * posicao, the position bound last, so recycled rows report their current entry.
 */
package br.com.lanbero.qfome.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.interfaces.Destaque
import br.com.lanbero.qfome.services.ImageService

class DestaquesAdapter(
    private val context: Context,
    var destaques: List<Destaque>,
    private val onSelectDestaque: (Destaque) -> Unit
) :
    RecyclerView.Adapter<DestaquesAdapter.ViewHolder>() {

    private val layoutInflater = LayoutInflater.from(context)
    private var listView: ViewGroup? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = layoutInflater.inflate(R.layout.destaques_list_item, parent, false)
        listView = parent
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return destaques.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val destaque = destaques[position]
        holder.posicao = position
        // The Destaque's imagem is appended to a fixed base address to form the image URL.
        val url = "https://dashboard.example" + destaque.imagem
        ImageService.loadImageFromURL(url, holder.foto)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Stays 0 until the holder's first bind.
         */
        var posicao: Int = 0

        val foto: ImageView = itemView.findViewById(R.id.imagemDestaque)

        init {
            itemView.setOnClickListener {
                onSelectDestaque.invoke(destaques[posicao])
            }
        }
    }
}
