// Stand-in for Google's support library (not served): android.support.v4.view.ViewPager as a plain
// pager that shows the adapter's page for the current item (no swipe animation) and tells its
// listeners of page changes. Only the members the app and its tab strip call.
package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one page at a time: the page of the current item, created through the adapter's
 * instantiateItem and removed through destroyItem when another item is selected, the adapter changes
 * or its data changes. The page fills the pager.
 */
public class ViewPager extends ViewGroup {

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private PagerAdapter adapter;
    private int currentItem;
    /** Key object of the shown page as returned by instantiateItem, null while no page is shown. */
    private Object currentObject;
    private int currentObjectPosition = -1;
    private final List<OnPageChangeListener> pageChangeListeners = new ArrayList<>();
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
            destroyCurrentPage();
        }
        this.adapter = adapter;
        currentItem = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
            showCurrentPage();
        }
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    /**
     * Shows the page of item (clamped to the adapter's range) at once; smoothScroll has no effect here.
     */
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        int target = Math.max(0, Math.min(item, adapter.getCount() - 1));
        if (target == currentItem && currentObject != null) {
            return;
        }
        destroyCurrentPage();
        currentItem = target;
        showCurrentPage();
        dispatchPageSelected(target);
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        pageChangeListeners.add(listener);
    }

    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        pageChangeListeners.remove(listener);
    }

    /**
     * The adapter's data changed: the current item is kept when it still exists (else the last one),
     * and its page is built anew so it shows the new data.
     */
    private void dataSetChanged() {
        destroyCurrentPage();
        int count = adapter.getCount();
        int newItem = count > 0 ? Math.min(currentItem, count - 1) : 0;
        boolean changed = newItem != currentItem;
        currentItem = newItem;
        showCurrentPage();
        if (changed && count > 0) {
            dispatchPageSelected(newItem);
        }
    }

    private void showCurrentPage() {
        if (adapter != null && currentItem < adapter.getCount()) {
            currentObject = adapter.instantiateItem(this, currentItem);
            currentObjectPosition = currentItem;
        }
        requestLayout();
        invalidate();
    }

    private void destroyCurrentPage() {
        if (currentObject != null) {
            Object object = currentObject;
            currentObject = null;
            adapter.destroyItem(this, currentObjectPosition, object);
            currentObjectPosition = -1;
        }
    }

    private void dispatchPageSelected(int position) {
        for (OnPageChangeListener listener : new ArrayList<>(pageChangeListeners)) {
            listener.onPageSelected(position);
        }
        for (OnPageChangeListener listener : new ArrayList<>(pageChangeListeners)) {
            listener.onPageScrolled(position, 0f, 0);
        }
    }

    /** True for the child views that make up the shown page. */
    private boolean isCurrentPageView(View child) {
        return currentObject != null && adapter != null && adapter.isViewFromObject(child, currentObject);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int childHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        int childWidthSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (isCurrentPageView(child)) {
                child.layout(getPaddingLeft(), getPaddingTop(),
                        getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            } else {
                child.layout(0, 0, 0, 0);
            }
        }
    }
}
