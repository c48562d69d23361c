package com.lanvevan.present.dto.shared;

/**
 * Carries only a page ID besides the common Event fields, like EventClearAllImages.
 */
public class EventClearAllText extends Event {
	Integer pageId;
	
	public Integer getPageId() {
		return pageId;
	}
	public void setPageId(Integer pageId) {
		this.pageId = pageId;
	}
}
