package de.mitano.defiapp.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * PagerAdapter whose pages are plain views: subclasses build the view for a position in getView,
 * and that view is the page's key object.
 */
public abstract class ViewPagerAdapter extends PagerAdapter {

    /**
     * Builds the page view for position. It is added to the pager by instantiateItem.
     */
    public abstract View getView(int position, ViewPager pager);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = getView(position, (ViewPager) container);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
