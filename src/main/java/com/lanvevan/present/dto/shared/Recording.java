package com.lanvevan.present.dto.shared;

import java.util.ArrayList;
import java.util.List;

/**
 * The events document of one recording. Times are in ms from the start of the audio, sizes in
 * pixels of the board it was recorded on. A new instance starts with empty lists.
 */
public class Recording {
	String title;
	Integer width;
	Integer height;
	Long duration;
	List<Event> events;
	List<Resource> resources;
	
	public Recording() {
		events = new ArrayList<Event>();
		resources = new ArrayList<Resource>();
	}
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public Integer getWidth() {
		return width;
	}
	public void setWidth(Integer width) {
		this.width = width;
	}
	public Integer getHeight() {
		return height;
	}
	public void setHeight(Integer height) {
		this.height = height;
	}
	public Long getDuration() {
		return duration;
	}
	public void setDuration(Long duration) {
		this.duration = duration;
	}
	public List<Event> getEvents() {
		return events;
	}
	public void setEvents(List<Event> events) {
		this.events = events;
	}
	public List<Resource> getResources() {
		return resources;
	}
	public void setResources(List<Resource> resources) {
		this.resources = resources;
	}
}
