/*
 * Pairs an event with the id of the page it belongs to; the page id is a boxed Integer and both
 * values may be null, since nothing here checks them.
 */
package com.lanvevan.create.pojo;

import com.lanvevan.present.dto.shared.Event;

public class UncommittedEvent {

    private Integer pageId;
    private Event event;

    public UncommittedEvent(Integer pageId, Event event) {
        this.pageId = pageId;
        this.event = event;
    }

    public Integer getPageId() {
        return pageId;
    }

    public void setPageId(Integer pageId) {
        this.pageId = pageId;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }
}
