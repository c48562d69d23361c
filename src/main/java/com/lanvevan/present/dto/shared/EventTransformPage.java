package com.lanvevan.present.dto.shared;

/**
 * Changes the background of a page; the same fields as EventCreatePage.
 */
public class EventTransformPage extends Event {
	Integer pageID;
	Integer color;
	PageBackgroundType backgroundType;
	Integer resourceID;
	Float x;
	Float y;
	Float width;
	Float height;
	
	public Integer getPageID() {
		return pageID;
	}
	public void setPageID(Integer pageID) {
		this.pageID = pageID;
	}
	public Integer getColor() {
		return color;
	}
	public void setColor(Integer color) {
		this.color = color;
	}
	public PageBackgroundType getBackgroundType() {
		return backgroundType;
	}
	public void setBackgroundType(PageBackgroundType backgroundType) {
		this.backgroundType = backgroundType;
	}
	public Integer getResourceID() {
		return resourceID;
	}
	public void setResourceID(Integer resourceID) {
		this.resourceID = resourceID;
	}
	public Float getX() {
		return x;
	}
	public void setX(Float x) {
		this.x = x;
	}
	public Float getY() {
		return y;
	}
	public void setY(Float y) {
		this.y = y;
	}
	public Float getWidth() {
		return width;
	}
	public void setWidth(Float width) {
		this.width = width;
	}
	public Float getHeight() {
		return height;
	}
	public void setHeight(Float height) {
		this.height = height;
	}
}
