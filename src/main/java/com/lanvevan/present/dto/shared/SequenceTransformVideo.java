/*
 * A Sequence point that holds a video resource's id, alpha, rotation and size at that moment. Its
 * plain accessors leave each field null until it is set.
 */
package com.lanvevan.present.dto.shared;

/**
 * Width and height are Float here, unlike the other transform sequences.
 */
public class SequenceTransformVideo extends Sequence {
	Double alpha;
	/**
	 * This is Float, so code that copies size to or from the Double fields of the image or text
	 * points must convert it.
	 */
	Float height;
	Integer resourceID;
	Double rotation;
	Float width;
	
	public Double getAlpha() {
		return alpha;
	}
	public void setAlpha(Double alpha) {
		this.alpha = alpha;
	}
	public Float getHeight() {
		return height;
	}
	public void setHeight(Float height) {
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
	public Float getWidth() {
		return width;
	}
	public void setWidth(Float width) {
		this.width = width;
	}
}
