/*
 * Orders screen that starts with PedidoFragment. abreDetalhes swaps that fragment for
 * PedidoDetalheFragment in the same container.
 */
package br.com.lanbero.qfome.activities

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.activities.ui.pedido.PedidoDetalheFragment
import br.com.lanbero.qfome.activities.ui.pedido.PedidoFragment

class PedidoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pedido_activity)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, PedidoFragment.newInstance())
                .commitNow()
        }
    }

    /**
     * The replace is not added to the back stack, so pressing back from the detail view leaves the
     * activity.
     */
    fun abreDetalhes(intent: Intent) {
        // The activity's intent is replaced first, so it already carries the passed extras when
        // commitNow attaches PedidoDetalheFragment synchronously.
        setIntent(intent)
        supportFragmentManager.beginTransaction()
                .replace(R.id.container, PedidoDetalheFragment.newInstance())
                .commitNow()
    }
}
