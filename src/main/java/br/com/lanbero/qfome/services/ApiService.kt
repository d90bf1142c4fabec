package br.com.lanbero.qfome.services

import android.os.Handler
import android.os.Looper

import br.com.lanbero.qfome.BuildConfig
import br.com.lanbero.qfome.interfaces.BairroService as BairroApi
import br.com.lanbero.qfome.interfaces.CategoriasService as CategoriasApi
import br.com.lanbero.qfome.interfaces.CidadeService as CidadeApi
import br.com.lanbero.qfome.interfaces.DispositivoService as DispositivoApi
import br.com.lanbero.qfome.interfaces.EstabelecimentosService as EstabelecimentosApi
import br.com.lanbero.qfome.interfaces.FeedbackService as FeedbackApi
import br.com.lanbero.qfome.interfaces.PedidoService as PedidoApi
import br.com.lanbero.qfome.interfaces.UsuarioService as UsuarioApi

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import okhttp3.Interceptor
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * One Retrofit client on BuildConfig.urlServer for every interface in interfaces/. While
 * AuthService holds a token, each request carries it as "Authorization: Token <token>", which is
 * how the server knows the user on calls that send no user id.
 */
object ApiService {

    private val retrofit: Retrofit by lazy {
        val client = OkHttpClient.Builder()
                .addInterceptor(Interceptor { chain ->
                    val token = AuthService.token
                    val request = if (token.isNullOrBlank()) {
                        chain.request()
                    } else {
                        chain.request().newBuilder()
                                .header("Authorization", "Token $token")
                                .build()
                    }
                    chain.proceed(request)
                })
                .build()

        Retrofit.Builder()
                .baseUrl(BuildConfig.urlServer)
                .client(client)
                // Replies reach the callers on the main thread, as Retrofit does by itself only
                // when it recognises the VM as Android's
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .addConverterFactory(GsonConverterFactory.create())
                .build()
    }

    fun pedidoService(): PedidoApi = retrofit.create(PedidoApi::class.java)

    fun usuarioService(): UsuarioApi = retrofit.create(UsuarioApi::class.java)

    fun cidadeService(): CidadeApi = retrofit.create(CidadeApi::class.java)

    fun bairroService(): BairroApi = retrofit.create(BairroApi::class.java)

    fun categoriasService(): CategoriasApi = retrofit.create(CategoriasApi::class.java)

    fun estabelecimentosService(): EstabelecimentosApi = retrofit.create(EstabelecimentosApi::class.java)

    fun dispositivoService(): DispositivoApi = retrofit.create(DispositivoApi::class.java)

    fun feedbackService(): FeedbackApi = retrofit.create(FeedbackApi::class.java)

    /**
     * Reads an error body as a JSON object; null for no body. Text that is not a JSON object
     * throws, and the callers catch it.
     */
    fun parseBody(body: String?): JsonObject? {
        return body?.let { JsonParser.parseString(it).asJsonObject }
    }
}
