/*
 * Abstract base of resources with an id and a page id, using the same "type" property naming as
 * Event. Each Jackson subtype name equals the simple class name that ResourceTypeAdapter writes
 * and resolves.
 */
package com.lanvevan.present.dto.shared;

import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonSubTypes({ 
	@JsonSubTypes.Type(name = "ResourceImage", value = ResourceImage.class),
	@JsonSubTypes.Type(name = "ResourceText", value = ResourceText.class),
	@JsonSubTypes.Type(name = "ResourceVideo", value = ResourceVideo.class),
	@JsonSubTypes.Type(name = "ResourceShape", value = ResourceShape.class)
})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.PROPERTY, property="type")
public abstract class Resource {
	Integer id;
	Integer pageID;
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public Integer getPageID() {
		return pageID;
	}
	public void setPageID(Integer pageID) {
		this.pageID = pageID;
	}
}
