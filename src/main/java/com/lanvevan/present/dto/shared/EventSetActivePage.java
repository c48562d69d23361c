/*
 * Event carrying a single page id, serialized as pageID.
 */
package com.lanvevan.present.dto.shared;

public class EventSetActivePage extends Event {
	Integer pageID;
	public Integer getPageID() {
		return pageID;
	}
	public void setPageID(Integer pageID) {
		this.pageID = pageID;
	}
}
