/*
 * Resource subtype holding two file name strings, one in mpegFile and one in vorbisFile, beside
 * the inherited id and page id.
 */
package com.lanvevan.present.dto.shared;

public class ResourceVideo extends Resource {

	String mpegFile;
	String vorbisFile;
	
	public String getMpegFile() {
		return mpegFile;
	}
	
	public void setMpegFile(String mpegFile) {
		this.mpegFile = mpegFile;
	}
	
	public String getVorbisFile() {
		return vorbisFile;
	}
	
	public void setVorbisFile(String vorbisFile) {
		this.vorbisFile = vorbisFile;
	}
	
	
	
}
