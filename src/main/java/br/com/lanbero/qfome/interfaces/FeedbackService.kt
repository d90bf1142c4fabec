/*
 * Retrofit POST that sends feedback as JSON; the response body is left untyped as Any.
 */
package br.com.lanbero.qfome.interfaces

import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface FeedbackService {
    @POST("feedback/")
    fun enviarFeedback(@Body feedback: JsonObject): Call<Any?>?
}
