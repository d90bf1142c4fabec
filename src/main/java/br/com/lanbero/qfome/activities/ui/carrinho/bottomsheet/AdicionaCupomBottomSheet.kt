/*
 * A bottom sheet where a coupon code is typed and then passed, together with the sheet's dialog,
 * to a callback supplied by the caller. The sheet opens fully expanded. Confirming non-blank text
 * clears the message, hands the text to the callback and switches the view to a loading state.
 * exibeMensagemErro reverses that loading state: it shows the given message, hides the spinner and
 * shows the confirm button again.
 */
package br.com.lanbero.qfome.activities.ui.carrinho.bottomsheet

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.extension.invisible
import br.com.lanbero.qfome.extension.show

import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The callback receives the typed text and this fragment's dialog, which may be null. With no
 * callback, confirming only switches the view to the loading state.
 */
class AdicionaCupomBottomSheet(private val callback: ((String, Dialog?) -> Unit)? = null) :
    BottomSheetDialogFragment() {

    // Recreated by the system (rotation, process restore) the sheet has lost its callback, so it
    // closes.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null && callback == null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // The sheet is expanded on show, so it opens at full height instead of its collapsed peek
        // height.
        dialog.setOnShowListener { di ->
            val bottomSheet = (di as BottomSheetDialog).findViewById<FrameLayout>(R.id.design_bottom_sheet)
            val behavior = BottomSheetBehavior.from(bottomSheet)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_adiciona_cupom, container, false)

        root.findViewById<Button>(R.id.confirmBt).setOnClickListener {
            val cupom = root.findViewById<EditText>(R.id.cupomField)
            val texto = cupom.text.toString()

            // Blank or whitespace-only input is ignored: no callback runs and no spinner appears.
            if (texto.isNotBlank()) {
                root.findViewById<TextView>(R.id.mensagemCupom).text = ""
                root.findViewById<TextView>(R.id.mensagemCupom).invisible()
                // The field is read a second time here, and it holds the same text as texto.
                callback?.invoke(root.findViewById<EditText>(R.id.cupomField).text.toString(), dialog)

                root.findViewById<SpinKitView>(R.id.progress).show()
                root.findViewById<Button>(R.id.confirmBt).invisible()
            }
        }

        root.findViewById<ImageButton>(R.id.btSair).setOnClickListener {
            // Dismissing the dialog closes the sheet. The safe call does nothing when no dialog
            // exists.
            dialog?.dismiss()
        }

        return root
    }

    /**
     * Every lookup uses view?., so calling this after the view is gone changes nothing.
     */
    fun exibeMensagemErro(mensagem: String) {
        view?.findViewById<TextView>(R.id.mensagemCupom)?.text = mensagem
        view?.findViewById<TextView>(R.id.mensagemCupom)?.show()
        view?.findViewById<SpinKitView>(R.id.progress)?.hide()
        view?.findViewById<Button>(R.id.confirmBt)?.show()
    }
}
