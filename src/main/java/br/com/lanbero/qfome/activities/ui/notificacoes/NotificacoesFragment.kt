/*
 * Shows the stored notifications as a list, or a placeholder text when there are none. The rows
 * come from DataSource.getNotificacoes(true) and are read once, when the activity is created, so
 * later changes do not appear until the view is built again.
 */
package br.com.lanbero.qfome.activities.ui.notificacoes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.adapters.NotificacaoAdapter
import br.com.lanbero.qfome.database.DataSource
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.extension.show

class NotificacoesFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_notifications, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setUpViews()
    }

    /**
     * Metodo que seta os adaptadores e layout managers devidos.
     */
    private fun setUpViews() {
        // By onActivityCreated the view returned from onCreateView exists, so this block runs in
        // the normal lifecycle.
        view?.run {
            val notificacoes = DataSource.getInstance(context).getNotificacoes(true)
            // Each branch sets both views explicitly, so the result does not depend on the
            // visibility set in the layout.
            if (notificacoes.isEmpty()) {
                findViewById<TextView>(R.id.sem_notificacoes).apply { show() }
                findViewById<RecyclerView>(R.id.listNotificacoes).apply { hide() }

            } else {
                findViewById<TextView>(R.id.sem_notificacoes).apply { hide() }
                findViewById<RecyclerView>(R.id.listNotificacoes).apply { show() }
                // The adapter and a vertical LinearLayoutManager are attached only when there is
                // data; an empty result leaves the hidden list without an adapter.
                findViewById<RecyclerView>(R.id.listNotificacoes).adapter =
                    NotificacaoAdapter(context, notificacoes)
                findViewById<RecyclerView>(R.id.listNotificacoes).layoutManager =
                    LinearLayoutManager(context)
            }
        }
    }

}
