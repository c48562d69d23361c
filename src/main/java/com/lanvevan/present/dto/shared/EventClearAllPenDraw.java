/*
 * Same shape as EventClearAllImages: the base fields plus a page id.
 */
package com.lanvevan.present.dto.shared;

public class EventClearAllPenDraw extends Event {

	Integer pageId;
	
	public Integer getPageId() {
		return pageId;
	}
	
	public void setPageId(Integer pageId) {
		this.pageId = pageId;
	}
}
