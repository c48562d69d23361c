/*
 * A Sequence point that adds the state of a text resource at that moment: its id, size, alpha and
 * rotation, the text itself, and its font and background settings. It is a plain holder, so any
 * field not set reads as null, and nothing here checks values against each other.
 */
package com.lanvevan.present.dto.shared;

/**
 * A timed state of a text resource. fontType is a font family name, as in EventCreateText.
 */
public class SequenceTransformText extends Sequence {
	Double alpha;
	Double height;
	Integer resourceID;
	Double rotation;
	Double width;
	/**
	 * Each point keeps its own text, so the shown text can change from one point of a sequence to
	 * the next.
	 */
	String text;
	Double fontSize;
	/**
	 * Both colours, fontColor and bgColor, are kept as Integer values; nothing here checks their
	 * range or layout.
	 */
	Integer fontColor;
	String fontType;
	Integer bgColor;
	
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
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public Double getFontSize() {
		return fontSize;
	}
	public void setFontSize(Double fontSize) {
		this.fontSize = fontSize;
	}
	public Integer getFontColor() {
		return fontColor;
	}
	public void setFontColor(Integer fontColor) {
		this.fontColor = fontColor;
	}
	public String getFontType() {
		return fontType;
	}
	public void setFontType(String fontType) {
		this.fontType = fontType;
	}
	public Integer getBgColor() {
		return bgColor;
	}
	public void setBgColor(Integer bgColor) {
		this.bgColor = bgColor;
	}
}
