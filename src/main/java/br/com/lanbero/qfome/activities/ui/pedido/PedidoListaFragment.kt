/*
 * Shows one list of orders, or an empty-state group when the list is empty. Each item click is
 * forwarded to the callback given when the page was built.
 */
package br.com.lanbero.qfome.activities.ui.pedido

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.adapters.pedido.PedidoItemAdapter
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.model.pedido.Pedido

/**
 * Shows one list of orders and passes clicks to onItemSelected, which the parent uses to open the
 * detail screen. One recreated by the system has neither, so it removes itself and the parent's
 * adapter makes a new page.
 */
class PedidoListaFragment(private val pedidos: List<Pedido> = emptyList(), private val onItemSelected: (Pedido) -> Unit = {}) : Fragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-null saved state marks this instance as one rebuilt by the system.
        // commitAllowingStateLoss lets the removal go through even after the state has been saved.
        if (savedInstanceState != null) parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_pedido_lista, container, false)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        view?.let { view ->
            if (pedidos.isEmpty()) {
                view.findViewById<Group>(R.id.listaVazia).show()
                view.findViewById<RecyclerView>(R.id.rv).hide()
            } else {
                view.findViewById<Group>(R.id.listaVazia).hide()
                view.findViewById<RecyclerView>(R.id.rv).show()

                // The layout manager and adapter are set only when there are orders, so an empty
                // page never gets an adapter.
                view.findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(view.context)
                // Bridges PedidoItemAdapter's listener interface to the lambda. With the default
                // no-op lambda a click does nothing.
                val listener = object : PedidoItemAdapter.OnItemClickListener {
                    override fun onItemClicked(pedido: Pedido) {
                        onItemSelected.invoke(pedido)
                    }
                }
                view.findViewById<RecyclerView>(R.id.rv).adapter = PedidoItemAdapter(view.context, pedidos, listener)

            }
        }

    }

}
