/*
 * Holds the two names, two gender flags (true meaning female) and the anniversary, and moves them
 * between SharedPreferences, an activity state Bundle and a Base64 text code. The constructor is
 * private, so instances come only from the three static readers or from Builder, and with no
 * setters each instance stays as built. SharedPreferences and Bundle use the same five long keys
 * and store the anniversary as an ISO string without milliseconds, so saveToPreferences pairs with
 * fromPreferences and saveToBundle with fromBundle. encode and fromEncodedString use a separate
 * JSON form with short keys.
 */
package com.heinrichreimersoftware.iloveyou;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

public class Configuration {

	/**
	 * Prints and parses ISO 8601 with seconds and offset but no fraction, e.g.
	 * 2015-06-01T20:30:00+02:00, so milliseconds are lost on each save.
	 */
	private static final DateTimeFormatter isoFormatter = ISODateTimeFormat.dateTimeNoMillis();

	private String yourName = null;

	/**
	 * Defaults to true, which fromPreferences and fromBundle also use for a missing gender key.
	 */
	private boolean yourGenderFemale = true;

	private String partnerName = null;

	private boolean partnerGenderFemale = true;

	private DateTime anniversary = null;

	private Configuration() {
	}

	/**
	 * Returns null when none of the five keys is stored, so callers can tell a first run from
	 * saved settings. Names missing from the store stay null and genders default to female.
	 */
	public static Configuration fromPreferences(SharedPreferences pref) {
		Configuration config = null;
		if (
				pref.contains("com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_ANNIVERSARY")
						|| pref.contains("com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_YOUR_NAME")
						|| pref.contains("com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_PARTNER_NAME")
						|| pref.contains("com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_YOUR_GENDER")
						|| pref.contains("com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_PARTNER_GENDER")
						|| !TextUtils.isEmpty(pref.getString("com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_ANNIVERSARY", null))
						|| !TextUtils.isEmpty(pref.getString("com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_YOUR_NAME", null))
						|| !TextUtils.isEmpty(pref.getString("com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_PARTNER_NAME", null))
				) {
			config = new Configuration();
			config.yourName = pref.getString("com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_YOUR_NAME", null);
			config.yourGenderFemale = pref.getBoolean("com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_YOUR_GENDER", true);
			config.partnerName = pref.getString("com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_PARTNER_NAME", null);
			config.partnerGenderFemale = pref.getBoolean("com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_PARTNER_GENDER", true);
			try {
				// getString throws ClassCastException when the key holds a non-string value, which
				// routes an anniversary stored as epoch milliseconds to the catch below.
				String dateIso = pref.getString("com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_ANNIVERSARY", "");
				config.anniversary = isoFormatter.parseDateTime(dateIso);
			} catch (ClassCastException exc) {
				// Get old anniversary format and save new
				long millis = pref.getLong("com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_ANNIVERSARY", 0L);
				config.anniversary = new DateTime(millis);
				// All fields are set before this call, so it rewrites them unchanged and replaces
				// the long with an ISO string, and the next load takes the string path.
				config.saveToPreferences(pref);
			}
		}
		return config;
	}

	/**
	 * Mirrors fromPreferences for a state Bundle: null for a null bundle or for one holding none
	 * of the keys, and with no fallback for a long anniversary.
	 */
	public static Configuration fromBundle(Bundle savedInstanceState) {
		Configuration config = null;
		if (savedInstanceState != null) {
			Set<String> keys = savedInstanceState.keySet();
			if (keys.contains("com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_ANNIVERSARY")
					|| keys.contains("com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_YOUR_NAME")
					|| keys.contains("com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_PARTNER_NAME")
					|| keys.contains("com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_YOUR_GENDER")
					|| keys.contains("com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_PARTNER_GENDER")
					|| !TextUtils.isEmpty(savedInstanceState.getString("com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_ANNIVERSARY", null))
					|| !TextUtils.isEmpty(savedInstanceState.getString("com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_YOUR_NAME", null))
					|| !TextUtils.isEmpty(savedInstanceState.getString("com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_PARTNER_NAME", null))
					) {
				config = new Configuration();
				config.yourName = savedInstanceState.getString("com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_YOUR_NAME", null);
				config.yourGenderFemale = savedInstanceState.getBoolean("com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_YOUR_GENDER", true);
				config.partnerName = savedInstanceState.getString("com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_PARTNER_NAME", null);
				config.partnerGenderFemale = savedInstanceState.getBoolean("com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_PARTNER_GENDER", true);
				config.anniversary = isoFormatter.parseDateTime(savedInstanceState.getString("com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_ANNIVERSARY", ""));
			}
		}
		return config;
	}

	/**
	 * This reverses encode: Base64 of UTF-8 JSON with the short keys yn, yg, pn, pg and a. Bad
	 * Base64, a missing key, malformed JSON or a date not in ISO form yields null.
	 */
	public static Configuration fromEncodedString(String encoded){
		byte[] data;
		try {
			// Base64.decode throws IllegalArgumentException on malformed input, which becomes a
			// null result.
			data = Base64.decode(encoded, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		}

		String json;
		try {
			// UTF-8 matches the charset encode writes with.
			json = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

		Configuration config = new Configuration();

		try {
			JSONObject jsonObject = new JSONObject(json);

			// getString and getBoolean throw JSONException when a key is missing, so all five keys
			// are required.
			config.yourName = jsonObject.getString("yn");
			config.yourGenderFemale = jsonObject.getBoolean("yg");
			config.partnerName = jsonObject.getString("pn");
			config.partnerGenderFemale = jsonObject.getBoolean("pg");
			// parseDateTime throws IllegalArgumentException for text not in the ISO form, and the
			// multi-catch below turns both kinds of failure into null.
			config.anniversary = isoFormatter.parseDateTime(jsonObject.getString("a"));
		} catch (JSONException | IllegalArgumentException e) {
			e.printStackTrace();
			config = null;
		}

		return config;
	}

	/**
	 * Base64.NO_WRAP keeps the code on one line, so a link made of it is not cut at a line break;
	 * decoding with Base64.DEFAULT accepts it.
	 */
	public String encode(){
		// Returns an empty string if building the JSON or turning it into bytes fails.
		JSONObject jsonObject = new JSONObject();
		try {
			// org.json drops a key whose value is null, so a null name is not written and
			// fromEncodedString then rejects the string for lacking yn or pn.
			jsonObject.put("yn", yourName);
			jsonObject.put("yg", yourGenderFemale);
			jsonObject.put("pn", partnerName);
			jsonObject.put("pg", partnerGenderFemale);
			jsonObject.put("a", isoFormatter.print(anniversary));
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}

		byte[] data;
		try {
			data = jsonObject.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}

		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public String getYourName() {
		return yourName;
	}

	/**
	 * Writes all five keys through one editor; apply updates the in-memory values at once and
	 * writes to disk in the background.
	 */
	public void saveToPreferences(SharedPreferences pref) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_YOUR_NAME", yourName);
		editor.putBoolean("com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_YOUR_GENDER", yourGenderFemale);
		editor.putString("com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_PARTNER_NAME", partnerName);
		editor.putBoolean("com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_PARTNER_GENDER", partnerGenderFemale);
		editor.putString("com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_ANNIVERSARY", isoFormatter.print(anniversary));
		editor.apply();
	}

	/**
	 * Writes every key fromBundle checks; even a null name is stored under its key, so fromBundle
	 * still finds the key and returns a config.
	 */
	public void saveToBundle(Bundle outState) {
		outState.putString("com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_YOUR_NAME", yourName);
		outState.putBoolean("com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_YOUR_GENDER", yourGenderFemale);
		outState.putString("com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_PARTNER_NAME", partnerName);
		outState.putBoolean("com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_PARTNER_GENDER", partnerGenderFemale);
		outState.putString("com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_ANNIVERSARY", isoFormatter.print(anniversary));
	}

	public boolean isYourGenderFemale() {
		return yourGenderFemale;
	}

	public String getPartnerName() {
		return partnerName;
	}

	public boolean isPartnerGenderFemale() {
		return partnerGenderFemale;
	}

	public DateTime getAnniversary() {
		return anniversary;
	}

	@Override
	public String toString() {
		return "Configuration{" +
				"yourName='" + yourName + '\'' +
				", yourGender=" + yourGenderFemale +
				", partnerName='" + partnerName + '\'' +
				", partnerGender=" + partnerGenderFemale +
				", anniversary=" + anniversary +
				'}';
	}

	/**
	 * Collects values with the same defaults as the class fields, and each setter returns this for
	 * chaining. build copies them into a new instance, so the builder can be changed and built
	 * again without altering earlier results.
	 */
	public static class Builder {

		private String yourName = null;
		private boolean yourGenderFemale = true;

		private String partnerName = null;
		private boolean partnerGenderFemale = true;

		private DateTime anniversary = null;

		public Builder setYourName(String yourName) {
			this.yourName = yourName;
			return this;
		}

		public Builder setYourGenderFemale(boolean yourGenderFemale) {
			this.yourGenderFemale = yourGenderFemale;
			return this;
		}

		public Builder setPartnerName(String partnerName) {
			this.partnerName = partnerName;
			return this;
		}

		public Builder setPartnerGenderFemale(boolean partnerGenderFemale) {
			this.partnerGenderFemale = partnerGenderFemale;
			return this;
		}

		public Builder setAnniversary(DateTime anniversary) {
			this.anniversary = anniversary;
			return this;
		}

		/**
		 * Nothing is checked here, so an unset name or anniversary stays null in the result.
		 */
		public Configuration build() {
			Configuration config = new Configuration();
			config.yourName = yourName;
			config.yourGenderFemale = yourGenderFemale;
			config.partnerName = partnerName;
			config.partnerGenderFemale = partnerGenderFemale;
			config.anniversary = anniversary;

			return config;
		}
	}
}
