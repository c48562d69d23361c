package com.lanvevan.present.dto.shared;

/**
 * Places a text resource. fontType is a font family name from R.array.font_families.
 */
public class EventCreateText extends Event {
	Integer resourceID;
	String text;
	Double fontSize;
	Integer fontColor;
	String fontType;
	Integer bgColor;
	Float x;
	Float y;
	Double width;
	Double height;
	Double rotation;
	
	public Integer getResourceID() {
		return resourceID;
	}
	public void setResourceID(Integer resourceID) {
		this.resourceID = resourceID;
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
	public Double getRotation() {
		return rotation;
	}
	public void setRotation(Double rotation) {
		this.rotation = rotation;
	}
}
