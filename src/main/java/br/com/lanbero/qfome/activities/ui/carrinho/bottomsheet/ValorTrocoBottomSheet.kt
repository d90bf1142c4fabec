/*
 * A bottom sheet that shows the order total and asks for the cash amount the customer will hand
 * over. It reports that amount through listener.positiveAction and then closes. A TextWatcher on
 * the currency field recomputes the amount on every edit. It enables and restyles the confirm
 * button only when the amount is at least the total. The watcher stores that decision in
 * botaoAtivo, and the click handler reads it before reporting.
 */
package br.com.lanbero.qfome.activities.ui.carrinho.bottomsheet

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.interfaces.ActionListener
import br.com.lanbero.qfome.util.Util
import com.blackcat.currencyedittext.CurrencyEditText
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.Locale

class ValorTrocoBottomSheet (
        private val valor: Double = 0.0,
        private val listener: ActionListener<Double>? = null
) : BottomSheetDialogFragment() {

    /**
     * Mirrors whether the confirm button is enabled. The text watcher writes it and the click
     * handler reads it. It starts false, so confirming does nothing until an edit reaches the
     * total.
     */
    private var botaoAtivo = false

    // Recreated by the system (rotation, process restore) the sheet has lost its total and
    // listener, so it closes.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null && listener == null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Forces the sheet to open fully expanded when shown; the !! throws if the library's sheet
        // container is missing.
        dialog?.setOnShowListener{
            val bottomSheetDialog  = it as BottomSheetDialog
            val bottomSheetInternal  = bottomSheetDialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
            BottomSheetBehavior.from(bottomSheetInternal!!).setState(BottomSheetBehavior.STATE_EXPANDED)
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_quanto_troco, container, false)

        val inputView = view.findViewById<CurrencyEditText>(R.id.inputValue)
        // Formats the typed amount as Brazilian currency.
        inputView.setLocale(Locale("pt", "BR"))

        // The label shows the total passed to the constructor, formatted by Util.formatoDinheiro.
        view.findViewById<TextView>(R.id.pedidoValorLabel).text = "Seu pedido deu ${Util.formatoDinheiro(valor)}."

        view.findViewById<CurrencyEditText>(R.id.inputValue)
                .addTextChangedListener(object: TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {/*Not implemented*/}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {/*Not implemented*/}
                    override fun afterTextChanged(s: Editable?) {

                        val inputText = view.findViewById<CurrencyEditText>(R.id.inputValue)
                        // The raw value is divided by 100, so it is treated as hundredths: a raw
                        // 2550 becomes 25.5.
                        val inputValue = inputText.getRawValue() / 100.0

                        // The check is inclusive. With a total of 30.0, a raw 3000 gives 30.0 and
                        // enables the button, while a raw 2999 gives 29.99 and disables it. With
                        // the default total of 0.0, any edit enables it.
                        if (inputValue >= valor) {
                            botaoAtivo = true
                            // Active style: yellow background, purple text, button enabled.
                            view.findViewById<Button>(R.id.confirmBt).background = resources.getDrawable(R.drawable.button_primary_rounded_yellow)
                            view.findViewById<Button>(R.id.confirmBt).setTextColor(ContextCompat.getColor(context!!, R.color.purplePrimary))
                            view.findViewById<Button>(R.id.confirmBt).isEnabled = true
                        } else {
                            // Inactive style: gray background, dark gray text, button disabled.
                            botaoAtivo = false
                            view.findViewById<Button>(R.id.confirmBt).background = resources.getDrawable(R.drawable.button_primary_rounded_gray)
                            view.findViewById<Button>(R.id.confirmBt).setTextColor(ContextCompat.getColor(context!!, R.color.grayDark))
                            view.findViewById<Button>(R.id.confirmBt).isEnabled = false
                        }
                    }
                })

        // The handler recomputes the amount from the field's current raw value and does not reuse
        // a value saved by the watcher.
        view.findViewById<Button>(R.id.confirmBt).setOnClickListener {
            if (botaoAtivo) {
                val inputText = view.findViewById<CurrencyEditText>(R.id.inputValue)
                val inputValue = inputText.getRawValue() / 100.0
                // If the listener is null, the sheet still closes without reporting the amount.
                listener?.positiveAction(inputValue)
                dialog?.dismiss()
            }
        }

        return view
    }
}
