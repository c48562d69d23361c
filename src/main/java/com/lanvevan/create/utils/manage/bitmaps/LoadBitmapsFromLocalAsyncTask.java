/*
 * Loads a record's poster as a thumbnail on a background thread, reusing a shared LruCache keyed
 * by record id, and shows it in an ImageView on the main thread. The view is held weakly and is
 * updated only if its tag still equals checkId, so a view since reused for another record keeps
 * its image.
 */
package com.lanvevan.create.utils.manage.bitmaps;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import com.lanvevan.create.R;
import com.lanvevan.create.utils.BitmapLoader;
import com.lanvevan.create.utils.CommonUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public class LoadBitmapsFromLocalAsyncTask extends AsyncTask<Object, Integer, Bitmap>{

	private final WeakReference<ImageView> imageViewReference;
	private Integer checkId;
	private LruCache<String, Bitmap> bitmapsOfRecThumbnailsCache;
	private Integer thumbnailWidth = 400;
	private Integer thumbnailHeight = 200;

	private Context context;

	public LoadBitmapsFromLocalAsyncTask(Context context, ImageView imageView, Integer checkId) {
		super();
		this.context = context;
		imageViewReference = new WeakReference<ImageView>(imageView);
		this.checkId = checkId;
		bitmapsOfRecThumbnailsCache = CommonUtils.getBitmapLruCache(context);
	}

	@Override
	protected Bitmap doInBackground(Object... params) {
		// Arguments must be, in order, the record id as Integer, the path as String, then width
		// and height as Integer, or the casts fail.
		Integer recId = (Integer)params[0];
		String pathToRecPosterImage = (String)params[1];
		thumbnailWidth = (Integer)params[2];
		thumbnailHeight = (Integer)params[3];

		Bitmap bmp = bitmapsOfRecThumbnailsCache.get(recId.toString());
		if (bmp == null && (new File(pathToRecPosterImage).exists())) {
			bmp = BitmapLoader.scaleImageToThumbnailSize(pathToRecPosterImage, thumbnailWidth, thumbnailHeight,
					thumbnailWidth);
			// The cache is checked again before put, so a bitmap that another task stored for this
			// id during scaling is kept.
			if (bmp != null && bitmapsOfRecThumbnailsCache.get(recId.toString()) == null) {
				bitmapsOfRecThumbnailsCache.put(recId.toString(), bmp);
			}
		}

		return bmp;
	}


	@Override
	protected void onPostExecute(Bitmap bmp) {
		if (imageViewReference != null ) {
			final ImageView recThumbnailImageView = imageViewReference.get();
			if (recThumbnailImageView != null) {
				// For example, tag 7 with checkId 7 shows the result, while a tag since changed to
				// 8 leaves the view alone.
				if (recThumbnailImageView.getTag().equals(checkId)) {			
					if (bmp != null) {
						recThumbnailImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						recThumbnailImageView.setImageBitmap(bmp);
					} else {
						recThumbnailImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
						recThumbnailImageView.setImageDrawable(context.getResources()
								.getDrawable(R.drawable.icon_no_rec_thumbnail));
					}
				}
			}
		}
	}
}
