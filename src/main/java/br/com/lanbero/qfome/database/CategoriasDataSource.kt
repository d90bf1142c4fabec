/*
 * Caches the category list fetched through CategoriasService in this singleton. getCategorias
 * answers from the cache or fetches once, and getCategoriaByPk searches whatever getCategorias
 * delivers. atualizarLista always refetches and replaces the cache, and clear makes the next read
 * refetch.
 */
package br.com.lanbero.qfome.database

import android.content.Context

import br.com.lanbero.qfome.model.Categoria
import br.com.lanbero.qfome.services.CategoriasService

import com.google.gson.JsonObject

object CategoriasDataSource {

    private var categorias: List<Categoria>? = null

    fun getCategorias(
        context: Context,
        onSuccess: (List<Categoria>) -> Unit,
        onError: (JsonObject?, Int?) -> Unit
    ) {
        if (categorias == null) {
            atualizarLista(context, onSuccess, onError)
        } else {
            onSuccess(categorias!!)
        }
    }

    fun getCategoriaByPk(
        context: Context,
        pk: Int,
        onSuccess: (Categoria?) -> Unit,
        onError: (JsonObject?, Int?) -> Unit
    ) {
        // Passes null to onSuccess when no category has that pk; if several match, the first one
        // wins.
        return this.getCategorias(context, { categorias ->
            onSuccess(categorias.find { it.pk == pk })
        }, onError)
    }

    fun atualizarLista(
        context: Context,
        onSuccess: ((List<Categoria>) -> Unit)?,
        onError: ((JsonObject?, Int?) -> Unit)?
    ) {
        // A failed fetch leaves any earlier cached list untouched and only reports the error.
        CategoriasService.getCategorias(context, { categorias ->
            this.categorias = categorias
            this.categorias?.let { onSuccess?.invoke(it) }
        }, { json, code ->
            onError?.invoke(json, code)
        })
    }

    fun clear() {
        categorias = null
    }
}
