/*
 * Shows a floating basket summary tied to the shared CestaCompras instance for this context.
 * reCarregaCesta reads the basket and either shows the view with its subtotal and item count or
 * hides it. It runs once during construction and must be called again whenever the basket changes.
 * Taps reach callback only when the basket from the last reload is non-empty.
 */
package br.com.lanbero.qfome.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.model.CestaCompras

class CestaComprasComponent @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Snapshot from the last reCarregaCesta call; click handling and getCesta use it instead of a
     * fresh lookup.
     */
    var cestaCompras: CestaCompras? = null

    var callback: (() -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.cesta_compras_component, this, true)

        reCarregaCesta()
        findViewById<ConstraintLayout>(R.id.cestaFloatingView).setOnClickListener {
            this.cestaCompras?.let {
                if (!it.isEmpty()) {
                    callback?.invoke()
                }
            }
        }
    }

    fun setClickListener(callback: () -> Unit) {
        this.callback = callback
    }

    fun getCesta(): CestaCompras? {
        return cestaCompras
    }

    fun reCarregaCesta() {
        cestaCompras = CestaCompras.getInstance(context)
        cestaCompras?.let { cesta ->
            if (!cesta.isEmpty()) {
                findViewById<ConstraintLayout>(R.id.cestaFloatingView).show()
                findViewById<TextView>(R.id.tvCarrinhoValorTotal).text = cesta.getSubtotalString()
                val size = cesta.getItens().size
                val tvItens = findViewById<TextView>(R.id.tvCarrinhosItens)
                // The singular wording is used only for exactly one item; any other count, such as
                // 3, gets the plural text.
                tvItens.text = when (size) {
                    1 -> "1 item adicionado ao carrinho"
                    else -> "$size itens adicionados ao carrinho"
                }
                return
            }
        }
        // No basket or an empty one: hide the floating view
        findViewById<ConstraintLayout>(R.id.cestaFloatingView).hide()
    }

}
