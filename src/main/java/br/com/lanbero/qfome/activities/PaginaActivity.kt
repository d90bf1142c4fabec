/*
 * Subclasses pass a title string resource and a factory for their page. onCreate shows that title
 * with an up arrow and adds the page only on a fresh start, and the up arrow then acts as the back
 * button.
 */
package br.com.lanbero.qfome.activities

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import br.com.lanbero.qfome.R

/** A screen that hosts one page fragment under the action bar, the way DetalhesProduto hosts its fragment. */
abstract class PaginaActivity(private val titulo: Int, private val pagina: () -> Fragment) : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.detalhes_produto_activity)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(titulo)
        }
        // On recreation the fragment manager has already restored the page, and a new replace
        // would swap it for a fresh instance with no state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, pagina())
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
