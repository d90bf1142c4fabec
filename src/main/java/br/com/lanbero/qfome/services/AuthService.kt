package br.com.lanbero.qfome.services

import android.content.Context

import br.com.lanbero.qfome.util.Util

/**
 * Holds the logged user's token, which ApiService sends with every request. The token is kept in
 * the preferences under TOKEN_USER by Usuario.saveInPreferences; init reads it back from there.
 */
object AuthService {

    var token: String? = null

    fun init(context: Context) {
        token = Util.getPreferences(context).getString("TOKEN_USER", null)
    }

    /**
     * Same as assigning token; its JVM name differs from the property's setter.
     */
    @JvmName("defineToken")
    fun setToken(token: String?) {
        this.token = token
    }
}
