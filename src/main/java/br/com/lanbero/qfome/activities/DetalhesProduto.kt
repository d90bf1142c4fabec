/*
 * Shows a product's details by hosting one fragment in a container and handing it the launching
 * intent's extras as its arguments. The action bar's up arrow is routed to the same handling as
 * the back button.
 */
package br.com.lanbero.qfome.activities

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.activities.ui.detalhesproduto.DetalhesProdutoFragment

class DetalhesProduto : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.detalhes_produto_activity)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.cardapio)
        }
        // Runs only on first creation; after recreation the fragment manager restores the existing
        // fragment, so no new one is built over it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, DetalhesProdutoFragment.newInstance().apply { arguments = intent.extras })
                .commitNow()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
