/*
 * Shows a bottom sheet summarising an order before it is sent: where it goes, how it is paid, and
 * a confirm button that closes the sheet and runs callbackConfirma. The order, the pickup flag and
 * the callback arrive only through the constructor. So onCreate closes a sheet the system
 * recreated without an order, and onCreateView then skips filling the layout.
 */
package br.com.lanbero.qfome.activities.ui.carrinho.bottomsheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.model.pedido.FormaPagamentoEnum
import br.com.lanbero.qfome.model.pedido.Pedido
import br.com.lanbero.qfome.util.Util
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.android.synthetic.main.fragment_confirma_pedido.view.*

class ConfirmarPedidoBottomSheet(
    private val pedido: Pedido? = null,
    private val buscarPedido: Boolean = false,
    private val callbackConfirma: () -> Unit = {}
) :
    BottomSheetDialogFragment() {

    // Recreated by the system (rotation, process restore) the sheet has lost its order and callback, so it
    // closes.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null && pedido == null) dismissAllowingStateLoss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_confirma_pedido, container, false)
        // Without an order the bare layout is returned; this is the recreated case that onCreate
        // is already dismissing.
        if (pedido == null) return view

        // Pickup puts a fixed line in place of the street text, and the nickname and complement
        // views are left as the layout defines them.
        if (buscarPedido) {
            view.ruaNumeroBairro.text = "Buscar o pedido no estabelecimento"
        }
        else {
            val endereco = pedido.enderecoEntrega

            if(endereco.apelido.isNotBlank()) {
                view.apelidoEndereco.text = endereco.apelido
                view.apelidoEndereco.show()
            }
            else {
                view.apelidoEndereco.hide()
            }

            view.ruaNumeroBairro.text = endereco.ruaNumeroBairro

            if(endereco.complemento.isNotBlank()) {
                view.complemento.text = "Observação: ${endereco.complemento}"
                view.complemento.show()
            }
            else {
                view.complemento.hide()
            }
        }

        //Forma de pagamento
        if(pedido.formaPagamento.isPIX()) {
            view.labelPagamentoDetalhes.text = "PIX"

        }
        else if(pedido.formaPagamento.isCartao()) {
            view.labelPagamentoDetalhes.text = "Cartão ${pedido.formaPagamento.nome}"
        }
        else {
            // Cash with troco exactly 0.0 shows only the dinheiro string; troco 50.0 adds a dash
            // and the amount formatted by Util.formatoDinheiro.
            if(pedido.troco == 0.0) {
                view.labelPagamentoDetalhes.text = getString(R.string.dinheiro)
            }
            else {
                view.labelPagamentoDetalhes.text =
                    "${getString(R.string.dinheiro)} - Troco para ${Util.formatoDinheiro(pedido.troco)}"
            }
        }
        // The icon comes from FormaPagamentoEnum for every payment kind, including PIX and card.
        view.iconPagamento.setImageDrawable(view.context.resources.getDrawable(
            FormaPagamentoEnum.getIconDrawable(pedido.formaPagamento))
        )

        view.btSair.setOnClickListener {
            dialog?.dismiss()
        }

        // The sheet is dismissed before the callback runs, so the callback starts with the sheet
        // already closing.
        view.confirmBt.setOnClickListener {
            dialog?.dismiss()
            callbackConfirma()
        }

        return view
    }


}
