/*
 * Fetches the categories for the city saved in the preferences and reports through one of two
 * callbacks. Both are reached on the main thread through ApiService's executor.
 */
package br.com.lanbero.qfome.services

import android.content.Context

import br.com.lanbero.qfome.model.Categoria

import com.google.gson.JsonObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Wraps interfaces.CategoriasService.
 */
object CategoriasService {

    /**
     * The categories of the saved city, without null entries. A 2xx without a body gives null.
     */
    fun getCategorias(context: Context,
                      onSuccess: ((List<Categoria>?) -> Unit),
                      onError: ((JsonObject?, Int?) -> Unit)) {
        // With no saved city the request still goes out, using the fallback id 1 from
        // getCidadeAtual.
        ApiService
                .categoriasService()
                .categorias(getCidadeAtual(context))
                ?.enqueue(object : Callback<List<Categoria?>> {
                    override fun onResponse(call: Call<List<Categoria?>>, response: Response<List<Categoria?>>) {
                        if (response.isSuccessful) {
                            onSuccess(response.body()?.filterNotNull())
                        } else {
                            // An error body that is missing or is not a JSON object gives null, so
                            // onError still receives the HTTP code.
                            val json = try {
                                ApiService.parseBody(response.errorBody()?.string())
                            } catch (e: Exception) {
                                null
                            }
                            onError(json, response.code())
                        }
                    }

                    override fun onFailure(call: Call<List<Categoria?>>, t: Throwable) {
                        // When no response came, for example on a network failure or a cancelled
                        // call, onError receives (null, null).
                        onError(null, null)
                    }
                })
    }
}
