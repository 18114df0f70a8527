/*
 * Analytics event of type "error"; the file argument is stored in the payload's url field
 * alongside type and line.
 */
package com.dalritro.gcsocial.analytics;

public class ErrorEvent extends Event {
	private EventPayload eventPayload;

	public ErrorEvent(Session session, String type, String file, Integer line) {
		super(session, "error");
		this.eventPayload = new EventPayload();
		this.eventPayload.type = type;
		this.eventPayload.url = file;
		this.eventPayload.line = line;
	}
}
