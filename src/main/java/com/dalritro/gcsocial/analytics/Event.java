/*
 * Base for analytics events. Construction copies the experiment name, experiment group and session
 * ID from the Session, while each subclass passes the eventID that names its kind. toJson
 * serializes the whole object with Gson, including the subclass's eventPayload field, and wraps it
 * under an "event" key.
 */
package com.dalritro.gcsocial.analytics;

import com.dalritro.gson.Gson;

import java.util.HashMap;
import java.util.List;

public class Event extends Message {
	private transient Gson gson;
	private String experimentName;
	private String experimentGroup;
	private String sessionID;
	private String eventID;

	public Event(Session session, String eventID) {
		super(session);
		this.gson = new Gson();

		// Experiment values are read once here, so a later Session.setExperiment does not change
		// events already built.
		this.eventID = eventID;
		this.experimentName = session.getExperimentName();
		this.experimentGroup = session.getExperimentGroup();
		this.sessionID = session.getSessionID();
	}

	public String toJson(){
		String json = this.gson.toJson(this);
		return "{\"event\": " + json + "}";
	}

	/**
	 * Each constructor fills one group of fields and leaves the rest null; Gson omits nulls by
	 * default, so the JSON holds only that group.
	 */
	public class EventPayload {
		public Integer line;
		public String type;
		public String url;
		private String levelName;
		private Integer levelNumber;
		private String action;
		private String funnelName;
		private String stepName;
		private Integer stepNumber;
		private String name;
		private HashMap<String, String> data;
		private List<String> key;
		private Integer value;


		public EventPayload(List<String> key, Integer value){
			this.key = key;
			this.value = value;
		}

		public EventPayload(String levelName, Integer levelNumber, String action) {
			this.levelName = levelName;
			this.levelNumber = levelNumber;
			this.action = action;
		}

		public EventPayload(String funnelName, String stepName, Integer stepNumber) {
			this.funnelName = funnelName;
			this.stepName = stepName;
			this.stepNumber = stepNumber;
		}

		public EventPayload(String eventName, HashMap<String, String> customPayload){
			this.name = eventName;
			this.data = customPayload;
		}

		public EventPayload(){

		}
	}
}
