/*
 * Lists the three output qualities, each with an id, a lowercase name, an output file name and a
 * pixel height, and derives the width from the aspect ratio. Lookups by id or by case-insensitive
 * name fall back to VQ480 when nothing matches.
 */
package com.lanvevan.create.converter;

public enum VideoQuality {

	VQ480(
			1,
			"vq480",
			"video_480.mp4", 480),

	VQ720(
			2,
			"vq720",
			"video_720.mp4", 720),

	VQ1080(
			3,
			"vq1080",
			"video_1080.mp4", 1080);

	int id;
	String name;
	String fileName;
	private int height = 0;

	VideoQuality(int id, String name, String fileName, int height) {
		this.id = id;
		this.name = name;
		this.fileName = fileName;
		this.height = height;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getFileName() {
		return fileName;
	}
	
	public int getHeight(){
		return height;
	}

	/**
	 * Multiplication comes before division in integer maths, giving exact results: 480*4/3 = 640,
	 * 720*16/9 = 1280, 1080*16/9 = 1920.
	 */
	public int getWidth(){
		if(this.equals(VQ480)){
			return height * 4/3;
		}
		else if(this.equals(VQ720)){
			return height * 16/9;
		}
		else if(this.equals(VQ1080)){
			return height * 16/9;
		}
		else{
			return 0;
		}
	}


	/**
	 * An unknown id such as 0 returns VQ480 rather than null.
	 */
	public static VideoQuality getById(int id) {

		for (VideoQuality v : values()) {
			if (id == v.getId()) {
				return v;
			}
		}

		return VQ480; // by default return 480

	}


	/**
	 * A null name throws NullPointerException; an unknown one returns VQ480.
	 */
	public static VideoQuality getByName(String name) {

		for (VideoQuality v : values()) {
			if (name.equalsIgnoreCase(v.getName())) {
				return v; 
			}
		}

		return VQ480; // by default return 480

	}
}
