/*
 * Colors a required EditText and its label red or newPrimary. validate() checks that the field has
 * text and that a caller-supplied pattern flag holds, and tints both red on failure. The
 * TextWatcher callbacks recolor them as the user types. context must be non-null whenever editText
 * is, because each coloring path unwraps it with !!.
 */
package br.com.lanbero.qfome.util.ui

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import br.com.lanbero.qfome.R

class RequiredFieldTextWatcher(
    val context: Context?,
    val editText: EditText?,
    val label: TextView?
) : TextWatcher {

    /**
     * Passes only when the field has text and valueInPattern is true. Success leaves the current
     * colors untouched.
     */
    fun validate(valueInPattern : Boolean = true) : Boolean {
        val valueInRequired = editText != null
                && editText.text != null
                && editText.text.isNotEmpty()

        val validated = valueInRequired && valueInPattern

        if (!validated) {
            // A null editText gives false without tinting anything, including the label.
            editText?.run {
                DrawableCompat.setTint(
                    background,
                    ContextCompat.getColor(this@RequiredFieldTextWatcher.context!!, R.color.red)
                )
                label?.setTextColor(
                    ContextCompat.getColor(this@RequiredFieldTextWatcher.context!!, R.color.red)
                )
            }
        }

        return validated
    }

    private fun setColor(color : Int) {
        editText?.run {
            DrawableCompat.setTint(
                background,
                ContextCompat.getColor(this@RequiredFieldTextWatcher.context!!, color)
            )
            label?.setTextColor(
                ContextCompat.getColor(this@RequiredFieldTextWatcher.context!!, color)
            )
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    /**
     * Non-empty text restores newPrimary. Text that becomes empty turns red only after characters
     * were removed (before > 0), so an untouched empty field is not flagged.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (s != null && s.isNotEmpty()) {
            setColor(R.color.newPrimary)
        } else if (before > 0) {
            setColor(R.color.red)
        }
    }

    override fun afterTextChanged(s: Editable?) {}

}
