/*
 * Builds PopupWindow drop-down menus from Section and Table beans and positions them next to an
 * anchor view. buildDropDown stacks every section into one scrolling vertical layout: plain
 * sections become one list row per Row, and Table sections become horizontal rows with a fixed
 * column count and optional column headers. Each enabled item dismisses the popup before running
 * its callback. showDropDownAt measures the content, picks a corner from the anchor's position or
 * the caller's choice, and shows the popup at the computed window coordinates, capped by the
 * shared maxPopupSize when it is set.
 */
package com.torvazo.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.support.v4.view.ViewCompat;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torvazo.common.beans.Row;
import com.torvazo.common.beans.Section;
import com.torvazo.common.beans.Table;
import com.torvazo.common.chooser.Corner;
import com.torvazo.common.comps.TitleDivider;

import java.util.ArrayList;
import java.util.List;

public class DropDownMenus {

    /**
     * Shared by every popup. When both sides are positive, showDropDownAt uses it in place of the
     * screen point and caps the popup's width and height to it.
     */
    private static Point maxPopupSize;

    //----------- DROPDOWN LIST ---------------------------------------------------------------

    public static PopupWindow createDropDown(Context context, Section section) {
        // A single section is wrapped in a list because buildDropDown always works on a list of
        // sections.
        List<Section> list = new ArrayList<>();
        list.add(section);
        return buildDropDown(context, list);
    }

    public static PopupWindow createDropDownFromItems(Context context, List<Row> items) {
        Section section = new Section();
        section.getRows().addAll(items);
        return createDropDown(context, section);
    }

    //----------- DROPDOWN GRID ---------------------------------------------------------------

    public static PopupWindow createGridDropDown(Context context, Table table) {
        List<Section> list = new ArrayList<>();
        list.add(table);
        return buildDropDown(context, list);
    }

    public static PopupWindow createGridDropDownFromItems(Context context, List<Row> items, int columns) {
        // Items fill the table left to right, with columns items per row.
        Table table = new Table(columns);
        table.getRows().addAll(items);
        return createGridDropDown(context, table);
    }

    //-----------------------------------------------------------------------------------------

    public static PopupWindow buildDropDown(Context context, List<? extends Section> sections) {
        // These attributes are resolved from the context's theme. A missing attribute yields
        // resource id 0, which skips the background below.
        TypedArray typedArray = context.obtainStyledAttributes(
                new int[]{R.attr.dropDownBackground, R.attr.dropDownSectionDivider, R.attr.dropDownGridItemText});
        int popupBackground = typedArray.getResourceId(0, 0);
        int sectionDivider = typedArray.getResourceId(1, 0);
        int dropDownGridItemText = typedArray.getResourceId(2, 0);
        typedArray.recycle();
        ScrollView contentScrollView = new ScrollView(context);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        contentScrollView.addView(linearLayout);
        // In right-to-left locales the content is forced to left-to-right so grid columns keep
        // their order. List rows compensate later by flipping their margins in createItemView.
        boolean rtlEnabled = AppUtils.isRtlEnabled(context);
        if (rtlEnabled)
            ViewCompat.setLayoutDirection(contentScrollView, ViewCompat.LAYOUT_DIRECTION_LTR);
        // The final true makes the popup focusable, so it receives key events such as Back.
        PopupWindow popupWindow = new PopupWindow(
                contentScrollView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        //add sections titles
        List<View> titles = new ArrayList<>();
        for (int s = 0; s < sections.size(); s++) {
            Section section = sections.get(s);
            if (section.getTitle() != null) {
                View view = createSectionTitle(context, section.getTitle(), sectionDivider);
                linearLayout.addView(view);
                view.setVisibility(View.GONE); //hidden until the width is measured
                titles.add(view);
            }
            //si es tabla
            if (section instanceof Table) {
                Table table = (Table) section;
                //add column titles
                if (!table.getHeaders().isEmpty()) {
                    // A header row must have exactly one title per column; for example, 3 headers
                    // with 4 columns throws.
                    if (table.getHeaders().size() != table.getColumnCount())
                        throw new IllegalArgumentException("Invalid number of column titles: " +
                                table.getHeaders().size() + "/" + table.getColumnCount() + " cols");
                    LinearLayout row = new LinearLayout(context);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    for (String title : table.getHeaders()) {
                        View titleView = createColumnTitle(context, title, dropDownGridItemText);
                        row.addView(titleView);
                    }
                    linearLayout.addView(row);
                }
                //add grid items
                LinearLayout row = null;
                for (int i = 0; i < table.getRows().size(); i++) {
                    Row item = table.getRows().get(i);
                    // Example with 3 columns and 7 items: new rows start at i = 0, 3 and 6, and
                    // rows are attached at i = 2, 5 and 6, giving rows of 3, 3 and 1 items. The
                    // second condition attaches a partial final row.
                    if (i % table.getColumnCount() == 0) { //new row
                        row = new LinearLayout(context);
                        row.setOrientation(LinearLayout.HORIZONTAL);
                    }
                    View itemView = createItemView(context, popupWindow, item, true, rtlEnabled);
                    row.addView(itemView);

                    if ((i + 1) % table.getColumnCount() == 0 || i == table.getRows().size() - 1)
                        linearLayout.addView(row);
                }
            } else {
                for (Row item : section.getRows()) {
                    View view = createItemView(context, popupWindow, item, false, rtlEnabled);
                    linearLayout.addView(view);
                }
            }

        }
        //calculate divider width and show titles
        if (!titles.isEmpty()) {
            // Measuring while the titles are still GONE fixes the content width from items and
            // headers alone. The layout is then pinned to that width, so the titles and their
            // dividers stretch to it instead of widening the popup.
            linearLayout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayout.setLayoutParams(new FrameLayout.LayoutParams(
                    linearLayout.getMeasuredWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
            for (View view : titles)
                view.setVisibility(View.VISIBLE);
        }
        if (popupBackground != 0)
            popupWindow.setBackgroundDrawable(AppUtils.getDrawableCompat(context, popupBackground));
        return popupWindow;
    }

    public static void showDropDownAt(PopupWindow popupWindow, View anchor, Corner corner){
        //check location
        Point center;
        boolean popupResized = false;
        View contentView = popupWindow.getContentView();
        // The measured content size drives both the corner offsets and whether the cap applies.
        contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        center = AppUtils.getScreenSize(anchor.getContext());
        int popupWidth = contentView.getMeasuredWidth();
        int popupHeight = contentView.getMeasuredHeight();
        int[] location = new int[]{0, 0};
        // Window coordinates match the TOP|LEFT gravity offsets that showAtLocation receives
        // below.
        anchor.getLocationInWindow(location); //location is relative to the window
        int xPos = location[0];
        int yPos = location[1];
        int anchorWidth = anchor.getWidth();
        int anchorHeight = anchor.getHeight();

        // With a cap, an over-wide popup is clamped to the cap width, and the height is clamped
        // when the content plus a 10 dp margin exceeds the cap. For example, with a cap height of
        // 800, content of 795 and a margin of 30 px, 825 > 800, so the height becomes 800 and the
        // popup is placed at y 0.
        if(maxPopupSize!=null && maxPopupSize.x >0 && maxPopupSize.y >0) {
            center = maxPopupSize;
            //width
            if(popupWidth>center.x) {
                popupWidth = center.x;
                popupWindow.setWidth(popupWidth);
            }
            //height
            int margin = AppUtils.dpToPx(anchor.getResources(), 10);
            if ((popupHeight +  margin) > center.y) {
                popupHeight = center.y;
                popupResized = true;
                popupWindow.setHeight(popupHeight);
            }
        }

        Corner popupLocation;
        if (corner == null) {
            // With no corner given, the anchor's quadrant of the point picks the corner. For
            // example, a point of (1080, 1920) and an anchor at (800, 1200) give y > 960 and x >
            // 540, so BOTTOM_RIGHT is chosen.
            if (yPos <= center.y / 2) {//top
                if (xPos <= center.x / 2) //top-left
                    popupLocation = Corner.TOP_LEFT;
                else //top-right
                    popupLocation = Corner.TOP_RIGHT;
            } else { //bottom
                if (xPos <= center.x / 2) //bottom-left
                    popupLocation = Corner.BOTTOM_LEFT;
                else //bottom-right
                    popupLocation = Corner.BOTTOM_RIGHT;
            }
        } else  //if corner specified
            popupLocation = corner;
        int xOff, yOff;
        //modify x, y positions
        switch (popupLocation) {
            // TOP corners open below the anchor and BOTTOM corners above it. RIGHT corners align
            // the popup's right edge with the anchor's: in the example above, xOff = 800 +
            // anchorWidth - popupWidth.
            case TOP_LEFT:
                xOff = xPos;
                yOff = yPos + anchorHeight;
                break;
            case TOP_RIGHT:
                xOff = xPos + anchorWidth - popupWidth;
                yOff = yPos + anchorHeight;
                break;
            case BOTTOM_LEFT: //bottom-left
                xOff = xPos;
                yOff = yPos - popupHeight;
                break;
            case BOTTOM_RIGHT: //bottom-right
                xOff = xPos + anchorWidth - popupWidth;
                yOff = yPos - popupHeight;
                break;
            default:
                throw new IllegalArgumentException("Unk. dropdown location: " + popupLocation);
        }
        // A resized popup is placed at y 0 because its height already fills the capped area.
        popupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT,
                xOff, popupResized ? 0 : yOff);
    }

    public static void showDropDownDefault(PopupWindow popupWindow, View anchor){
        showDropDownAt(popupWindow, anchor, null);
    }

    private static View createSectionTitle(Context context, String title, int styleRes) {
        // The theme wrapper applies the style resolved from the theme attribute to the
        // TitleDivider.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, styleRes);
        TitleDivider view = new TitleDivider(contextThemeWrapper);
        if (!AppUtils.isBlank(title))
            view.setTitle(title);
        else {
            view.setTitle(null); //calcular ancho divisor
            view.setGravity(Gravity.LEFT);
        }
        return view;
    }

    private static View createColumnTitle(Context context, String title, int styleRes) {
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, styleRes);
        TextView view = new TextView(contextThemeWrapper);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        view.setLayoutParams(layoutParams);
        view.setGravity(Gravity.CENTER);
        view.setText(title);
        return view;
    }

    private static View createItemView(Context context, final PopupWindow popup,
                                       final Row row, boolean grid, boolean rtl) {
        // Inflating with a null parent means the root layout params from the XML are not applied.
        View view = LayoutInflater.from(context).inflate(
                grid ? R.layout.drop_down_grid_item : R.layout.drop_down_list_item, null);
        ImageView icon = view.findViewById(R.id.imageViewIcon);
        if (row.getIcon() != null) {
            icon.setImageDrawable(row.getIcon());
            icon.setVisibility(View.VISIBLE);
        } else
            icon.setVisibility(View.GONE);
        TextView textText = view.findViewById(R.id.textViewText);
        if (!AppUtils.isBlank(row.getText())) {
            textText.setText(row.getText());
            textText.setVisibility(View.VISIBLE);
        } else
            textText.setVisibility(View.GONE);
        TextView textExtra = view.findViewById(R.id.textViewExtra);
        if (!AppUtils.isBlank(row.getSubtitle())) {
            textExtra.setText(row.getSubtitle());
            textExtra.setVisibility(View.VISIBLE);
        } else
            textExtra.setVisibility(View.INVISIBLE);

        view.setEnabled(row.isEnabled());
        view.setSelected(row.isSelected());
        // Disabled rows get no click listener and are dimmed to 40% opacity. Enabled rows need a
        // non-null callback.
        if (row.isEnabled())
            view.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // The popup is dismissed before the row's callback runs, so the menu is
                    // already gone when the action starts.
                    popup.dismiss();
                    row.getCallback().run();
                }
            });
        else
            AppUtils.setViewAlpha(view, 0.4f);

        // Only list rows flip their margins, because grid items keep the forced left-to-right
        // order.
        if (!grid && rtl) {
            AppUtils.flipViewMargins(icon, true);
            AppUtils.flipViewMargins(textExtra, false);
        }
        return view;
    }
}
