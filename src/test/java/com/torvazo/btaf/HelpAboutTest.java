/*
 * Opens the help and about screens on a simulated phone and checks what they show. The help test
 * steps through the pages with the Next button and checks each page with assertPage, which ties
 * the pager's current item, the page content, the title and the three-dot ribbon together. tap()
 * advances the looper 300 ms before each click, so the throttled buttons do not drop it. The about
 * test reads each text view, requiring that it is visible, and checks the logo and the banner
 * slot.
 */
package com.torvazo.btaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iodroidapps.btaf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The help and about screens as the settings screen opens them. */
@RunWith(RobolectricTestRunner.class)
public class HelpAboutTest {

    /**
     * Set by the help test before assertPage or tap read from it.
     */
    private HelpActivity help;

    private String title() {
        return ((TextView) help.findViewById(R.id.textViewTitle)).getText().toString();
    }

    /** The page shown, the title and the highlighted dot all name the same page. */
    private void assertPage(int page, String title) {
        ViewPager pager = (ViewPager) help.findViewById(R.id.viewPager);
        assertEquals(page, pager.getCurrentItem());
        // Only the current page is attached to the pager, so its single child is the page on
        // screen.
        assertEquals(1, pager.getChildCount());
        // Only the first page has the step view, which tells the pages apart by content.
        assertEquals(page == 0, pager.getChildAt(0).findViewById(R.id.textViewStep1) != null);
        assertEquals(title, title());
        LinearLayout ribbon = (LinearLayout) help.findViewById(R.id.linearLayoutRibbon);
        assertEquals(3, ribbon.getChildCount());
        for (int i = 0; i < 3; i++) {
            // The drawable's source resource shows which dot is green.
            int res = shadowOf(((ImageView) ribbon.getChildAt(i)).getDrawable()).getCreatedFromResId();
            assertEquals(i == page ? R.drawable.green_point : R.drawable.gray_point, res);
        }
    }

    private void tap(int id) {
        // Taps a human makes are apart in time; the throttled buttons drop those within 250 ms.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        help.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void helpHasThreePagesNextWrapsAndSkipCloses() {
        Application app = PhoneSetup.phone();
        help = Robolectric.buildActivity(HelpActivity.class, new Intent(app, HelpActivity.class))
                .setup().visible().get();
        String useCase = app.getString(R.string.use_case);
        assertPage(0, app.getString(R.string.how_it_works));
        assertEquals(app.getString(R.string.step) + " 1",
                ((TextView) help.findViewById(R.id.textViewStep1)).getText().toString());
        tap(R.id.buttonNext);
        assertPage(1, useCase + " 1");
        tap(R.id.buttonNext);
        assertPage(2, useCase + " 2");
        // Next on the last page wraps back to the first page.
        tap(R.id.buttonNext);
        assertPage(0, app.getString(R.string.how_it_works));
        tap(R.id.buttonSkip);
        assertTrue(help.isFinishing());
    }

    @Test
    public void aboutShowsNameVersionInfoCopyrightLogoAndBanner() {
        Application app = PhoneSetup.phone();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, new Intent(app, AboutActivity.class))
                .setup().visible().get();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.app_name) + " (" + app.getString(R.string.app_complete_name) + ")",
                text(about, R.id.textViewAppName));
        // Version label followed by 1.0.
        assertEquals(app.getString(R.string.version) + " 1.0", text(about, R.id.textViewVersion));
        assertEquals(app.getString(R.string.app_info), text(about, R.id.textViewInfo));
        assertEquals("\u00A9 " + app.getString(R.string.copyright_year) + " " + app.getString(R.string.company_name),
                text(about, R.id.textViewCompany));
        assertEquals(app.getString(R.string.all_rights_reserved), text(about, R.id.textViewRights));
        assertEquals(app.getString(R.string.about_app), text(about, R.id.textViewTitle));
        assertNotNull(((ImageView) about.findViewById(R.id.imageViewLogo)).getDrawable());
        LinearLayout slot = (LinearLayout) about.findViewById(R.id.linearLayoutAd);
        // The slot must be the activity's adContainer field and hold a single banner view.
        assertTrue(slot == about.adContainer && slot.getChildCount() == 1);
        assertEquals(View.VISIBLE, slot.getChildAt(0).getVisibility());
    }

    private static String text(AboutActivity about, int id) {
        TextView view = (TextView) about.findViewById(id);
        // A hidden view fails the test even if its text is right.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
