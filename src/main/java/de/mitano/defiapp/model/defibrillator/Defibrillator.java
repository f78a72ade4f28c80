/*
 * Holds one defibrillator site: its coordinates, address, emergency and police contact numbers,
 * maintenance dates, opening times, helpers and extra information, all set through setters.
 * Getters mostly return "" instead of null. Several derived values are computed on first use and
 * cached in fields that the setters never clear: the address text, the Location, the parsed
 * maintenance dates, the hash code and toString. All fields should therefore be set before any of
 * these are read. Most status checks first ask isLoaded and return a default when name and street
 * are both empty, and the KeyValue display lists are built from the non-empty fields with labels
 * from string resources.
 */
package de.mitano.defiapp.model.defibrillator;

import android.location.Location;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import de.mitano.defiapp.R;
import de.mitano.defiapp.controller.ContextHelper;
import de.mitano.defiapp.controller.FeiertagController;
import de.mitano.defiapp.controller.HelperLib;
import de.mitano.defiapp.model.KeyValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Defibrillator {

    /**
     * Parses maintenance date text made of a four-digit year, a two-digit month and a two-digit
     * day, separated by hyphens; only getDate uses it.
     */
    private static final DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");

    private int defiId;

    private double longitude;
    private double latitude;

    private String notrufNummer;

    private String notrufNummerAnruf;
    private String notrufSMS;

    private String ansprechpartner;

    private String betreuer;

    private String landkreis;

    private String bundesland;

    private String polfaxNummer;
    private String polfaxSMS;
    private String polPraesidium;

    private String name;
    private String plz;
    private String ort;
    private String street;
    private String hausnummer;
    private String logoUrl;
    private String url;

    private String wartung_pac;
    private String wartung_bat;
    private String land;
    private String vorwahl;

    private Location loc;
    /**
     * Cache for getAdress; null means not built yet.
     */
    private volatile String address;

    private Zusatzinformationen zusatzinformationen;
    private OeffnungszeitenList oeffnungszeitenList;
    private HelferList helferList;

    /**
     * Parsed forms of wartung_bat and wartung_pac, filled lazily by their private getters; a null
     * parse result is tried again on every call.
     */
    private DateTime wartungBATData;
    private DateTime wartungPACData;

    /**
     * Caches for hashCode and toString; 0 and null mean not computed yet.
     */
    private volatile int hashCode;
    private volatile String toString;

    public Defibrillator() {
        defiId = 0;
    }

    /**
     * Returns null for null input, for fields out of range, such as month 13, and for text in any
     * other format.
     */
    private static DateTime getDate(final String date) {
        DateTime time = null;
        if (date == null) {
            return null;
        }
        try {
            time = DateTime.parse(date, timeFormatter);
        } catch (IllegalArgumentException e) {
            // invalid date values yield null
        }
        return time;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(final double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(final double latitude) {
        this.latitude = latitude;
    }

    public String getNotrufNummer() {
        // A leading 0 is added on read, so a stored "123" yields "0123", while null or "" yields
        // "" rather than "0".
        return notrufNummer == null || notrufNummer.equals("") ? "" : "0" + notrufNummer;
    }

    public void setNotrufNummer(String notrufNummer) {
        this.notrufNummer = notrufNummer;
    }

    public String getNotrufNummerAnruf() {
        return notrufNummerAnruf == null || notrufNummerAnruf.equals("") ? "" : "0" + notrufNummerAnruf;
    }

    public void setNotrufNummerAnruf(String notrufNummerAnruf) {
        this.notrufNummerAnruf = notrufNummerAnruf;
    }

    public String getNotrufSMS() {
        return notrufSMS == null || notrufSMS.equals("") ? "" : "0" + notrufSMS;
    }

    public void setNotrufSMS(String notrufSMS) {
        this.notrufSMS = notrufSMS;
    }

    public String getPolfaxNummer() {
        return polfaxNummer == null || polfaxNummer.equals("") ? "" : "0" + polfaxNummer;
    }

    public void setPolfaxNummer(String polfaxNummer) {
        this.polfaxNummer = polfaxNummer;
    }

    public String getPolfaxSMS() {
        return polfaxSMS == null || polfaxSMS.equals("") ? "" : "0" + polfaxSMS;
    }

    public void setPolfaxSMS(String polfaxSMS) {
        this.polfaxSMS = polfaxSMS;
    }

    public String getPolPraesidium() {
        return polPraesidium == null ? "" : polPraesidium;
    }

    public void setPolPraesidium(String polPraesidium) {
        this.polPraesidium = polPraesidium;
    }

    public String getBundesland() {
        return bundesland == null ? "" : bundesland;
    }

    public boolean isGerman(){
        // Compares the country code exactly; land has no null default here, so it must be set
        // before this is called.
        return land.equals("DE");
    }

    public void setBundesland(String bundesland) {
        this.bundesland = bundesland;
    }

    /**
     * Builds the general rows in the order name, street, house number, postcode, town, latitude,
     * longitude, website. The getters turn null into "", so only the emptiness check filters, and
     * the two coordinate rows are always present.
     */
    public List<KeyValue> getStandardInfoMap() {
        List<KeyValue> list = new ArrayList<>();

        if (getName() != null && !getName().isEmpty())
            list.add(new KeyValue(HelperLib.stringValue(R.string.name), getName(), KeyValue.STRING_TYPE.NORMAL_STRING));
        if (getStreet() != null && !getStreet().isEmpty())
            list.add(new KeyValue(HelperLib.stringValue(R.string.strasse), getStreet(), KeyValue.STRING_TYPE.NORMAL_STRING));
        if (getHausnummer() != null && !getHausnummer().isEmpty())
            list.add(new KeyValue(HelperLib.stringValue(R.string.hausnummer_long), getHausnummer(), KeyValue.STRING_TYPE.NORMAL_STRING));
        if (getPlz() != null && !getPlz().isEmpty())
            list.add(new KeyValue(HelperLib.stringValue(R.string.plz_long), getPlz(), KeyValue.STRING_TYPE.NORMAL_STRING));
        if (getOrt() != null && !getOrt().isEmpty())
            list.add(new KeyValue(HelperLib.stringValue(R.string.ort), getOrt(), KeyValue.STRING_TYPE.NORMAL_STRING));
        list.add(new KeyValue(HelperLib.stringValue(R.string.latitude), String.valueOf(getLatitude()), KeyValue.STRING_TYPE.NORMAL_STRING));
        list.add(new KeyValue(HelperLib.stringValue(R.string.longitude), String.valueOf(getLongitude()), KeyValue.STRING_TYPE.NORMAL_STRING));
        if (url != null && !url.isEmpty()) {
            list.add(new KeyValue(HelperLib.stringValue(R.string.webseite), getUrl(), KeyValue.STRING_TYPE.URL_STRING));
        }
        return list;
    }

    /**
     * Builds maintenance and contact rows: the Id row always comes first, then each non-empty
     * field in a fixed order, typed as a date, phone number, URL or normal string.
     */
    public List<KeyValue> getWartungsInfoMap() {
        List<KeyValue> list = new ArrayList<>();
        list.add(new KeyValue("Id", String.valueOf(getDefiId()), KeyValue.STRING_TYPE.NORMAL_STRING));
        if (wartung_pac != null && !wartung_pac.isEmpty())
            list.add(new KeyValue(HelperLib.stringValue(R.string.wartung_pac), wartung_pac, KeyValue.STRING_TYPE.DATE_STRING));
        if (wartung_bat != null && !wartung_bat.isEmpty())
            list.add(new KeyValue(HelperLib.stringValue(R.string.wartung_bat), wartung_bat, KeyValue.STRING_TYPE.DATE_STRING));
        // The emergency number is shown under the fax_number label and carries the leading 0 added
        // by getNotrufNummer.
        if (notrufNummer != null && !notrufNummer.isEmpty())
            list.add(new KeyValue(HelperLib.stringValue(R.string.fax_number), getNotrufNummer(), KeyValue.STRING_TYPE.PHONENUMBER_STRING));
        if (landkreis != null && !landkreis.isEmpty())
            list.add(new KeyValue(HelperLib.stringValue(R.string.landkreis), landkreis, KeyValue.STRING_TYPE.NORMAL_STRING));
        if (polfaxNummer != null && !polfaxNummer.isEmpty())
            list.add(new KeyValue(HelperLib.stringValue(R.string.polizei_fax), getPolfaxNummer(), KeyValue.STRING_TYPE.PHONENUMBER_STRING));
        if (polPraesidium != null && !polPraesidium.isEmpty())
            list.add(new KeyValue(HelperLib.stringValue(R.string.polizei_praesidium), polPraesidium, KeyValue.STRING_TYPE.NORMAL_STRING));
        if (logoUrl != null && !logoUrl.isEmpty())
            list.add(new KeyValue(HelperLib.stringValue(R.string.logo_url), getLogoUrl(), KeyValue.STRING_TYPE.URL_STRING));
        if (betreuer != null && !betreuer.isEmpty())
            list.add(new KeyValue(HelperLib.stringValue(R.string.betreuer), betreuer, KeyValue.STRING_TYPE.NORMAL_STRING));

        if(helferList != null){
            // Helper rows are numbered from 0, so the labels read as the helper text followed by "
            // 0", " 1" and so on.
            int i =0;
            for(Helfer h : helferList.getHelferList()){
                list.add(new KeyValue(HelperLib.stringValue(R.string.helper)+" "+i++, h.getTelefonnummer(), KeyValue.STRING_TYPE.PHONENUMBER_STRING));
            }
        }
        return list;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlz() {
        return plz == null ? "" : plz;
    }

    public void setPlz(final String plz) {
        this.plz = plz;
    }

    public String getOrt() {
        return ort == null ? "" : ort;
    }

    public void setOrt(String ort) {
        this.ort = ort;
    }

    public String getStreet() {
        return street == null ? "" : street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getHausnummer() {
        return hausnummer == null ? "" : hausnummer;
    }

    public void setHausnummer(String hausnummer) {
        this.hausnummer = hausnummer;
    }

    public String getLogoUrl() {
        return logoUrl == null ? "" : logoUrl;
    }

    public void setLogoUrl(final String logoUrl) {
        this.logoUrl = logoUrl;
    }

    /**
     * Built once from the raw fields as street, space, house number, newline, postcode, space,
     * town. For example, "A", "1", "2", "B" give "A 1\n2 B", and all-null fields give " \n ".
     * Setter calls made afterwards do not change the cached text.
     */
    public String getAdress() {
        if (address == null) {
            StringBuilder sb = new StringBuilder();
            sb.append(street != null ? street : "");
            sb.append(" ").append(hausnummer != null ? hausnummer : "").append("\n");
            sb.append(plz != null ? plz : "").append(" ").append(ort != null ? ort : "");
            address = sb.toString();
        }
        return address;
    }

    public int getDefiId() {
        return defiId;
    }

    public void setDefiId(int defiId) {
        this.defiId = defiId;
    }


    public List<Oeffnungszeit> getOeffnungszeitList() {
        // Never returns null; a missing list yields an immutable empty list.
        return oeffnungszeitenList != null ? oeffnungszeitenList.getOeffnungszeiten() : Collections.<Oeffnungszeit>emptyList();
    }

    public OeffnungszeitenList getOeffnungszeiten() {
        return oeffnungszeitenList;
    }

    public List<Helfer> getHelferList() {
        return helferList != null ? helferList.getHelferList() : Collections.<Helfer>emptyList();
    }

    /**
     * Joins helper phone numbers with commas and no spaces, so three helpers give "a,b,c". Returns
     * "" when the site is not loaded or has no helpers, and toString embeds this text.
     */
    public String getHelferListString() {
        String result = "";
        if (isLoaded()) {
            for (int i = 0; i < getHelferList().size(); i++) {
                Helfer h = getHelferList().get(i);
                result += h.getTelefonnummer();
                if (i < getHelferList().size() - 1) {
                    result += ",";
                }
            }
        }
        return result;
    }

    public boolean isCloserThan(final double distance, final LatLng location) {
        // Both the computed distance and the threshold are in meters, and equal distances count as
        // closer; location must not be null.
        float distanzErg = distance(latitude, longitude, location.latitude, location.longitude);
        Log.d("SOSDefi", toString() + "Berechnete Distanz=" + distanzErg + " ist kleiner?" + distance);
        return distanzErg <= distance;
    }

    public Zusatzinformationen getZusatzinformationen() {
        return zusatzinformationen;
    }

    public boolean isOpenedAt(final int dayOfWeek, final LocalTime time) {
        // With no opening times the site counts as always open; otherwise it is open when any
        // entry reports open for the given day and time.
        boolean result = true;
        final List<Oeffnungszeit> oeffnungszeiten = getOeffnungszeitList();
        if (oeffnungszeiten != null && !oeffnungszeiten.isEmpty()) {
            result = false;
            // This flag is passed unchanged to each entry's check.
            final boolean is3900 = getDefiId() == 3900;
            for (final Oeffnungszeit oeffnungszeit : oeffnungszeiten) {
                if (oeffnungszeit.isOpenedAt(dayOfWeek, time, is3900)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    @Nullable
    public Period closedIn(final int dayOfWeek, final LocalTime localTime) {
        // Returns null when there are no opening times or no entry is open at that moment;
        // otherwise the first open entry supplies the period until closing.
        Period result = null;
        Log.d("closedIn", "localTime:" + localTime.toString());
        List<Oeffnungszeit> oeffnungszeiten = getOeffnungszeitList();
        if (oeffnungszeiten != null && !oeffnungszeiten.isEmpty()) {
            final boolean is3900 = getDefiId() == 3900;
            for (final Oeffnungszeit oeffnungszeit : oeffnungszeiten) {
                if (oeffnungszeit.isOpenedAt(dayOfWeek, localTime, is3900)) {
                    result = oeffnungszeit.closedIn(localTime);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Parses wartung_pac on the first call and keeps the result; an unparsable value stays null
     * and is parsed again on each call.
     */
    private DateTime getPACWartungsDate() {
        if (wartungPACData == null) {
            wartungPACData = getDate(wartung_pac);
        }
        return wartungPACData;
    }

    public void setPACWartung(String wartungPAC) {
        wartung_pac = wartungPAC;
    }

    public String getPACWartung() {
        return wartung_pac != null ? wartung_pac : "";
    }

    /**
     * An unloaded site counts as maintained. When loaded, the result is false only if a PAC date
     * text is set and now lies after the parsed date; a missing date counts as maintained.
     */
    public boolean isPACGewartet(final DateTime now) {
        boolean result = true;
        if (isLoaded()) {
            final boolean overdue = wartung_pac == null || now.isAfter(getPACWartungsDate());
            Log.d("SOSDefi", toString() + "isPACGewartet:" + overdue + " " + now.toString() + " später? " + String.valueOf(getPACWartungsDate()));
            result = !(wartung_pac != null && now.isAfter(getPACWartungsDate()));
        }
        return result;
    }

    private DateTime getBATWartungsDate() {
        if (wartungBATData == null) {
            wartungBATData = getDate(wartung_bat);
        }
        return wartungBATData;
    }

    public void setBATWartung(String wartungBAT) {
        wartung_bat = wartungBAT;
    }

    public String getBATWartung() {
        return wartung_bat != null ? wartung_bat : "";
    }

    /**
     * Same rule as isPACGewartet, applied to the battery date.
     */
    public boolean isBATGewartet(final DateTime now) {
        boolean result = true;
        if (isLoaded()) {
            final boolean overdue = wartung_bat == null || now.isAfter(getBATWartungsDate());
            Log.d("SOSDefi", toString() + "isBATGewartet:" + overdue + " " + (overdue ? "true" : "false"));
            result = !(wartung_bat != null && now.isAfter(getBATWartungsDate()));
        }
        return result;
    }

    /**
     * Joda's getDayOfWeek gives 1 for Monday through 7 for Sunday, so the int overload receives
     * ISO day numbers; an unloaded site counts as open.
     */
    public boolean isOpenedAt(DateTime date) {
        boolean result = true;
        if (isLoaded()) {
            Log.d("SOSDefi", toString() + "isOpenedAt");
            result = isOpenedAt(date.getDayOfWeek(), date.toLocalTime());
        }
        return result;
    }

    /**
     * Created once with the name as provider and the coordinates current at that time; coordinate
     * changes made afterwards are not reflected.
     */
    public @NotNull
    Location getLocation() {
        if (loc == null) {
            loc = new Location(name);
            loc.setLatitude(latitude);
            loc.setLongitude(longitude);
        }
        return loc;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof Defibrillator) {
            Defibrillator defi = (Defibrillator) o;
            if (defi.getDefiId() == defiId) {
                if (defi.name == null ? name == null : defi.name.equals(name)) {
                    if (defi.getLongitude() == longitude && defi.getLatitude() == latitude) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            final long id = getId();
            result = 17;
            result = 31 * result + (int) (id ^ (id >>> 32));
            result = 31 * result + defiId;
            if (name != null)
                result = 31 * result + name.hashCode();
            long temp = Double.doubleToLongBits(longitude);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(latitude);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            hashCode = result;
        }
        return result;
    }

    private long getId() {
        return 0;
    }

    @Override
    public String toString() {
        if (toString == null) {
            toString = "[Defibrillator]{ " +
                    "Database_id:" + getId() +
                    " Server_id:" + defiId +
                    " Name:" + name +
                    " Ansprechpartner:" + ansprechpartner +
                    " Betreuer:" + betreuer +
                    " ILS:" + landkreis +
                    " Bndesland:" + bundesland +
                    " Wartung BAT:" + wartung_bat +
                    " Wartung PAC:" + wartung_pac +
                    " Str:" + street + " Hnr:" + hausnummer + " PLZ:" + plz + " Ort:" + ort +
                    " (Lat|Long): (" + latitude + "|" + longitude + ")" +
                    " Polizei-Fax:" + polfaxNummer +
                    " Polizei-SMS:" + polfaxSMS +
                    " Polizei-Präs:" + polPraesidium +
                    " Notruf-Fax:" + notrufNummer +
                    " Notruf-SMS:" + notrufSMS +
                    " Notruf-Anrufnummer:" + notrufNummerAnruf +
                    " Zusatzinfos:" + zusatzinformationenString() +
                    " Oeffnungszeiten:" + oeffnungszeitenString() +
                    " Helfer:" + getHelferListString() +
                    "}";
        }
        return toString;
    }

    private String zusatzinformationenString() {
        return zusatzinformationen != null ? zusatzinformationen.toString() : "";
    }

    private String oeffnungszeitenString() {
        // Missing opening times print as "null", while missing extra information prints as "".
        return oeffnungszeitenList != null ? oeffnungszeitenList.oeffnungszeitenString() : "null";
    }

    public String getUrl() {
        return url == null ? "" : url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    // Haversine distance in miles, converted to meters
    private float distance(double lat_a, double lng_a, double lat_b, double lng_b) {
        // The radius is in miles, so c, the central angle in radians, times the radius gives
        // miles. A result of 1 mile becomes 1609 meters.
        double earthRadius = 3958.75;
        double latDiff = Math.toRadians(lat_b - lat_a);
        double lngDiff = Math.toRadians(lng_b - lng_a);
        // a is the haversine of the central angle and lies between 0 and 1.
        double a = Math.sin(latDiff / 2) *
                Math.sin(latDiff / 2) +
                Math.cos(Math.toRadians(lat_a)) *
                        Math.cos(Math.toRadians(lat_b)) *
                        Math.sin(lngDiff / 2) *
                        Math.sin(lngDiff / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double distance = earthRadius * c;
        int meterConversion = 1609;
        return new Float (distance * meterConversion).floatValue();
    }

    public boolean isFeiertag() {
        // An unloaded site never counts as a holiday; otherwise the holiday controller, obtained
        // with the app context, decides for today and this site.
        boolean result = false;
        if (isLoaded()) {
            result = FeiertagController.getInstance(ContextHelper.getInstance().getContext()).isTodayFeiertagForDefi(this);
            if(defiId == 14727) Log.d("Feiertag","CHECK FEIERTAG"+this.toString());
            if(defiId == 14727) Log.d("Feiertag","result "+result);
        }
        return result;
    }


    public boolean isLoaded() {
        // Loaded means the name or the street is non-empty; a freshly constructed instance is not
        // loaded.
        return !(getName().equals("") && getStreet().equals(""));
    }

    public void setZusatzinformationen(final Zusatzinformationen zusatzinformationen) {
        this.zusatzinformationen = zusatzinformationen;
    }

    public void setOeffnungszeitenList(final OeffnungszeitenList oeffnungszeitenList) {
        this.oeffnungszeitenList = oeffnungszeitenList;
    }

    public void setHelferList(final HelferList helferList) {
        this.helferList = helferList;
    }

    public String getAnsprechpartner() {
        return ansprechpartner != null ? ansprechpartner : "";
    }

    public void setAnsprechpartner(String ansprechpartner) {
        this.ansprechpartner = ansprechpartner;
    }

    public void setBetreuer(String betreuer) {
        this.betreuer = betreuer;
    }

    public String getBetreuer() {
        return betreuer != null ? betreuer : "";
    }

    public void setLandkreis(String landkreis) {
        this.landkreis = landkreis;
    }

    public String getLandkreis() {
        return landkreis != null ? landkreis : "";
    }

    public void setLand(String land) {
        this.land = land;
    }

    public void setVorwahl(String vorwahl) {
        this.vorwahl = vorwahl;
    }

    public String getVorwahl() {
        return vorwahl == null ? "" : vorwahl;
    }

}
