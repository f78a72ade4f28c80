package de.mitano.defiapp.model.defibrillator;

import android.util.Log;

/**
 * An address of the emergency profile, stored by EmergencyAddressDbHelper. The first row is the
 * home profile (isHome), the others are further places. An address found by geolocation carries
 * only the text given to setAdressString.
 */
public class EmergencyAddress {

    private int dbId;
    private boolean isHome;
    private String description;
    private String name;
    private String street;
    private String number;
    private String additional;
    private String zipcode;
    private String city;
    private String phone;
    private String countryCode;

    /**
     * Free address text, e.g. from the location dialog. When set, getAdress returns it instead of
     * the fields.
     */
    private String adressString;

    public EmergencyAddress() {
    }

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public boolean isHome() {
        return isHome;
    }

    public void setIsHome(boolean isHome) {
        this.isHome = isHome;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getAdditional() {
        return additional;
    }

    public void setAdditional(String additional) {
        this.additional = additional;
    }

    public String getZipcode() {
        return zipcode;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * The calling code without "+", e.g. "49".
     */
    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setAdressString(String adressString) {
        this.adressString = adressString;
    }

    /**
     * The text given to setAdressString, else the address built from the fields, e.g.
     * "Hauptstr. 5, 2. OG, 12345 Musterstadt". Empty or missing fields are left out.
     */
    public String getAdress() {
        if (adressString != null) {
            return adressString;
        }
        String streetLine = join(" ", street, number);
        String cityLine = join(" ", zipcode, city);
        return join(", ", streetLine, additional, cityLine);
    }

    private static String join(String separator, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.trim().isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(part.trim());
        }
        return sb.toString();
    }

    public void printLog() {
        Log.d("EmergencyAddress", toString());
    }

    @Override
    public String toString() {
        return "[EmergencyAddress {id:" + dbId + " home:" + isHome + " description:" + description
                + " name:" + name + " street:" + street + " number:" + number
                + " additional:" + additional + " zipcode:" + zipcode + " city:" + city
                + " phone:" + phone + " countryCode:" + countryCode
                + " adressString:" + adressString + "}]";
    }
}
