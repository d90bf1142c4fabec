/*
 * Retrofit POST that sends a JSON body named idCidade and returns the list parsed into Bairro
 * objects.
 */
package br.com.lanbero.qfome.interfaces

import br.com.lanbero.qfome.model.endereco.Bairro
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface BairroService {
    @POST("bairro/cidade/")
    fun getBairros(
        @Body idCidade: JsonObject
    ): Call<List<Bairro>>
}
