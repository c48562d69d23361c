/*
 * Builds a progress AlertDialog whose content is the custom_progress_dialog layout, with the title
 * section hidden until a non-blank title is given. The static show method sets the title and
 * message, creates and shows the dialog, and returns it so the caller can dismiss it.
 */
package com.lanvevan.create.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanvevan.create.R;

public class CustomProgressDialog extends AlertDialog.Builder{
	LayoutInflater inflater = null;
	
	View customDialog;
	View titleLayout;
	TextView msgText;
	
	public CustomProgressDialog(Context context) {
		super(context);
		initializeEverything(context);
	}
	private void initializeEverything(Context context) {
		inflater = LayoutInflater.from(context);
		customDialog = inflater.inflate(R.layout.custom_progress_dialog, null);

		titleLayout = customDialog.findViewById(R.id.customProgressDialogTitleLayout);
		msgText = (TextView) customDialog.findViewById(R.id.customProgressMessage);
		
		titleLayout.setVisibility(View.GONE);
	}
	
	public AlertDialog.Builder setMessage(CharSequence message) {
		// A null or blank message, such as "  ", is ignored. The message view keeps whatever
		// visibility and text the layout defines.
		if(message!=null && !message.toString().trim().isEmpty()){
			msgText.setVisibility(View.VISIBLE);
			msgText.setText(message);			
		}
		return this;
	}
	@Override
	public AlertDialog.Builder setTitle(CharSequence title) {
		// A blank title leaves the title section hidden, since the constructor set it to GONE.
		if(title!=null && !title.toString().trim().isEmpty()){
			titleLayout.setVisibility(View.VISIBLE);
			TextView text = (TextView) titleLayout.findViewById(R.id.customProgressDialogTitle);
			text.setText(title);
		}
		return this;
	}
	
	@Override
	public AlertDialog create() {
		AlertDialog dialog = super.create();
		// The inflated layout replaces the default content, so the title and message set above are
		// what appears.
		dialog.setView(customDialog);
		return dialog;
	}
	
	/**
	 * The returned dialog is already showing. The caller owns it and must dismiss it.
	 */
	public static AlertDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
		CustomProgressDialog progressDialog = new CustomProgressDialog(context);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		AlertDialog dialog = progressDialog.create();
		dialog.show();
		
		return dialog;		
	}
}
