/*
 * Shows one emergency address as a selectable row for choosing a location. Each constructor
 * inflates list_item_sosaddress, attaches its root view and calls initGUI. initGUI looks up the
 * child views and, when an address was given, sets the title and icon and wires the single button.
 * Clicking the button passes the row's address to the SOSItemListener registered with
 * setSosItemListener.
 */
package de.mitano.defiapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.mitano.defiapp.R;
import de.mitano.defiapp.controller.HelperLib;
import de.mitano.defiapp.model.defibrillator.EmergencyAddress;

public class SOSAddressItem extends LinearLayout {

    TextView sosItemTitle;

    Button sosItemButton;

    RelativeLayout sosItemView;

    RelativeLayout sosItemIcon;

    EmergencyAddress eAddress;

    SOSItemListener sosItemListener;

    private View inflate;

    LinearLayout rootView;


    /**
     * As in ProfileAddressItem, eAddress must be set before initGUI. Every constructor attaches
     * rootView; a row inflated from a layout has no address and keeps the layout's texts.
     */
    public SOSAddressItem(Context context, EmergencyAddress eAddress) {
        super(context);
        inflate = inflate(context, R.layout.list_item_sosaddress, null);
        rootView = (LinearLayout) inflate.findViewById(R.id.sos_item_rootview);
        addView(rootView);
        this.eAddress = eAddress;
        initGUI();
    }

    public SOSAddressItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate = inflate(context, R.layout.list_item_sosaddress, null);
        rootView = (LinearLayout) inflate.findViewById(R.id.sos_item_rootview);
        addView(rootView);
        initGUI();
    }

    public SOSAddressItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate = inflate(context, R.layout.list_item_sosaddress, null);
        rootView = (LinearLayout) inflate.findViewById(R.id.sos_item_rootview);
        addView(rootView);
        initGUI();
    }




    private void initGUI()
    {
        sosItemView = (RelativeLayout) inflate.findViewById(R.id.sos_item_view);

        sosItemTitle = (TextView) inflate.findViewById(R.id.sos_item_title);

        sosItemButton = (Button) inflate.findViewById(R.id.sos_item_button);

        sosItemIcon = (RelativeLayout) inflate.findViewById(R.id.sos_item_icon);

        // A row built from XML has no address, so it keeps the layout's texts and its button gets
        // no click handler.
        if(eAddress == null)
        {
            return;
        }

        // Home rows take the localized home title and icon, and other rows show their own
        // description. Either way, the check below calls equals on getDescription, so every
        // address passed in needs a non-null description, home rows included.
        if(eAddress.isHome())
        {
            sosItemTitle.setText(HelperLib.stringValue(R.string.zuhause));
            sosItemIcon.setBackgroundResource(R.drawable.z_home_location);
        }
        else
        {
            sosItemTitle.setText(eAddress.getDescription());
            sosItemIcon.setBackgroundResource(R.drawable.z_other_location);
        }

        // if this is the gps location symbol
        if(eAddress.getDescription().equals(getContext().getString(R.string.standort_ermitteln))){
            // Runs after the home/other choice, so this icon replaces the one set there. A row
            // whose description equals the localized standort_ermitteln string gets the
            // my-location icon, even when it is marked home.
            sosItemIcon.setBackgroundResource(R.drawable.z_my_location);
        }


        sosItemButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseAction();
            }
        });
    }

    /**
     * setSosItemListener must be called before a click, because the listener is called directly
     * without a null check.
     */
    private void chooseAction()
    {
        sosItemListener.onItemChoose(eAddress);
    }

    public void setSosItemListener(SOSItemListener _listener)
    {
        sosItemListener = _listener;
    }

    public interface SOSItemListener {
        void onItemChoose(EmergencyAddress eAddress);
    }
}
