/*
 * Keeps recent search terms in a sorted in-memory set backed by shared preferences, stored as a
 * count plus one indexed key per term. getBuscasRecentes loads the set on first use. addTermo and
 * saveTermos act only after that load, because they do nothing while the set is null.
 */
package br.com.lanbero.qfome.database

import android.content.Context

import br.com.lanbero.qfome.util.Util

import java.util.TreeSet

object BuscaDataSource {

    const val TERMOS_PREFIX = "termos"
    const val TERMOS_SIZE = "termos_size"

    private var termos: MutableSet<String>? = null

    fun getBuscasRecentes(context: Context): List<String> {
        if (termos == null) {
            val preferences = Util.getPreferences(context)
            val termosSize = preferences.getInt(TERMOS_SIZE, 0)

            // TreeSet drops duplicates and keeps natural string order, so saved indexes follow
            // that order rather than insertion order.
            termos = TreeSet()
            for (i in 0 until termosSize) {
                val termo = preferences.getString("${TERMOS_PREFIX}_$i", "")
                termo?.let {
                    if (termo.isNotBlank()) termos?.add(termo)
                }
            }
        }

        return  termos?.toList() ?: ArrayList()
    }

    fun addTermo(context: Context, termo: String) {
        if (termo.isNotBlank()) {
            termos?.add(termo)

            saveTermos(context)
        }
    }

    fun saveTermos(context: Context): Boolean {
        val terms = termos?.toList() ?: return false
        with(Util.getPreferences(context).edit()) {
            putInt(TERMOS_SIZE, terms.size)
            terms.forEachIndexed { index, s ->
                putString("${TERMOS_PREFIX}_$index", s)
            }

            return commit()
        }
    }
}
