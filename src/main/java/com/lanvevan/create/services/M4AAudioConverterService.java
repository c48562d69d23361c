/*
 * Reads raw AAC frames from the source file as the single track of an mp4parser Movie, builds the
 * container in memory and writes it to the destination through the file's channel.
 */
package com.lanvevan.create.services;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;

import org.apache.commons.io.IOUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Wraps a raw AAC audio file into an M4A container.
 */
public class M4AAudioConverterService {

	String sourcePath;
	String destPath;

	public M4AAudioConverterService(String sourcePath, String destPath) {
		this.sourcePath = sourcePath;
		this.destPath = destPath;
	}

	/**
	 * Returns true when the conversion succeeded and false when reading or writing fails.
	 */
	public boolean convertToM4A() {

		// Creating MP4 File
		FileDataSourceImpl dataSource = null;
		try {
			Movie movie = new Movie();
			dataSource = new FileDataSourceImpl(this.sourcePath);
			Track track = new AACTrackImpl(dataSource);
			movie.addTrack(track);
			Container out = new DefaultMp4Builder().build(movie);
			// The inner finally closes the output even when writing the container fails.
			FileOutputStream fos = new FileOutputStream(this.destPath);
			try {
				out.writeContainer(fos.getChannel());
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// FileNotFoundException is caught before its parent IOException; both print the trace
			// and return false.
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Closes the source on every path, including failed reads; closeQuietly accepts a
			// null.
			IOUtils.closeQuietly(dataSource);
		}

		return true;
	}

}
