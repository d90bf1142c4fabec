package br.com.lanbero.qfome.services

import com.google.gson.JsonObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Wraps interfaces.FeedbackService.
 */
object FeedbackService {

    /**
     * Any 2xx calls ok with whatever body came. Any other outcome calls error once: with the
     * parsed error body (or null) and the HTTP code, or with (null, null) when no response came.
     */
    fun enviarFeedback(idUsuario: Int,
                       texto: String,
                       ok: ((Any?) -> Unit),
                       error: ((JsonObject?, Int?) -> Unit)) {
        val json = JsonObject()
        json.addProperty("usuario", idUsuario)
        json.addProperty("feedback", texto)
        json.addProperty("access_api", "ACCESS_API_KEY_PLACEHOLDER")
        ApiService
                .feedbackService()
                .enviarFeedback(json)
                ?.enqueue(object : Callback<Any?> {
                    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                        if (response.isSuccessful) {
                            ok(response.body())
                        } else {
                            val body = try {
                                ApiService.parseBody(response.errorBody()?.string())
                            } catch (e: Exception) {
                                null
                            }
                            error(body, response.code())
                        }
                    }

                    override fun onFailure(call: Call<Any?>, t: Throwable) {
                        error(null, null)
                    }
                })
    }
}
