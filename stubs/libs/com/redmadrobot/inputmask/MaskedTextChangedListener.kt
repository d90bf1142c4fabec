// Stand-in for redmadrobot's input-mask-android MaskedTextChangedListener (not served here),
// written from the app's calls: installOn(editText, primaryFormat, valueListener) and the nested
// ValueListener.
package com.redmadrobot.inputmask

import android.text.Editable
import android.text.Selection
import android.text.TextWatcher
import android.widget.EditText

/**
 * Formats an EditText's text with a mask such as "([00]) [00000]-[0000]": each 0 inside brackets
 * is a required digit, every other character is a literal written by the mask. Only digits are
 * kept from what is typed. Typing at the end also writes the literals that follow the last digit;
 * deleting a literal in the middle deletes the digit before it.
 */
class MaskedTextChangedListener(
    primaryFormat: String,
    private val valueListener: ValueListener? = null
) : TextWatcher {

    interface ValueListener {
        fun onTextChanged(maskFilled: Boolean, extractedValue: String, formattedValue: String)
    }

    /** The mask as a list: null for a digit slot, else the literal character. */
    private val mask: List<Char?> = parse(primaryFormat)
    private val slots = mask.count { it == null }

    private var formatting = false
    private var oldText = ""
    private var start = 0
    private var removed = 0
    private var inserted = 0

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        if (!formatting) oldText = s?.toString() ?: ""
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (formatting) return
        this.start = start
        removed = before
        inserted = count
    }

    override fun afterTextChanged(s: Editable?) {
        if (formatting || s == null) return
        val text = s.toString()
        val digits = StringBuilder(text.filter { isDigit(it) })
        val cursor = (start + inserted).coerceIn(0, text.length)
        var digitsBeforeCursor = text.substring(0, cursor).count { isDigit(it) }

        val pureDeletion = inserted == 0 && removed > 0
        val pureInsertion = removed == 0 && inserted > 0
        if (pureDeletion && start < text.length && start + removed <= oldText.length &&
            oldText.substring(start, start + removed).none { isDigit(it) } && digitsBeforeCursor > 0
        ) {
            // Only literals went, and the mask would write them back: delete the digit before.
            digits.deleteCharAt(digitsBeforeCursor - 1)
            digitsBeforeCursor--
        }
        if (digits.length > slots) digits.setLength(slots)
        digitsBeforeCursor = digitsBeforeCursor.coerceAtMost(digits.length)

        // Literals after the last digit: all of them when typing, else as many as the text kept.
        val tailKept = text.length - 1 - text.indexOfLast { isDigit(it) }
        val formatted = format(digits.toString(), if (pureInsertion) Int.MAX_VALUE else tailKept)

        if (formatted != text) {
            // The text is the mask's own output: write it past the input filters (a digits-only
            // key listener is one of them and would drop the literals).
            val filters = s.filters
            formatting = true
            try {
                s.filters = arrayOf()
                s.replace(0, s.length, formatted)
            } finally {
                s.filters = filters
                formatting = false
            }
            Selection.setSelection(s, cursorPosition(formatted, digitsBeforeCursor, digits.length))
        }
        valueListener?.onTextChanged(digits.length == slots, digits.toString(), formatted)
    }

    private fun format(digits: String, tailLiterals: Int): String {
        if (digits.isEmpty()) return ""
        val out = StringBuilder()
        var next = 0
        var tail = 0
        for (slot in mask) {
            if (slot == null) {
                if (next == digits.length) break
                out.append(digits[next++])
            } else if (next < digits.length) {
                out.append(slot)
            } else if (tail < tailLiterals) {
                out.append(slot)
                tail++
            } else {
                break
            }
        }
        return out.toString()
    }

    /** Just after the given number of digits, or at the end once every digit is before it. */
    private fun cursorPosition(formatted: String, digitsBefore: Int, digitCount: Int): Int {
        if (digitsBefore >= digitCount) return formatted.length
        var seen = 0
        for (i in formatted.indices) {
            if (seen == digitsBefore && isDigit(formatted[i])) return i
            if (isDigit(formatted[i])) seen++
        }
        return formatted.length
    }

    companion object {
        fun installOn(
            editText: EditText,
            primaryFormat: String,
            valueListener: ValueListener? = null
        ): MaskedTextChangedListener {
            val listener = MaskedTextChangedListener(primaryFormat, valueListener)
            editText.addTextChangedListener(listener)
            return listener
        }

        private fun isDigit(c: Char) = c in '0'..'9'

        private fun parse(format: String): List<Char?> {
            val mask = ArrayList<Char?>()
            var inBrackets = false
            for (c in format) {
                when {
                    c == '[' -> inBrackets = true
                    c == ']' -> inBrackets = false
                    inBrackets && c == '0' -> mask.add(null)
                    else -> mask.add(c)
                }
            }
            return mask
        }
    }
}
