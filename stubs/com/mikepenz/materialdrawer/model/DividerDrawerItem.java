// Stand-in for MaterialDrawer 2.x (needs appcompat, not usable here): com.mikepenz.materialdrawer.model.DividerDrawerItem,
// a thin line between drawer entries. It takes a position in the list but cannot be clicked.
package com.mikepenz.materialdrawer.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

public class DividerDrawerItem implements IDrawerItem {

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public View convertView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        Context context = inflater.getContext();
        int density8 = (int) (8 * context.getResources().getDisplayMetrics().density);
        FrameLayout row = new FrameLayout(context);
        row.setPadding(0, density8, 0, density8);
        View line = new View(context);
        line.setBackgroundColor(0x1f000000);
        row.addView(line, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, density8 / 8)));
        return row;
    }
}
