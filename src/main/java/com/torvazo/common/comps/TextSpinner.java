/*
 * A TextView that behaves like a spinner. It holds either a list of strings or a list of
 * ChooserItem options, never both, and setting one clears the other. A tap opens a single-choice
 * or option dialog, and the chosen index is fed back through setSelectedIndex. That method updates
 * the shown text, the options' checked flags and the listener. Styling comes from a style resource
 * read attribute by attribute in setStyle.
 */
package com.torvazo.common.comps;

import android.R;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.torvazo.common.AppDialog;
import com.torvazo.common.AppUtils;
import com.torvazo.common.DialogHelper;
import com.torvazo.common.IndexMap;
import com.torvazo.common.ResourceIds.AttrRes;
import com.torvazo.common.ResourceIds.Styleable;
import com.torvazo.common.ThrottledClickListener;
import com.torvazo.common.beans.ChooserItem;
import com.torvazo.common.chooser.Callbacks.Predicate;

import java.util.List;

public class TextSpinner extends TextView {
    private String chooserTitle;
    /**
     * selectedIndex is -1 when nothing is selected. Otherwise it indexes whichever list is active.
     */
    private int selectedIndex = -1, styleResId;
    private List<String> itemList;
    private List<ChooserItem> optionList;
    private OnItemSelectedListener itemSelectedListener;

    public TextSpinner(Context context) {
        this(context, null);
    }

    public TextSpinner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray ta = getContext().obtainStyledAttributes(attrs, Styleable.TextSpinner, defStyleAttr, 0);
        chooserTitle = ta.getString(Styleable.TextSpinner_spi_chooserTitle);
        styleResId = ta.getResourceId(Styleable.TextSpinner_spi_style, 0);
        ta.recycle();

        // When no spi_style is given, the style is taken from the theme's textSpinner attribute.
        // If that is also unset, setStyle receives 0 and does nothing.
        if (styleResId == 0) {
            ta = context.obtainStyledAttributes(new int[]{AttrRes.textSpinner});
            styleResId = ta.getResourceId(0, 0);
            ta.recycle();
        }
        setStyle(styleResId);

        setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if ((itemList == null || itemList.size() == 0) && (optionList == null || optionList.size() == 0)) {
                    return;
                }
                // itemList is checked first. When it is null, the earlier empty check guarantees
                // optionList has entries.
                if (itemList != null) {
                    // The current index is passed so the dialog can preselect it. The callback
                    // routes the chosen index through setSelectedIndex, so picking the same entry
                    // again triggers nothing.
                    showItemChooser(getContext(), chooserTitle, itemList, selectedIndex, new Predicate<Integer>() {
                        @Override
                        public boolean test(Integer i) {
                            setSelectedIndex(i);
                            return true;
                        }
                    });
                } else {
                    showOptionChooser(getContext(), chooserTitle, optionList, new Predicate<Integer>() {
                        @Override
                        public boolean test(Integer i) {
                            setSelectedIndex(i);
                            return true;
                        }
                    });
                }
            }
        });
    }

    public String getChooserTitle() {
        return chooserTitle;
    }

    public void setChooserTitle(String chooserTitle) {
        this.chooserTitle = chooserTitle;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        // Any negative value is normalized to -1. Choosing the index that is already selected
        // returns early, and the listener is not called.
        if (selectedIndex < 0) {
            selectedIndex = -1;
        }
        if (selectedIndex == this.selectedIndex) {
            return;
        }
        this.selectedIndex = selectedIndex;
        // Setting -1 stores the index but leaves the displayed text and the listener untouched.
        // Any other value must be within the active list, because get is called on it.
        if (selectedIndex != -1) {
            if (itemList != null) {
                this.setText(itemList.get(selectedIndex));
            } else {
                // Exactly one option ends up checked. For index 1 in three options, the flags
                // become false, true, false.
                for (int i = 0; i < optionList.size(); i++) {
                    optionList.get(i).withChecked(i == selectedIndex);
                }
                this.setText(optionList.get(selectedIndex).getTitle());
            }
            if (itemSelectedListener != null) {
                itemSelectedListener.onItemSelected(selectedIndex);
            }
        }
    }

    public void setOptionList(List<ChooserItem> optionList) {
        this.optionList = optionList;
        this.itemList = null;
        this.selectedIndex = -1; // the old index belongs to the old list
        // Resetting to -1 first keeps the equality guard in setSelectedIndex from swallowing the
        // move to 0 when the old index was also 0. A non-empty list selects 0 and fires the
        // listener. A null or empty list leaves the previous text on screen.
        this.setSelectedIndex(optionList != null && optionList.size() > 0 ? 0 : -1);
    }

    public void setItemList(List<String> itemList) {
        this.itemList = itemList;
        this.optionList = null;
        this.selectedIndex = -1; // the old index belongs to the old list
        // Same reset as setOptionList. The first string is shown and reported when the list has
        // entries.
        this.setSelectedIndex(itemList != null && itemList.size() > 0 ? 0 : -1);
    }

    public void setOnTextSpinnerItemSelectedListener(OnItemSelectedListener itemSelectedListener) {
        this.itemSelectedListener = itemSelectedListener;
    }

    public void setStyle(int styleResId) {
        // A styleResId of 0 is ignored, so the current look is kept.
        if (styleResId == 0) {
            return;
        }
        // The getters below must consume these attributes in the same order through m.next();
        // adding one means adding its getter at the matching position.
        IndexMap m = new IndexMap(R.attr.gravity, R.attr.background, R.attr.textSize, R.attr.textColor,
                R.attr.textStyle, R.attr.paddingLeft, R.attr.paddingRight, R.attr.paddingTop, R.attr.paddingBottom,
                R.attr.drawablePadding, R.attr.singleLine, R.attr.maxWidth, R.attr.ellipsize, R.attr.state_selected);
        TypedArray ta = getContext().obtainStyledAttributes(styleResId, m.values);
        // The defaults are start and vertically centred gravity, 18sp text converted to pixels,
        // and single-line.
        int tGravity = ta.getInt(m.next(), Gravity.START | Gravity.CENTER_VERTICAL);
        int tItemBg = ta.getResourceId(m.next(), 0);
        int tTextSize = ta.getDimensionPixelSize(m.next(), AppUtils.spToPx(getResources(), 18));
        ColorStateList tTextColor = ta.getColorStateList(m.next());
        int tItemStyle = ta.getInt(m.next(), Typeface.NORMAL);
        int tItemPaddingLeft = ta.getDimensionPixelSize(m.next(), 0);
        int tItemPaddingRight = ta.getDimensionPixelSize(m.next(), 0);
        int tItemPaddingTop = ta.getDimensionPixelSize(m.next(), 0);
        int tItemPaddingBottom = ta.getDimensionPixelSize(m.next(), 0);
        int tItemDrawablePadding = ta.getDimensionPixelSize(m.next(), 0);
        boolean tSingleLine = ta.getBoolean(m.next(), true);
        int tMaxWidth = ta.getDimensionPixelSize(m.next(), 0);
        int tEllipsize = ta.getInt(m.next(), -1);
        boolean tSelected = ta.getBoolean(m.next(), false);
        ta.recycle();

        // apply style
        this.setGravity(tGravity);
        // With no background in the style, tItemBg is 0, which removes any existing background.
        this.setBackgroundResource(tItemBg);
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, tTextSize);
        this.setTextColor(tTextColor);
        this.setTypeface(getTypeface(), tItemStyle);
        this.setPadding(tItemPaddingLeft, tItemPaddingTop, tItemPaddingRight, tItemPaddingBottom);
        this.setCompoundDrawablePadding(tItemDrawablePadding);
        this.setSingleLine(tSingleLine);

        if (tMaxWidth > 0) {
            this.setMaxWidth(tMaxWidth);
        }
        // Ellipsize values 1 to 4 map to START, MIDDLE, END and MARQUEE; any other value keeps the
        // current setting.
        switch (tEllipsize) {
            case 1:
                this.setEllipsize(TruncateAt.START);
                break;
            case 2:
                this.setEllipsize(TruncateAt.MIDDLE);
                break;
            case 3:
                this.setEllipsize(TruncateAt.END);
                break;
            case 4:
                this.setEllipsize(TruncateAt.MARQUEE);
                break;
        }
        // The selected state is what allows a MARQUEE ellipsize to scroll.
        this.setSelected(tSelected);
    }

    /**
     * This is static, so other code can show the same chooser without a TextSpinner. The false
     * flag and null argument are passed to DialogHelper as they stand.
     */
    public static void showItemChooser(Context context, String title, List<String> itemList, int selectedIndex, final Predicate<Integer> callback) {
        AppDialog dlg = AppDialog.create(context, title);
        DialogHelper.showSingleChoiceDialog(dlg, itemList, selectedIndex, false, callback, null);
    }

    public static void showOptionChooser(Context context, String title, List<ChooserItem> optionList, final Predicate<Integer> callback) {
        AppDialog dlg = AppDialog.create(context, title);
        DialogHelper.showOptionDialog(dlg, optionList, false, callback, null);
    }

    public interface OnItemSelectedListener {
        /**
         * position is the index in whichever list is active, and it is reported only when the
         * selection actually changes to a non-negative index.
         */
        void onItemSelected(int position);
    }
}
