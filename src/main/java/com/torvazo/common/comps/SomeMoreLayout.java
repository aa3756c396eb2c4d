/*
 * Shows a list of objects as a row or column of single-line TextViews, one per item, labelled by
 * toString. It shows at most maxDisplay items, followed by a "... + n" view carrying an optional
 * icon when more items remain. Tapping anywhere on the layout opens a dialog listing every item's
 * label, with the count in the title. Width, style, limit and icon come from XML attributes or
 * setters. They only shape views built by the next setItems call.
 */
package com.torvazo.common.comps;

import android.R;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvazo.common.AppDialog;
import com.torvazo.common.AppUtils;
import com.torvazo.common.DialogHelper;
import com.torvazo.common.IndexMap;
import com.torvazo.common.ResourceIds.StringRes;
import com.torvazo.common.ResourceIds.Styleable;
import com.torvazo.common.ThrottledClickListener;

import java.util.ArrayList;
import java.util.List;

public class SomeMoreLayout extends LinearLayout {
    private static final String CLASS_NAME = SomeMoreLayout.class.getName();
    /**
     * itemMaxWidth of 0 means no fixed width. itemStyle of 0 means no style is applied to items.
     */
    private int itemMaxWidth, itemStyle;
    private int maxDisplay = 3;
    private Object[] items;
    private Drawable displayIcon;

    public SomeMoreLayout(Context context) {
        this(context, null);
    }

    public SomeMoreLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SomeMoreLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        TypedArray ta = getContext().obtainStyledAttributes(attrs, Styleable.SomeMoreLayout, defStyleAttr, 0);
        // The field initializers (0, 0 and 3) serve as the defaults when an attribute is absent.
        itemMaxWidth = ta.getDimensionPixelSize(Styleable.SomeMoreLayout_sml_itemWidth, itemMaxWidth);
        itemStyle = ta.getResourceId(Styleable.SomeMoreLayout_sml_itemStyle, itemStyle);
        maxDisplay = ta.getInt(Styleable.SomeMoreLayout_sml_maxDisplay, maxDisplay);

        int displayMoreIconRes = ta.getResourceId(Styleable.SomeMoreLayout_sml_displayIcon, 0);
        ta.recycle();

        if (displayMoreIconRes != 0) {
            displayIcon = AppUtils.getDrawableCompat(getContext(), displayMoreIconRes);
        }

        // The listener is throttled, so rapid taps do not stack dialogs. A null or empty items
        // array opens nothing.
        setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (items == null || items.length == 0) {
                    return;
                }
                List<String> list = new ArrayList<>();
                for (int i = 0; i < items.length; i++) {
                    list.add(items[i].toString());
                }
                AppDialog dlg = AppDialog.create(getContext(), getContext().getString(StringRes.items) + " (" + items.length + ")");
                DialogHelper.showStringListDialog(dlg, list);
            }
        });
    }

    public Object[] getItems() {
        return items;
    }

    /**
     * items must not be null, since its length is read. All existing views are removed first, so
     * each call rebuilds the layout from scratch.
     */
    public void setItems(Object[] items) {
        this.items = items;
        this.removeAllViews();
        for (int i = 0; i < items.length; i++) {
            this.addView(createItemView(items[i].toString()));
            // After the maxDisplay-th item, a "more" view is added only if items remain. With 5
            // items and maxDisplay 3, items 0 to 2 are shown and then "... + 2". With exactly 3
            // items, i=2 is the last one, so no more view appears. If maxDisplay is 0 or less the
            // condition never holds, and every item is shown.
            if (i < items.length - 1 && i == maxDisplay - 1) {
                this.addView(createMoreView());
                break;
            }
        }
    }

    public int getItemMaxWidth() {
        return itemMaxWidth;
    }

    public void setItemMaxWidth(int itemMaxWidth) {
        this.itemMaxWidth = itemMaxWidth;
    }

    public int getItemStyle() {
        return itemStyle;
    }

    public void setItemStyle(int itemStyle) {
        this.itemStyle = itemStyle;
    }

    public int getMaxDisplay() {
        return maxDisplay;
    }

    public void setMaxDisplay(int maxDisplay) {
        this.maxDisplay = maxDisplay;
    }

    public Drawable getDisplayIcon() {
        return displayIcon;
    }

    public void setDisplayIcon(Drawable displayIcon) {
        this.displayIcon = displayIcon;
    }

    private TextView createItemView(String label) {
        TextView item = new TextView(getContext());
        item.setText(label);
        if (this.getOrientation() == HORIZONTAL) {
            item.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            item.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (itemMaxWidth > 0) {
            // When set, this is an exact width, not a cap; it replaces both WRAP_CONTENT and
            // MATCH_PARENT.
            item.getLayoutParams().width = itemMaxWidth;
        }
        item.setSingleLine();
        // Long labels lose their beginning, so the end of the text stays visible.
        item.setEllipsize(TextUtils.TruncateAt.START);

        if (itemStyle != 0) {
            // The getters below consume these attributes in the same order through m.next(), so
            // the two lists must stay aligned.
            IndexMap m = new IndexMap(R.attr.background, R.attr.textSize, R.attr.textColor,
                    R.attr.textStyle, R.attr.padding, R.attr.drawablePadding);
            TypedArray ta = getContext().obtainStyledAttributes(itemStyle, m.values);
            int tItemBg = ta.getResourceId(m.next(), 0);
            int tTextSize = ta.getDimensionPixelSize(m.next(), AppUtils.spToPx(getResources(), 20));
            ColorStateList tTextColor = ta.getColorStateList(m.next());
            int tItemStyle = ta.getInt(m.next(), Typeface.NORMAL);
            int tItemPadding = ta.getDimensionPixelSize(m.next(), 0);
            int tItemDrawablePadding = ta.getDimensionPixelSize(m.next(), 0);
            ta.recycle();

            // apply style
            item.setBackgroundResource(tItemBg);
            item.setTextSize(TypedValue.COMPLEX_UNIT_PX, tTextSize);
            item.setTextColor(tTextColor);
            item.setTypeface(item.getTypeface(), tItemStyle);
            // The single padding value is applied to all four sides.
            item.setPadding(tItemPadding, tItemPadding, tItemPadding, tItemPadding);
            item.setCompoundDrawablePadding(tItemDrawablePadding);
        }

        return item;
    }

    private TextView createMoreView() {
        // createItemView is reused so the more view gets the same style, and its text is then
        // overwritten. more is the number of items hidden, for example 7 - 3 = 4.
        TextView item = createItemView(null);
        int more = items.length - maxDisplay;
        item.setText("... + " + more);
        item.setCompoundDrawablesWithIntrinsicBounds(null, null, displayIcon, null);
        // The layout params are replaced with WRAP_CONTENT. This drops any fixed itemMaxWidth or
        // MATCH_PARENT width, so the label and icon keep their natural size.
        item.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // A 5dp gap between text and icon is used only when the item style gave no drawable
        // padding.
        if (item.getCompoundDrawablePadding() == 0) {
            item.setCompoundDrawablePadding(AppUtils.dpToPx(getResources(), 5));
        }
        return item;
    }
}
