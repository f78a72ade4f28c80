/*
 * Holds a list of opening-time entries, which Simple XML fills from inline "z" elements under
 * "oe", or which the JSON constructor builds from an array of objects. The list can be written
 * back to JSON or turned into display rows: one KeyValue per entry, with the localized weekday as
 * label and "HH:mm to HH:mm" as value.
 */
package de.mitano.defiapp.model.defibrillator;

import android.util.Log;

import de.mitano.defiapp.R;
import de.mitano.defiapp.controller.HelperLib;
import de.mitano.defiapp.model.KeyValue;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "oe")
public class OeffnungszeitenList {

    /**
     * Prints the parsed times, so an end of "24:00", which the entry turns into the day's last
     * millisecond, comes out as "23:59".
     */
    private static final DateTimeFormatter fmt = DateTimeFormat.forPattern("HH:mm");
    @ElementList(inline = true, name = "z")
    private List<Oeffnungszeit> oeffnungszeiten;

    public OeffnungszeitenList() {

    }

    /**
     * Keeps the array's order; a missing key in any object makes the entry constructor throw
     * JSONException, and construction fails.
     */
    public OeffnungszeitenList(JSONArray json) throws JSONException {
        this.oeffnungszeiten = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            oeffnungszeiten.add(new Oeffnungszeit(json.getJSONObject(i)));
        }
    }

    public OeffnungszeitenList(ArrayList oeffnungszeiten) {
        this.oeffnungszeiten = new ArrayList<>();
        for (int i = 0; i < oeffnungszeiten.size(); i++) {
        }
    }

    public List<Oeffnungszeit> getOeffnungszeiten() {
        return oeffnungszeiten;
    }

    public JSONArray toJSONArray() throws JSONException {
        JSONArray array = new JSONArray();
        // A list that was never set gives an empty array instead of a failure.
        if (oeffnungszeiten != null) {
            for (Oeffnungszeit oeffnungszeit : oeffnungszeiten) {
                array.put(oeffnungszeit.toJSONObject());
            }
        }
        return array;
    }

    /**
     * Needs the list to be set; each row's label is the localized weekday followed by a dot.
     */
    public List<KeyValue> toKeyValueList(){
        List<KeyValue> openTimes = new ArrayList<>();
        for (Oeffnungszeit op : getOeffnungszeiten()) {

            String text = op.getLocalizedWochentagString() + ".";
            String value = fmt.print(op.getVon())
                    +" "+HelperLib.stringValue(R.string.to)+" "+
                    fmt.print(op.getBis());
            openTimes.add(new KeyValue(text,value, KeyValue.STRING_TYPE.NORMAL_STRING));
        }

        return openTimes;
    }
    public String oeffnungszeitenString() {
        Log.d("DefiParser", "toString");
        String returnString = "Oeffnugnszeiten [";
        for (Oeffnungszeit op : getOeffnungszeiten()) {
            returnString += op.getLocalizedWochentagString() + ". " + fmt.print(op.getVon()) + " "+HelperLib.stringValue(R.string.to)+" " + fmt.print(op.getBis());
            returnString += " , ";

        }
        return returnString;
    }
}
