/*
 * Reads the home emergency contact for callers that need only one field of it. Each getter creates
 * its own EmergencyAddressDbHelper, loads all rows with readAll and looks only at the first
 * element, the row with the lowest entryid. Name, phone or country code is returned only when that
 * row is marked home and its description is exactly "Zuhause"; otherwise the result is an empty
 * string. hasEmergencyProfile instead reports whether any row exists at all.
 */
package de.mitano.defiapp.utilities.model;

import android.content.Context;
import android.util.Log;

import de.mitano.defiapp.model.defibrillator.EmergencyAddress;
import de.mitano.defiapp.model.sqlite.EmergencyAddressDbHelper;

import java.util.ArrayList;

public class EmergencyAdresses {

    // get emergencyname from database
    public static String getEmergencyName(Context mContext)
    {
        String emergencyName = "";

        EmergencyAddressDbHelper mDbHelper = new EmergencyAddressDbHelper(mContext);

        ArrayList<EmergencyAddress> emergencyAddressList = mDbHelper.readAll();

        // An empty table skips the lookup, so the empty string set above is returned.
        if(emergencyAddressList.size() >0)
        {
            EmergencyAddress eA = emergencyAddressList.get(0);

            if(eA.isHome())
            {
                // The comparison is case-sensitive and calls equals on the stored description, so
                // a home row must have a non-null description. A home row described as "zuhause"
                // in lower case yields "".
                if(eA.getDescription().equals("Zuhause"))
                {
                    emergencyName = eA.getName();
                }
            }
        }

        return  emergencyName;
    }

    // get emergencynumber from database
    public static String getEmergencyNumber(Context mContext)
    {
        String emergencyNumber = "";

        EmergencyAddressDbHelper mDbHelper = new EmergencyAddressDbHelper(mContext);

        ArrayList<EmergencyAddress> emergencyAddressList = mDbHelper.readAll();

        if(emergencyAddressList.size() >0)
        {
            EmergencyAddress eA = emergencyAddressList.get(0);

            if(eA.isHome())
            {
                if(eA.getDescription().equals("Zuhause"))
                {
                    emergencyNumber = eA.getPhone();
                }
            }
        }

        return  emergencyNumber;
    }

    public static String getEmergencyCountrycode(Context mContext)
    {
        String emergencyCountrycode = "";

        EmergencyAddressDbHelper mDbHelper = new EmergencyAddressDbHelper(mContext);

        ArrayList<EmergencyAddress> emergencyAddressList = mDbHelper.readAll();

        if(emergencyAddressList.size() >0)
        {
            EmergencyAddress eA = emergencyAddressList.get(0);

            if(eA.isHome())
            {
                if(eA.getDescription().equals("Zuhause"))
                {
                    emergencyCountrycode = eA.getCountryCode();
                }
            }
        }

        return  emergencyCountrycode;
    }

    // check whether any emergency address is stored in the database
    public static boolean hasEmergencyProfile(Context mContext)
    {
        boolean hasEmergencyProfile = false;

        EmergencyAddressDbHelper mDbHelper = new EmergencyAddressDbHelper(mContext);

        ArrayList<EmergencyAddress> emergencyAddressList = mDbHelper.readAll();

        // Logs each row's index and description, for example "0:Zuhause", under the tag SOSDefi;
        // the result does not depend on this loop.
        for(int x = 0; x < emergencyAddressList.size(); x++)
        {
            Log.d("SOSDefi",x+":"+emergencyAddressList.get(x).getDescription());
        }

        if(emergencyAddressList.size() >0)
        {
            hasEmergencyProfile = true;
        }

        return  hasEmergencyProfile;
    }
}
