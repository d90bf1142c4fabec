/*
 * Loads the exclusive establishments into the base fragment: it sets the screen title, hides the
 * list and requests data. On success it renders the list; on failure it shows the retry panel.
 */
package br.com.lanbero.qfome.activities.ui.estabelecimento

import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.database.EstabelecimentosDataSource
import br.com.lanbero.qfome.extension.hide

class EstabelecimentosExclusivosFragment : EstabelecimentosAbstractFragment() {

    companion object {
        fun newInstance(): EstabelecimentosExclusivosFragment {
            return EstabelecimentosExclusivosFragment()
        }
    }

    override fun loadEstabelecimentos(retry: Boolean) {
        // On a retry, the retry button's own spinner is already showing.
        if (!retry) {
            showLoading()
        }

        // Stays hidden until loadDataList shows it again.
        view!!.findViewById<RecyclerView>(R.id.listEstabelecimentos).hide()
        view!!.findViewById<TextView>(R.id.titulo).text = getString(R.string.title_activity_exclusivos).toUpperCase()

        // No request is made while the fragment has no context.
        context?.let {
            // An answer that comes after the user left the screen finds no view, and is dropped.
            EstabelecimentosDataSource.getExclusivos(it, { lista ->
                if (view == null) return@getExclusivos
                // Copied into a mutable list because loadDataList sorts it in place.
                estabelecimentos = lista.toMutableList()
                loadDataList()
                hideLoading()
                hideError()
            }, { _, _ ->
                if (view == null) return@getExclusivos
                hideLoading()
                showLoadingError()
            })
        }
    }
}
