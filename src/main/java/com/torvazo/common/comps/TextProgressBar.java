/*
 * A ProgressBar that draws a single line of text centred over the bar, using its own Paint. Text,
 * colour and size come from XML attributes or setters. Each setter updates the Paint and schedules
 * a redraw.
 */
package com.torvazo.common.comps;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.torvazo.common.AppUtils;
import com.torvazo.common.ResourceIds.Styleable;

public class TextProgressBar extends ProgressBar {
    private Paint paint;
    private String text;
    private int textColor = Color.BLACK;
    private int textSize;

    public TextProgressBar(Context context) {
        this(context, null);
    }

    public TextProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);

        TypedArray ta = getContext().obtainStyledAttributes(attrs, Styleable.TextProgressBar, defStyleAttr, 0);
        this.text = ta.getString(Styleable.TextProgressBar_tpb_text);
        this.textColor = ta.getColor(Styleable.TextProgressBar_tpb_textColor, textColor);
        this.textSize = ta.getDimensionPixelSize(Styleable.TextProgressBar_tpb_textSize, textSize);
        ta.recycle();

        // text is never null after construction. onDraw measures it without a check, and setText
        // keeps the same rule.
        if (this.text == null) {
            text = "";
        }
        // A size of 0 means the attribute was absent, so 14dp in pixels is used instead.
        if (this.textSize == 0) {
            this.textSize = AppUtils.dpToPx(getResources(), 14);
        }

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(this.textColor);
        paint.setTextSize(this.textSize);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The text is drawn after super so it sits on top of the bar.
        super.onDraw(canvas);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Text bounds are relative to the baseline origin, so subtracting their centre places the
        // text's centre at the view's centre. With width 200 and bounds 0 to 60, x = 100 - 30 =
        // 70. With height 40 and bounds top -20, bottom 0, y = 20 - (-10) = 30, which is the
        // baseline.
        int x = getWidth() / 2 - bounds.centerX();
        int y = getHeight() / 2 - bounds.centerY();
        canvas.drawText(text, x, y, paint);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text != null ? text : "";
        // postInvalidate lets these setters be called from a non-UI thread.
        this.postInvalidate();
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        paint.setColor(textColor);
        this.postInvalidate();
    }

    /**
     * Returns the pixel size, widened from int to float.
     */
    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
        paint.setTextSize(textSize);
        this.postInvalidate();
    }
}
