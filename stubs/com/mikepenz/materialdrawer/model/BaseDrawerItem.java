// Stand-in for MaterialDrawer 2.x (needs appcompat, not usable here): com.mikepenz.materialdrawer.model.BaseDrawerItem,
// the common part of the named drawer items: a name and an icon shown as one text row.
package com.mikepenz.materialdrawer.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

public abstract class BaseDrawerItem<T> implements IDrawerItem {

    private int nameRes = -1;
    private int iconRes = -1;

    private final float textSizeSp;
    private final int textColor;

    BaseDrawerItem(float textSizeSp, int textColor) {
        this.textSizeSp = textSizeSp;
        this.textColor = textColor;
    }

    @SuppressWarnings("unchecked")
    public T withName(int nameRes) {
        this.nameRes = nameRes;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T withIcon(int iconRes) {
        this.iconRes = iconRes;
        return (T) this;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * Builds the row in code as one TextView, with the icon as a 24dp start compound drawable,
     * whereas MaterialDrawer inflates its item layout with separate icon and name views.
     */
    @Override
    public View convertView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        Context context = inflater.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        row.setText(nameRes != -1 ? context.getText(nameRes) : null);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        row.setTextColor(textColor);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinHeight((int) (48 * density));
        row.setPadding((int) (16 * density), 0, (int) (16 * density), 0);
        Drawable icon = null;
        if (iconRes != -1) {
            icon = context.getDrawable(iconRes);
            int size = (int) (24 * density);
            icon.setBounds(0, 0, size, size);
        }
        row.setCompoundDrawablesRelative(icon, null, null, null);
        row.setCompoundDrawablePadding((int) (32 * density));
        return row;
    }
}
