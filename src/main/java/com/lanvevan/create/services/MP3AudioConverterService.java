/*
 * Encodes an audio file to MP3 through the native mp3lame library, which is loaded when the class
 * is first used. convertToMP3 initializes the encoder with the fixed constants, encodes sourcePath
 * into destPath and then releases the encoder.
 */
package com.lanvevan.create.services;

public class MP3AudioConverterService {

	static {
		System.loadLibrary("mp3lame");
	}

	public static final int NUM_CHANNELS = 1;
	public static final int SAMPLE_RATE = 16000;
	public static final int BITRATE = 48;
	public static final int MODE = 1;
	public static final int QUALITY = 2;

	String sourcePath;
	String destPath;

	public MP3AudioConverterService(String sourcePath, String destPath) {
		this.sourcePath = sourcePath;
		this.destPath = destPath;
	}

	public void initialize() {
		this.initEncoder(MODE, SAMPLE_RATE, BITRATE, NUM_CHANNELS, QUALITY);
	}

	public boolean convertToMP3() {
		initialize();
		int status = this.encodeFile(this.sourcePath, this.destPath);
		this.destroy();
		// The native encoder reports success as status 0; any other value becomes false.
		if (status == 0)
			return true;
		else
			return false;
	}

	public void destroy() {
		destroyEncoder();
	}

	private native void destroyEncoder();

	private native void initEncoder(int numChannels, int sampleRate, int bitRate, int mode, int quality);

	private native int encodeFile(String sourcePath, String targetPath);
	
	private native int encodeFileNew(String sourcePath, String targetPath);

}
