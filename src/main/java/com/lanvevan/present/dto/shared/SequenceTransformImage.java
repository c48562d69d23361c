/*
 * A Sequence point that also holds an image resource's id, alpha, rotation, width and height at
 * that moment. It has plain accessors, so each field is null until its setter runs.
 */
package com.lanvevan.present.dto.shared;

/**
 * Like SequenceTransformShape, without the colours.
 */
public class SequenceTransformImage extends Sequence {
	Double alpha;
	Double height;
	/**
	 * This is Integer, not int, so a point without a resource id reads as null rather than 0.
	 */
	Integer resourceID;
	Double rotation;
	Double width;
	
	public Double getAlpha() {
		return alpha;
	}
	public void setAlpha(Double alpha) {
		this.alpha = alpha;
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
	public Double getWidth() {
		return width;
	}
	public void setWidth(Double width) {
		this.width = width;
	}
}
