package br.com.lanbero.qfome.util

import android.content.Context

/**
 * The display's width and height in pixels.
 */
fun Context.getScreenResolution(): Pair<Int, Int> {
    val metrics = resources.displayMetrics
    return Pair(metrics.widthPixels, metrics.heightPixels)
}
