/*
 * Contract for turning a Recording into JSON text and back, implemented separately for client and
 * server.
 */
package com.lanvevan.present.dto.shared;

public interface Jsonizer {
	public String encodeRecording(Recording resource);
	public Recording decodeRecording(String json);
}
