/*
 * Event spanning the inherited start time to endTime, with a pointer colour, a pointer radius and
 * a list of laser pointer sequence entries.
 */
package com.lanvevan.present.dto.shared;

import java.util.List;

public class EventLaserPointer extends Event {

	/**
	 * Boxed like the base fields, so a missing end time stays null.
	 */
	Long endTime;
	Integer pointerColor;
	Double pointerRadius;
	List<SequenceLaserPointer> sequence;

	public Long getEndTime() {
		return endTime;
	}

	public void setEndTime(Long endTime) {
		this.endTime = endTime;
	}

	public Integer getPointerColor() {
		return pointerColor;
	}

	public void setPointerColor(Integer pointerColor) {
		this.pointerColor = pointerColor;
	}

	public Double getPointerRadius() {
		return pointerRadius;
	}

	public void setPointerRadius(Double pointerRadius) {
		this.pointerRadius = pointerRadius;
	}

	public List<SequenceLaserPointer> getSequence() {
		return sequence;
	}

	public void setSequence(List<SequenceLaserPointer> sequence) {
		this.sequence = sequence;
	}

}
