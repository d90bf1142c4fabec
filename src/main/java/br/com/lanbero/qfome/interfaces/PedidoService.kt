/*
 * Retrofit POSTs for an order's status history, the user's delivery confirmation and a rating.
 * Each one sends and receives raw JSON objects.
 */
package br.com.lanbero.qfome.interfaces

import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface PedidoService {
    @POST("pedido/historico-status/")
    fun historicoStatus(@Body jsonObject: JsonObject): Call<JsonObject>?

    @POST("pedido/confirma-entrega-usuario/")
    fun confirmaPedidoEntregue(@Body pedido: JsonObject): Call<JsonObject>?

    @POST("pedido/avaliacao/")
    fun enviaAvaliacao(@Body avaliacao: JsonObject): Call<JsonObject>?
}
