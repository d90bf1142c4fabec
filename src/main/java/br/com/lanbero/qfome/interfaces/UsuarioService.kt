/*
 * Declares Retrofit endpoints for user account and phone operations, each returning a Call whose
 * response body Gson parses into a JsonObject. Only dadosUsuario is a GET and sends no body. Every
 * other method POSTs a JsonObject that the caller builds, so the caller must supply the field
 * names each endpoint expects. No request is sent until the caller executes or enqueues the
 * returned Call, and paths resolve against the Retrofit base URL.
 */
package br.com.lanbero.qfome.interfaces

import com.google.gson.JsonObject

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface UsuarioService {
    @GET("usuario/dados-usuario/")
    fun dadosUsuario(): Call<JsonObject>

    @POST("telefone/envia-sms/")
    fun enviaSMS(@Body dados: JsonObject): Call<JsonObject>

    @POST("telefone/verifica-codigo/")
    fun confirmaCodigo(@Body dados: JsonObject): Call<JsonObject>

    @POST("usuario/telefone-eh-validado/")
    fun telefoneEhValidado(@Body dados: JsonObject): Call<JsonObject>

    @POST("usuario/salva-data-nascimento-telefone/")
    fun salvaDataNascimentoTelefone(@Body dados: JsonObject): Call<JsonObject>

    @POST("usuario/valida-telefone/")
    fun validaTelefone(@Body dados: JsonObject): Call<JsonObject>

    @POST("usuario/altera-data-nascimento/")
    fun alteraDataNascimento(@Body dados: JsonObject): Call<JsonObject>

    /**
     * Posts to the bare usuario/ path, unlike the named user sub-paths around it.
     */
    @POST("usuario/")
    fun novoUsuario(@Body dados: JsonObject): Call<JsonObject>

    @POST("usuario/recuperacao-senha/")
    fun recuperacaoSenha(@Body dados: JsonObject): Call<JsonObject>

    @POST("usuario/primeiro-login-token/")
    fun primeiroLoginToken(@Body dados: JsonObject): Call<JsonObject>

    @POST("usuario/altera-nome/")
    fun alteraNomeUsuario(@Body dados: JsonObject): Call<JsonObject>

    @POST("usuario/altera-telefone/")
    fun alteraTelefone(@Body dados: JsonObject): Call<JsonObject>
}
