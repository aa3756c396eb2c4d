/*
 * Builds the shared list rows and custom views on a plain Robolectric activity and checks what
 * they show or report. It covers row recycling in InfoListAdapter, TextSpinner selection after a
 * list change, TitleDivider gravity, and the paint TextProgressBar draws with.
 */
package com.torvazo.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import com.torvazo.common.ResourceIds.IdRes;
import com.torvazo.common.adapter.InfoListAdapter;
import com.torvazo.common.beans.ListItem;
import com.torvazo.common.comps.TextProgressBar;
import com.torvazo.common.comps.TextSpinner;
import com.torvazo.common.comps.TitleDivider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The common list rows and views, built as their screens and dialogs build them. */
@RunWith(RobolectricTestRunner.class)
public class ListsAndViewsTest {

    /**
     * JUnit creates a new instance per test method, so each test gets a fresh activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aRecycledInfoRowRunsOnlyItsOwnItemsAction() {
        ListView list = new ListView(activity);
        boolean[] copied = {false};
        ListItem name = new ListItem("Name", "a.txt").withKey("Copy", new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                copied[0] = true;
            }
        });
        // The second item has no action listener.
        InfoListAdapter adapter = new InfoListAdapter(list, Arrays.asList(name, new ListItem("Type", "text").withKey("Info", null)));
        // The row made for item 0, with its Copy listener, is passed back as the convert view for
        // item 1. Clicking it must therefore not run the copy action.
        View row = adapter.getView(1, adapter.getView(0, null, list), list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // past the click throttle
        row.findViewById(IdRes.buttonAction).performClick();
        assertFalse(copied[0]);
    }

    @Test
    public void aTextSpinnerGivenANewListShowsAndReportsItsFirstEntry() {
        TextSpinner spinner = new TextSpinner(activity);
        List<Integer> heard = new ArrayList<>();
        // Each selection report appends its position to heard.
        spinner.setOnTextSpinnerItemSelectedListener(heard::add);
        spinner.setItemList(Arrays.asList("Low", "High"));
        // Replacing the list selects index 0 again and reports it, so two lists give two reports
        // of 0.
        spinner.setItemList(Arrays.asList("Small", "Large"));
        assertEquals("Small", spinner.getText().toString());
        assertEquals(Arrays.asList(0, 0), heard);
    }

    @Test
    public void aTitleDividerKeepsTheGravityOfItsLayout() {
        TitleDivider start = new TitleDivider(activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.gravity, "start").build());
        assertEquals(View.GONE, start.findViewById(IdRes.leftSep).getVisibility());
        // Without attributes the divider is centered.
        assertEquals(Gravity.CENTER, new TitleDivider(activity).getGravity());
    }

    @Test
    public void aTextProgressBarDrawsItsLabelInTheColorAndSizeSetLater() {
        TextProgressBar bar = new TextProgressBar(activity);
        bar.setText("50%");
        // Color and size are set after the text, so the check covers changes made later.
        bar.setTextColor(Color.RED);
        bar.setTextSize(40);
        Paint[] used = {null};
        // This Canvas subclass records the Paint passed to drawText. If no text is drawn, used[0]
        // stays null and the assertions fail.
        bar.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                used[0] = paint;
            }
        });
        assertEquals(Color.RED, used[0].getColor());
        assertEquals(40f, used[0].getTextSize(), 0f);
    }
}
