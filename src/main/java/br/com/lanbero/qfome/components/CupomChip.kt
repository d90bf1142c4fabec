/*
 * Inflates a coupon chip whose label comes from the nomeCupom XML attribute or from setNomeCupom.
 */
package br.com.lanbero.qfome.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import br.com.lanbero.qfome.R

class CupomChip @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.chip_cupom, this, true)

        // When there are no XML attributes, as when the chip is built in code, the label stays as
        // the layout defines it.
        attrs?.let { attrs ->
            val arr = context.obtainStyledAttributes(attrs, R.styleable.CupomChip, 0, 0)
            val nomeCupom = arr.getString(R.styleable.CupomChip_nomeCupom)

            findViewById<TextView>(R.id.nomeCupom).text = nomeCupom
            arr.recycle()
        }
    }
    /**
     * Unlike the XML attribute, this adds a '#' prefix, so "PROMO" shows as "#PROMO".
     */
    fun setNomeCupom(text: String) {
        findViewById<TextView>(R.id.nomeCupom).text = "#$text"
    }
}
