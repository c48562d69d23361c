/*
 * Saves a recording in the background and reports the outcome through a Messenger. The task fills
 * the metadata from the recording and the default shared preferences, then stores it through the
 * database handler. Next it builds a folder tree named by the returned metadata's id and moves the
 * audio, page snapshot and resource temp folders into it. It then copies their files into the
 * saved folders and generates the drawing JSON. When the task ends, onPostExecute runs on the UI
 * thread and sends one message carrying the metadata and the success flag.
 */
package com.lanvevan.create.services;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.dto.RecordingVisibility;
import com.lanvevan.create.global.GlobalConstants;
import com.lanvevan.create.utils.FilesManager;
import com.lanvevan.create.utils.JSONGeneratorForDrawing;
import com.lanvevan.create.utils.RecordingsDatabaseHandler;
import com.lanvevan.present.dto.shared.Recording;

import java.io.File;

public class SaveRecordingService extends AsyncTask<Object, Integer, Boolean> {

	private Recording recording;
	private RecordingMeta recordingMeta;
	private Messenger saveMessenger;
	private Context context;
	private RecordingsDatabaseHandler recordingsDatabaseHandler;
	private JSONGeneratorForDrawing jsonGeneratorForDrawing;
	private FilesManager filesManager;
	/**
	 * Stays false when no recording is given, so the reply then carries arg1 0.
	 */
	private Boolean saved = false;
	/**
	 * Starts true and is ANDed with the result of every copy, so one failed copy keeps it false
	 * for the rest of the task.
	 */
	private boolean allFilesCopied = true;
	private File dirForThisRecording = null;
	private File audioDirForThisRecording = null;
	private File JSONDirForThisRecording = null;
	private File pageSnapShotsDirForThisRecording = null;
	private File tempPageSnapShotsDirForThisRecording = null;
	private File resourcesDirForThisRecording = null;
	private File tempResourcesDirForThisRecording = null;
	private File tempAudioDirForThisRecording = null;

	public SaveRecordingService(Context context) {
		this.context = context;
		recordingsDatabaseHandler = new RecordingsDatabaseHandler(context);
		filesManager = new FilesManager();
	}

	@Override
	protected Boolean doInBackground(Object... objectParams) {

		// The execute arguments are positional: Recording, Messenger, RecordingMeta; any other
		// order fails these casts.
		recording = (Recording) objectParams[0];
		saveMessenger = (Messenger) objectParams[1];
		recordingMeta = (RecordingMeta) objectParams[2];

		if (recording != null) {

			// Must run before prepareFolders, because the folder name uses the id on the metadata
			// that the database handler returns.
			saveRecordingToDb();

			prepareFolders();
			manageAudioFiles();
			managePageSnapshotsFiles();
			manageResourceFiles();
			manageJSONFiles();

			// A file copy that stopped partway makes the reply report a failed save.
			saved = allFilesCopied;
		}

		return saved;
	}

	private void prepareFolders() {
		// With an id of 7, this builds PATH_TO_SAVED_RECS/7 with audio, audio/temp, JSON,
		// pagesSnapshots, pagesSnapshots/temp, resources and resources/temp; mkdirs also creates
		// any missing parents.
		dirForThisRecording = new File(
				GlobalConstants.PATH_TO_SAVED_RECS + "/" + recordingMeta.getId());
		if (!dirForThisRecording.exists()) dirForThisRecording.mkdirs();

		audioDirForThisRecording = new File(
				dirForThisRecording.getAbsolutePath() + "/audio");
		if (!audioDirForThisRecording.exists()) audioDirForThisRecording
				.mkdirs();

		tempAudioDirForThisRecording = new File(
				audioDirForThisRecording.getAbsolutePath() + "/temp");
		if (!tempAudioDirForThisRecording.exists()) tempAudioDirForThisRecording
				.mkdirs();

		JSONDirForThisRecording = new File(
				dirForThisRecording.getAbsolutePath() + "/JSON");
		if (!JSONDirForThisRecording.exists()) JSONDirForThisRecording.mkdirs();

		pageSnapShotsDirForThisRecording = new File(
				dirForThisRecording.getAbsolutePath() + "/pagesSnapshots");
		if (!pageSnapShotsDirForThisRecording.exists()) pageSnapShotsDirForThisRecording
				.mkdirs();

		tempPageSnapShotsDirForThisRecording = new File(
				pageSnapShotsDirForThisRecording.getAbsolutePath() + "/temp");
		if (!tempPageSnapShotsDirForThisRecording.exists()) tempPageSnapShotsDirForThisRecording
				.mkdirs();

		resourcesDirForThisRecording = new File(
				dirForThisRecording.getAbsolutePath() + "/resources");
		if (!resourcesDirForThisRecording.exists()) resourcesDirForThisRecording
				.mkdirs();

		tempResourcesDirForThisRecording = new File(
				resourcesDirForThisRecording.getAbsolutePath() + "/temp");
		if (!tempResourcesDirForThisRecording.exists()) tempResourcesDirForThisRecording
				.mkdirs();

	}

	private void manageAudioFiles() {
		File tempDirectoryForAudioFiles = new File(GlobalConstants.PATH_TO_TEMP
				+ "/audio/temp");

		// Clear files from the temp dir
		
		if(tempDirectoryForAudioFiles.exists() && tempDirectoryForAudioFiles.isDirectory()) {
			// The session's temp audio folder is renamed to this recording's audio/temp. The
			// source and its parent temp audio folder are then deleted, and that delete only takes
			// effect on empty folders.
			tempDirectoryForAudioFiles.renameTo(tempAudioDirForThisRecording);
			tempDirectoryForAudioFiles.delete();
			new File(GlobalConstants.PATH_TO_TEMP + "/audio").delete();
		}
		
		// Both audio.raw and audio.wav are expected under audio/temp and are copied by the same
		// name into audio.
		String tempPath = tempAudioDirForThisRecording.getAbsolutePath() + "/"
				+ "audio.raw";
		String savedPath = audioDirForThisRecording.getAbsolutePath() + "/"
				+ "audio.raw";

		allFilesCopied &= filesManager.copyFiles(tempPath, savedPath, false);

		tempPath = tempAudioDirForThisRecording.getAbsolutePath() + "/"
				+ "audio.wav";
		savedPath = audioDirForThisRecording.getAbsolutePath() + "/"
				+ "audio.wav";

		allFilesCopied &= filesManager.copyFiles(tempPath, savedPath, false);
	}

	private void managePageSnapshotsFiles() {

		File tempDirectoryForPageSnapshotsFiles = new File(
				GlobalConstants.PATH_TO_TEMP + "/pagesSnapshots/temp");

		// Clear files from the temp dir
		
		if(tempDirectoryForPageSnapshotsFiles.exists() && tempDirectoryForPageSnapshotsFiles.isDirectory()) 
		{
			tempDirectoryForPageSnapshotsFiles
			.renameTo(tempPageSnapShotsDirForThisRecording);
			tempDirectoryForPageSnapshotsFiles.delete();
		}

		// Lists everything in the recording's snapshot temp folder after the move, including files
		// left there by an earlier save with the same id.
		File[] filesInTempDir = tempPageSnapShotsDirForThisRecording
				.listFiles();

		for (File file : filesInTempDir) {
			String tempPath = file.getAbsolutePath();
			String savedPath = pageSnapShotsDirForThisRecording
					.getAbsolutePath() + "/" + file.getName();

			// Each entry keeps its file name under pagesSnapshots, and every copy result is folded
			// into allFilesCopied.
			allFilesCopied &= filesManager.copyFiles(tempPath, savedPath, false);
		}
	}

	private void manageResourceFiles() {
		File tempDirectoryForResourceFiles = new File(
				GlobalConstants.PATH_TO_TEMP + "/resources/temp");

		// Clear files from the temp dir
		
		if (tempDirectoryForResourceFiles.exists() && tempDirectoryForResourceFiles.isDirectory()) 
		{
			tempDirectoryForResourceFiles
				.renameTo(tempResourcesDirForThisRecording);
			tempDirectoryForResourceFiles.delete();
		}

		// Works the same way as the snapshot step, moving the session's resources/temp folder and
		// then copying each entry by name into resources.
		File[] filesInTempDir = tempResourcesDirForThisRecording.listFiles();

		for (File file : filesInTempDir) {
			String tempPath = file.getAbsolutePath();
			String savedPath = resourcesDirForThisRecording.getAbsolutePath()
					+ "/" + file.getName();

			allFilesCopied &= filesManager.copyFiles(tempPath, savedPath, false);
		}
	}

	private void manageJSONFiles() {
		// Created lazily once per task, and only manageJSONFiles uses it.
		if (jsonGeneratorForDrawing == null)
			jsonGeneratorForDrawing = new JSONGeneratorForDrawing();

		// The generator returns nothing here, so JSON output has no effect on the saved flag.
		jsonGeneratorForDrawing.generateJSONForDrawing(recording,
				recordingMeta.getId(), false);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		// Runs on the UI thread after doInBackground, so the reply is sent only once all file work
		// is done.
		whatToDoNext();
	}

	private void saveRecordingToDb() {
		// Uses fixed values for the description, the published flag (1) and the UNLISTED
		// visibility. The user fields come from the default shared preferences: the id falls back
		// to 0 and the names and email to null.
		recordingMeta.setTitle(recording.getTitle());
		recordingMeta.setDescription("No description");
		recordingMeta.setDuration(recording.getDuration());
		recordingMeta.setWidth(recording.getWidth());
		recordingMeta.setHeight(recording.getHeight());
		recordingMeta.setIsPublished(1);
		recordingMeta.setVisibility(RecordingVisibility.UNLISTED);
		recordingMeta.setUserId(PreferenceManager.getDefaultSharedPreferences(
				context.getApplicationContext()).getInt("id", 0));
		recordingMeta.setUserFirstName(PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext())
				.getString("firstName", null));
		recordingMeta.setUserLastName(PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext())
				.getString("lastName", null));
		recordingMeta.setUserEmail(PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext())
				.getString("email", null));

		// The returned metadata replaces the field, and it is this object that names the folders
		// and goes back in the reply.
		recordingMeta = recordingsDatabaseHandler.saveRecording(recordingMeta);

		// The database is closed straight after the one save, because the handler is not used
		// again in this task.
		recordingsDatabaseHandler.closeDatabase();
	}

	private void whatToDoNext() {

		Message msg = Message.obtain();
		// save recording completed
		msg.what = 1;
		msg.obj = recordingMeta;
		// arg1 is 1 only when the recording was present and every copy succeeded, and 0 otherwise.
		msg.arg1 = (saved == false ? 0 : 1);

		try {
			saveMessenger.send(msg);
		} catch (RemoteException e) {
			// A failed send is only printed, so the caller then gets no reply.
			e.printStackTrace();
		}
	}
}
