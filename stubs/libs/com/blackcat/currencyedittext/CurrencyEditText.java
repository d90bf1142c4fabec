// Stand-in for BlackCat's CurrencyEditText (com.github.blackcat27:library, not served here),
// written from the app's calls: setLocale(Locale), getRawValue() in cents, and the inherited
// addTextChangedListener.
package com.blackcat.currencyedittext;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * An EditText that formats what is typed as money in its locale: the digits accumulate as cents
 * ("1", "12", "125", "1250" show R$ 0,01, R$ 0,12, R$ 1,25, R$ 12,50 in pt-BR). Deleting a
 * character drops the last digit; with no digits left the field is empty (value 0).
 */
public class CurrencyEditText extends EditText {

    private static final int MAX_DIGITS = 15;

    private Locale locale = Locale.getDefault();
    private long rawValue;
    private boolean formatting;

    public CurrencyEditText(Context context) {
        super(context);
        init();
    }

    public CurrencyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CurrencyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setInputType(InputType.TYPE_CLASS_NUMBER);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!formatting) {
                    format(s);
                }
            }
        });
        format(getText());
    }

    public void setLocale(Locale newLocale) {
        locale = newLocale;
        format(getText());
    }

    /** The value shown, in cents (R$ 12,50 is 1250). */
    public long getRawValue() {
        return rawValue;
    }

    private void format(Editable s) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9' && (digits.length() > 0 || c != '0')) {
                digits.append(c);
            }
        }
        if (digits.length() > MAX_DIGITS) {
            digits.setLength(MAX_DIGITS);
        }
        rawValue = digits.length() == 0 ? 0 : Long.parseLong(digits.toString());
        String text = "";
        if (digits.length() > 0) {
            NumberFormat format = NumberFormat.getCurrencyInstance(locale);
            format.setMinimumFractionDigits(2);
            format.setMaximumFractionDigits(2);
            // Locales separate symbol and number with a no-break space; a plain one reads the same.
            text = format.format(BigDecimal.valueOf(rawValue, 2))
                    .replace('\u00A0', ' ').replace('\u202F', ' ');
        }
        if (!text.contentEquals(s)) {
            // The number key listener is also an input filter of the text and would drop the
            // currency symbol and separators: the formatted text is written past the filters.
            InputFilter[] filters = s.getFilters();
            formatting = true;
            try {
                s.setFilters(new InputFilter[0]);
                s.replace(0, s.length(), text);
            } finally {
                s.setFilters(filters);
                formatting = false;
            }
        }
        Selection.setSelection(s, s.length());
    }
}
