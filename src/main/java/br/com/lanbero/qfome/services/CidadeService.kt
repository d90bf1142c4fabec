package br.com.lanbero.qfome.services

import android.content.Context

import br.com.lanbero.qfome.database.DataSource
import br.com.lanbero.qfome.util.Util

import com.google.gson.JsonObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The city the user picked, kept under SELECTED_CITY (the key BaseActivity and Util read), and the
 * cities stored by the splash in the local database, in the database's order.
 */

/**
 * With no saved city this falls back to id 1, so it never signals absence; hasCidadeAtual does.
 */
fun getCidadeAtual(context: Context): Int {
    return Util.getIdCidadeAtual(context)
}

fun hasCidadeAtual(context: Context): Boolean {
    return Util.getPreferences(context).getInt("SELECTED_CITY", 0) != 0
}

/**
 * A null id throws, as in BaseActivity.saveCidade.
 */
fun saveCidade(context: Context, id: Int?) {
    Util.getPreferences(context).edit().putInt("SELECTED_CITY", id!!).apply()
}

/**
 * One "Nome/UF" entry per stored city, so an index here is a position for getIdCidadeInList.
 */
fun getCidadesString(context: Context): Array<String> {
    return DataSource.getInstance(context).cidades.map { it.cidadeUF }.toTypedArray()
}

fun getIdCidadeInList(context: Context, position: Int): Int? {
    return DataSource.getInstance(context).cidades[position].id
}

/**
 * The list index of the saved city, or -1 when it is not stored.
 */
fun getPositionCidadeAtual(context: Context): Int {
    val cidadeAtual = getCidadeAtual(context)
    return DataSource.getInstance(context).cidades.indexOfFirst { it.id == cidadeAtual }
}

/**
 * The saved city from the local database; null when it is not stored.
 */
fun getCidadeAtualObj(context: Context) = DataSource.getInstance(context).getCidade(getCidadeAtual(context))

/**
 * Hours added to the server's clock for the saved city; 0 when it is not stored.
 */
fun getFusoDiferencaCidadeAtual(context: Context): Float {
    return getCidadeAtualObj(context)?.fusoDiferenca ?: 0f
}

/**
 * Forgets when the menu was last loaded, so the next load brings it all again.
 */
fun clearPreferenceCardapio(context: Context) {
    Util.getPreferences(context).edit().remove("DATE_UPDATE_CARDAPIO").apply()
}

/**
 * The active cities, as the server sends them (pk, nome, uf, ...). Any failure, an empty 2xx
 * included, calls onError.
 */
fun getCidadesServidor(onSuccess: ((List<JsonObject>) -> Unit), onError: (() -> Unit)) {
    ApiService
            .cidadeService()
            .cidadesAtivas()
            ?.enqueue(object : Callback<List<JsonObject>> {
                override fun onResponse(call: Call<List<JsonObject>>, response: Response<List<JsonObject>>) {
                    val cidades = response.body()
                    if (response.isSuccessful && cidades != null) {
                        onSuccess(cidades)
                    } else {
                        onError()
                    }
                }

                override fun onFailure(call: Call<List<JsonObject>>, t: Throwable) {
                    onError()
                }
            })
}
