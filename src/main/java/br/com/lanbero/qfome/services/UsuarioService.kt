/*
 * Keeps the logged user's identity and profile in the shared preferences from Util.getPreferences
 * and sends the account requests of ApiService.usuarioService(). Each request is enqueued with an
 * ok function and an error function that takes a body and an HTTP code. Requests that name the
 * user read the id through getIdUsuarioLogado, so they must come after a login has stored ID_USER.
 * The token lives in two places, TOKEN_USER and AuthService: criaTokenLoginAtualizacao writes
 * both, and logout clears both. cadastraUsuario uses its own Callback so that ok also receives the
 * status code.
 */
package br.com.lanbero.qfome.services

import android.content.Context

import br.com.lanbero.qfome.model.Usuario
import br.com.lanbero.qfome.util.Util

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The logged user: what is kept in the preferences, and the account requests. Every request body
 * carries access_api alongside its own fields; the user is known to the server by the token
 * ApiService sends, and by "usuario" where a Context is given.
 */
object UsuarioService {

    /**
     * Null when no user is logged in (ID_USER absent or -1).
     */
    fun getIdUsuarioLogado(context: Context): Int? {
        val preferences = Util.getPreferences(context)
        // ID_USER is read twice, with -1 as the missing value. A stored 42 gives 42, an absent key
        // gives null, and a stored -1 also counts as no user.
        return if (preferences.getInt("ID_USER", -1) != -1) preferences.getInt("ID_USER", -1) else null
    }

    fun loggedUser(context: Context): Boolean {
        // False when the flag was never written, or after logout removed it.
        return Util.getPreferences(context).getBoolean("LOGGED_USER", false)
    }

    fun getNomeUsuarioLocal(context: Context): String? {
        // Gives an empty string, not null, when no name was stored.
        return Util.getPreferences(context).getString("NAME_USER", "")
    }

    fun salvaNomeUsuarioLocal(context: Context, nome: String) {
        // apply() changes the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new name.
        Util.getPreferences(context).edit().putString("NAME_USER", nome).apply()
    }

    /**
     * Forgets the user kept on this device, the token included.
     */
    fun logout(context: Context) {
        // All keys go through one editor and one apply, so no later read sees the user only partly
        // removed.
        Util.getPreferences(context).edit()
                .remove("ID_SOCIAL_NETWORK")
                .remove("ID_USER")
                .remove("NAME_USER")
                .remove("EMAIL_USER")
                .remove("PHONE_USER")
                .remove("CPF_USER")
                .remove("URL_PHOTO_USER")
                .remove("REGISTRATION_ID_USER")
                .remove("LOGGED_USER")
                .remove("TOKEN_USER")
                .apply()

        // The preferences entry is removed above; the token held in AuthService is dropped here as
        // well.
        AuthService.token = null
    }

    /**
     * Saves the new name on the server; the caller keeps it locally on success.
     */
    fun salvaNomeUsuarioLocal(nome: String, ok: ((JsonObject?) -> Unit), error: ((JsonObject?, Int?) -> Unit)) {
        // This overload takes no Context and only talks to the server; the overload with a Context
        // only writes NAME_USER.
        val json = JsonObject()
        json.addProperty("nome", nome)
        json.addProperty("access_api", "ACCESS_API_KEY_PLACEHOLDER")
        // enqueue returns at once; ok or error runs later, when the server answers or the call
        // fails.
        ApiService
                .usuarioService()
                .alteraNomeUsuario(json)
                .enqueue(callback(ok, error))
    }

    fun enviaSMS(telefone: String, ok: ((JsonObject?) -> Unit), error: ((JsonObject?, Int?) -> Unit)) {
        val json = JsonObject()
        json.addProperty("telefone", telefone)
        json.addProperty("access_api", "ACCESS_API_KEY_PLACEHOLDER")
        ApiService
                .usuarioService()
                .enviaSMS(json)
                .enqueue(callback(ok, error))
    }

    /**
     * A wrong code comes back as error with 400.
     */
    fun confirmaSMS(telefone: String,
                    codigo: String,
                    callbackOk: ((JsonObject?) -> Unit),
                    callbackError: ((JsonObject?, Int?) -> Unit)) {
        val json = JsonObject()
        json.addProperty("telefone", telefone)
        json.addProperty("codigo", codigo)
        json.addProperty("access_api", "ACCESS_API_KEY_PLACEHOLDER")
        ApiService
                .usuarioService()
                .confirmaCodigo(json)
                .enqueue(callback(callbackOk, callbackError))
    }

    fun salvaDataNascimentoTelefone(context: Context,
                                    telefone: String,
                                    dataNascimento: String,
                                    ok: ((JsonObject?) -> Unit),
                                    error: ((JsonObject?, Int?) -> Unit)) {
        val json = JsonObject()
        // With no user logged in the id is null, and Gson's addProperty then stores a JSON null
        // under "usuario".
        json.addProperty("usuario", getIdUsuarioLogado(context))
        json.addProperty("telefone", telefone)
        json.addProperty("data_nascimento", dataNascimento)
        json.addProperty("access_api", "ACCESS_API_KEY_PLACEHOLDER")
        ApiService
                .usuarioService()
                .salvaDataNascimentoTelefone(json)
                .enqueue(callback(ok, error))
    }

    fun validaTelefone(context: Context,
                       telefone: String,
                       ok: ((JsonObject?) -> Unit),
                       error: ((JsonObject?, Int?) -> Unit)) {
        val json = JsonObject()
        json.addProperty("usuario", getIdUsuarioLogado(context))
        json.addProperty("telefone", telefone)
        json.addProperty("access_api", "ACCESS_API_KEY_PLACEHOLDER")
        ApiService
                .usuarioService()
                .validaTelefone(json)
                .enqueue(callback(ok, error))
    }

    /**
     * The answer has "telefone_validado" and "telefone".
     */
    fun telefoneEhValidado(context: Context,
                           successCallback: ((JsonObject?) -> Unit),
                           errorCallback: ((JsonObject?, Int?) -> Unit)?) {
        val json = JsonObject()
        json.addProperty("usuario", getIdUsuarioLogado(context))
        json.addProperty("access_api", "ACCESS_API_KEY_PLACEHOLDER")
        // errorCallback may be null; the lambda hands callback a non-null function that drops the
        // error when there is no errorCallback.
        ApiService
                .usuarioService()
                .telefoneEhValidado(json)
                .enqueue(callback(successCallback, { body, code -> errorCallback?.invoke(body, code) }))
    }

    fun salvaTelefone(telefone: String, ok: ((JsonObject?) -> Unit), error: ((JsonObject?, Int?) -> Unit)) {
        val json = JsonObject()
        json.addProperty("telefone", telefone)
        json.addProperty("access_api", "ACCESS_API_KEY_PLACEHOLDER")
        ApiService
                .usuarioService()
                .alteraTelefone(json)
                .enqueue(callback(ok, error))
    }

    fun salvaDataNascimento(dataNascimento: String, ok: ((JsonObject?) -> Unit), error: ((JsonObject?, Int?) -> Unit)) {
        val json = JsonObject()
        json.addProperty("data_nascimento", dataNascimento)
        json.addProperty("access_api", "ACCESS_API_KEY_PLACEHOLDER")
        ApiService
                .usuarioService()
                .alteraDataNascimento(json)
                .enqueue(callback(ok, error))
    }

    /**
     * The answer has "nome", "telefone" and "data_nascimento" of the user the token belongs to.
     */
    fun getDadosPessoais(ok: ((JsonObject?) -> Unit), error: ((JsonObject?, Int?) -> Unit)) {
        ApiService
                .usuarioService()
                .dadosUsuario()
                .enqueue(callback(ok, error))
    }

    fun recuperacaoSenha(email: String, ok: ((JsonObject?) -> Unit), error: ((JsonObject?, Int?) -> Unit)) {
        val json = JsonObject()
        json.addProperty("email", email)
        json.addProperty("access_api", "ACCESS_API_KEY_PLACEHOLDER")
        ApiService
                .usuarioService()
                .recuperacaoSenha(json)
                .enqueue(callback(ok, error))
    }

    /**
     * ok also gets the HTTP code: 201 when the user was created (the body has "pk" and "token"),
     * 204 when the e-mail is already in use (no body).
     */
    fun cadastraUsuario(usuario: Usuario,
                        ok: ((JsonObject?, Int) -> Unit),
                        error: ((JsonObject?, Int?) -> Unit)) {
        // The model's toJSON result is turned into a Gson JsonObject through its text, so that
        // access_api can be added and the body sent as a JsonObject.
        val json = JsonParser.parseString(usuario.toJSON().toString()).asJsonObject
        json.addProperty("access_api", "ACCESS_API_KEY_PLACEHOLDER")
        ApiService
                .usuarioService()
                .novoUsuario(json)
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        // Every 2xx code counts as success, so both 201 and 204 reach ok; with 204
                        // the body is null.
                        if (response.isSuccessful) {
                            ok(response.body(), response.code())
                        } else {
                            // Any other code reaches error with the server's error body, or with
                            // null when that body cannot be read as JSON.
                            error(parseErrorBody(response), response.code())
                        }
                    }

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        // A call that never got an answer gives null for both body and code, which
                        // tells it apart from an HTTP error.
                        error(null, null)
                    }
                })
    }

    /**
     * For a user logged in before tokens existed: asks the server for one and keeps it, in
     * AuthService and under TOKEN_USER. A failure is ignored; the next start asks again.
     */
    fun criaTokenLoginAtualizacao(context: Context) {
        // The success lambda below uses this same preferences object to store the token.
        val preferences = Util.getPreferences(context)
        val json = JsonObject()
        json.addProperty("usuario", getIdUsuarioLogado(context))
        // A missing e-mail or social id is sent as JSON null, as the user id is when absent.
        json.addProperty("email", preferences.getString("EMAIL_USER", null))
        json.addProperty("id_social", preferences.getString("ID_SOCIAL_NETWORK", null))
        json.addProperty("access_api", "ACCESS_API_KEY_PLACEHOLDER")
        ApiService
                .usuarioService()
                .primeiroLoginToken(json)
                .enqueue(callback({ body ->
                    body?.get("token")?.asString?.let { token ->
                        preferences.edit().putString("TOKEN_USER", token).apply()
                        // The token is also handed to AuthService. An answer without "token"
                        // changes neither AuthService nor TOKEN_USER.
                        AuthService.setToken(token)
                    }
                }, { _, _ -> }))
    }

    /**
     * OkHttp lets an error body be read only once, so this runs at most once per response. Errors
     * in reading and in parsing both give null.
     */
    private fun parseErrorBody(response: Response<*>): JsonObject? {
        return try {
            ApiService.parseBody(response.errorBody()?.string())
        } catch (e: Exception) {
            null
        }
    }
}
