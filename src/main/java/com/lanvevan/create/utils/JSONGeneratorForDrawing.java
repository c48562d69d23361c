package com.lanvevan.create.utils;

import com.lanvevan.create.global.GlobalConstants;
import com.lanvevan.present.dto.server.JsonizerImpl;
import com.lanvevan.present.dto.shared.Jsonizer;
import com.lanvevan.present.dto.shared.Recording;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes the events.json of a recording, the file that ReplayActivity reads back.
 */
public class JSONGeneratorForDrawing {

	/**
	 * Saved (isTemp false): PATH_TO_SAVED_RECS/<recordingId>/JSON/events.json. Temp (isTemp true):
	 * PATH_TO_TEMP/JSON/temp/events.json, for a replay that is not from the home screen; the id is
	 * then not used. An existing file is overwritten.
	 */
	public void generateJSONForDrawing(Recording recording, Integer recordingId, boolean isTemp) {
		Jsonizer jsonizer = new JsonizerImpl();
		String jsonRecording = jsonizer.encodeRecording(recording);

		File JSONDir;
		if (isTemp) {
			JSONDir = new File(GlobalConstants.PATH_TO_TEMP + "/JSON/temp");
		} else {
			JSONDir = new File(GlobalConstants.PATH_TO_SAVED_RECS + "/" + recordingId + "/JSON");
		}
		try {
			if (!JSONDir.exists()) JSONDir.mkdirs();
			FileOutputStream fos = new FileOutputStream(new File(JSONDir, "events.json"));
			try {
				fos.write(jsonRecording.getBytes());
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
