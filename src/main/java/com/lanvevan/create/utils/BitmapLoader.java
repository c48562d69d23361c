package com.lanvevan.create.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanvevan.create.pojo.Dimension;

import java.io.File;

/**
 * Loads posters and other images from files at about the size they are shown at.
 */
public class BitmapLoader {

	/**
	 * Decodes the image at path, subsampled so that neither side falls much below
	 * thumbnailWidth x thumbnailHeight, then scales it down, keeping its ratio, when it is still
	 * wider than maxWidth. Returns null when the file is missing or cannot be decoded.
	 */
	public static Bitmap scaleImageToThumbnailSize(String path, int thumbnailWidth, int thumbnailHeight,
			int maxWidth) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int reduceFactor = 1;
		if (options.outHeight > thumbnailHeight || options.outWidth > thumbnailWidth) {
			final int hr = Math.round((float) options.outHeight / (float) thumbnailHeight);
			final int wr = Math.round((float) options.outWidth / (float) thumbnailWidth);
			reduceFactor = hr < wr ? hr : wr;
		}

		options.inSampleSize = reduceFactor;
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);

		if (bitmap != null && bitmap.getWidth() > maxWidth) {
			int height = (int) (1.0 * bitmap.getHeight() * maxWidth / bitmap.getWidth());
			bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, height, true);
		}
		return bitmap;
	}

	/**
	 * Reads the width and height of the image in imageFile without decoding its pixels. Returns
	 * null when the file is missing or is not an image.
	 */
	public static Dimension getDimensionsOfBitmapOfImageResource(File imageFile) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		return new Dimension(options.outWidth, options.outHeight);
	}
}
