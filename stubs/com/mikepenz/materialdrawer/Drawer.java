// Stand-in for MaterialDrawer 2.x (needs appcompat, not usable here): com.mikepenz.materialdrawer.Drawer,
// the drawer builder, reduced to what MainActivity calls. build() lays a panel over the activity's
// content: a list of the item names (dividers as thin rows) on a dimmed background, hidden until
// opened. Clicking an item closes the panel and tells the listener the item's position (dividers
// count as positions); a tap on the dimmed background closes it.
package com.mikepenz.materialdrawer;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toolbar;

import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Drawer {

    private static final String BUNDLE_SELECTION = "bundle_selection";

    private Activity activity;
    private Toolbar toolbar;
    private boolean fullscreen;
    private boolean translucentActionBarCompatibility = true;
    private final List<IDrawerItem> drawerItems = new ArrayList<>();
    private int selectedItem = 0;
    private Bundle savedInstance;
    private OnDrawerItemClickListener onDrawerItemClickListener;

    public interface OnDrawerItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id, IDrawerItem drawerItem);
    }

    public Drawer withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    /** Kept only: the panel always lies over the whole content area. */
    public Drawer withFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        return this;
    }

    /** The toolbar whose navigation button opens and closes the drawer. */
    public Drawer withToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
        return this;
    }

    /** Kept only: the stand-in has no translucent action bar to adjust for. */
    public Drawer withTranslucentActionBarCompatibility(boolean translucentActionBarCompatibility) {
        this.translucentActionBarCompatibility = translucentActionBarCompatibility;
        return this;
    }

    public Drawer addDrawerItems(IDrawerItem... drawerItems) {
        this.drawerItems.addAll(Arrays.asList(drawerItems));
        return this;
    }

    /** The position shown as selected at the start. */
    public Drawer withSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
        return this;
    }

    /** A bundle written by Result.saveInstanceState; its selection replaces withSelectedItem. */
    public Drawer withSavedInstance(Bundle savedInstance) {
        this.savedInstance = savedInstance;
        return this;
    }

    public Drawer withOnDrawerItemClickListener(OnDrawerItemClickListener onDrawerItemClickListener) {
        this.onDrawerItemClickListener = onDrawerItemClickListener;
        return this;
    }

    /**
     * Adds the (closed) drawer panel on top of the activity's content view.
     */
    public Result build() {
        if (activity == null) {
            throw new RuntimeException("please pass an activity");
        }
        int selection = selectedItem;
        if (savedInstance != null) {
            selection = savedInstance.getInt(BUNDLE_SELECTION, selection);
        }
        ViewGroup contentRoot = activity.findViewById(android.R.id.content);
        Result result = new Result(activity, new ArrayList<>(drawerItems), selection, onDrawerItemClickListener);
        contentRoot.addView(result.panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(v -> result.toggleDrawer());
        }
        return result;
    }

    public static class Result {

        private final FrameLayout panel;
        private final ListView listView;
        private final List<IDrawerItem> drawerItems;
        private final OnDrawerItemClickListener onDrawerItemClickListener;
        private final ActionBarDrawerToggle actionBarDrawerToggle;
        private int currentSelection;

        Result(Activity activity, List<IDrawerItem> drawerItems, int selection,
                OnDrawerItemClickListener onDrawerItemClickListener) {
            this.drawerItems = drawerItems;
            this.currentSelection = selection;
            this.onDrawerItemClickListener = onDrawerItemClickListener;
            this.actionBarDrawerToggle = new ActionBarDrawerToggle(activity, this::toggleDrawer);

            float density = activity.getResources().getDisplayMetrics().density;
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;

            panel = new FrameLayout(activity);
            panel.setBackgroundColor(0x99000000);
            panel.setClickable(true);
            panel.setOnClickListener(v -> closeDrawer());
            panel.setElevation(16 * density);
            panel.setVisibility(View.GONE);

            listView = new ListView(activity);
            listView.setBackgroundColor(0xffffffff);
            listView.setDivider(null);
            listView.setAdapter(new ItemAdapter());
            listView.setOnItemClickListener(this::onItemClick);
            int width = (int) Math.min(screenWidth - 56 * density, 320 * density);
            panel.addView(listView, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.START));
        }

        private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            IDrawerItem item = drawerItems.get(position);
            currentSelection = position;
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
            closeDrawer();
            if (onDrawerItemClickListener != null) {
                onDrawerItemClickListener.onItemClick(parent, view, position, id, item);
            }
        }

        void toggleDrawer() {
            if (isDrawerOpen()) {
                closeDrawer();
            } else {
                openDrawer();
            }
        }

        public void openDrawer() {
            panel.setVisibility(View.VISIBLE);
        }

        public void closeDrawer() {
            panel.setVisibility(View.GONE);
        }

        public boolean isDrawerOpen() {
            return panel.getVisibility() == View.VISIBLE;
        }

        /** The toggle that opens and closes this drawer from the action bar's home button. */
        public ActionBarDrawerToggle getActionBarDrawerToggle() {
            return actionBarDrawerToggle;
        }

        /**
         * Writes the current selection into savedInstanceState (if not null).
         *
         * @return savedInstanceState
         */
        public Bundle saveInstanceState(Bundle savedInstanceState) {
            if (savedInstanceState != null) {
                savedInstanceState.putInt(BUNDLE_SELECTION, currentSelection);
            }
            return savedInstanceState;
        }

        /** The drawer list: one row per item, the selected one shaded. */
        private final class ItemAdapter extends BaseAdapter {

            @Override
            public int getCount() {
                return drawerItems.size();
            }

            @Override
            public IDrawerItem getItem(int position) {
                return drawerItems.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public boolean isEnabled(int position) {
                return drawerItems.get(position).isEnabled();
            }

            @Override
            public int getViewTypeCount() {
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                return drawerItems.get(position).isEnabled() ? 0 : 1;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = drawerItems.get(position).convertView(LayoutInflater.from(parent.getContext()),
                        convertView, parent);
                row.setBackgroundColor(position == currentSelection ? 0x1f000000 : 0);
                return row;
            }
        }
    }
}
