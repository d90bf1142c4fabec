/*
 * Shows an address bottom sheet whose buttons hand control back to the caller. onCreateView wires
 * the cancel button to onEdit and the close icon to cancelling the dialog. The confirm button goes
 * to onSelect unless escolherEndereco is false. Both callbacks receive the sheet itself.
 */
package br.com.lanbero.qfome.activities.ui.endereco.bottomsheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.model.endereco.Endereco

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class SelecaoEnderecoBottomSheet(
    val endereco: Endereco? = null,
    val onSelect: (bottomSheet: SelecaoEnderecoBottomSheet) -> Unit = {},
    val onEdit: (bottomSheet: SelecaoEnderecoBottomSheet) -> Unit = {},
    val escolherEndereco: Boolean = true
) : BottomSheetDialogFragment() {

    companion object {
        const val TAG = "selecaoEnderecoBottomSheet"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system (rotation, process restore): the caller's address and callbacks
        // are not kept, so the sheet closes.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_select_endereco_bottom_sheet_dialog, container, false).also { view ->
            // Behavior

            view.findViewById<Button>(R.id.cancel_button).setOnClickListener { button ->
                button.post {
                    this.onEdit(this)
                }
            }

            view.findViewById<ImageView>(R.id.close_icon).setOnClickListener {
                // Closes through cancel, calling neither onEdit nor onSelect.
                dialog?.cancel()
            }

            if (escolherEndereco) {
                view.findViewById<Button>(R.id.confirm_button).setOnClickListener { button ->
                    button.post {
                        this.onSelect(this)
                    }
                }
            } else {
                // In this mode no select listener is attached, and the confirm button goes through
                // the hide extension.
                view.findViewById<Button>(R.id.confirm_button).hide()
            }

        }
    }
}
