/*
 * Draws a horizontal rule with an optional title between two separators, which an inflated layout
 * places inside this LinearLayout. The constructor reads custom XML attributes, where 0 or -1 mean
 * unset, and passes each to a setter that ignores that same value. Callers can therefore pass the
 * same value later to leave a setting untouched. Gravity decides which separators show: left or
 * start alignment hides the left one, and right or end hides the right one.
 */
package com.torvazo.common.comps;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvazo.common.ResourceIds;

public class TitleDivider extends LinearLayout {
    private static final String TAG = TitleDivider.class.getName();

    // No initializer: it would run after super(), which stores the XML gravity here through
    // setGravity. Left unset, it reads NO_GRAVITY and the constructor applies CENTER.
    private int gravity;
    private View leftSeparator;
    private View rightSeparator;
    private TextView titleView;

    public TitleDivider(Context context) {
        this(context, null);
    }

    public TitleDivider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleDivider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.TitleDivider, defStyle, 0);
        int dividerColor = typedArray.getColor(ResourceIds.Styleable.TitleDivider_dividerColor, 0);
        int dividerSize = typedArray.getDimensionPixelSize(ResourceIds.Styleable.TitleDivider_dividerSize, 0);
        // Defaults to -1 rather than 0 because 0 is a valid margin; -1 is what the setters treat
        // as not given.
        int dividerMargin = typedArray.getDimensionPixelSize(ResourceIds.Styleable.TitleDivider_dividerMargin, -1);
        String dividerText = typedArray.getString(ResourceIds.Styleable.TitleDivider_dividerText);
        int textColor = typedArray.getColor(ResourceIds.Styleable.TitleDivider_dividerTextColor, 0);
        int textSize = typedArray.getDimensionPixelSize(ResourceIds.Styleable.TitleDivider_dividerTextSize, 0);
        int textMargin = typedArray.getDimensionPixelSize(ResourceIds.Styleable.TitleDivider_dividerTextMargin, -1);
        int textStyle = typedArray.getInt(ResourceIds.Styleable.TitleDivider_dividerTextStyle, -1);
        typedArray.recycle();

        // layout_width is read apart from the custom styleable; getLayoutDimension throws when the
        // attribute is absent, which the catch below absorbs.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.layout_width});
        try {
            int width = a.getLayoutDimension(0, "layout_width");
            setLayoutParams(new LayoutParams(width, LayoutParams.WRAP_CONTENT));
        } catch (RuntimeException e) {
            // No usable layout_width attribute; keep the default layout params
        } finally {
            a.recycle();
        }

        // The child views must exist before setGravity and the setters run, since those
        // dereference them. The gravity that super stored during XML inflation skipped the
        // separator logic because the views were still null.
        initViews();
        // Example: with no gravity in XML, the field stays at NO_GRAVITY (0), so CENTER is applied
        // and both separators stay visible.
        setGravity(gravity != Gravity.NO_GRAVITY ? gravity : Gravity.CENTER);
        setDividerColor(dividerColor);
        setDividerSize(dividerSize);
        // Must follow setDividerSize, which replaces the separators' layout params and would
        // discard margins set earlier.
        setDividerMargin(dividerMargin);
        setTitle(dividerText);
        setTextColor(textColor);
        setTextSize(textSize);
        setTextMargin(textMargin);
        setTextStyle(textStyle);
    }

    public void setDividerColor(int color) {
        if (color != 0) {
            leftSeparator.setBackgroundColor(color);
            rightSeparator.setBackgroundColor(color);
        }
    }

    public void setDividerSize(int size) {
        if (size != 0) {
            // Zero width with weight 1 makes the two separators split the space left over by the
            // title equally; size sets only their thickness.
            leftSeparator.setLayoutParams(new LayoutParams(0, size, 1.0f));
            rightSeparator.setLayoutParams(new LayoutParams(0, size, 1.0f));
        }
    }

    public void setDividerMargin(int margin) {
        if (margin != -1) {
            LayoutParams leftParams = (LayoutParams) leftSeparator.getLayoutParams();
            // Margins go on the outer edges only, left of the left separator and right of the
            // right one, leaving the gap beside the title to setTextMargin.
            leftParams.setMargins(margin, 0, 0, 0);
            LayoutParams rightParams = (LayoutParams) rightSeparator.getLayoutParams();
            rightParams.setMargins(0, 0, margin, 0);
        }
    }

    public void setTitle(String value) {
        titleView.setText(value);
        // Only null hides the title; an empty string keeps it visible.
        titleView.setVisibility(value != null ? View.VISIBLE : View.GONE);
    }

    public void setTextColor(int color) {
        if (color != 0) {
            titleView.setTextColor(color);
        }
    }

    public void setTextSize(int size) {
        if (size != 0) {
            // The size came from getDimensionPixelSize, so pixel units stop it being scaled a
            // second time.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    public void setTextMargin(int margin) {
        if (margin != -1) {
            LayoutParams params = (LayoutParams) titleView.getLayoutParams();
            params.setMargins(margin, 0, margin, 0);
        }
    }

    public void setTextStyle(int textStyle) {
        if (textStyle != -1) {
            Typeface typeface = titleView.getTypeface();
            titleView.setTypeface(typeface, textStyle);
        }
    }

    public void setColor(int color) {
        setDividerColor(color);
        setTextColor(color);
    }

    @Override
    public void setGravity(int gravity) {
        this.gravity = gravity;
        super.setGravity(gravity);

        if (leftSeparator != null && rightSeparator != null) {
            // Both are reset to visible first, so changing gravity again restores a separator
            // hidden by an earlier call.
            leftSeparator.setVisibility(View.VISIBLE);
            rightSeparator.setVisibility(View.VISIBLE);
            // The masks are compared whole because LEFT and RIGHT share the horizontal-centre bit
            // with CENTER, so CENTER matches neither branch.
            if ((gravity & Gravity.LEFT) == Gravity.LEFT
                    || (gravity & Gravity.START) == Gravity.START) {
                leftSeparator.setVisibility(View.GONE);
            } else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT
                    || (gravity & Gravity.END) == Gravity.END) {
                rightSeparator.setVisibility(View.GONE);
            }
        }
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        inflater.inflate(ResourceIds.LayoutRes.title_divider, this);
        leftSeparator = findViewById(ResourceIds.IdRes.leftSep);
        rightSeparator = findViewById(ResourceIds.IdRes.rightSep);
        titleView = (TextView) findViewById(ResourceIds.IdRes.textView);
    }
}
