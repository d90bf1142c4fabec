package br.com.lanbero.qfome.services

import android.content.Context

import br.com.lanbero.qfome.util.Util

import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Wraps interfaces.DispositivoService.
 */
object DispositivoService {

    /**
     * Tells the server this device opened the app: its push token, app version, saved city and the
     * logged user, if any. The answer is not used.
     */
    fun salvaAcessoDispositivo(context: Context) {
        val json = JsonObject()
        json.addProperty("device", "android")
        json.addProperty("app_version", Util.getAppVersion())
        // May be null if the Firebase token has not been generated yet.
        json.addProperty("registration_id", FirebaseInstanceId.getInstance().token)
        json.addProperty("usuario", UsuarioService.getIdUsuarioLogado(context))
        json.addProperty("cidade", getCidadeAtual(context))
        json.addProperty("access_api", "ACCESS_API_KEY_PLACEHOLDER")
        ApiService
                .dispositivoService()
                .salvaDispositivo(json)
                ?.enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {}

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {}
                })
    }
}
