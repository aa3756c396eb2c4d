/*
 * Shows a three-page help pager whose title and dot ribbon track the current page, with billing
 * skipped. Page layouts are added to the list the adapter already holds and then announced with
 * notifyDataSetChanged. Swipes and the next button both end in refreshUi: next advances and wraps
 * to the first page, while skip closes the screen.
 */
package com.torvazo.btaf;

import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvazo.btaf.adapter.StepPagerAdapter;
import com.torvazo.common.AppUtils;
import com.torvazo.common.ThrottledClickListener;
import com.iodroidapps.btaf.R;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends BaseActivity {
    private TextView titleView;
    private ViewPager viewPager;
    private LinearLayout ribbonLayout;
    private Button nextButton;
    private Button skipButton;
    private List<Integer> layoutIds;
    private int iconSize;
    private int iconPadding;
    private StepPagerAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, which reads the flag there.
        checkPurchases = false;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help_activity);
        // Dot size and padding are converted from dp to pixels once, then reused for every ribbon
        // rebuild.
        iconSize = AppUtils.dpToPx(getResources(), 24);
        iconPadding = AppUtils.dpToPx(getResources(), 2);

        titleView = findViewById(R.id.textViewTitle);
        viewPager = findViewById(R.id.viewPager);
        ribbonLayout = findViewById(R.id.linearLayoutRibbon);
        nextButton = findViewById(R.id.buttonNext);
        skipButton = findViewById(R.id.buttonSkip);

        // Forced left-to-right so the dot order matches the page order in right-to-left locales.
        ViewCompat.setLayoutDirection(ribbonLayout, ViewCompat.LAYOUT_DIRECTION_LTR);
        layoutIds = new ArrayList<>();
        // The adapter keeps this list, which is filled later and announced with
        // notifyDataSetChanged.
        adapter = new StepPagerAdapter(this, layoutIds);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                refreshUi(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        nextButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showNextPage();
            }
        });

        skipButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });

        // List order is page order; updateTitle only handles positions 0 to 2, so a fourth page
        // needs a new title case or it throws.
        layoutIds.add(R.layout.help_view_1);
        layoutIds.add(R.layout.help_view_2);
        layoutIds.add(R.layout.help_view_3);
        adapter.notifyDataSetChanged();

        // The first page's title and ribbon are set explicitly here rather than waiting for a page
        // change.
        refreshUi(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is released only after the base class has finished its own teardown.
        adapter.release();
    }

    // Advances to the next page, wrapping around to the first one after the last
    private void showNextPage() {
        int currentPage = viewPager.getCurrentItem();
        // With three pages, index 1 moves to 2, and index 2 goes back to 0.
        if (currentPage < layoutIds.size() - 1) {
            ++currentPage;
            goToPage(currentPage);
        } else {
            goToPage(0);
        }
    }

    private void updateTitle(int position) {
        switch (position) {
            case 0:
                titleView.setText(getString(R.string.how_it_works));
                break;
            case 1:
                titleView.setText(getString(R.string.use_case) + " 1");
                break;
            case 2:
                titleView.setText(getString(R.string.use_case) + " 2");
                break;
            default:
                // Any position beyond the three known pages fails loudly.
                throw new IllegalArgumentException("Unk title position: " + position);
        }
    }

    private void updateRibbon(int pos) {
        // The ribbon is rebuilt from scratch each time, with one dot per page and the green dot at
        // pos.
        ribbonLayout.removeAllViews();

        for (int i = 0; i < layoutIds.size(); ++i) {
            ImageView img = new ImageView(this);
            img.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
            img.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
            img.setImageResource(i == pos ? R.drawable.green_point : R.drawable.gray_point);
            ribbonLayout.addView(img);
        }
    }

    private void refreshUi(int position) {
        updateTitle(position);
        updateRibbon(position);
    }

    private void goToPage(int pos) {
        viewPager.setCurrentItem(pos);
        // onPageSelected may also refresh for the same page; both compute the same state, so
        // running twice does no harm.
        refreshUi(pos);
    }
}
