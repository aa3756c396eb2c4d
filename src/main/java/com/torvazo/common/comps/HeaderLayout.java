/*
 * Builds a header bar from an inflated layout: a title TextView plus two LinearLayout slots, one
 * on the left and one on the right. Callers reach the slots through getSupposedLeftLayout and
 * getSupposedRightLayout, which swap the physical layouts when AppUtils reports right-to-left. The
 * constructor reads the title, title style and icons from XML attributes. Then onFinishInflate
 * moves every XML child after the first into the logical right slot. When the view is attached in
 * RTL mode, applyDirectionLayout re-anchors the two layouts and mirrors the title's margin and
 * icons. Because the view forces itself to LTR, all mirroring is done by this code rather than by
 * the platform.
 */
package com.torvazo.common.comps;

import android.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvazo.common.AppUtils;
import com.torvazo.common.IndexMap;
import com.torvazo.common.ResourceIds.IdRes;
import com.torvazo.common.ResourceIds.LayoutRes;
import com.torvazo.common.ResourceIds.Styleable;

import java.util.ArrayList;
import java.util.List;

public class HeaderLayout extends RelativeLayout {
    /**
     * The logical-left and logical-right views live inside these two layouts, not as direct
     * children of this RelativeLayout.
     */
    private TextView titleView;
    private LinearLayout leftLayout, rightLayout;
    /**
     * Fixed once in the constructor. Every "supposed" lookup and the insert position in
     * addToRightLayout depend on it.
     */
    private boolean rightToLeft;

    public HeaderLayout(Context context) {
        this(context, null);
    }

    public HeaderLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeaderLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        // The order is required. rightToLeft must be set before setTitleAndIcons, because setTitle
        // picks the left slot from it. initViews must run before setTitleStyle, which dereferences
        // titleView.
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, Styleable.HeaderLayout, defStyleAttr, 0);
        String title = ta.getString(Styleable.HeaderLayout_hdl_title);
        int titleStyle = ta.getResourceId(Styleable.HeaderLayout_hdl_titleStyle, 0);
        int leftIcon = ta.getResourceId(Styleable.HeaderLayout_hdl_leftIcon, 0);
        int rightIcon = ta.getResourceId(Styleable.HeaderLayout_hdl_rightIcon, 0);
        ta.recycle();
        rightToLeft = AppUtils.isRtlEnabled(getContext());
        initViews();
        setTitleStyle(titleStyle);
        setTitleAndIcons(title, leftIcon, rightIcon);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // move the views declared in xml after the first child into the right layout
        View eachChild;
        int index = 1;
        // index stays at 1 on purpose. Each removeView shifts the next child into position 1, so
        // the loop drains every child after the first and stops when getChildAt(1) returns null.
        while ((eachChild = getChildAt(index)) != null) {
            removeView(eachChild);
            addToRightLayout(eachChild);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach. A repeat attach does not flip the title twice, because
        // applyDirectionLayout only swaps when the margin it moves from is still above 0.
        if (rightToLeft) {
            applyDirectionLayout();
        }
    }

    @Override
    @Deprecated
    public final void addView(View child) {
        super.addView(child);
    }

    @Override
    @Deprecated
    public final void addView(View child, int index) {
        super.addView(child, index);
    }

    @Override
    @Deprecated
    public final void addView(View child, int width, int height) {
        super.addView(child, width, height);
    }

    @Override
    @Deprecated
    public final void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
    }

    @Override
    @Deprecated
    public final void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
    }

    @Override
    @Deprecated
    public final void removeView(View view) {
        super.removeView(view);
    }

    @Override
    @Deprecated
    public final void removeViewInLayout(View view) {
        super.removeViewInLayout(view);
    }

    @Override
    @Deprecated
    public final void removeViewsInLayout(int start, int count) {
        super.removeViewsInLayout(start, count);
    }

    @Override
    @Deprecated
    public final void removeViewAt(int index) {
        super.removeViewAt(index);
    }

    @Override
    @Deprecated
    public final void removeViews(int start, int count) {
        super.removeViews(start, count);
    }

    @Override
    @Deprecated
    public final void removeAllViews() {
        super.removeAllViews();
    }

    @Override
    @Deprecated
    public final void removeAllViewsInLayout() {
        super.removeAllViewsInLayout();
    }

    public void setTitle(String title) {
        // If the title is not in the logical-left slot, moveTitleToLeft puts it there. That calls
        // setLeftView, so any other view in that slot is discarded. Calling setTitle after
        // setLeftView(someView) therefore replaces someView with the title.
        if (getSupposedLeftLayout().indexOfChild(titleView) == -1) {
            moveTitleToLeft();
        }
        titleView.setText(title);
    }

    public void setTitleIcons(int leftIcon, int rightIcon) {
        // The arguments are drawable resource ids; 0 means no icon on that side. Top and bottom
        // are always cleared.
        titleView.setCompoundDrawablesWithIntrinsicBounds(leftIcon, 0, rightIcon, 0);
    }

    public void setTitleAndIcons(String title, int leftIcon, int rightIcon) {
        setTitle(title);
        setTitleIcons(leftIcon, rightIcon);
    }

    public TextView getTitleView() {
        return titleView;
    }

    public void moveTitleToLeft() {
        // The title is detached from its current parent first, since a View that still has a
        // parent cannot be added to another ViewGroup.
        ViewGroup titleOwner = (ViewGroup) titleView.getParent();
        if (titleOwner != null) {
            titleOwner.removeView(titleView);
        }
        setLeftView(titleView);
    }

    public int getLeftViewCount() {
        return getSupposedLeftLayout().getChildCount();
    }

    /**
     * Returns a snapshot of the logical-left slot, which is the physical rightLayout under RTL.
     * Later changes to the slot do not alter the returned array.
     */
    public View[] getLeftViews() {
        List<View> list = new ArrayList<>();
        LinearLayout layout = getSupposedLeftLayout();
        for (int i = 0; i < layout.getChildCount(); i++) {
            list.add(layout.getChildAt(i));
        }
        return list.toArray(new View[list.size()]);
    }

    public void setLeftView(View view) {
        LinearLayout layout = getSupposedLeftLayout();
        // Replaces the whole slot, the title included. Passing null just empties it.
        layout.removeAllViews();
        if (view != null) {
            layout.addView(view);
        }
    }

    public int getRightViewCount() {
        return getSupposedRightLayout().getChildCount();
    }

    /**
     * A snapshot of the logical-right slot, in child order. Under RTL that order is the reverse of
     * insertion order (see addToRightLayout).
     */
    public View[] getRightViews() {
        List<View> list = new ArrayList<>();
        LinearLayout layout = getSupposedRightLayout();
        for (int i = 0; i < layout.getChildCount(); i++) {
            list.add(layout.getChildAt(i));
        }
        return list.toArray(new View[list.size()]);
    }

    public void setRightView(View view) {
        LinearLayout layout = getSupposedRightLayout();
        layout.removeAllViews();
        if (view != null) {
            layout.addView(view);
        }
    }

    public void addToRightLayout(View view) {
        LinearLayout layout = getSupposedRightLayout();
        // LTR appends at the end and RTL inserts at index 0, so the visual order mirrors. Adding A
        // then B gives [A, B] in rightLayout under LTR and [B, A] in leftLayout under RTL.
        layout.addView(view, !rightToLeft ? layout.getChildCount() : 0);
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(LayoutRes.header_layout, this);
        leftLayout = findViewById(IdRes.linearLayoutLeft);
        rightLayout = findViewById(IdRes.linearLayoutRight);
        titleView = findViewById(IdRes.textViewTitle);
        // Pinning the layout direction to LTR keeps the platform from mirroring the RelativeLayout
        // rules on its own. Direction is handled only by the supposed-layout swap and
        // applyDirectionLayout.
        ViewCompat.setLayoutDirection(this, ViewCompat.LAYOUT_DIRECTION_LTR);
    }

    private void setTitleStyle(int titleStyle) {
        if (titleStyle != 0) {
            // The getter calls below must follow the same order as the attributes listed here, one
            // m.next() per attribute. Adding or reordering an attribute means changing both
            // places. A titleStyle of 0 leaves the inflated title untouched.
            IndexMap m = new IndexMap(R.attr.textSize, R.attr.textColor, R.attr.textStyle, R.attr.padding,
                    R.attr.drawablePadding, R.attr.maxWidth, R.attr.ellipsize, R.attr.state_selected);
            TypedArray ta = getContext().obtainStyledAttributes(titleStyle, m.values);
            // The default of 22sp is converted to pixels here and applied with COMPLEX_UNIT_PX
            // below, so the size is not scaled twice.
            int tSize = ta.getDimensionPixelSize(m.next(), AppUtils.spToPx(getResources(), 22));
            int tColor = ta.getColor(m.next(), Color.BLACK);
            int tStyle = ta.getInt(m.next(), Typeface.NORMAL);
            int tPadding = ta.getDimensionPixelSize(m.next(), 0);
            int tDrawablePadding = ta.getDimensionPixelSize(m.next(), 0);
            int tMaxWidth = ta.getDimensionPixelSize(m.next(), 0);
            int tEllipsize = ta.getInt(m.next(), -1);
            boolean tSelected = ta.getBoolean(m.next(), false);
            ta.recycle();

            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tSize);
            titleView.setTextColor(tColor);
            titleView.setTypeface(titleView.getTypeface(), tStyle);
            // Only horizontal padding comes from the style; top and bottom are forced to 0.
            titleView.setPadding(tPadding, 0, tPadding, 0);
            titleView.setCompoundDrawablePadding(tDrawablePadding);

            if (tMaxWidth > 0) {
                titleView.setMaxWidth(tMaxWidth);
            }
            // Maps the XML ellipsize enum 1 to 4 onto TruncateAt. The default of -1, or any other
            // value, leaves the current ellipsize unchanged.
            switch (tEllipsize) {
                case 1:
                    titleView.setEllipsize(TruncateAt.START);
                    break;
                case 2:
                    titleView.setEllipsize(TruncateAt.MIDDLE);
                    break;
                case 3:
                    titleView.setEllipsize(TruncateAt.END);
                    break;
                case 4:
                    titleView.setEllipsize(TruncateAt.MARQUEE);
                    break;
            }

            // The selected state is what lets a MARQUEE title actually scroll.
            titleView.setSelected(tSelected);
        }
    }

    private LinearLayout getSupposedLeftLayout() {
        // Under RTL the logical start is the physical rightLayout. Every caller that means "left"
        // goes through this method.
        return !rightToLeft ? leftLayout : rightLayout;
    }

    private LinearLayout getSupposedRightLayout() {
        return !rightToLeft ? rightLayout : leftLayout;
    }

    private void applyDirectionLayout() {
        final LayoutParams leftParams = (LayoutParams) leftLayout.getLayoutParams();
        final LayoutParams rightParams = (LayoutParams) rightLayout.getLayoutParams();
        final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) titleView.getLayoutParams();
        Drawable[] drawables = titleView.getCompoundDrawables();
        if (rightToLeft) {
            // In RTL, the LEFT_OF rule on leftLayout is cleared (anchor 0) and rightLayout is
            // placed RIGHT_OF it, swapping their physical arrangement.
            leftParams.addRule(LEFT_OF, 0);
            rightParams.addRule(RIGHT_OF, IdRes.linearLayoutLeft);

            // The title's start margin is moved to the other side, and the left and right compound
            // drawables are swapped (indices 0 and 2 of getCompoundDrawables). For example,
            // leftMargin 8 becomes rightMargin 8 and leftMargin 0. A second pass then sees 0 and
            // does nothing.
            if (lp.leftMargin > 0) {
                lp.rightMargin = lp.leftMargin;
                lp.leftMargin = 0;
                titleView.setCompoundDrawables(drawables[2], drawables[1], drawables[0], drawables[3]);
            }
        } else {
            leftParams.addRule(LEFT_OF, IdRes.linearLayoutRight);
            rightParams.addRule(RIGHT_OF, 0);

            if (lp.rightMargin > 0) {
                lp.leftMargin = lp.rightMargin;
                lp.rightMargin = 0;
                titleView.setCompoundDrawables(drawables[2], drawables[1], drawables[0], drawables[3]);
            }
        }
    }
}
