package br.com.lanbero.qfome.services

import android.content.Context

import br.com.lanbero.qfome.interfaces.Destaque
import br.com.lanbero.qfome.interfaces.EntidadePk
import br.com.lanbero.qfome.interfaces.RetornoBusca

import com.google.gson.JsonObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Wraps interfaces.EstabelecimentosService. Every request is for the saved city
 * (getCidadeAtual). The answers name establishments and products by pk only; callers resolve them
 * against the local database.
 */
object EstabelecimentosService {

    /**
     * Sent to onError as the code when no HTTP response came, where the caller's code is an Int.
     */
    private const val SEM_RESPOSTA = -1

    fun getEstabelecimentosExclusivos(context: Context,
                                      onSuccess: ((List<EntidadePk>?) -> Unit),
                                      onError: ((JsonObject?, Int) -> Unit)) {
        ApiService
                .estabelecimentosService()
                .exclusivos(getCidadeAtual(context))
                .enqueue(callback(onSuccess, { json, code -> onError(json, code ?: SEM_RESPOSTA) }))
    }

    fun getDestaques(context: Context,
                     onSuccess: ((List<Destaque>?) -> Unit),
                     onError: ((JsonObject?, Int) -> Unit)) {
        ApiService
                .estabelecimentosService()
                .destaques(getCidadeAtual(context))
                .enqueue(callback(onSuccess, { json, code -> onError(json, code ?: SEM_RESPOSTA) }))
    }

    fun getEstabelecimentosCategoria(context: Context,
                                     idCategoria: Int,
                                     onSuccess: ((List<EntidadePk>?) -> Unit),
                                     onError: ((JsonObject?, Int?) -> Unit)) {
        ApiService
                .estabelecimentosService()
                .estabelecimentos(idCategoria, getCidadeAtual(context))
                .enqueue(callback(onSuccess, onError))
    }

    fun buscar(context: Context,
               termo: String,
               onSuccess: ((RetornoBusca?) -> Unit),
               onError: ((JsonObject?, Int?) -> Unit)) {
        ApiService
                .estabelecimentosService()
                .busca(termo, getCidadeAtual(context))
                .enqueue(callback(onSuccess, onError))
    }

    /**
     * A 2xx response passes its possibly null body to ok. Any other outcome calls error once: with
     * the parsed error body (or null) and the HTTP code, or with (null, null) when no response
     * came.
     */
    private fun <T> callback(ok: ((T?) -> Unit), error: ((JsonObject?, Int?) -> Unit)): Callback<T> {
        return object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                if (response.isSuccessful) {
                    ok(response.body())
                } else {
                    val json = try {
                        ApiService.parseBody(response.errorBody()?.string())
                    } catch (e: Exception) {
                        null
                    }
                    error(json, response.code())
                }
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                error(null, null)
            }
        }
    }
}
