/*
 * Reads two device identities for the social SDK: the secure Android ID, and the SIM's line number
 * normalized to E.164 by GCPhoneNumberUtil. The SIM's country code is upper-cased in the US locale
 * and used as the default region.
 */
package com.calderix.beehive;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.calderix.GCPhoneUtil.GCPhoneNumberException;
import com.calderix.GCPhoneUtil.GCPhoneNumberUtil;

import java.util.Locale;

public class Device {
	public static String getDeviceID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * The SIM's line number in E.164, or null where there is none or it can't be normalized.
	 */
	public static String getNormalizedNumber(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String number = tm.getLine1Number();
		String countryIso = tm.getSimCountryIso();

		// Both the constructor and toE164 can throw GCPhoneNumberException, and either failure
		// gives the caller null instead of an error.
		try {
			return new GCPhoneNumberUtil(number, countryIso.toUpperCase(Locale.US)).toE164(number);
		} catch (GCPhoneNumberException e) {
			return null;
		}
	}
}
