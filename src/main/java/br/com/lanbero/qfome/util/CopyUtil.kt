/*
 * Deep-copies a value by round-tripping it through Gson JSON.
 */
package br.com.lanbero.qfome.util

import com.google.gson.Gson

object CopyUtil {

    inline fun <reified T> deepCopy(elem: T) : T{
        return Gson().fromJson(Gson().toJson(elem), T::class.java)
    }

}
