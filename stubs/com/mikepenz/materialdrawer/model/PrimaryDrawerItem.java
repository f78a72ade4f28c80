// Stand-in for MaterialDrawer 2.x (needs appcompat, not usable here): com.mikepenz.materialdrawer.model.PrimaryDrawerItem,
// a main drawer entry (larger, dark text).
package com.mikepenz.materialdrawer.model;

public class PrimaryDrawerItem extends BaseDrawerItem<PrimaryDrawerItem> {

    public PrimaryDrawerItem() {
        super(16f, 0xde000000);
    }
}
