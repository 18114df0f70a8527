/*
 * Captures one analytics session. It holds a random UUID session ID, a per-device session counter
 * and the experiment name and group, all three kept in SharedPreferences. Device properties are
 * copied from Device when the session is built. Message and Event read the IDs and experiment
 * values from it, and toJson wraps its non-transient fields under a "session" key.
 */
package com.dalritro.gcsocial.analytics;

import android.content.SharedPreferences;

import com.dalritro.gcsocial.internal.Device;
import com.dalritro.gson.Gson;

import java.util.UUID;

public class Session {

	//Variables to read and report into local storage
	private static final String LOCAL_STORAGE_EXPERIMENT_NAME_KEY = "gc-analytics-experiment-name";
	private static final String LOCAL_STORAGE_EXPERIMENT_GROUP_KEY = "gc-analytics-experiment-group";
	private static final String LOCAL_STORAGE_SESSION_COUNT = "gc-analytics-session-count";

	// Local preferences instances
	private transient SharedPreferences experimentNameLocalStorage;
	private transient SharedPreferences experimentGroupLocalStorage;
	private transient SharedPreferences sessionCountLocalStorage;

	// Session preferences
	private String appVersion;
	private transient Gson gson;
	private String appID;
	private String sessionID;
	public Integer sessionNumber;
	private Integer osVersion;
	private transient Device device;
	private String deviceManufacturer;
	private String deviceModel;
	private Integer timezone;
	private String userAgent;
	private Integer[] viewportSize;
	private Integer[] screenSize;

	public Session(Device device, String appID) {
		this.gson = new Gson();

		// Each value lives in its own preferences store, named by the same string that serves as
		// the key inside it.
		experimentNameLocalStorage = device.getSharedPreferences(LOCAL_STORAGE_EXPERIMENT_NAME_KEY);
		experimentGroupLocalStorage = device.getSharedPreferences(LOCAL_STORAGE_EXPERIMENT_GROUP_KEY);
		sessionCountLocalStorage = device.getSharedPreferences(LOCAL_STORAGE_SESSION_COUNT);

		this.appID = appID;

		this.sessionID = this.getNewSessionID();
		// Each new Session advances the stored counter, so on a fresh install the first session
		// gets 1 and the next gets 2.
		this.sessionNumber = this.incrementAndGetSessionNumber();

		this.osVersion = device.getDeviceVersion();
		// The Device is kept, transient, only so getDeviceID can query it; it is not serialized.
		this.device = device;
		this.deviceManufacturer = device.getDeviceManufacturer();
		this.deviceModel = device.getDeviceModel();
		this.timezone = device.getTimeZone();
		this.userAgent = device.getUserAgent();

		this.viewportSize = device.getViewportSize();
		this.screenSize = device.getScreenSize();

	}

	private Integer getSessionNumber() {
		// Defaults to 0 when no count has been stored yet.
		return sessionCountLocalStorage.getInt(LOCAL_STORAGE_SESSION_COUNT, 0);
	}

	private Integer incrementAndGetSessionNumber() {
		Integer curr = getSessionNumber();
		// commit writes synchronously, so the read that follows sees the incremented value.
		sessionCountLocalStorage.edit().putInt(LOCAL_STORAGE_SESSION_COUNT, curr+1).commit();
		return getSessionNumber();
	}

	private String getNewSessionID() {
		return UUID.randomUUID().toString();
	}

	public String getSessionID() {
		return sessionID;
	}

	public void setExperiment(String experimentName, String experimentGroup) {
		// Both values must be non-null; otherwise nothing is written and any previously stored
		// experiment stays in effect.
		if(experimentName != null && experimentGroup != null) {
			experimentNameLocalStorage.edit().putString(LOCAL_STORAGE_EXPERIMENT_NAME_KEY, experimentName).commit();
			experimentGroupLocalStorage.edit().putString(LOCAL_STORAGE_EXPERIMENT_GROUP_KEY, experimentGroup).commit();
		}
	}

	public String getExperimentName() {
		// Returns "" until setExperiment has stored a value.
		return experimentNameLocalStorage.getString(LOCAL_STORAGE_EXPERIMENT_NAME_KEY, "");
	}

	public String getExperimentGroup() {
		return experimentGroupLocalStorage.getString(LOCAL_STORAGE_EXPERIMENT_GROUP_KEY, "");
	}

	public String getAppID() {
		return this.appID;
	}

	/**
	 * Asks the Device on each call rather than keeping a copy of the ID.
	 */
	public String getDeviceID() {
		return this.device.getDeviceID();
	}
	public String toJson(){
		String json = this.gson.toJson(this);
		return "{\"session\": " + json + "}";
	}
}
