/*
 * Retrofit endpoints filtered by city id. They return establishment keys for the exclusive and
 * per-category lists, highlight entries, and a RetornoBusca for a search term. Establishments come
 * back only as keys, so callers must resolve each pk to a full record.
 */
package br.com.lanbero.qfome.interfaces

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface EstabelecimentosService {
    @GET("estabelecimento/exclusivos/")
    fun exclusivos(@Query("cidade") idCidade: Int): Call<List<EntidadePk>>

    @GET("estabelecimento")
    fun estabelecimentos(
        @Query("categoria") idCategoria: Int,
        @Query("cidade") idCidade: Int
    ): Call<List<EntidadePk>>

    @GET("destaques/")
    fun destaques(@Query("cidade") idCidade: Int): Call<List<Destaque>>

    @GET("busca")
    fun busca(
        @Query("query") termo: String,
        @Query("cidade") idCidade: Int
    ): Call<RetornoBusca>
}
