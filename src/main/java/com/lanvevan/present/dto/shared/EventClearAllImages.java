/*
 * Event whose only own data is the id of the page it applies to.
 */
package com.lanvevan.present.dto.shared;

public class EventClearAllImages extends Event {

	Integer pageId;
	
	public Integer getPageId() {
		return pageId;
	}
	
	public void setPageId(Integer pageId) {
		this.pageId = pageId;
	}
}
