/*
 * Shows a fixed order-placed bottom sheet from the fragment_pedido_realizado layout, with one
 * button that closes it and no data or callback from the caller.
 */
package br.com.lanbero.qfome.activities.ui.carrinho.bottomsheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import br.com.lanbero.qfome.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.android.synthetic.main.fragment_pedido_realizado.view.*

class PedidoRealizadoBottomSheet :
    BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_pedido_realizado, container, false)

        // The safe call skips the dismiss when the fragment has no dialog.
        view.btSair.setOnClickListener {
            dialog?.dismiss()
        }

        return view
    }


}
