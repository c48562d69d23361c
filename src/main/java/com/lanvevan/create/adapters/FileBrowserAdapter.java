/*
 * Shows a list of File objects as rows, each with the file name and a folder or file icon. The
 * list is held by reference and can be swapped with `setFiles`.
 */
package com.lanvevan.create.adapters;

import android.content.Context;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevan.create.R;

import java.io.File;
import java.util.List;

public class FileBrowserAdapter extends BaseAdapter {

	private Context context;
	private List<File> files;
	private Messenger messenger;

	public FileBrowserAdapter(List<File> files, Context context, Messenger messenger) {
		super();
		this.files=files;
		this.context = context;
		this.messenger = messenger;
	}

	@Override
	public int getCount() {
		return this.files.size();
	}

	@Override
	public Object getItem(int position) {
		return this.files.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {

		File f = this.files.get(position);

		if (convertView == null) {

			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.file_browser_row, null);

		} 
		// The background is reset on every bind, so a recycled row does not keep an earlier color.
		convertView.setBackgroundColor(this.context.getResources().getColor(R.color.WHITE));

		TextView fileNameTxtView = (TextView)convertView.findViewById(R.id.fileName);
		fileNameTxtView.setText(f.getName());

		ImageView fileIconImgView = (ImageView)convertView.findViewById(R.id.fileIcon);

		// An entry that is neither a directory nor a file gets no icon set, so a recycled row
		// keeps its previous icon.
		if(f.isDirectory()){
			fileIconImgView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.folder_icon));
		}else if(f.isFile()){
			fileIconImgView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.file_picker_icon));
		}

		return convertView;
	}

	public List<File> getFiles() {
		return files;
	}

	/**
	 * This does not call `notifyDataSetChanged`, so the list redraws only when the caller triggers
	 * it.
	 */
	public void setFiles(List<File> files) {
		this.files = files;
	}

}
