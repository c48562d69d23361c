package com.lanvevan.present.dto.shared;

/**
 * Removes one resource from the board.
 * The JSON key is resourceId, with a lower-case d, unlike the resourceID of the other events.
 */
public class EventClearResource extends Event {
	Integer resourceId;
	
	public Integer getResourceId() {
		return resourceId;
	}
	public void setResourceId(Integer resourceId) {
		this.resourceId = resourceId;
	}
}
