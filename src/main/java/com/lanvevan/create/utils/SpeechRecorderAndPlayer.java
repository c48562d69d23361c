package com.lanvevan.create.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.lanvevan.create.global.GlobalConstants;
import com.lanvevan.present.dto.shared.Recording;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Records the speech of a drawing session and plays the speech of a replay.
 *
 * Recording writes 16 kHz mono 16-bit PCM as big-endian shorts to
 * PATH_TO_TEMP/audio/temp/audio.raw, the byte order that WAVAudioConverterService and
 * OGGAudioConverterService read. getElapsedTime() is the clock of the recording: milliseconds
 * recorded, paused spans left out; event times are taken from it. Recording may stop and start
 * again: the clock goes on where it stopped and the audio is added to audio.raw.
 */
public class SpeechRecorderAndPlayer {

	private static final int SAMPLE_RATE = 16000;
	private static final int SAMPLES_PER_MS = SAMPLE_RATE / 1000;
	// Names of the playable audio files of a recording, in the order they are looked for.
	private static final String[] AUDIO_FILES = { "audio.wav", "audio.m4a", "audio.mp3", "audio.ogg" };

	private Recording recording;
	private String audioDir;
	private MediaPlayer speechPlayer;

	private Thread recordingThread;
	private volatile boolean isRecording = false;
	private volatile boolean isPaused = false;
	// Milliseconds recorded before the running part (all of them when not recording).
	private long recorded;
	// Clock of the running part, in System.nanoTime() units.
	private long startTime;
	private long pausedTime;
	private long pauseStartTime;

	public SpeechRecorderAndPlayer(Recording recording) {
		setRecording(recording);
	}

	/**
	 * The clock starts at the recording's duration, so a saved recording opened again goes on
	 * after its end; its audio.raw is then in PATH_TO_TEMP/audio/temp already.
	 */
	public void setRecording(Recording recording) {
		this.recording = recording;
		recorded = recording.getDuration() == null ? 0 : recording.getDuration();
	}

	/**
	 * From the home screen the audio of a saved recording is played; otherwise the one just
	 * recorded in PATH_TO_TEMP.
	 */
	public void setAudioDir(Integer recordingId, boolean isFromHomeScreen) {
		setAudioDir(recordingId, isFromHomeScreen, false);
	}

	/**
	 * An external recording is one downloaded from the server into PATH_TO_REPLAY_EXTERNAL_RECS.
	 */
	public void setAudioDir(Integer recordingId, boolean isFromHomeScreen, boolean isExternalRecording) {
		if (!isFromHomeScreen) {
			audioDir = GlobalConstants.PATH_TO_TEMP + "/audio/temp";
		} else if (isExternalRecording) {
			audioDir = GlobalConstants.PATH_TO_REPLAY_EXTERNAL_RECS + "/" + recordingId + "/audio";
		} else {
			audioDir = GlobalConstants.PATH_TO_SAVED_RECS + "/" + recordingId + "/audio";
		}
	}

	/**
	 * Null until startSpeechPlaying() and again after stopSpeechPlaying().
	 */
	public MediaPlayer getSpeechPlayer() {
		return speechPlayer;
	}

	/**
	 * Creates a new player; one left from an earlier play is released.
	 */
	public void startSpeechPlaying() {
		stopSpeechPlaying();
		speechPlayer = new MediaPlayer();
	}

	/**
	 * Opens the first audio file of the audio dir that exists and prepares the player, so its
	 * duration can be read at once. The audio dir was chosen by setAudioDir.
	 */
	public void prepareSpeechPlayer(boolean isFromHomeScreen) {
		try {
			for (String name : AUDIO_FILES) {
				File audioFile = new File(audioDir, name);
				if (audioFile.exists()) {
					speechPlayer.setDataSource(audioFile.getAbsolutePath());
					break;
				}
			}
			speechPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loopSpeechPlaying(boolean isFromHomeScreen) {
		speechPlayer.start();
	}

	/**
	 * Releases the player and forgets it; does nothing when there is none.
	 */
	public void stopSpeechPlaying() {
		if (speechPlayer != null) {
			speechPlayer.release();
			speechPlayer = null;
		}
	}

	/**
	 * Starts a part of the recording: the clock goes on from what was recorded, and the audio is
	 * added to audio.raw.
	 */
	public void startSpeechRecording() {
		File dir = new File(GlobalConstants.PATH_TO_TEMP + "/audio/temp");
		if (!dir.exists()) dir.mkdirs();
		final File rawFile = new File(dir, "audio.raw");
		final long recordedBefore = recorded;

		synchronized (this) {
			startTime = System.nanoTime();
			pausedTime = 0;
			isPaused = false;
			isRecording = true;
		}

		recordingThread = new Thread(new Runnable() {
			public void run() {
				writeAudioDataToFile(rawFile, recordedBefore);
			}
		}, "SpeechRecorder");
		recordingThread.start();
	}

	public synchronized void pauseSpeechRecording() {
		if (isRecording && !isPaused) {
			pauseStartTime = System.nanoTime();
			isPaused = true;
		}
	}

	public synchronized void resumeSpeechRecording() {
		if (isRecording && isPaused) {
			pausedTime += System.nanoTime() - pauseStartTime;
			isPaused = false;
		}
	}

	/**
	 * Ends the part and waits until audio.raw is written. getElapsedTime() then keeps returning
	 * the length of the recording.
	 */
	public void stopSpeechRecording() {
		synchronized (this) {
			if (!isRecording) return;
			recorded = getElapsedTime();
			isRecording = false;
		}
		try {
			recordingThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		recordingThread = null;
	}

	/**
	 * True from startSpeechRecording() to stopSpeechRecording(), paused or not.
	 */
	public boolean isRecording() {
		return isRecording;
	}

	/**
	 * Milliseconds recorded so far, frozen while paused and while not recording.
	 */
	public synchronized long getElapsedTime() {
		if (!isRecording) return recorded;
		long now = isPaused ? pauseStartTime : System.nanoTime();
		return recorded + (now - startTime - pausedTime) / 1000000;
	}

	/**
	 * Runs on the recording thread, which alone uses the AudioRecord. It reads no more samples
	 * than the clock has reached (16 a millisecond), so the file follows the clock even where a
	 * read returns at once. The part started with recordedBefore milliseconds on the clock.
	 */
	private void writeAudioDataToFile(File rawFile, long recordedBefore) {
		int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// The recorder holds a few reads, so a late turn of the loop loses nothing.
		AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 4);
		short[] samples = new short[bufferSize / 2];
		// ByteBuffer is big-endian unless told otherwise.
		ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2);
		// the samples of the parts before count as written
		long samplesWritten = recordedBefore * SAMPLES_PER_MS;
		boolean capturing = false;
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(rawFile, true));
			while (isRecording) {
				if (isPaused) {
					if (capturing) {
						audioRecord.stop();
						capturing = false;
					}
					Thread.sleep(10);
					continue;
				}
				if (!capturing) {
					audioRecord.startRecording();
					capturing = true;
				}
				long due = getElapsedTime() * SAMPLES_PER_MS - samplesWritten;
				if (due <= 0) {
					Thread.sleep(10);
					continue;
				}
				int read = audioRecord.read(samples, 0, (int) Math.min(samples.length, due));
				if (read > 0) {
					bytes.clear();
					bytes.asShortBuffer().put(samples, 0, read);
					out.write(bytes.array(), 0, read * 2);
					samplesWritten += read;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (capturing) audioRecord.stop();
			audioRecord.release();
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
