/*
 * Reads and writes per-user values in the private shared preferences file "data": login status,
 * phone number, device UUID, token, role, location and a registration id. Every setter commits at
 * once. String getters return an empty string when nothing is stored, and getUserLocation returns
 * null instead. getUUID creates and saves an id the first time it is needed, and resetUUID clears
 * it so that the next call creates a new one.
 */
package com.ixdatix.android.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixdatix.android.objects.UserLocation;

import java.util.UUID;

public class UserPreferences {
	SharedPreferences settings;
	Context context;

	public static final String SHARED_PREF_NAME = "data";
	public static final String PHONE_NUMBER = "PHONE_NUMBER";
	public static final String LOGIN_STATUS = "LOGIN_STATUS";
	public static final int LOGIN_OK = 1;
	public static final int LOGIN_ERROR = 0;
	public static final String USER_UUID = "USER_UUID";
	public static final String USER_TOKEN = "USER_TOKEN";
	public static final String ROLE = "ROLE";
	public static final String USER_LOCATION = "USER_LOCATION";
	public static final String XIAOMI_REG_ID = "XIAOMI_REG_ID";

	public UserPreferences(Context context) {
		this.context = context;
		settings = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
	}

	public void setLoginStatus(int status) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(LOGIN_STATUS, status);
		// commit writes synchronously, so the value is on disk before the method returns.
		editor.commit();
	}

	/**
	 * Any stored value other than LOGIN_OK counts as not logged in, and so does no value at all.
	 */
	public boolean isLoginOK() {
		int status = settings.getInt(LOGIN_STATUS, LOGIN_ERROR);
		if (status == LOGIN_OK)
			return true;
		else
			return false;
	}

	public void setPhoneNumber(String p) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PHONE_NUMBER, p);
		editor.commit();
	}

	public String getPhoneNumber() {
		return settings.getString(PHONE_NUMBER, "");
	}

	/**
	 * An empty stored value, whether never set or cleared by resetUUID, triggers a new random UUID
	 * that is saved, so later calls return the same id.
	 */
	public String getUUID() {
		String id = settings.getString(USER_UUID, "");
		// generate new UUID if we dont have one yet
		if (id.length() == 0) {
			id = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(USER_UUID, id);
			editor.commit();
		}
		return id;
	}

	public void resetUUID() {
		SharedPreferences.Editor editor = settings.edit();
		// Stores an empty string rather than removing the key; getUUID's length check treats it as
		// missing.
		editor.putString(USER_UUID, "");
		editor.commit();
	}

	public String getToken() {
		return settings.getString(USER_TOKEN, "");
	}

	public void setToken(String t) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(USER_TOKEN, t);
		editor.commit();
	}

	public void setUserRole(String r) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(ROLE, r);
		editor.commit();
	}

	public String getUserRole() {
		return settings.getString(ROLE, "");
	}

	public void setUserLocation(UserLocation l) {
		SharedPreferences.Editor editor = settings.edit();
		// The text form must be one that UserLocation.parseString can read back in
		// getUserLocation.
		editor.putString(USER_LOCATION, l.toString());
		editor.commit();
	}

	public UserLocation getUserLocation() {
		String loc_str = settings.getString(USER_LOCATION, "");
		UserLocation loc;
		
		// An empty string means no location was ever saved, so callers get null and must check for
		// it.
		if (loc_str.isEmpty()) {
			loc = null; 
		} else {
			loc = UserLocation.parseString(loc_str);
		}
		return loc;
	}
	
	public void setXMRegId(String id) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(XIAOMI_REG_ID, id);
		editor.commit();
	}

	public String getXMRegId() {
		return settings.getString(XIAOMI_REG_ID, "");
	}
}
