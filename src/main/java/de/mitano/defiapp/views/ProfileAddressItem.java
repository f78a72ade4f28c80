/*
 * Shows one stored emergency address as a list row with a title, an icon, three lines of address
 * text, and edit and delete buttons. Each constructor inflates list_item_profileadress, attaches
 * its root view to this layout and calls initGUI. initGUI looks up the child views and fills them
 * when an address was given. The home row gets fixed styling and no buttons. Other rows pass
 * button clicks, together with the shown address, to the ProfileItemListener registered through
 * setOnProfileItemListener.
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

public class ProfileAddressItem extends LinearLayout {

    RelativeLayout profileItemView;

    TextView profileItemAddress;
    TextView profileItemTitle;

    Button profileItemEditButton;
    Button profileItemDeleteButton;

    RelativeLayout profileItemIcon;

    EmergencyAddress eAddress;

    ProfileItemListener profileItemListener;

    /**
     * Holds the inflated layout tree; initGUI finds all child views through this tree rather than
     * through this view.
     */
    private View inflate;

    LinearLayout rootView;


    /**
     * initGUI reads eAddress, so it must be assigned before initGUI runs. Only this constructor
     * does that; every constructor attaches rootView, and a row inflated from a layout has no
     * address and keeps the layout's texts.
     */
    public ProfileAddressItem(Context context,EmergencyAddress eAddress) {
        super(context);
        inflate = inflate(context, R.layout.list_item_profileadress, null);
        rootView = (LinearLayout) inflate.findViewById(R.id.profile_item_rootview);
        addView(rootView);
        this.eAddress = eAddress;
        initGUI();
    }

    public ProfileAddressItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate = inflate(context, R.layout.list_item_profileadress, null);
        rootView = (LinearLayout) inflate.findViewById(R.id.profile_item_rootview);
        addView(rootView);
        initGUI();
    }

    public ProfileAddressItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate = inflate(context, R.layout.list_item_profileadress, null);
        rootView = (LinearLayout) inflate.findViewById(R.id.profile_item_rootview);
        addView(rootView);
        initGUI();
    }

    private void initGUI()
    {
        profileItemView = (RelativeLayout) inflate.findViewById(R.id.profile_item_view);

        profileItemAddress = (TextView) inflate.findViewById(R.id.profile_item_address);
        profileItemTitle = (TextView) inflate.findViewById(R.id.profile_item_title);

        profileItemEditButton = (Button) inflate.findViewById(R.id.profile_item_editbutton);
        profileItemDeleteButton = (Button) inflate.findViewById(R.id.profile_item_deletebutton);

        profileItemIcon = (RelativeLayout) inflate.findViewById(R.id.profile_item_icon);

        // A row built from XML has no address, so it stops after the lookups and shows whatever
        // the layout defines; its buttons get no click handlers.
        if(eAddress == null) {
            return;
        }

        // The home address gets the localized home title, the home icon and background, and both
        // buttons hidden, so it cannot be edited or deleted from this row.
        if(eAddress.isHome()) {
            profileItemTitle.setText(HelperLib.stringValue(R.string.zuhause));

            profileItemIcon.setBackgroundResource(R.drawable.z_location_home);
            profileItemView.setBackgroundResource(R.drawable.z_item_home_back);

            profileItemEditButton.setVisibility(View.GONE);
            profileItemDeleteButton.setVisibility(View.GONE);
        }
        else
        {
            profileItemTitle.setText(eAddress.getDescription());

            profileItemEditButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    editAction();
                }
            });

            profileItemDeleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteAction();
                }
            });
        }

        // Builds three lines; for example, name "Office", street "Main St", number "5", zipcode
        // "12345" and city "Town" give "Office\nMain St 5\n12345 Town". Phone and country code are
        // not shown.
        profileItemAddress.setText(eAddress.getName()+"\n"+eAddress.getStreet()+" "+eAddress.getNumber()+"\n"+eAddress.getZipcode()+" "+eAddress.getCity());

    }

    /**
     * setOnProfileItemListener must be called before a button can be clicked, because both actions
     * call the listener without checking it for null.
     */
    private void deleteAction()
    {
        profileItemListener.onDeleteItem(eAddress);
    }
    private void editAction()
    {
        profileItemListener.onEditItem(eAddress);
    }
    public void setOnProfileItemListener(ProfileItemListener _listener)
    {
        profileItemListener = _listener;
    }
    /**
     * Implemented by whoever hosts the rows; both callbacks receive the same EmergencyAddress
     * object the row was built with.
     */
    public interface ProfileItemListener {
        void onDeleteItem(EmergencyAddress eAddress);
        void onEditItem(EmergencyAddress eAddress);
    }
}
