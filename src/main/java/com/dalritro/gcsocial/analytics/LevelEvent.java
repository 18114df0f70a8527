/*
 * Analytics event of type "level"; the int level number is boxed into the payload's Integer field.
 */
package com.dalritro.gcsocial.analytics;

public class LevelEvent extends Event {
	private EventPayload eventPayload;

	public LevelEvent(Session session, String levelName, int levelNumber, String action) {
		super(session, "level");
		this.eventPayload = this.new EventPayload(levelName, levelNumber, action);
	}
}
