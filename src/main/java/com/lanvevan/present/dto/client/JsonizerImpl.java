/*
 * Converts a Recording to and from JSON text in GWT client code through a RestyGWT codec. getCodec
 * creates the codec with GWT.create on first use and keeps it in a static field shared by all
 * instances.
 */
package com.lanvevan.present.dto.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONValue;
import com.lanvevan.present.dto.shared.Jsonizer;
import com.lanvevan.present.dto.shared.Recording;

public class JsonizerImpl implements Jsonizer {

	private static RecordingCodec codec;
	
	@Override
	public String encodeRecording(Recording resource) {
		String json = getCodec().encode(resource).toString();
		return json;
	}
	
	@Override
	public Recording decodeRecording(String json) {
		JSONValue value = JSONParser.parseStrict(json);
		Recording recording = getCodec().decode(value);
		return recording;
	}

	public RecordingCodec getCodec() {
		if (codec==null) {
			codec = GWT.create(RecordingCodec.class);
		}
		return codec;
	}

}
