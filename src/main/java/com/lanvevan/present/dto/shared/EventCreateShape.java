package com.lanvevan.present.dto.shared;

/**
 * Places a shape resource (an SVG) with its stroke and fill colours. A following
 * EventTransformShape gives it its size.
 */
public class EventCreateShape extends Event {
	Integer resourceID;
	Integer strokeColor;
	Integer fillColor;
	Float x;
	Float y;
	Double width;
	Double height;
	
	public Integer getResourceID() {
		return resourceID;
	}
	public void setResourceID(Integer resourceID) {
		this.resourceID = resourceID;
	}
	public Integer getStrokeColor() {
		return strokeColor;
	}
	public void setStrokeColor(Integer strokeColor) {
		this.strokeColor = strokeColor;
	}
	public Integer getFillColor() {
		return fillColor;
	}
	public void setFillColor(Integer fillColor) {
		this.fillColor = fillColor;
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
	public Double getWidth() {
		return width;
	}
	public void setWidth(Double width) {
		this.width = width;
	}
	public Double getHeight() {
		return height;
	}
	public void setHeight(Double height) {
		this.height = height;
	}
}
