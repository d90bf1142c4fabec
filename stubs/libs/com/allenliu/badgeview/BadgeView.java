// Stand-in for allenliu's BadgeView library (com.allenliu.badgeview:library, not served here),
// written from the app's calls: fluent setters, then bind(View). Shown and hidden through its
// visibility.
package com.allenliu.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A count drawn on a filled shape (shape 1 = circle, any other = rounded rectangle). bind(target)
 * adds the badge to the overlay of the target's parent and keeps it over the target, placed by
 * the badge gravity (default top-right) and moved inwards by the space. Width and height are in
 * dp, the text size in sp.
 */
public class BadgeView extends View {

    private static final int SHAPE_CIRCLE = 1;

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int widthDp = 20;
    private int heightDp = 20;
    private int gravity = Gravity.TOP | Gravity.RIGHT;
    private int shape = SHAPE_CIRCLE;
    private int spaceX;
    private int spaceY;
    private int count;
    private View target;

    public BadgeView(Context context) {
        super(context);
        backgroundPaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        setTextSize(10);
        setBadgeCount(0);
    }

    public BadgeView setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
        return this;
    }

    public BadgeView setWidthAndHeight(int width, int height) {
        widthDp = width;
        heightDp = height;
        place();
        return this;
    }

    public BadgeView setBadgeBackground(int color) {
        backgroundPaint.setColor(color);
        invalidate();
        return this;
    }

    public BadgeView setTextSize(int sp) {
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                getResources().getDisplayMetrics()));
        invalidate();
        return this;
    }

    public BadgeView setBadgeGravity(int badgeGravity) {
        gravity = badgeGravity;
        place();
        return this;
    }

    public BadgeView setBadgeCount(int badgeCount) {
        count = badgeCount;
        setContentDescription(text());
        invalidate();
        return this;
    }

    public BadgeView setShape(int badgeShape) {
        shape = badgeShape;
        invalidate();
        return this;
    }

    public BadgeView setSpace(int x, int y) {
        spaceX = x;
        spaceY = y;
        place();
        return this;
    }

    public BadgeView bind(View view) {
        if (target != null || !(view.getParent() instanceof ViewGroup)) {
            return this;
        }
        target = view;
        ((ViewGroup) view.getParent()).getOverlay().add(this);
        view.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b,
                                       int ol, int ot, int or, int ob) {
                place();
            }
        });
        place();
        return this;
    }

    private String text() {
        return count > 99 ? "99+" : String.valueOf(count);
    }

    private int px(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics()));
    }

    /** Lays the badge out over the target, in the parent's coordinates. */
    private void place() {
        if (target == null) {
            return;
        }
        int w = px(widthDp);
        int h = px(heightDp);
        int left;
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                left = target.getLeft() + px(spaceX);
                break;
            case Gravity.CENTER_HORIZONTAL:
                left = target.getLeft() + (target.getWidth() - w) / 2;
                break;
            default:
                left = target.getRight() - w - px(spaceX);
        }
        int top;
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.BOTTOM:
                top = target.getBottom() - h - px(spaceY);
                break;
            case Gravity.CENTER_VERTICAL:
                top = target.getTop() + (target.getHeight() - h) / 2;
                break;
            default:
                top = target.getTop() + px(spaceY);
        }
        measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        layout(left, top, left + w, top + h);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        rect.set(0, 0, getWidth(), getHeight());
        if (shape == SHAPE_CIRCLE) {
            canvas.drawCircle(rect.centerX(), rect.centerY(),
                    Math.min(rect.width(), rect.height()) / 2f, backgroundPaint);
        } else {
            float radius = rect.height() / 4f;
            canvas.drawRoundRect(rect, radius, radius, backgroundPaint);
        }
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float baseline = rect.centerY() - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(text(), rect.centerX(), baseline, textPaint);
    }
}
