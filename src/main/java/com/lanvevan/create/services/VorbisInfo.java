/*
 * Holds encoding settings: length, plus mono, 16000 Hz and 0.4 quality defaults.
 */
package com.lanvevan.create.services;

public class VorbisInfo {
	public long length;
	public int channels = 1;
	public int sampleRate = 16000;
	public float quality = 0.4f;
}
