/*
 * Builds the drop-down menus and the add-item dialog used with a ChooserView. orderIcon and
 * designIcon map each sort order and layout to a tinted drawable. showChooserMenu puts a view-mode
 * table and a sort table into one drop-down, where each row applies its choice to the chooser and
 * commits it to ChooserPrefs, and the current choice is marked with a √ subtitle.
 * showSelectionMenu offers select all and deselect all depending on the selection counts.
 * showAddItemDialog passes its title, hint and default name to InputDialogs.showInputDialog.
 */
package com.torvazo.btaf.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.torvazo.common.DropDownMenus;
import com.torvazo.common.beans.Row;
import com.torvazo.common.beans.Table;
import com.torvazo.common.chooser.Callbacks;
import com.torvazo.common.chooser.ChooserDesign;
import com.torvazo.common.chooser.SortOrder;
import com.torvazo.common.comps.ChooserView;
import com.iodroidapps.btaf.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChooserMenus {

    private static final String logTag = ChooserMenus.class.getName();

    /**
     * Maps each of the eight SortOrder values to its own icon and tints it with
     * ViewUtils.loadDrawableWithDefaultTint.
     */
    public static Drawable orderIcon(Context context, SortOrder o) {
        int resId;
        switch (o) {
            case UP_NAME:
                resId = R.drawable.ic_order_name_up;
                break;
            case UP_TIME:
                resId = R.drawable.ic_order_time_up;
                break;
            case UP_SIZE:
                resId = R.drawable.ic_order_size_up;
                break;
            case UP_TYPE:
                resId = R.drawable.ic_order_type_up;
                break;
            case DOWN_NAME:
                resId = R.drawable.ic_order_name_down;
                break;
            case DOWN_TIME:
                resId = R.drawable.ic_order_time_down;
                break;
            case DOWN_SIZE:
                resId = R.drawable.ic_order_size_down;
                break;
            case DOWN_TYPE:
                resId = R.drawable.ic_order_type_down;
                break;
            default:
                // Any SortOrder constant not listed above ends here, so orderIcon fails fast
                // instead of returning no icon.
                throw new IllegalArgumentException("Unk. chooser order: " + o);
        }
        return ViewUtils.loadDrawableWithDefaultTint(context, resId);
    }

    /**
     * Maps the three ChooserDesign values to icons in the same way; any other value throws.
     */
    public static Drawable designIcon(Context context, ChooserDesign d) {
        int resId;
        switch (d) {
            case LIST:
                resId = R.drawable.ic_design_list;
                break;
            case LIST_WITH_DETAILS:
                resId = R.drawable.ic_design_list_with_details;
                break;
            case GRID:
                resId = R.drawable.ic_design_grid;
                break;
            default:
                throw new IllegalArgumentException("Unk. chooser design: " + d);
        }
        return ViewUtils.loadDrawableWithDefaultTint(context, resId);
    }

    /**
     * Rebuilt each time the menu opens, so the √ mark reflects the chooser's current view mode at
     * that moment.
     */
    private static Table buildViewModeMenu(ChooserView chooser) {
        ChooserPrefs prefs = ChooserPrefs.getInstance(chooser.getContext());
        Table viewModeTable = new Table(chooser.getContext().getString(R.string.see_as), 3);
        ChooserDesign currentDesign = chooser.getAdapter().getViewMode();
        for (ChooserDesign d :
                new ChooserDesign[] {
                        ChooserDesign.LIST, ChooserDesign.LIST_WITH_DETAILS,
                        ChooserDesign.GRID}) {
            Drawable icon = ChooserMenus.designIcon(chooser.getContext(), d);
            // Each callback captures its own d, so tapping a row applies that design and persists
            // it right away through commit.
            Row row = new Row(icon, null, new Callbacks() {
                        @Override
                        public void run() {
                            chooser.setViewMode(d);
                            prefs.setDesign(d);
                            prefs.commit();
                        }
                    });
            // Only the row equal to the adapter's current mode gets the √ subtitle; the others
            // have none.
            if (d == currentDesign)
                row.withSubtitle("\u221a");
            viewModeTable.getRows().add(row);
        }
        return viewModeTable;
    }

    /**
     * The four headers follow the name, time, size, type sequence, and the eight orders repeat it,
     * first ascending and then descending.
     */
    private static Table buildSortMenu(ChooserView chooser) {
        ChooserPrefs prefs = ChooserPrefs.getInstance(chooser.getContext());
        Table sortTable = new Table(chooser.getContext().getString(R.string.sort_by), 4);
        SortOrder currentOrder = chooser.getOrder();
        String[] titles = new String[] {chooser.getContext().getString(R.string.name),
                chooser.getContext().getString(R.string.time),
                chooser.getContext().getString(R.string.size),
                chooser.getContext().getString(R.string.type)};
        SortOrder[] orders = new SortOrder[] {SortOrder.UP_NAME, SortOrder.UP_TIME,
                SortOrder.UP_SIZE, SortOrder.UP_TYPE,
                SortOrder.DOWN_NAME, SortOrder.DOWN_TIME,
                SortOrder.DOWN_SIZE, SortOrder.DOWN_TYPE};
        sortTable.getHeaders().addAll(Arrays.asList(titles));
        for (SortOrder o : orders) {
            Drawable icon = ChooserMenus.orderIcon(chooser.getContext(), o);
            Row row = new Row(icon, null,
                    new Callbacks() {
                        @Override
                        public void run() {
                            // The order is applied to the chooser before it is stored, and commit
                            // saves it immediately.
                            chooser.applyOrder(o);
                            prefs.setOrder(o);
                            prefs.commit();
                        }
                    });
            // Marks only the row whose order equals chooser.getOrder() when the menu was built.
            if (o == currentOrder)
                row.withSubtitle("\u221a");
            sortTable.getRows().add(row);
        }
        return sortTable;
    }

    /**
     * The view-mode table is added first and the sort table second, and both are built fresh from
     * the chooser's state on every call.
     */
    public static void showChooserMenu(ChooserView chooser, View anchor) {
        List<Table> menuTables = new ArrayList<>();
        menuTables.add(buildViewModeMenu(chooser));
        menuTables.add(buildSortMenu(chooser));
        DropDownMenus.showDropDownDefault(DropDownMenus.buildDropDown(chooser.getContext(),
                menuTables), anchor);
    }

    /**
     * A folder gets add_folder as the title and the folder string as its default name. A file gets
     * add_file, a default name of the file string plus ".txt", and a description asking for the
     * extension. onAdd's return value decides whether the dialog closes.
     */
    public static void showAddItemDialog(Context c, boolean addFolder, Callbacks.Predicate<String> onAdd) {
        String title = addFolder ?
                c.getString(R.string.add_folder) : c.getString(R.string.add_file);
        String hint = c.getString(R.string.enter_file_name);
        String defaultName = addFolder ?
                c.getString(R.string.folder) : c.getString(R.string.file) + ".txt";
        InputDialogs.showInputDialog(c, title,
                !addFolder ? c.getString(R.string.enter_file_name_provide_extension) : hint,
                defaultName, true, onAdd);
    }
    
    /**
     * A null chooser shows nothing. With 0 of 0 items selectable, neither row is added and an
     * empty drop-down is still shown.
     */
    public static void showSelectionMenu(ChooserView chooser, View view) {
        if (chooser != null) {
            Context context = chooser.getContext();
            List<Row> rows = new ArrayList<>();
            int selectionCount = chooser.getSelectionCount();
            int selectableCount = chooser.getSelectableCount();
            // Select all appears only while something is still unselected. For example, 2 of 5
            // selected shows both rows, 0 of 5 shows only select all, and 5 of 5 shows only
            // deselect all.
            if (selectionCount < selectableCount) {
                Drawable checkBox = ViewUtils.loadDrawableWithDefaultTint(
                        context, R.drawable.ic_check_box_on);
                rows.add(new Row(checkBox, context.getString(R.string.select_all),
                        new Callbacks() {
                            @Override
                            public void run() {
                                chooser.selectAll();
                            }
                        }));
            }
            // Deselect all needs at least one selection, and the selection count must not exceed
            // the selectable count.
            if (selectionCount > 0 && selectionCount <= selectableCount) {
                Drawable checkBox = ViewUtils.loadDrawableWithDefaultTint(
                        context, R.drawable.ic_check_box_indet);
                rows.add(new Row(checkBox,
                        context.getString(R.string.deselect_all),
                        new Callbacks() {
                            @Override
                            public void run() {
                                chooser.deselectAll();
                            }
                        }));
            }
            DropDownMenus.showDropDownDefault(
                    DropDownMenus.createDropDownFromItems(context, rows), view);
        }
    }
}
