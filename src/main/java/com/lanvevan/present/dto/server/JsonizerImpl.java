/*
 * Converts a Recording to and from JSON text on the server with Gson, which is built once on first
 * use and shared through a static field. The two registered adapters write and read a "type"
 * property, so abstract Event and Resource values come back as their concrete classes.
 */
package com.lanvevan.present.dto.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanvevan.present.dto.shared.Event;
import com.lanvevan.present.dto.shared.Jsonizer;
import com.lanvevan.present.dto.shared.Recording;
import com.lanvevan.present.dto.shared.Resource;

public class JsonizerImpl implements Jsonizer {

	private static Gson gson;
	
	@Override
	public String encodeRecording(Recording resource) {
		String json = getGson().toJson(resource,Recording.class);
		return json;
	}
	
	@Override
	public Recording decodeRecording(String json) {
		Recording r = getGson().fromJson(json, Recording.class);
		return r;
	}
	
	public Gson getGson(){
		if (gson==null) {
			EventTypeAdapter dtoAdapter = new EventTypeAdapter();
			ResourceTypeAdapter resAdapter = new ResourceTypeAdapter();
			GsonBuilder builder = new GsonBuilder();
	        builder.registerTypeAdapter(Event.class, dtoAdapter);
	        builder.registerTypeAdapter(Resource.class, resAdapter);
	        gson = builder.create();
		}
		return gson;
	}

}
