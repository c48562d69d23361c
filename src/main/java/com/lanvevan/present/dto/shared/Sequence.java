package com.lanvevan.present.dto.shared;

/**
 * One timed point of a sequence: x and y on the board and t, the time in ms. Subclasses must not
 * declare these fields again.
 */
public class Sequence {
	Float x;
	Float y;
	Long t;
	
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
	public Long getT() {
		return t;
	}
	public void setT(Long t) {
		this.t = t;
	}
}
