/*
 * Retrofit GET of establishment categories for one city, sent as the cidade query parameter; list
 * items may be null.
 */
package br.com.lanbero.qfome.interfaces

import br.com.lanbero.qfome.model.Categoria
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface CategoriasService {
    @GET("estabelecimento/categorias/")
    fun categorias(@Query("cidade") idCidade: Int): Call<List<Categoria?>>?
}
