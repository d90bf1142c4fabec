package br.com.lanbero.qfome.services

import android.app.Activity
import android.graphics.Color
import android.view.View

import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar

/**
 * Short messages shown at the bottom of the screen: red for errors, amber for warnings. From a
 * bottom sheet they show over the sheet's own window.
 */

private val COR_ERRO = Color.parseColor("#D32F2F")
private val COR_AVISO = Color.parseColor("#FFA000")

fun showErrorNotification(activity: Activity, message: String) {
    activity.findViewById<View>(android.R.id.content)?.let { mostraNotificacao(it, message, COR_ERRO, Color.WHITE) }
}

/**
 * Nothing is shown once the fragment has no view.
 */
fun showErrorNotification(fragment: Fragment, message: String) {
    fragment.view?.let { mostraNotificacao(it, message, COR_ERRO, Color.WHITE) }
}

@JvmName("showErrorNotificationFragment")
fun Fragment.showErrorNotification(message: String) {
    showErrorNotification(this, message)
}

fun showWarningNotification(activity: Activity, message: String) {
    activity.findViewById<View>(android.R.id.content)?.let { mostraNotificacao(it, message, COR_AVISO, Color.BLACK) }
}

/**
 * Nothing is shown once the fragment has no view.
 */
fun showWarningNotification(fragment: Fragment, message: String) {
    fragment.view?.let { mostraNotificacao(it, message, COR_AVISO, Color.BLACK) }
}

@JvmName("showWarningNotificationFragment")
fun Fragment.showWarningNotification(message: String) {
    showWarningNotification(this, message)
}

private fun mostraNotificacao(view: View, message: String, corFundo: Int, corTexto: Int) {
    Snackbar.make(view, message, Snackbar.LENGTH_LONG)
            .setBackgroundTint(corFundo)
            .setTextColor(corTexto)
            .show()
}
