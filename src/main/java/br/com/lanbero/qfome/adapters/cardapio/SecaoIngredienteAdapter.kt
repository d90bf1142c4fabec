/*
 * Adds a second header line to the sectioned adapter. Sections carry a subtitle, and binding
 * writes the title through the base class and the subtitle into the subtitleResourceId view.
 */
package br.com.lanbero.qfome.adapters.cardapio

import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.lanbero.qfome.adapters.SectionRecyclerViewAdapter

/** Ingredient list in sub-sections: each header shows the sub-section's title and its min/max message. */
class SecaoIngredienteAdapter(context: Context, sectionResourceId: Int, textResourceId: Int,
                              private val subtitleResourceId: Int, baseAdapter: RecyclerView.Adapter<*>)
    : SectionRecyclerViewAdapter(context, sectionResourceId, textResourceId, baseAdapter) {

    /**
     * firstPosition is a base adapter position, as in the base class.
     */
    class Section(firstPosition: Int, title: String, val subtitle: String)
        : SectionRecyclerViewAdapter.Section(firstPosition, title)

    fun setSections(sections: Array<Section>) {
        /**
         * The upcast keeps the same objects, so onBindSection can later cast them back to this
         * Section.
         */
        super.setSections(sections.map { it as SectionRecyclerViewAdapter.Section }.toTypedArray())
    }

    override fun onBindSection(holder: RecyclerView.ViewHolder, section: SectionRecyclerViewAdapter.Section) {
        super.onBindSection(holder, section)
        holder.itemView.findViewById<TextView>(subtitleResourceId).text = (section as Section).subtitle
    }
}
