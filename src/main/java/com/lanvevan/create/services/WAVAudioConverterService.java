package com.lanvevan.create.services;

import android.app.IntentService;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Converts a raw 16-bit mono 16000 Hz PCM file to WAV. IntentService handles one intent at a time
 * on a worker thread.
 */
public class WAVAudioConverterService extends IntentService {

	private int bufferSize = 0;
	private boolean conversionFailed = false;
	private static final int RECORDER_BPP = 16; 

	public WAVAudioConverterService() {
		super("WAVAudioConverterService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Messenger mp3ConvertMessenger = (Messenger) intent.getExtras().get("WAV_CONVERT_MESSENGER");
		
		String sourcePath = intent.getStringExtra("sourceFilePath");
		String destPath = intent.getStringExtra("destFilePath");
		
		bufferSize = AudioRecord.getMinBufferSize(16000, RECORDER_BPP, AudioFormat.ENCODING_PCM_16BIT);
		
		// rawToWave catches its own exceptions, so the reply below is sent after every attempt,
		// with obj false when any step of the conversion failed.
		conversionFailed = false;
		rawToWave(new File(sourcePath), new File(destPath));

		// send this to the client that a convertion has been completed
		boolean isConverted = !conversionFailed;
				
		Message msg = Message.obtain();
		// WAV conversion completed
		msg.what = 6;
		msg.obj = isConverted;

		try {
			mp3ConvertMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private void rawToWave(final File rawFile, final File waveFile) {

		byte[] rawData;
		DataInputStream input = null;
		DataOutputStream output = null;
		try {
			output = new DataOutputStream(new FileOutputStream(waveFile));
			// WAVE header
			writeString(output, "RIFF"); // chunk id
			// 36 counts the header bytes after this field: 4 for "WAVE", 8 + 16 for the fmt chunk,
			// 8 for the data chunk header. Sizes are 32-bit, so lengths are cast to int.
			writeInt(output, 36 + (int) rawFile.length()); // chunk size
			writeString(output, "WAVE"); // format
			writeString(output, "fmt "); // subchunk 1 id
			writeInt(output, 16); // subchunk 1 size
			writeShort(output, (short) 1); // audio format (1 = PCM)
			writeShort(output, (short) 1); // number of channels
			writeInt(output, 16000); // sample rate
			// 16000 samples a second times 1 channel times 2 bytes gives 32000. Block align is 1
			// channel times 2 bytes.
			writeInt(output, 32000); // byte rate
			writeShort(output, (short) 2); // block align
			writeShort(output, (short) 16); // bits per sample
			writeString(output, "data"); // subchunk 2 id
			writeInt(output, (int) rawFile.length()); // subchunk 2 size
			// Audio data (read as little endian shorts, written big endian)
			
			// Allocate only 4 MB for each run
			int fourMB = 4 * 1024 * 1024;
			int index = 1;
			boolean stopAfterNextSet = false;
    		
			try {
				input = new DataInputStream(new FileInputStream(rawFile));
				
				while (true) { 
					
					// Reads in 4 MB chunks, and the last chunk shrinks to what is left: a 10 MB
					// file reads 4, 4, then 2 MB. An exact multiple ends with a zero-length chunk,
					// and an empty file writes no data.
					int remainingBytes = (int)(rawFile.length() - (index * fourMB));
					
					if(remainingBytes < 0) {
						stopAfterNextSet = true;
						
						fourMB = fourMB - Math.abs(remainingBytes);
					}
					
					rawData = new byte[fourMB];
					
					input.read(rawData);
					
					short[] shorts = new short[rawData.length / 2];
					
					// to turn bytes to shorts as either big endian or little endian.
	        		ByteBuffer.wrap(rawData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
	    		
	        		ByteBuffer bytes = ByteBuffer.allocate(shorts.length * 2);
	        		
	        		for (short s : shorts) {
	        			bytes.putShort(s);
	        		}
	        		 
	        		output.write(bytes.array());
					
					if(stopAfterNextSet) break;
					
					index++;
				} 
      		}

			catch (Exception e) {
				conversionFailed = true;
				e.printStackTrace();
			}
			
			finally {
				if (input != null) {     
					try {        
						input.close();      
					}
					catch (IOException e) {
						e.printStackTrace();
					}    
				}
			}
			
		} catch (Exception e) {
			conversionFailed = true;
			e.printStackTrace();
		}
		
		finally {
			if (output != null) {
				try {
					output.close();
				}
				catch (IOException e) {
					conversionFailed = true;
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * output.write keeps only the low byte, so this writes little-endian: 32000 (0x7D00) becomes
	 * 00 7D 00 00.
	 */
	private void writeInt(final DataOutputStream output, final int value) throws IOException {
		output.write(value >> 0);
		output.write(value >> 8);
		output.write(value >> 16);
		output.write(value >> 24);
	}

	private void writeShort(final DataOutputStream output, final short value) throws IOException {
		output.write(value >> 0);
		output.write(value >> 8);
	}

	/**
	 * Writes the low byte of each char, so only single-byte ASCII IDs come out as written.
	 */
	private void writeString(final DataOutputStream output, final String value) throws IOException {
		for (int i = 0; i < value.length(); i++) {   
			output.write(value.charAt(i));    
		}  
	}
}
