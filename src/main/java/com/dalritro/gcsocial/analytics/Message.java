/*
 * Common analytics fields shared by every event: device ID, app ID, a sentTime marker string and
 * the creation time in epoch milliseconds. toJson serializes them with Gson, and the transient
 * gson field is excluded.
 */
package com.dalritro.gcsocial.analytics;

import com.dalritro.gson.Gson;

public class Message {

	private transient Gson gson;
	private String sentTime;
	private String deviceID;
	private String appID;
	private Long eventTime;

	public Message(String deviceID, String appID) {
		this.gson = new Gson();
		this.deviceID = deviceID;
		this.sentTime = "GETS_REPLACED_ON_UPLOAD";
		this.appID = appID;
		this.eventTime = System.currentTimeMillis();
	}

	public Message(Session session) {
		this(session.getDeviceID(), session.getAppID());
	}


	public String toJson() {
		return this.gson.toJson(this);
	}
}
