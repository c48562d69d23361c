/*
 * Like EventPenDraw but with no stroke colour: a list of pen sequence entries, a stroke weight and
 * an end time.
 */
package com.lanvevan.present.dto.shared;

import java.util.List;

public class EventPenErase extends Event {
	
	List<SequencePen> sequence;
	Double strokeWeight;
	Long endTime;

	public List<SequencePen> getSequence() {
		return sequence;
	}

	public void setSequence(List<SequencePen> sequence) {
		this.sequence = sequence;
	}

	public Double getStrokeWeight() {
		return strokeWeight;
	}

	public void setStrokeWeight(Double strokeWeight) {
		this.strokeWeight = strokeWeight;
	}

	public Long getEndTime() {
		return endTime;
	}

	public void setEndTime(Long endTime) {
		this.endTime = endTime;
	}
	

}
