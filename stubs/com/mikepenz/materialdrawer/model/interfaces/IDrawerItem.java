// Stand-in for MaterialDrawer 2.x (needs appcompat, not usable here): com.mikepenz.materialdrawer.model.interfaces.IDrawerItem,
// one row of the drawer list.
package com.mikepenz.materialdrawer.model.interfaces;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface IDrawerItem {

    /** @return false for rows that cannot be clicked (dividers) */
    boolean isEnabled();

    /**
     * @param convertView an old row view to reuse, or null
     * @return the row view of this item in the drawer list
     */
    View convertView(LayoutInflater inflater, View convertView, ViewGroup parent);
}
