/*
 * Supplies a ViewPager with one page per layout resource id, inflating pages on demand and
 * tracking the live ones. The first page gets two numbered step labels. Pages tagged "rem" are
 * reported as removed, so the pager discards them on the next data-set change. release clears the
 * tracked pages and the current-page reference.
 */
package com.torvazo.btaf.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.iodroidapps.btaf.R;

import java.util.ArrayList;
import java.util.List;

public class StepPagerAdapter extends PagerAdapter{

    private final Context context;
    private final List<Integer> layoutIds;
    private final LayoutInflater inflater;

    /**
     * Filled in instantiateItem and emptied in destroyItem, so it mirrors the pages the pager
     * currently holds.
     */
    private List<View> views = new ArrayList<View>();
    /**
     * Updated each time the pager calls setPrimaryItem.
     */
    private View currentView;

    public StepPagerAdapter(Context context, List<Integer> layoutIds) {
        this.context = context;
        this.layoutIds = layoutIds;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return layoutIds.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE tells the pager this page no longer exists. After notifyDataSetChanged the
        // pager destroys it and instantiates the position again if it is still in range. Every
        // other page keeps the default answer, POSITION_UNCHANGED.
        if ("rem".equals(((View)object).getTag())) {
            return PagerAdapter.POSITION_NONE;
        }
        return super.getItemPosition(object);
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return view == object;
    }

    @Override
    public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
        super.setPrimaryItem(container, position, object);
        currentView = ((View) object);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        final int layoutId = layoutIds.get(position);
        // The page is inflated with attachToRoot false and added to the pager explicitly below;
        // destroyItem later undoes that add.
        final View layout = inflater.inflate(layoutId, container, false);
        if (position == 0) {
            final TextView textViewStep1 = layout.findViewById(R.id.textViewStep1);
            final TextView textViewStep2 = layout.findViewById(R.id.textViewStep2);
            // Each label is the localized step word plus a number, for example "Step 1" and "Step
            // 2" when the string is "Step".
            textViewStep1.setText(context.getString(R.string.step) + " 1");
            textViewStep2.setText(context.getString(R.string.step) + " 2");
        }
        ((ViewPager) container).addView(layout);
        views.add(layout);
        return layout;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        View view = (View)object;
        views.remove(view);
        ((ViewPager) container).removeView(view);
    }

    public void release() {
        views.clear();
        views = null;
        currentView = null;
    }

}
