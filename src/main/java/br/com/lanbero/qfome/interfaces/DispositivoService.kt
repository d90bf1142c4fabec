/*
 * Retrofit POST that sends a device record as JSON and returns the server's JSON reply.
 */
package br.com.lanbero.qfome.interfaces

import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface DispositivoService {
    @POST("dispositivo/")
    fun salvaDispositivo(@Body dispositivo: JsonObject): Call<JsonObject>?
}
