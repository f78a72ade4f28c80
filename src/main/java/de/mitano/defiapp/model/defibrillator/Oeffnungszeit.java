package de.mitano.defiapp.model.defibrillator;

import android.util.Log;

import de.mitano.defiapp.R;
import de.mitano.defiapp.controller.HelperLib;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Simple XML reads element z with attributes t, v and b into wochentag, von and bis. The parsed
 * day and times are filled lazily on first use.
 */
@Root(name = "z")
public final class Oeffnungszeit {

	private static final DateTimeFormatter	timeFormatter							= DateTimeFormat.forPattern("HH:mm");
	private static final String				JSON_KEY_WOCHENTAG						= "wochentag";
	private static final String				JSON_KEY_VON							= "von";
	private static final String				JSON_KEY_BIS							= "bis";

	/**
	 * -1 means not yet resolved. An unknown weekday code also resolves to -1, so it is looked up
	 * again on every call.
	 */
	private int								dayOfWeek								= -1;
	private LocalTime						vonTime;
	private LocalTime						bisTime;

	/**
	 * 0 and null mean not yet computed. Both caches assume the three strings no longer change once
	 * read.
	 */
	private volatile int					hashCode;
	private volatile String					toString;

	@Attribute(name = "t")
	private String							wochentag;
	@Attribute(name = "v")
	private String							von;
	@Attribute(name = "b")
	private String							bis;

	public Oeffnungszeit() {
	}

	public Oeffnungszeit(JSONObject json) throws JSONException {
		wochentag = json.getString(JSON_KEY_WOCHENTAG);
		von = json.getString(JSON_KEY_VON);
		bis = json.getString(JSON_KEY_BIS);
	}

	/**
	 * Maps the two-letter weekday codes to Joda ISO day numbers, Monday 1 to Sunday 7. Any other
	 * code gives -1.
	 */
	private static int getDayOfWeek(String wochentag) {
		switch (wochentag) {
			case "mo":
				return DateTimeConstants.MONDAY;
			case "di":
				return DateTimeConstants.TUESDAY;
			case "mi":
				return DateTimeConstants.WEDNESDAY;
			case "do":
				return DateTimeConstants.THURSDAY;
			case "fr":
				return DateTimeConstants.FRIDAY;
			case "sa":
				return DateTimeConstants.SATURDAY;
			case "so":
				return DateTimeConstants.SUNDAY;
		}
		return -1;
	}

	/**
	 * "24:00" is the end of the day, its last millisecond. Any other invalid time, such as "25:00"
	 * or text that does not match HH:mm at all, gives null.
	 */
	private static LocalTime getTime(String time) {
		LocalTime returnValue = null;
		try {
			returnValue = "24:00".equals(time) ? LocalTime.MIDNIGHT.minusMillis(1) : LocalTime.parse(time, timeFormatter);
		} catch (IllegalArgumentException ie) {
			// an invalid time leaves the result null
		}
		return returnValue;
	}

	public JSONObject toJSONObject() throws JSONException {
		return new JSONObject().put(JSON_KEY_WOCHENTAG, wochentag).put(JSON_KEY_VON, von).put(JSON_KEY_BIS, bis);
	}

	public int getWochentag() {
		if (dayOfWeek == -1) {
			dayOfWeek = getDayOfWeek(wochentag);
		}
		return dayOfWeek;
	}

	public String getWochentagString() {
		return wochentag;
	}

	public String getLocalizedWochentagString() {
		String result;
		switch (wochentag) {
			case "mo":
				result = HelperLib.stringValue(R.string.Monday);
				break;
			case "di":
				result = HelperLib.stringValue(R.string.Tuesday);
				break;
			case "mi":
				result = HelperLib.stringValue(R.string.Wednesday);
				break;
			case "do":
				result = HelperLib.stringValue(R.string.Thursday);
				break;
			case "fr":
				result = HelperLib.stringValue(R.string.Friday);
				break;
			case "sa":
				result = HelperLib.stringValue(R.string.Saturday);
				break;
			case "so":
				result = HelperLib.stringValue(R.string.Sunday);
				break;
			default:
				result = "";
				break;
		}
		Log.d("WEEK", "wockentag:" + wochentag + " result:" + result);
		return result;
	}

	/**
	 * Period fields are negative when the closing time lies earlier in the day than currentTime.
	 * For example, 23:00 to 02:00 gives minus 21 hours.
	 */
	public Period closedIn(LocalTime currentTime) {
		return new Period(currentTime, getBis());
	}

	public LocalTime getVon() {
		if (vonTime == null) {
			vonTime = getTime(von);
		}
		return vonTime;
	}

	public LocalTime getBis() {
		if (bisTime == null) {
			bisTime = getTime(bis);
		}
		return bisTime;
	}

	/**
	 * Checks whether this opening time covers the given day and time.
	 * 
	 * @param currentDay
	 * @param currentTime
	 * @param log
	 * @return
	 */
	public boolean isOpenedAt(int currentDay, LocalTime currentTime, boolean log) {

		// Both bounds are exclusive, so exactly von or exactly bis counts as closed. Example: mo
		// 22:00-06:00 covers Monday 23:00 and Tuesday 05:00.
		boolean returnValue = false;
		if (log)
			Log.d("zeitproblem", "time:" + currentTime);
		// bis < von means its open over the midnight
		if (getWochentag() == DateTimeConstants.SUNDAY) {
			// the day following sunday is monday
			int following_day = DateTimeConstants.MONDAY;
			// If von equals bis, this is not treated as overnight. The else branch then never
			// matches, since a time cannot be both after and before the same value.
			if (getBis().isBefore(getVon())) {
				if (
				// same day and after the opening hour
				(currentDay == getWochentag() &&
				currentTime.isAfter(getVon()))
				// or we need to check the object on ( sunday-> monday )
						|| (currentDay == following_day && currentTime.isBefore(getBis())))
					returnValue = true;
			} else if (currentDay == getWochentag() && currentTime.isAfter(getVon()) && currentTime.isBefore(getBis()))
				returnValue = true;
		} else {
			// Sunday is handled above because 7 + 1 would give 8 instead of wrapping to Monday.
			int following_day = getWochentag() + 1;
			if (getBis().isBefore(getVon())) {
				if (
				// same day and after the opening hour
				(currentDay == getWochentag() &&
				currentTime.isAfter(getVon()))
				// or the following day before the closing hour
						|| (currentDay == following_day && currentTime.isBefore(getBis())))
					returnValue = true;
			} else if (currentDay == getWochentag() && currentTime.isAfter(getVon()) && currentTime.isBefore(getBis()))
				returnValue = true;
		}
		return returnValue;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof Oeffnungszeit) {
			Oeffnungszeit otherOeffnungszeit = (Oeffnungszeit) o;

			if (getWochentag() == otherOeffnungszeit.getWochentag()) {
				// Compares the parsed weekday and times, not the raw strings.
				if (von == null || getVon() == null ? otherOeffnungszeit.getVon() == null : getVon().equals(otherOeffnungszeit.getVon())) {
					if (bis == null || getBis() == null ? otherOeffnungszeit.getBis() == null : getBis().equals(otherOeffnungszeit.getBis())) {
						result = true;
					}
				}
			}
		}

		return result;
	}

	@Override
	public int hashCode() {
		// Hash of the parsed weekday and times that equals compares: 17, then result * 31 + each
		// non-null hash. A real hash of 0 is recomputed on every call.
		int result = hashCode;
		if (result == 0) {
			result = 0x11;
			if (wochentag != null) {
				result = result * 0x1f + getWochentag();
			}
			if (von != null && getVon() != null) {
				result = result * 0x1f + getVon().hashCode();
			}
			if (bis != null && getBis() != null) {
				result = result * 0x1f + getBis().hashCode();
			}
			hashCode = result;
		}
		return result;
	}

	@Override
	public String toString() {
		// Built once and cached, including the parsed values at that moment.
		if (toString == null) {
			toString = "[Oeffnungszeit]" + "{, Wochentag:" + wochentag + " -> (" + getWochentag() + ")" + //
					", Von:" + von + " -> (" + getVon() + ")" + //
					", Bis:" + bis + " -> (" + getBis() + ")" + "}";
		}
		return toString;
	}
}
