// Stand-in for the Android Support Library's ViewPager: a minimal pager that shows one page at a
// time (built by its PagerAdapter), moves on setCurrentItem or a horizontal fling, and tells its
// listeners which page got selected.
package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends FrameLayout {

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };
    private final GestureDetector gestures;
    private PagerAdapter adapter;
    private int currentItem;
    private Object currentObject;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                // A fling to the left shows the next page, to the right the previous one.
                setCurrentItem(velocityX < 0 ? currentItem + 1 : currentItem - 1);
                return true;
            }
        });
    }

    public void setAdapter(PagerAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
            dropPage();
        }
        adapter = newAdapter;
        currentItem = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            showPage();
        }
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Shows the page at item (kept within the adapter's range); listeners hear onPageSelected when
     * the page changes.
     */
    public void setCurrentItem(int item) {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        if (item == currentItem && currentObject != null) {
            return;
        }
        boolean changed = item != currentItem;
        dropPage();
        currentItem = item;
        showPage();
        if (changed) {
            pageSelected();
        }
    }

    private void dataSetChanged() {
        int count = adapter.getCount();
        int oldItem = currentItem;
        if (currentObject != null) {
            int position = adapter.getItemPosition(currentObject);
            if (position == PagerAdapter.POSITION_UNCHANGED && currentItem < count) {
                return;
            }
            if (position >= 0 && position < count) {
                currentItem = position;
                adapter.setPrimaryItem(this, currentItem, currentObject);
                if (currentItem != oldItem) {
                    pageSelected();
                }
                return;
            }
            dropPage();
        }
        currentItem = Math.max(0, Math.min(currentItem, count - 1));
        showPage();
        if (currentItem != oldItem) {
            pageSelected();
        }
    }

    private void showPage() {
        if (adapter.getCount() == 0) {
            return;
        }
        adapter.startUpdate(this);
        currentObject = adapter.instantiateItem(this, currentItem);
        adapter.setPrimaryItem(this, currentItem, currentObject);
        adapter.finishUpdate(this);
    }

    private void dropPage() {
        if (currentObject != null) {
            adapter.startUpdate(this);
            adapter.destroyItem(this, currentItem, currentObject);
            adapter.finishUpdate(this);
            currentObject = null;
        }
    }

    private void pageSelected() {
        for (OnPageChangeListener listener : new ArrayList<>(listeners)) {
            listener.onPageSelected(currentItem);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestures.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Keeps receiving the gesture so a fling over an empty page area still turns the page.
        return true;
    }
}
