/*
 * Starts activities from a reified type or a Class object. Each builds an explicit Intent, runs
 * the caller's init block on it, and then picks startActivity or startActivityForResult by API
 * level or request code.
 */
package br.com.lanbero.qfome.extension

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle

inline fun <reified T> Activity.launchActivity(
    requestCode: Int = -1,
    options: Bundle? = null,
    noinline init: Intent.() -> Unit = {}
) {
    val intent = newIntent<T>(this)
    // init runs after the target class is set, so it can add extras or flags.
    intent.init()
    // The options overloads exist only from Jelly Bean up, so older devices drop options.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        // The default -1 still goes through startActivityForResult, and a negative code returns no
        // result.
        startActivityForResult(intent, requestCode, options)
    else
        startActivityForResult(intent, requestCode)
}

inline fun <reified T> Context.launchActivity(
    options: Bundle? = null,
    noinline init: Intent.() -> Unit = {}
) {
    val intent = newIntent<T>(this)
    intent.init()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        startActivity(intent, options)
    else
        startActivity(intent)
}

inline fun <reified T> newIntent(context: Context): Intent = Intent(context, T::class.java)

fun <T> Class<T>.launchActivity(context: Context, requestCode: Int = -1, init: Intent.() -> Unit = {}) {
    val intent = Intent(context, this).apply(init)
    // A result is requested only from an Activity with a code of 0 or more. A plain Context, or
    // the default -1, falls back to startActivity.
    if (context is Activity && requestCode >= 0) context.startActivityForResult(intent, requestCode) else context.startActivity(intent)
}
