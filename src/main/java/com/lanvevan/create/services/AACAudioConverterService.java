/*
 * Wraps a native AAC encoder from the aac-encoder library. convertToAAC sets up the encoder for
 * mono, 16 kHz, 16-bit input that is written to destPath. It then reads the whole source file into
 * memory and passes it to encode in a single call. Finally it calls uninit, on success and on a
 * caught exception alike.
 */
package com.lanvevan.create.services;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class AACAudioConverterService {
	public static final int BITRATE = 96000;
	public static final int NUM_CHANNELS = 1;
	public static final int SAMPLE_RATE = 16000;
	public static final int BITS_PER_SAMPLE = 16;
	String sourcePath;
	String destPath;
	
	/**
	 * Cleared when the library fails to load, so convertToAAC returns false without calling any
	 * native method.
	 */
	private static boolean isAbleToLoadLibrary = true;
	
	static {
		try
		{
			System.loadLibrary("aac-encoder");
		}
		catch (UnsatisfiedLinkError ue)
		{
			isAbleToLoadLibrary = false;
			ue.printStackTrace();
		}
	}
	
	public AACAudioConverterService(String sourcePath, String destPath){
		this.sourcePath = sourcePath;
		this.destPath = destPath;
	}

	public void initialize()
	{
		// The literal 96000 is the same value as BITRATE.
		init(96000, NUM_CHANNELS, SAMPLE_RATE, BITS_PER_SAMPLE,destPath);
	}

	
	public boolean convertToAAC(){
		boolean success = false;
		if(isAbleToLoadLibrary){
			initialize();
			try
			{
				byte[] rawData;
				rawData = FileUtils.readFileToByteArray(new File(sourcePath));
				encode(rawData);
				success = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				destroy();
				return success;
			}
			destroy();
		}
		return success;
	}

	public void destroy()
	{
		uninit();
	}

	/**
	 * Initialize aac encoder
	 * 
	 * @param bitRate
	 * @param numChannels
	 * @param sampleRate
	 * @param bitsPerSample
	 * @param destPath
	 */
	native public void init(int bitRate, int numChannels, int sampleRate,
			int bitsPerSample, String destPath);

	/**
	 * Encode chunk audio
	 * 
	 * @param rawBytes
	 */
	public native void encode(byte[] rawBytes);

	/**
	 * uninitialize encoder
	 */
	public native void uninit();
	
}
