/*
 * Declares the Recording encoder-decoder that GWT.create generates for the client JsonizerImpl.
 */
package com.lanvevan.present.dto.client;

import com.lanvevan.present.dto.shared.Recording;

import org.fusesource.restygwt.client.JsonEncoderDecoder;

public interface RecordingCodec extends JsonEncoderDecoder<Recording>{
	
}
