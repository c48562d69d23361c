/*
 * Event holding a list of pen sequence entries with a stroke colour and a stroke weight, over the
 * span from the inherited start time to endTime.
 */
package com.lanvevan.present.dto.shared;

import java.util.List;

public class EventPenDraw extends Event {

	Long endTime;
	List<SequencePen> sequence;
	Integer strokeColor;
	Double strokeWeight;
	
	public Long getEndTime() {
		return endTime;
	}
	
	public void setEndTime(Long endTime) {
		this.endTime = endTime;
	}
	
	public List<SequencePen> getSequence() {
		return sequence;
	}
	
	public void setSequence(List<SequencePen> sequence) {
		this.sequence = sequence;
	}
	
	public Integer getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeColor(Integer strokeColor) {
		this.strokeColor = strokeColor;
	}

	public Double getStrokeWeight() {
		return strokeWeight;
	}

	public void setStrokeWeight(Double strokeWeight) {
		this.strokeWeight = strokeWeight;
	}
}
