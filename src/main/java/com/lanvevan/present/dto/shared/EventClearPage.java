/*
 * Event holding a page id, serialized under the field name pageID rather than pageId.
 */
package com.lanvevan.present.dto.shared;

public class EventClearPage extends Event {
	private Integer pageID;

	public Integer getPageID() {
		return pageID;
	}

	public void setPageID(Integer pageID) {
		this.pageID = pageID;
	}

}
