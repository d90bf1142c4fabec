/*
 * Retrofit GET of the active cities, each returned as a raw Gson JsonObject.
 */
package br.com.lanbero.qfome.interfaces

import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.GET

interface CidadeService {
    @GET("cidade/")
    fun cidadesAtivas(): Call<List<JsonObject>>?
}
