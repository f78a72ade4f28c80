// Stand-in for Google's support library (not served): android.support.v4.view.PagerAdapter, the page
// source of the plain ViewPager stand-in. Only the members the app and its pager/tab strip call.
package android.support.v4.view;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the pages of a {@link ViewPager}. instantiateItem creates the page for a position and adds
 * it to the container; destroyItem removes it again. Observers (the pager, a tab strip) hear of
 * notifyDataSetChanged.
 */
public abstract class PagerAdapter {

    private final DataSetObservable observable = new DataSetObservable();

    public abstract int getCount();

    public abstract boolean isViewFromObject(View view, Object object);

    /**
     * Creates the page for position, adds its view to container and returns the key object for it.
     */
    public Object instantiateItem(ViewGroup container, int position) {
        throw new UnsupportedOperationException("instantiateItem is not implemented by " + getClass().getName());
    }

    /**
     * Removes the page with the given key object from container.
     */
    public void destroyItem(ViewGroup container, int position, Object object) {
        throw new UnsupportedOperationException("destroyItem is not implemented by " + getClass().getName());
    }

    public CharSequence getPageTitle(int position) {
        return null;
    }

    public void notifyDataSetChanged() {
        observable.notifyChanged();
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }
}
