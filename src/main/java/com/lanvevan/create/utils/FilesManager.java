package com.lanvevan.create.utils;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies and deletes the files of recordings.
 */
public class FilesManager {

	/**
	 * Copies the file at sourcePath to destinationPath. With append the bytes are added at the end of
	 * an existing destination file, otherwise that file is replaced. A missing source copies nothing.
	 * Returns false when the source was found but not copied whole.
	 */
	public boolean copyFiles(String sourcePath, String destinationPath, boolean append) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(sourcePath);
			out = new FileOutputStream(destinationPath, append);
			byte[] buffer = new byte[8192];
			int length;
			while ((length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return in == null;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Deletes the folder parentDir/dirName with everything in it.
	 */
	public static void deleteRecordingDir(String parentDir, String dirName) {
		FileUtils.deleteQuietly(new File(parentDir + "/" + dirName));
	}
}
