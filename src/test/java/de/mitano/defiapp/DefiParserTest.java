/*
 * Checks how raw location records become Defibrillator objects: which field ends up where, how
 * numbers and lists are shaped, how opening times behave across midnight and the week's end, and
 * how bad times, numbers and dates are handled. Each test builds its own XML fragment, mostly from
 * RECORD, and passes it through the parse helper. The helper wraps the fragment in a locations
 * document and hands it to the DefiParser singleton. It always stores the test context in
 * ContextHelper before parsing.
 */
package de.mitano.defiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalTime;
import org.joda.time.Period;
import org.json.JSONObject;
import org.junit.Test;

import de.mitano.defiapp.controller.ContextHelper;
import de.mitano.defiapp.controller.DefiParser;
import de.mitano.defiapp.model.defibrillator.Defibrillator;
import de.mitano.defiapp.model.defibrillator.Oeffnungszeit;

/** The rules the defibrillator data rests on: DefiParser and Defibrillator's opening times and numbers. */
public class DefiParserTest extends AppTest {

    /**
     * One complete record with id 4711. Its Tuesday opening time has no end, and its extra-info
     * and helper lists each hold one empty entry, so the filtering rules are visible. The street,
     * house number, postcode and city parts feed the assembled address.
     */
    private static final String RECORD = "<l i=\"4711\"><i>Rathaus</i><a>Empfang</a><b>Feuerwehr</b><il>Mitte</il>"
            + "<bl>BE</bl><ld>DE</ld><lv>030</lv><y>52.5185</y><x>13.4081</x><s>Rathausstraße</s><h>15</h>"
            + "<p>10178</p><o>Berlin</o><wb>2028-05-31</wb><wp>2027-09-30</wp><n>3023125100</n><nn>3023125112</nn>"
            + "<ns>3023125113</ns><pf>3023125110</pf><ps>3023125111</ps><pp>Polizei Berlin</pp>"
            + "<oe><z t=\"mo\" v=\"22:00\" b=\"06:00\"/><z t=\"so\" v=\"20:00\" b=\"02:00\"/><z t=\"di\" v=\"08:00\"/></oe>"
            + "<zi><z t=\"Standort\">Foyer</z><z t=\"Leer\"></z></zi>"
            + "<hl><h>03023125201</h><h></h><h>03023125202</h></hl></l>";

    @Test
    public void parsesFieldsOpeningTimesExtraInfoAndHelpers() {
        // A second record with an empty id and an empty latitude follows, so one parse shows both
        // the full mapping and the defaults for empty values.
        List<Defibrillator> defis = parse(RECORD + "<l i=\"\"><i>Ohne Daten</i><y></y></l>");
        assertEquals(2, defis.size());
        Defibrillator d = defis.get(0);
        assertEquals(4711, d.getDefiId());
        // The address is street and house number, a line break, then postcode and city.
        assertEquals("Rathausstraße 15\n10178 Berlin", d.getAdress());
        assertEquals(52.5185, d.getLatitude(), 1e-9);
        assertEquals(13.4081, d.getLongitude(), 1e-9);
        assertEquals("BE", d.getBundesland());
        // The wp element feeds the PAC date and wb the battery date, not the other way round.
        assertEquals("2027-09-30", d.getPACWartung());
        assertEquals("2028-05-31", d.getBATWartung());
        // the stored numbers lack their leading 0
        assertEquals("03023125100", d.getNotrufNummer());
        assertEquals("03023125112", d.getNotrufNummerAnruf());
        assertEquals("03023125110", d.getPolfaxNummer());
        assertEquals("Polizei Berlin", d.getPolPraesidium());
        // an opening time without its end is dropped, as are empty extra infos and helpers
        assertEquals(2, d.getOeffnungszeitList().size());
        // Only the Standort entry survives; the entry with an empty text is gone from the map.
        assertEquals("{Standort=Foyer}", d.getZusatzinformationen().getZusatzinformationsMap().toString());
        // Helpers are joined with a bare comma in input order, and the empty middle entry leaves
        // no gap.
        assertEquals("03023125201,03023125202", d.getHelferListString());
        // an empty id or coordinate gives 0, an absent number no number
        Defibrillator empty = defis.get(1);
        assertEquals(0, empty.getDefiId());
        assertEquals(0.0, empty.getLatitude(), 0);
        // Absent numbers come back as an empty string, not null.
        assertEquals("", empty.getNotrufNummer());
        assertEquals("", empty.getHelferListString());
    }

    @Test
    public void aMalformedNumberEndsTheParseWithoutACrash() {
        // The comma in 52,5 is not a valid decimal number. The expected result is that parsing
        // stops there and the record read before it is still returned.
        List<Defibrillator> defis = parse(RECORD + "<l i=\"2\"><i>Kaputt</i><y>52,5</y></l>");
        assertEquals(1, defis.size());
        assertEquals("Rathaus", defis.get(0).getName());
    }

    @Test
    public void openingTimesRunOverMidnightAndFromSundayToMonday() {
        Defibrillator d = parse(RECORD).get(0);
        // mo 22:00-06:00: Monday night into Tuesday morning; the bounds themselves are closed
        assertTrue(d.isOpenedAt(DateTimeConstants.MONDAY, new LocalTime(23, 0)));
        assertTrue(d.isOpenedAt(DateTimeConstants.TUESDAY, new LocalTime(5, 59)));
        // 22:00 itself counts as closed, as the comment above states for both bounds.
        assertFalse(d.isOpenedAt(DateTimeConstants.MONDAY, new LocalTime(22, 0)));
        assertFalse(d.isOpenedAt(DateTimeConstants.TUESDAY, new LocalTime(7, 0)));
        // so 20:00-02:00 reaches into Monday
        assertTrue(d.isOpenedAt(DateTimeConstants.MONDAY, new LocalTime(1, 0)));
        assertFalse(d.isOpenedAt(DateTimeConstants.MONDAY, new LocalTime(3, 0)));
        // At Monday 00:30 the Sunday range still runs until 02:00, so 1 hour 30 minutes remain.
        assertEquals(Period.hours(1).withMinutes(30), d.closedIn(DateTimeConstants.MONDAY, new LocalTime(0, 30)));
        // Wednesday has no range covering noon, and closedIn gives null rather than a zero period.
        assertNull(d.closedIn(DateTimeConstants.WEDNESDAY, new LocalTime(12, 0)));
        // without opening times a defibrillator is always open
        Defibrillator always = parse("<l i=\"1\"><i>Bahnhof</i></l>").get(0);
        assertTrue(always.isOpenedAt(DateTimeConstants.WEDNESDAY, new LocalTime(3, 0)));
        assertNull(always.closedIn(DateTimeConstants.WEDNESDAY, new LocalTime(3, 0)));
    }

    @Test
    public void anOpeningTimeUntil2400LastsTheWholeDay() {
        // A range ending at 24:00 is read as the end of that same day.
        Defibrillator d = parse("<l i=\"1\"><i>Wache</i><oe><z t=\"mo\" v=\"00:00\" b=\"24:00\"/></oe></l>").get(0);
        assertTrue(d.isOpenedAt(DateTimeConstants.MONDAY, new LocalTime(23, 59)));
        // The 24:00 end does not spill over into Tuesday.
        assertFalse(d.isOpenedAt(DateTimeConstants.TUESDAY, new LocalTime(12, 0)));
    }

    @Test
    public void anOpeningTimeWithAnInvalidTimeEqualsNoValidOne() throws Exception {
        // 25:00 is not a valid time of day. The test expects the comparison to be false in both
        // directions, so equals stays symmetric.
        Oeffnungszeit invalid = new Oeffnungszeit(new JSONObject().put("wochentag", "mo").put("von", "08:00").put("bis", "25:00"));
        Oeffnungszeit valid = new Oeffnungszeit(new JSONObject().put("wochentag", "mo").put("von", "08:00").put("bis", "18:00"));
        assertFalse(invalid.equals(valid));
        assertFalse(valid.equals(invalid));
    }

    @Test
    public void aMaintenanceDateInAnotherFormatCountsAsNoDate() {
        // Dates in day.month.year form are not read as maintenance dates. With no usable date,
        // both checks report the device as maintained.
        Defibrillator d = parse("<l i=\"1\"><i>Rathaus</i><wb>31.01.2001</wb><wp>31.01.2001</wp></l>").get(0);
        assertTrue(d.isBATGewartet(DateTime.now()));
        assertTrue(d.isPACGewartet(DateTime.now()));
    }

    private List<Defibrillator> parse(String records) {
        ContextHelper.getInstance().setContext(context());
        // The parser receives a full document: an XML declaration, then a locations root around
        // the records.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><locations>" + records + "</locations>";
        return DefiParser.getInstance().parseAllDefis(context(),
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }
}
