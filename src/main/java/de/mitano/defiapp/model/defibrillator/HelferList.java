/*
 * Holds helpers parsed from an XML hl element with inline h children, or built from a JSON array
 * of objects, and converts them back to a JSON array of the same shape.
 */
package de.mitano.defiapp.model.defibrillator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "hl")
public class HelferList {

    @ElementList(inline = true, name = "h")
    private List<Helfer> helferList;

    public HelferList(){

    }

    public List<Helfer> getHelferList() {
        return helferList;
    }

    /**
     * Each element must be a JSON object with a telefonnummer value, otherwise JSONException
     * propagates and no list is built.
     */
    public HelferList(final JSONArray array) throws JSONException {
        helferList = new ArrayList<>();
        for (int i=0; i < array.length(); i++) {
            helferList.add(new Helfer(array.getJSONObject(i)));
        }
    }

    public JSONArray toJSONArray() throws JSONException {
        final JSONArray array = new JSONArray();
        // A list left null after the no-argument constructor gives an empty array.
        if (this.helferList != null) {
            for (final Helfer helfer : this.helferList) {
                array.put(helfer.toJSONObject());
            }
        }
        return array;
    }
}
