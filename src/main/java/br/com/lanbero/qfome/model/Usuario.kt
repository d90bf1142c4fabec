package br.com.lanbero.qfome.model

import android.content.Context

import br.com.lanbero.qfome.util.Util

import org.json.JSONObject

/**
 * The app's user: what is sent to sign up or log in, what the server answers, and what stays in
 * the preferences while the user is logged in.
 */
class Usuario() {
    var id: Int? = null
    var token: String? = null
    var nome: String? = null
    var email: String? = null
    var senha: String? = null
    var telefone: String? = null
    var cpf: String? = null
    var dataNascimento: String? = null
    var idSocial: String? = null
    var urlFoto: String? = null
    var registrationId: String? = null

    /**
     * Login with e-mail and password.
     */
    constructor(email: String?, senha: String?) : this() {
        this.email = email
        this.senha = senha
    }

    /**
     * Login with a Google account id.
     */
    constructor(idSocial: String?) : this() {
        this.idSocial = idSocial
    }

    /**
     * Sign-up form.
     */
    constructor(
            nome: String?,
            email: String?,
            telefone: String?,
            cpf: String?,
            dataNascimento: String?,
            senha: String?
    ) : this() {
        this.nome = nome
        this.email = email
        this.telefone = telefone
        this.cpf = cpf
        this.dataNascimento = dataNascimento
        this.senha = senha
    }

    /**
     * Null fields are left out of the object (JSONObject.put drops a null value).
     */
    fun toJSON(): JSONObject {
        val json = JSONObject()
        json.put("nome", nome)
        json.put("email", email)
        json.put("senha", senha)
        json.put("telefone", telefone)
        json.put("cpf", cpf)
        json.put("data_nascimento", dataNascimento)
        json.put("id_social", idSocial)
        json.put("url_foto", urlFoto)
        json.put("registration_id", registrationId)
        Util.setAccessApiKey(json)
        return json
    }

    /**
     * Fills the user from the server's login answer, which carries "pk" and "token". Keys that
     * are missing or null keep the current value.
     */
    fun setDados(json: JSONObject) {
        id = json.getInt("pk")
        token = json.texto("token", token)
        nome = json.texto("nome", nome)
        email = json.texto("email", email)
        telefone = json.texto("telefone", telefone)
        cpf = json.texto("cpf", cpf)
        dataNascimento = json.texto("data_nascimento", dataNascimento)
        idSocial = json.texto("id_social", idSocial)
        urlFoto = json.texto("url_foto", urlFoto)
    }

    /**
     * Marks the user as logged in and keeps the keys the rest of the app reads. Without an id,
     * ID_USER gets -1, the "no user" value.
     */
    fun saveInPreferences(context: Context?) {
        Util.getPreferences(context).edit()
                .putBoolean("LOGGED_USER", true)
                .putInt("ID_USER", id ?: -1)
                .putString("TOKEN_USER", token)
                .putString("NAME_USER", nome)
                .putString("EMAIL_USER", email)
                .putString("PHONE_USER", telefone)
                .putString("CPF_USER", cpf)
                .putString("URL_PHOTO_USER", urlFoto)
                .putString("ID_SOCIAL_NETWORK", idSocial)
                .putString("REGISTRATION_ID_USER", registrationId)
                .apply()
    }

    private fun JSONObject.texto(chave: String, atual: String?): String? =
            if (isNull(chave)) atual else getString(chave)
}
