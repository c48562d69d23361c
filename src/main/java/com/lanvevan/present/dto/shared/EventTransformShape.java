package com.lanvevan.present.dto.shared;

import java.util.List;

/**
 * Same field set as EventTransformImage, but with shape sequence entries, plus stroke and fill
 * colours held as Integers. Like the other boxed fields, both colours read back as null until they
 * are set.
 */
public class EventTransformShape extends Event {
	/**
	 * Alpha, size and rotation are Double while x and y are Float, the same split as in the other
	 * transform events.
	 */
	Double alpha;
	Long endTime;
	Double height;
	Integer resourceID;
	Double rotation;
	List<SequenceTransformShape> sequence;
	Double width;
	Float x;
	Float y;
	Integer strokeColor;
	Integer fillColor;
	
	public Double getAlpha() {
		return alpha;
	}
	public void setAlpha(Double alpha) {
		this.alpha = alpha;
	}
	public Long getEndTime() {
		return endTime;
	}
	public void setEndTime(Long endTime) {
		this.endTime = endTime;
	}
	public Double getHeight() {
		return height;
	}
	public void setHeight(Double height) {
		this.height = height;
	}
	public Integer getResourceID() {
		return resourceID;
	}
	public void setResourceID(Integer resourceID) {
		this.resourceID = resourceID;
	}
	public Double getRotation() {
		return rotation;
	}
	public void setRotation(Double rotation) {
		this.rotation = rotation;
	}
	public List<SequenceTransformShape> getSequence() {
		return sequence;
	}
	public void setSequence(List<SequenceTransformShape> sequence) {
		this.sequence = sequence;
	}
	public Double getWidth() {
		return width;
	}
	public void setWidth(Double width) {
		this.width = width;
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
	public Integer getStrokeColor() {
		return strokeColor;
	}
	/**
	 * Writes the same strokeColor field as setStrokeColor below, so either name sets the one
	 * value.
	 */
	public void setStrokColor(Integer strokeColor) {
		this.strokeColor = strokeColor;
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
}
