// Stand-in for MaterialDrawer 2.x (needs appcompat, not usable here): com.mikepenz.materialdrawer.model.SecondaryDrawerItem,
// a minor drawer entry (smaller, grey text).
package com.mikepenz.materialdrawer.model;

public class SecondaryDrawerItem extends BaseDrawerItem<SecondaryDrawerItem> {

    public SecondaryDrawerItem() {
        super(14f, 0x8a000000);
    }
}
