// Stand-in for hedgehog's RatingBar (com.hedgehog.ratingbar:app, not served here), written from
// the app's calls: setStar(float) and setOnRatingChangeListener(OnRatingChangeListener).
package com.hedgehog.ratingbar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of stars (5 unless the layout gives a "starCount" attribute). Clicking star i selects
 * i + 1 stars and reports that rating to the listener.
 */
public class RatingBar extends LinearLayout {

    public interface OnRatingChangeListener {
        void onRatingChange(float ratingCount);
    }

    private static final String FULL = "\u2605";
    private static final String EMPTY = "\u2606";
    private static final int FILL_COLOR = Color.parseColor("#FFC107");
    private static final int EMPTY_COLOR = Color.parseColor("#9E9E9E");

    private OnRatingChangeListener listener;
    private float rating;

    public RatingBar(Context context) {
        this(context, null);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int count = 5;
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("starCount".equals(attrs.getAttributeName(i))) {
                    count = attrs.getAttributeIntValue(i, count);
                }
            }
        }
        for (int i = 0; i < Math.max(count, 1); i++) {
            final int index = i;
            // Stars are text characters in fixed colours here, where the library draws star
            // drawables set by layout attributes.
            TextView star = new TextView(context);
            star.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
            star.setGravity(Gravity.CENTER);
            star.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setStar(index + 1);
                    if (listener != null) {
                        listener.onRatingChange(index + 1);
                    }
                }
            });
            addView(star, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        setStar(0f);
    }

    /** Shows the rating, rounded to whole stars and limited to the star count. */
    public void setStar(float starCount) {
        // Math.round turns 2.5 into three full stars here, while the library's setStar fills the
        // whole part and draws a half star for a fraction (2.5 gives two full stars and a half).
        rating = Math.max(0f, Math.min(starCount, getChildCount()));
        int filled = Math.round(rating);
        for (int i = 0; i < getChildCount(); i++) {
            TextView star = (TextView) getChildAt(i);
            boolean on = i < filled;
            star.setText(on ? FULL : EMPTY);
            star.setTextColor(on ? FILL_COLOR : EMPTY_COLOR);
        }
        setContentDescription(String.valueOf(rating));
    }

    public void setOnRatingChangeListener(OnRatingChangeListener onRatingChangeListener) {
        listener = onRatingChangeListener;
    }
}
