/*
 * Abstract base of recorded events, holding the id and start time that every subclass inherits.
 * The Jackson annotations list each subtype under a name stored in a "type" property. Each listed
 * name equals the class's simple name, which is also what the Gson EventTypeAdapter writes and
 * resolves, so both serializers use the same discriminator values.
 */
package com.lanvevan.present.dto.shared;

import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * These names must stay equal to the simple class names, because the Gson side derives them from
 * getSimpleName rather than from this list.
 */
@JsonSubTypes({
	@JsonSubTypes.Type(name = "EventClearAllImages", value = EventClearAllImages.class), 
	@JsonSubTypes.Type(name = "EventClearAllPenDraw", value = EventClearAllPenDraw.class),
	@JsonSubTypes.Type(name = "EventClearAllText", value = EventClearAllText.class), 
	@JsonSubTypes.Type(name = "EventClearPath", value = EventClearPath.class),
	@JsonSubTypes.Type(name = "EventClearResource", value = EventClearResource.class),
	@JsonSubTypes.Type(name = "EventClearPage", value = EventClearPage.class),
	@JsonSubTypes.Type(name = "EventCreateImage", value = EventCreateImage.class), 
	@JsonSubTypes.Type(name = "EventCreatePage", value = EventCreatePage.class),
	@JsonSubTypes.Type(name = "EventCreateText", value = EventCreateText.class),
	@JsonSubTypes.Type(name = "EventCreateShape", value = EventCreateShape.class),
	@JsonSubTypes.Type(name = "EventCreateVideo", value = EventCreateVideo.class),
	@JsonSubTypes.Type(name = "EventPenDraw", value = EventPenDraw.class), 
	@JsonSubTypes.Type(name = "EventPenErase", value = EventPenErase.class),
	@JsonSubTypes.Type(name = "EventSetActivePage", value=EventSetActivePage.class),
	@JsonSubTypes.Type(name = "EventTransformImage", value = EventTransformImage.class),
	@JsonSubTypes.Type(name = "EventTransformText", value = EventTransformText.class),
	@JsonSubTypes.Type(name= "EventTransformShape", value=EventTransformShape.class),
	@JsonSubTypes.Type(name="EventTransformVideo", value=EventTransformVideo.class),
	@JsonSubTypes.Type(name= "EventTransformPage", value=EventTransformPage.class),
	@JsonSubTypes.Type(name= "EventPdfStart", value=EventPdfStart.class),
	@JsonSubTypes.Type(name= "EventPdfEnd", value=EventPdfEnd.class),
	@JsonSubTypes.Type(name= "EventLaserPointer", value=EventLaserPointer.class)
})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.PROPERTY, property="type")
public abstract class Event {

	// Boxed fields let an absent value stay null instead of defaulting to zero.
	Integer id;
	Long startTime;
	
	
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public Long getStartTime() {
		return startTime;
	}
	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}
	
}
