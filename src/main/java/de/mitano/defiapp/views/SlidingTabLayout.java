/*
 * Builds one tab view per page title of the pager's adapter into the inner TabStrip and keeps the
 * selection in step with the pager. Page selections and adapter data changes reach this class
 * through two listeners registered in setViewPager. Both end in selectTab, which marks the tab as
 * selected, stores its position in TabStrip.selectedPosition and scrolls to it. TabStrip then
 * draws the indicator from that stored position. setDistributeEvenly only takes effect when the
 * tabs are rebuilt, so it must be called before setViewPager.
 */
package de.mitano.defiapp.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip over a ViewPager: one TextView tab per page title, tapping a tab selects its page, and
 * the selected tab is underlined in the colour the TabColorizer gives for its position. The tabs are
 * rebuilt when the pager's adapter reports changed data and follow the pager's page changes.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Asked for a colour on every draw of the strip, with the selected tab's position.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private static final int INDICATOR_THICKNESS_DP = 3;
    private static final int TAB_PADDING_HORIZONTAL_DP = 16;
    private static final int TAB_PADDING_VERTICAL_DP = 12;
    private static final int TAB_TEXT_SIZE_SP = 12;
    private static final int DEFAULT_INDICATOR_COLOR = Color.DKGRAY;

    private final TabStrip tabStrip;
    private ViewPager viewPager;
    /** The adapter whose data changes this strip listens to, kept to unregister from it again. */
    private PagerAdapter observedAdapter;
    private boolean distributeEvenly;
    private TabColorizer tabColorizer;
    /**
     * Null means the tabs keep the TextView default colour; otherwise the colour is applied to
     * existing tabs now and to tabs built later.
     */
    private Integer textColor;

    /**
     * Only selection matters, so the indicator jumps to the new tab rather than following a swipe.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            selectTab(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * A notifyDataSetChanged on the observed adapter rebuilds every tab from its current titles.
     */
    private final DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populateTabs();
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least the scroll view's width, so evenly distributed tabs fill
        // it.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * When true, the tabs share the strip's width equally instead of taking their text's width.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        this.tabColorizer = tabColorizer;
        // The indicator is painted in TabStrip.dispatchDraw, so the strip must be redrawn to pick
        // up the new colours.
        tabStrip.invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            ((TextView) tabStrip.getChildAt(i)).setTextColor(color);
        }
    }

    /**
     * Shows the tabs of viewPager's adapter; call after the adapter is set on the pager.
     */
    public void setViewPager(ViewPager viewPager) {
        // Detaches from the previous pager and adapter first, so their events no longer rebuild or
        // reselect these tabs; a null pager leaves an empty strip.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(adapterObserver);
            observedAdapter = null;
        }
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageChangeListener);
            observedAdapter = viewPager.getAdapter();
            if (observedAdapter != null) {
                observedAdapter.registerDataSetObserver(adapterObserver);
            }
        }
        populateTabs();
    }

    private void populateTabs() {
        // Clearing first means a rebuild never duplicates tabs.
        tabStrip.removeAllViews();
        PagerAdapter adapter = viewPager != null ? viewPager.getAdapter() : null;
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = createTabView(adapter.getPageTitle(i));
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Weight 1 with width 0 gives equal shares, e.g. three tabs in a 360 px strip get 120
            // px each.
            LinearLayout.LayoutParams params = distributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            tabStrip.addView(tab, params);
        }
        // Restores the pager's current page as the selected tab after a rebuild.
        selectTab(viewPager.getCurrentItem());
    }

    private TextView createTabView(CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
        tab.setTypeface(Typeface.DEFAULT_BOLD);
        tab.setAllCaps(true);
        if (textColor != null) {
            tab.setTextColor(textColor);
        }
        int horizontal = dpToPx(TAB_PADDING_HORIZONTAL_DP);
        int vertical = dpToPx(TAB_PADDING_VERTICAL_DP);
        tab.setPadding(horizontal, vertical, horizontal, vertical);
        return tab;
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
        }
        // Read by TabStrip.dispatchDraw. A position without a tab gives a null child there, so no
        // indicator is drawn.
        tabStrip.selectedPosition = position;
        tabStrip.invalidate();
        View selected = tabStrip.getChildAt(position);
        if (selected != null) {
            // Brings the tab's left edge to the start of the visible area; HorizontalScrollView
            // clamps this at the end of the strip.
            smoothScrollTo(selected.getLeft(), 0);
        }
    }

    private int dpToPx(int dp) {
        // Rounds to the nearest pixel, e.g. 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The row of tabs; draws the indicator line under the selected tab.
     */
    private class TabStrip extends LinearLayout {

        private final Paint indicatorPaint = new Paint();
        private final int indicatorThickness;
        int selectedPosition;

        TabStrip(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            // Computed once from the density at construction, through the enclosing view's dpToPx.
            indicatorThickness = dpToPx(INDICATOR_THICKNESS_DP);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Children are drawn first, so the line lies over the tabs' bottom edge and is not
            // hidden by them.
            super.dispatchDraw(canvas);
            View selected = getChildAt(selectedPosition);
            if (selected == null) {
                return;
            }
            indicatorPaint.setColor(tabColorizer != null
                    ? tabColorizer.getIndicatorColor(selectedPosition) : DEFAULT_INDICATOR_COLOR);
            // Spans the selected tab's width along the bottom indicatorThickness pixels of the
            // strip.
            canvas.drawRect(selected.getLeft(), getHeight() - indicatorThickness,
                    selected.getRight(), getHeight(), indicatorPaint);
        }
    }
}
