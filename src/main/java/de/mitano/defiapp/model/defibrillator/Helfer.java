/*
 * Represents one helper by a phone number, read either from the text of an XML h element or from a
 * JSON object's telefonnummer key, and written back to JSON under the same key. Equality and hash
 * code depend only on that number, and two null numbers count as equal. The hash and string forms
 * are cached after the first call.
 */
package de.mitano.defiapp.model.defibrillator;

import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "h")
public class Helfer {

    private static final String JSON_KEY_TELEFONNUMMER = "telefonnummer";

    @Text
    private String telefonnummer;

    private volatile int hashCode;
    private volatile String toString;

    public Helfer() {

    }

    /**
     * Throws JSONException when the key is missing, as org.json's getString does.
     */
    public Helfer(final JSONObject jo) throws JSONException {
        telefonnummer = jo.getString(JSON_KEY_TELEFONNUMMER);
    }

    public String getTelefonnummer() {
        return telefonnummer;
    }

    public JSONObject toJSONObject() throws JSONException {
        return new JSONObject().put(JSON_KEY_TELEFONNUMMER, getTelefonnummer());
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof Helfer) {
            Helfer h = (Helfer) o;
            if (telefonnummer == null) {
                result = h.getTelefonnummer() == null;
            } else {
                result = telefonnummer.equals(h.getTelefonnummer());
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        // 0 marks the cache as empty; a null number hashes to 17, matching equals, which treats
        // two nulls as equal.
        if (result == 0) {
            result = 17;
            if (telefonnummer != null) {
                result = 31 * result + telefonnummer.hashCode();
            }
            hashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        if(toString == null) {
            toString = "[Helfer]{" +
                    ", telefonnummer:" + getTelefonnummer() +
                    "}";
        }
        return toString;
    }
}
