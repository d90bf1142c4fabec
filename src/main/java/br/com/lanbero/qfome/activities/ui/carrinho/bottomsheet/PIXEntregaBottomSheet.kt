/*
 * Asks a yes-or-no question in a bottom sheet and reports the answer to an ActionListener. The yes
 * button calls positiveAction, the no button calls negativeAction, and each then dismisses the
 * sheet. The listener exists only in the constructor, so a system-recreated sheet with no listener
 * closes itself in onCreate.
 */
package br.com.lanbero.qfome.activities.ui.carrinho.bottomsheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.interfaces.ActionListener
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.android.synthetic.main.fragment_pix_entrega_aviso.view.*

class PIXEntregaBottomSheet(private val listener: ActionListener<Any>? = null) : BottomSheetDialogFragment() {

    // Recreated by the system (rotation, process restore) the sheet has lost its listener, so it
    // closes.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null && listener == null) dismissAllowingStateLoss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_pix_entrega_aviso, container, false)

        view.simBt.setOnClickListener {
            // With a null listener either button only closes the sheet.
            listener?.positiveAction()
            dismiss()
        }

        view.naoBt.setOnClickListener {
            listener?.negativeAction()
            dismiss()
        }

        return view
    }


}
