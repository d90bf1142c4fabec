/*
 * Shows a list of search term strings in a RecyclerView, one row per string, and passes the tapped
 * string to the callback given at construction. onCreateViewHolder inflates the row layout with
 * the adapter's context. onBindViewHolder gives the term at that position and the callback to the
 * holder, which fills in the text and the click handling.
 */
package br.com.lanbero.qfome.adapters.busca

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import br.com.lanbero.qfome.R
import kotlinx.android.synthetic.main.item_searched_term_row.view.*

class SearchedTermsAdapter(private val context: Context,
                           private val termos: List<String>,
                           private val onItemClickListener: (termo: String) -> Unit) : RecyclerView.Adapter<SearchedTermsAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindView(termo: String, onItemClicked: (termo: String) -> Unit) {
            itemView.apply {
                termTextView.text = termo

                // The listener is set again on every bind, so a recycled row always reports the
                // term it currently shows, not one from an earlier position.
                termContainer.setOnClickListener {
                    onItemClicked(termo)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(context)
                .inflate(R.layout.item_searched_term_row, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindView(termos.get(position), onItemClickListener)
    }

    override fun getItemCount(): Int {
        return termos.size
    }
}
