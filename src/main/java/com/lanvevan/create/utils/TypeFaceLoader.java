package com.lanvevan.create.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads the fonts kept in the assets folder "fonts/". Each font is read once and then served from
 * the cache, because every custom text view asks for it.
 */
public class TypeFaceLoader {

	private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

	public static Typeface getTypeFace(Context context, String fontFile) {
		synchronized (cache) {
			Typeface typeface = cache.get(fontFile);
			if (typeface == null) {
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFile);
				cache.put(fontFile, typeface);
			}
			return typeface;
		}
	}
}
