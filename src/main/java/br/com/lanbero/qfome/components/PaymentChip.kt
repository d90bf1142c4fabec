/*
 * Inflates a payment-method chip with an icon and a label, filled from the icon and tvPayment XML
 * attributes at construction and replaceable later through the two setters.
 */
package br.com.lanbero.qfome.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import br.com.lanbero.qfome.R

class PaymentChip @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.chip_payment, this, true)

        attrs?.let { attrs ->
            val arr = context.obtainStyledAttributes(attrs, R.styleable.PaymentChip, 0, 0)
            // A missing icon attribute gives null, which clears the image view.
            val iconDrawable = arr.getDrawable(R.styleable.PaymentChip_icon)
            val text  = arr.getString(R.styleable.PaymentChip_tvPayment)

            findViewById<ImageView>(R.id.imageViewIcon).setImageDrawable(iconDrawable)
            findViewById<TextView>(R.id.tvPayment).text = text
            arr.recycle()
        }
    }

    /**
     * Takes a drawable resource id, not a Drawable, and replaces whatever the XML attribute set.
     */
    fun setIconDrawable(icon: Int) {
        findViewById<ImageView>(R.id.imageViewIcon).setImageResource(icon)
    }

   fun setText(text: String) {
       findViewById<TextView>(R.id.tvPayment).text = text
   }
}
