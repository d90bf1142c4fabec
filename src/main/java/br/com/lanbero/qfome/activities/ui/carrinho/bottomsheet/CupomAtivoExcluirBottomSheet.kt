/*
 * Shows an applied-discount message in a bottom sheet, with an optional button that removes the
 * coupon through callbackRemove and a button that only closes. Both values come from the
 * constructor, so a sheet recreated by the system with an empty message closes itself.
 */
package br.com.lanbero.qfome.activities.ui.carrinho.bottomsheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.extension.invisible
import br.com.lanbero.qfome.extension.show
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.android.synthetic.main.fragment_cupom_aplicado_excluir.view.*

class CupomAtivoExcluirBottomSheet(
    private val mensagemDesconto: String = "",
    private val callbackRemove: (() -> Unit)? = null
) : BottomSheetDialogFragment() {

    // Recreated by the system (rotation, process restore) the sheet has lost its message and callback, so it
    // closes.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null && mensagemDesconto.isEmpty()) dismissAllowingStateLoss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_cupom_aplicado_excluir, container, false)

        view.descontoLabel.text = mensagemDesconto

        // With no callback the remove button is made invisible, so the sheet offers only closing.
        if (callbackRemove == null) {
            view.removeBt.invisible()
        } else {
            view.removeBt.show()
            view.removeBt.setOnClickListener {
                // Unlike the order confirmation sheet, the callback runs here before the dismiss.
                callbackRemove.invoke()
                dialog?.dismiss()
            }
        }

        view.btSair.setOnClickListener {
            dialog?.dismiss()
        }

        return view
    }


}
