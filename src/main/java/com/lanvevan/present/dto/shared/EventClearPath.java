/*
 * Event that refers to another event by the id held in pathEventId.
 */
package com.lanvevan.present.dto.shared;

public class EventClearPath extends Event {

	private Integer pathEventId;

	public Integer getPathEventId() {
		return pathEventId;
	}

	public void setPathEventId(Integer pathEventId) {
		this.pathEventId = pathEventId;
	}
	
	
	
}
