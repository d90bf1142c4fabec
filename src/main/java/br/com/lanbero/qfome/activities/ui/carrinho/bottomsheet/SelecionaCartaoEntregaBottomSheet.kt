/*
 * A bottom sheet that lists the delivery payment options passed to its constructor, opens fully
 * expanded, and reports the option the user taps. onCreateView builds a RecyclerView with
 * CartaoEntregaAdapter and gives it a click listener. The listener forwards the chosen
 * FormaPagamentoEnum to the callback and then closes the dialog.
 */
package br.com.lanbero.qfome.activities.ui.carrinho.bottomsheet

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.adapters.cardapio.bottomsheet.CartaoEntregaAdapter
import br.com.lanbero.qfome.model.pedido.FormaPagamentoEnum
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class SelecionaCartaoEntregaBottomSheet (
        private val formasPagamento: List<FormaPagamentoEnum> = emptyList(),
        private val callback: ((FormaPagamentoEnum) -> Unit)? = null
) : BottomSheetDialogFragment() {

    // Recreated by the system (rotation, process restore) the sheet has lost its list and
    // callback, so it closes.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null && callback == null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Once the dialog is shown, this looks up the library's internal sheet container and
        // forces it to the expanded state, so the list opens at full height without a drag. The !!
        // throws if that container is not found.
        dialog?.setOnShowListener{ d ->
            val bottomSheetDialog  = d as BottomSheetDialog
            val bottomSheetInternal  = bottomSheetDialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
            BottomSheetBehavior.from(bottomSheetInternal!!).setState(BottomSheetBehavior.STATE_EXPANDED)
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_seleciona_cartao_entrega, container, false)
        // The close button dismisses the dialog without invoking the callback, so the caller gets
        // no selection.
        view.findViewById<ImageButton>(R.id.btSair).setOnClickListener { dialog?.dismiss() }
        val listaCartoes = view.findViewById<RecyclerView>(R.id.listaCartoes)
        listaCartoes.layoutManager = LinearLayoutManager(context)

        val listener = object: CartaoEntregaAdapter.OnItemClickListener {
                override fun onItemClicked(formaPagamento: FormaPagamentoEnum) {
                    // The callback may be null; a tap still closes the sheet even when nothing
                    // receives the choice.
                    callback?.invoke(formaPagamento)
                    dialog?.dismiss()
                }
        }

        // The adapter receives the constructor list unchanged, so an empty list gives a sheet with
        // no rows.
        listaCartoes.adapter = CartaoEntregaAdapter(view.context, formasPagamento, listener)
        return view
    }

}
