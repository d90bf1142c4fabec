/*
 * Loads the establishments of one category, whose id comes from the "CATEGORIA_ID" argument, and
 * shows them in the inherited list with a title naming the category. It starts two requests that
 * do not depend on each other. EstabelecimentosService returns establishment keys, which are
 * turned into local records through DataSource. CategoriasDataSource supplies the category name
 * for the title. Either answer may come first, since each callback updates only its own part of
 * the screen.
 */
package br.com.lanbero.qfome.activities.ui.estabelecimento

import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.database.CategoriasDataSource
import br.com.lanbero.qfome.database.DataSource
import br.com.lanbero.qfome.interfaces.EntidadePk
import br.com.lanbero.qfome.model.Categoria
import br.com.lanbero.qfome.services.EstabelecimentosService

class CategoriaFragment : EstabelecimentosAbstractFragment() {
    companion object {
        fun newInstance() = CategoriaFragment()
    }

    /**
     * Set when the categories arrive to the entry whose pk equals the argument id; it stays null
     * when no entry matches.
     */
    var categoria: Categoria? = null


    override fun loadEstabelecimentos(retry: Boolean) {

        // With no arguments, nothing is loaded and no loading state is shown.
        arguments?.run {

            // On a retry the loading indicator is not shown again.
            if (!retry)
                this@CategoriaFragment.showLoading()

            this@CategoriaFragment.view?.findViewById<RecyclerView>(R.id.listEstabelecimentos)?.visibility =
                View.GONE

            // Bundle.getInt gives 0 when the key is absent.
            val categoriaId = this.getInt("CATEGORIA_ID")

            EstabelecimentosService
                .getEstabelecimentosCategoria(this@CategoriaFragment.context!!, categoriaId, { data: List<EntidadePk>? ->

                    this@CategoriaFragment.context?.run {
                        // A null answer gives an empty list, and keys with no local record are
                        // dropped: 3 keys, one unknown, leave 2 establishments.
                        this@CategoriaFragment.estabelecimentos = data?.map {
                            DataSource.getInstance(this).getEstabelecimento(it.pk)
                        }?.filterNotNull()?.toMutableList() ?: mutableListOf()

                        this@CategoriaFragment.loadDataList()
                    }

                    // This runs even when the context is gone and the list was not rebuilt.
                    this@CategoriaFragment.hideLoading()
                    this@CategoriaFragment.hideError()

                }, { error, code ->
                    this@CategoriaFragment.hideLoading()
                    this@CategoriaFragment.showLoadingError()

                })


            CategoriasDataSource
                .getCategorias(this@CategoriaFragment.context!!, { list ->
                    this@CategoriaFragment.categoria = list.firstOrNull { it.pk == categoriaId }

                    this@CategoriaFragment.view?.run {
                        this.findViewById<TextView?>(R.id.titulo)
                            ?.let {
                                it.text = "Estabelecimentos com ${this@CategoriaFragment.categoria?.nome_categoria}".toUpperCase()
                            }
                    }

                }, { error, code ->
                    Log.e("QFomeApp", "Erro ao recuperar categorias na página de categoria. [$code]: $error")
                })
        }
    }
}
