/*
 * Sends order requests (status history, delivery confirmation and rating) as JSON bodies through
 * ApiService.pedidoService() and hands each asynchronous result to the caller's lambdas. Each body
 * carries an access_api property next to its own fields. The shared callback calls ok with the
 * body on success, and otherwise calls error with a parsed error body or null and the HTTP code or
 * null.
 */
package br.com.lanbero.qfome.services

import com.google.gson.JsonObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

fun pegaHistoricoStatusPedido(idPedido: Int, ok: ((JsonObject?) -> Unit), error: ((JsonObject?, Int?) -> Unit)) {
    val json = JsonObject()
    json.addProperty(
            "pk",
            idPedido)

    json.addProperty(
            "access_api",
            "ACCESS_API_KEY_PLACEHOLDER")

    // The safe call skips enqueue when the service method returns null, and in that case neither
    // lambda ever runs.
    ApiService
            .pedidoService()
            .historicoStatus(json)
            ?.enqueue(callback(ok, error))
}

fun confirmaEntrega(idPedido: Int,
                    usuario: Int,
                    ok: ((JsonObject?) -> Unit),
                    error: ((JsonObject?, Int?) -> Unit)) {
    val json = JsonObject()
    json.addProperty("pk", idPedido)
    json.addProperty("usuario", usuario)
    json.addProperty("access_api", "ACCESS_API_KEY_PLACEHOLDER")
    ApiService
            .pedidoService()
            .confirmaPedidoEntregue(json)
            ?.enqueue(callback(ok, error))

}

/**
 * The rating's fields go out under the server's names: idPedido as pedido, notaPrato as
 * nota_refeicao and notaEntrega as nota_entrega.
 */
fun salvaAvaliacao(avaliacao: br.com.lanbero.qfome.model.Avaliacao,
                   ok: ((JsonObject?) -> Unit),
                   error: ((JsonObject?, Int?) -> Unit)) {
    val json = JsonObject()
    json.addProperty("pedido", avaliacao.idPedido)
    json.addProperty("nota_refeicao", avaliacao.notaPrato)
    json.addProperty("nota_entrega", avaliacao.notaEntrega)
    json.addProperty("comentario", avaliacao.comentario)
    json.addProperty("access_api", "ACCESS_API_KEY_PLACEHOLDER")
    ApiService
            .pedidoService()
            .enviaAvaliacao(json)
            ?.enqueue(callback(ok, error))
}

internal fun callback(ok: ((JsonObject?) -> Unit), error: ((JsonObject?, Int?) -> Unit)): Callback<JsonObject> {
    return object : Callback<JsonObject> {
        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
            if (response.isSuccessful) {
                ok(response.body())
            } else {
                try {
                    // If reading or parsing the error body throws, the catch below still reports
                    // the HTTP code, with a null body.
                    val json = ApiService.parseBody(response.errorBody()?.string())
                    error(json, response.code())
                } catch (e: Exception) {
                    error(null, response.code())
                }
            }
        }

        /**
         * A transport failure has no response, so both arguments are null; a null code is how
         * callers can tell it apart from an HTTP error.
         */
        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
            error(null, null)
        }
    }
}
