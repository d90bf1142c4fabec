/*
 * Lists the user's orders split into two tabbed pages, in-progress and finished, and opens the
 * detail screen when one is picked. When the screen is created, getExtras runs first and may send
 * any incoming arguments straight on to the detail screen. loadPedidos then reads every order from
 * DataSource and fills the two lists, and mountInfo builds the ViewPager and tabs from them. Both
 * lists are shared by loadPedidos and mountInfo, so loading must come before mounting. A click on
 * a page's item comes back here through a lambda that opens the detail screen with the chosen
 * order.
 */
package br.com.lanbero.qfome.activities.ui.pedido

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.activities.MainControllerActivity
import br.com.lanbero.qfome.database.DataSource
import br.com.lanbero.qfome.model.pedido.Pedido
import br.com.lanbero.qfome.model.pedido.StatusPedidoEnum
import com.google.android.material.tabs.TabLayout

class PedidoFragment : androidx.fragment.app.Fragment() {
    /**
     * Set only by loadPedidos; reading either list before that throws because they are lateinit.
     */
    private lateinit var pedidosAbertos: List<Pedido>
    private lateinit var pedidosFechados: List<Pedido>

    companion object {
        fun newInstance() = PedidoFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.pedido_fragment, container, false)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        getExtras()
        // Must run before mountInfo, which reads both lists to build the pages and the tab title.
        loadPedidos()

        mountInfo()
    }

    override fun onResume() {
        super.onResume()
        (activity as? MainControllerActivity)?.removeIconCarrinho()
    }

    private fun loadPedidos() {
        val pedidos: MutableList<Pedido> = DataSource.getInstance(context).getPedidos()
        // The second filter is the negation of the first, so each order lands in exactly one list.
        pedidosAbertos = pedidos.filter { pedido -> pedidoEmAberto(pedido) }
        pedidosFechados = pedidos.filter { pedido -> !pedidoEmAberto(pedido) }
    }

    private fun pedidoEmAberto(pedido: Pedido): Boolean {
        // Only these three statuses count as open; any other status puts the order under finished.
        return (pedido.statusPedido === StatusPedidoEnum.AGUARDANDO_CONFIRMACAO
                || pedido.statusPedido === StatusPedidoEnum.NA_COZINHA
                || pedido.statusPedido === StatusPedidoEnum.PRONTO_PARA_ENTREGA)
    }

    private fun getExtras() {
        try {
            val bundle: Bundle?
            if (arguments != null) {
                // When arguments are present, the same bundle is passed on to the detail screen,
                // so the list opens and then navigates straight onward. They are then dropped, so
                // coming back to the list stays there. Any exception here is swallowed and the list
                // still loads.
                bundle = requireArguments()
                (activity as? MainControllerActivity)?.navigateInternalFragment(
                    R.id.action_navigation_orders_to_navigation_pedido_detalhe,
                    bundle
                )
                arguments = null
            }
        } catch (e: Exception) {
            //NOK
        }
    }

    private fun mountInfo() {
        view?.let { view ->
            view.findViewById<ViewPager>(R.id.viewPager).adapter = PedidoListaFragmentAdapter(
                childFragmentManager,
                pedidosAbertos,
                pedidosFechados
            ) { pedido ->
                (activity as? MainControllerActivity)?.let { internalActivity ->
                    val bundle = Bundle()
                    // The detail screen gets the order under the key "pedido", through the same
                    // navigation action that getExtras uses.
                    bundle.putParcelable("pedido", pedido)
                    internalActivity.navigateInternalFragment(
                        R.id.action_navigation_orders_to_navigation_pedido_detalhe,
                        bundle)
                }
            }

            view.findViewById<ViewPager>(R.id.viewPager).invalidate()

            // Tab labels come from the adapter's getPageTitle, so the first tab shows the open
            // count.
            view.findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(view.findViewById<ViewPager>(R.id.viewPager))

            // With 0 open and 3 finished orders, the pager moves to the finished page after 600
            // ms. With both lists empty it stays on the first page.
            if (pedidosAbertos.isEmpty() && pedidosFechados.isNotEmpty()) {
                //Se não possuir pedidos em aberto, seleciona aba de pedidos finalizados
                view.findViewById<ViewPager>(R.id.viewPager).postDelayed({
                    view.findViewById<ViewPager>(R.id.viewPager).setCurrentItem(1, true)
                }, 600)
            }
        }
    }

    /**
     * Always has two pages, each built from the lists handed in and sharing the same click
     * callback.
     */
    private inner class PedidoListaFragmentAdapter(
        fm: FragmentManager,
        val pedidosAbertos: List<Pedido>,
        val pedidosFechados: List<Pedido>,
        val onItemSelected: (Pedido) -> Unit
    ) :
        FragmentStatePagerAdapter(fm) {

        override fun getCount(): Int {
            return 2
        }

        override fun getItem(position: Int): androidx.fragment.app.Fragment {
            return if (position == 0)
                // Position 0 gets the open orders and any other position gets the finished ones.
                PedidoListaFragment(pedidosAbertos, onItemSelected)
            else
                PedidoListaFragment(pedidosFechados, onItemSelected)
        }

        // The pages saved with the screen lost their lists, so they are not taken back: getItem
        // makes them again from the orders just loaded.
        override fun restoreState(state: Parcelable?, loader: ClassLoader?) {}

        override fun getPageTitle(position: Int): CharSequence {
            return if (position == 0)
                "Em andamento${if (pedidosAbertos.size != 0) " (${pedidosAbertos.size})" else ""}"
            else
                "Finalizados"
        }
    }
}
