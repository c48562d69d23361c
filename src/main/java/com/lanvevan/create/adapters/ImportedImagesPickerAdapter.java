/*
 * Feeds a grid of thumbnails for images stored under `pathToRec` plus "/resources/temp/", named by
 * each ResourceImage's filename. Each `getView` call decodes its file: first only the bounds, then
 * a downsampled bitmap, which is finally scaled to exactly 200x125.
 */
package com.lanvevan.create.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanvevan.present.dto.shared.ResourceImage;

import java.util.ArrayList;
import java.util.List;

public class ImportedImagesPickerAdapter extends BaseAdapter {

	/**
	 * The thumbnail size drives the sample-size choice, the final scaling and the cell's layout
	 * size.
	 */
	public static final int thumbnailWidth = 200;
	public static final int thumbnailHeight = 125;
	
	private Context context;
	private String pathToRec;
	private List<ResourceImage> importedImagesList;
	private Resources res;
	
	public ImportedImagesPickerAdapter(Context context, String pathToRec) {
		super();
		this.context = context;
		this.pathToRec = pathToRec;
		this.res = context.getResources();
		this.importedImagesList = new ArrayList<ResourceImage>();
	}

	@Override
	public int getCount() {
		return this.importedImagesList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.importedImagesList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A new ImageView is built on every call. The image is decoded at a reduced sample
		// size, then scaled to exactly 200x125.
		ImageView imageView = new ImageView(this.context);
		Bitmap imgBitmp = scaleImageToThumbnailSize(this.importedImagesList.get(position));
		// `decodeFile` yields null for a file it cannot decode, and the cell is then left without
		// an image.
		if (imgBitmp != null) {
			imgBitmp = Bitmap.createScaledBitmap(imgBitmp, thumbnailWidth, thumbnailHeight, true);
		}
		imageView.setImageBitmap(imgBitmp);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setLayoutParams(new AbsListView.LayoutParams(thumbnailWidth, thumbnailHeight));
		
		return imageView;
	}

	 private Bitmap scaleImageToThumbnailSize(ResourceImage ri){
		 BitmapFactory.Options options = new BitmapFactory.Options();
		 // With `inJustDecodeBounds` set, this pass fills in only `outWidth` and `outHeight` and
		 // returns no pixels.
		 options.inJustDecodeBounds = true;
		 Bitmap bitmap = BitmapFactory.decodeFile(this.pathToRec+"/resources/temp/"+ri.getFilename(), options);
		  
		 int reduceFactor = 1;
		 // Example: 1600x1000 gives hr = round(1000/125) = 8 and wr = round(1600/200) = 8, so the
		 // factor is 8. 1000x250 gives hr 2 and wr 5; the smaller one, 2, decodes at 500x125.
		 // 250x50 gives hr 0, and BitmapFactory treats a sample size of 0 like 1.
		 if(options.outHeight > thumbnailHeight || options.outWidth > thumbnailWidth){
			 final int hr = Math.round((float)options.outHeight / (float)thumbnailHeight);
			 final int wr = Math.round((float)options.outWidth / (float)thumbnailWidth);
			 reduceFactor = hr < wr ? hr : wr;
		 }
		 
		 options.inSampleSize = reduceFactor;
		 // The second pass decodes the real pixels at the chosen sample size.
		 options.inJustDecodeBounds = false;
		 bitmap = BitmapFactory.decodeFile(this.pathToRec+"/resources/temp/"+ri.getFilename(), options);
		 
		 return bitmap;
		 
	 }

	public List<ResourceImage> getImportedImagesList() {
		return importedImagesList;
	}

	/**
	 * The list is stored by reference and no redraw is triggered.
	 */
	public void setImportedImagesList(List<ResourceImage> importedImagesList) {
		this.importedImagesList = importedImagesList;
	}

	public String getPathToRec() {
		return pathToRec;
	}

	public void setPathToRec(String pathToRec) {
		this.pathToRec = pathToRec;
	}
	
	
}
