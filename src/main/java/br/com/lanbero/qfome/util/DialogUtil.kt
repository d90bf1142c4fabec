/*
 * Shows an alert dialog with the sem_cardapio message and an OK button whose null listener just
 * dismisses it.
 */
package br.com.lanbero.qfome.util

import android.content.Context
import androidx.appcompat.app.AlertDialog
import br.com.lanbero.qfome.R

fun openDialogSemCardapio(context: Context){
    val builder = AlertDialog.Builder(context)
    builder.setMessage(R.string.sem_cardapio)
        .setPositiveButton(R.string.ok,null)

    builder.show()
}
