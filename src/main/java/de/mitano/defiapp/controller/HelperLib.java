package de.mitano.defiapp.controller;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers around the app context held by ContextHelper: strings, locale, dates and the
 * phone country code.
 */
public class HelperLib {

	private static final String DEBUG = "HelperLib";

	private HelperLib() {
	}

	/**
	 * The string resource in the current language, read through the context of ContextHelper,
	 * which must be set before.
	 */
	public static String stringValue(int resId) {
		return ContextHelper.getInstance().getContext().getString(resId);
	}

	/**
	 * True when the language of the app's configuration (or, before ContextHelper has a context,
	 * of the default locale) is German, whatever the country (de_DE, de_AT, de_CH ...).
	 */
	public static boolean isGermanLocale() {
		Locale locale = null;
		Context context = ContextHelper.getInstance().getContext();
		if (context != null) {
			locale = context.getResources().getConfiguration().locale;
		}
		if (locale == null) {
			locale = Locale.getDefault();
		}
		return Locale.GERMAN.getLanguage().equals(locale.getLanguage());
	}

	/**
	 * Parses value with the SimpleDateFormat pattern, e.g. ("2016-12-24", "yyyy-MM-dd") gives
	 * midnight of that day in the default time zone. A missing or malformed value, or an
	 * impossible date such as month 13, is logged and gives null.
	 */
	public static Date stringToDate(String value, String pattern) {
		if (value == null) {
			Log.w(DEBUG, "stringToDate: no value for pattern " + pattern);
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setLenient(false);
		try {
			return format.parse(value);
		} catch (ParseException e) {
			Log.w(DEBUG, "stringToDate: '" + value + "' does not match " + pattern, e);
			return null;
		}
	}

	/**
	 * The calling code of the device's country without "+", e.g. "49" for Germany. The country is
	 * taken from the mobile network, else from the SIM, else from the default locale. Gives "" when
	 * no country is known.
	 */
	public static String getCountryZipCode() {
		String region = "";
		Context context = ContextHelper.getInstance().getContext();
		if (context != null) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				region = tm.getNetworkCountryIso();
				if (region == null || region.isEmpty()) {
					region = tm.getSimCountryIso();
				}
			}
		}
		if (region == null || region.isEmpty()) {
			region = Locale.getDefault().getCountry();
		}

		int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(region.toUpperCase(Locale.US));
		Log.d(DEBUG, "getCountryZipCode region:" + region + " code:" + code);
		return code == 0 ? "" : String.valueOf(code);
	}
}
