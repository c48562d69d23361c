/*
 * Resource subtype adding only a file name string.
 */
package com.lanvevan.present.dto.shared;

public class ResourceImage extends Resource {

	String filename;
	
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	};
	
}
