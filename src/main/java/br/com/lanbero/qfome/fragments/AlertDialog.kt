/*
 * Shows a DialogFragment built from a custom layout with a title and confirm and cancel buttons.
 * Each property setter stores its value and also updates the matching widget whenever the
 * fragment's view is non-null. onCreateDialog reads the stored values when it builds the dialog,
 * so they should be set before it runs. The dialog's window background is made transparent, so
 * only the inflated layout draws.
 */
package br.com.lanbero.qfome.fragments

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import br.com.lanbero.qfome.R

class AlertDialog : DialogFragment() {

    companion object { val TAG = "AlertDialog" }

    var title: String? = null
        set(value) {
            field = value
            view?.findViewById<TextView>(R.id.title)?.text = value
        }

    var confirmButtonText: String? = null
        set(value) {
            field = value
            view?.findViewById<Button>(R.id.confirm_button)?.text = value
        }

    /**
     * Setting null passes a null listener, which clears any click handler on a present view.
     */
    var onConfirmListener: ((View) -> Unit)? = null
        set(value) {
            field = value
            view?.findViewById<Button>(R.id.confirm_button)?.setOnClickListener(value?.let { listener -> View.OnClickListener(listener) })
        }

    var cancelButtonText: String? = null
        set(value) {
            field = value
            view?.findViewById<Button>(R.id.cancel_button)?.text = value
        }

    var onCancelListener: ((View) -> Unit)? = null
        set(value) {
            field = value
            view?.findViewById<Button>(R.id.cancel_button)?.setOnClickListener(value?.let { listener -> View.OnClickListener(listener) })
        }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The layout is inflated with no parent because the builder hosts it through setView.
        // activity!! throws if the fragment is not attached.
        val view = activity!!.layoutInflater.inflate(R.layout.fragment_alert_dialog, null)
        title?.let { view.findViewById<TextView>(R.id.title).text = it }
        // Listeners receive the clicked Button. These layout buttons do not dismiss the dialog
        // unless the listener does.
        onConfirmListener?.let { listener -> view.findViewById<Button>(R.id.confirm_button).setOnClickListener{ listener.invoke(it) }}
        onCancelListener?.let { listener -> view.findViewById<Button>(R.id.cancel_button).setOnClickListener{ listener.invoke(it) }}
        // Null texts leave whatever the layout defines.
        confirmButtonText?.let { view.findViewById<Button>(R.id.confirm_button).text = it }
        cancelButtonText?.let { view.findViewById<Button>(R.id.cancel_button).text = it }
        return androidx.appcompat.app.AlertDialog.Builder(context!!)
            .setView(view)
            .create()
            .apply { window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) }
    }
}
