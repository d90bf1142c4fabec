/*
 * Shows an order-error bottom sheet whose title and message depend on tipoErro, with a single
 * button that closes it.
 */
package br.com.lanbero.qfome.activities.ui.carrinho.bottomsheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import br.com.lanbero.qfome.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.android.synthetic.main.fragment_pedido_erro.view.*

class PedidoErroBottomSheet(
    private val tipoErro: String = "generico"
) :
    BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_pedido_erro, container, false)

        // Only estabelecimento_fechado overrides the texts; generico or any other value keeps the
        // layout's own title and message.
        when(tipoErro) {
            "estabelecimento_fechado" -> {
                view.tituloErro.text = "Estabelecimento fechou"
                view.mensagemErro.text = view.context.getString(R.string.erro_estabelecimento_fechado)
            }
        }

        // This sheet has no onCreate check, since tipoErro has a default and the sheet takes no
        // callback.
        view.btSair.setOnClickListener {
            dialog?.dismiss()
        }

        return view
    }


}
