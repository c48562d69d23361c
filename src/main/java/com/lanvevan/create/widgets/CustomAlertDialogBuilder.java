/*
 * Builds AlertDialogs whose content is an inflated custom layout instead of the platform's default
 * title and message area. Each constructor inflates the layout, hides its title, message, body and
 * close sections, and sets whether its scroll view may scroll. setTitle, setMessage, setView and
 * setCloseButton each reveal one section. create() attaches the layout to the dialog and, when the
 * dialog shows, applies the loaded typeface to whichever standard buttons exist. The close button
 * cancels the dialog stored by create(), so create() (or show(), which calls it) must run before
 * that button can act.
 */
package com.lanvevan.create.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvevan.create.R;
import com.lanvevan.create.utils.TypeFaceLoader;

public class CustomAlertDialogBuilder extends AlertDialog.Builder {
	LayoutInflater inflater = null;
	View customDialog;
	View titleLayout;
	TextView msgText;
	ViewGroup bodyLayout;
	TextView closeBtn;
	Typeface tf;
	AlertDialog dialog;
	CustomScrollView customScrollView;

	public CustomAlertDialogBuilder(Context context) {
		super(context);
		// The constructors without a scroll flag leave scrolling enabled.
		initializeEverything(context, true);
	}
	
	public CustomAlertDialogBuilder(Context context, int themeResId){
		super(context, themeResId);
		initializeEverything(context, true);
	}

	public CustomAlertDialogBuilder(Context context, boolean isScrollViewScrollable) {
		super(context);
		initializeEverything(context, isScrollViewScrollable);
	}

	private void initializeEverything(Context context, boolean isScrollViewScrollable) {
		inflater = LayoutInflater.from(context);
		customDialog = inflater.inflate(R.layout.custom_dialog, null);

		titleLayout = customDialog
				.findViewById(R.id.customDialogTitleLayout);
		msgText = (TextView) customDialog.findViewById(R.id.customDialogMsg);
		bodyLayout = (ViewGroup) customDialog
				.findViewById(R.id.customDialogBody);
		closeBtn = (TextView) customDialog
				.findViewById(R.id.customDialogCloseBtn);
		customScrollView  = (CustomScrollView) customDialog.findViewById(R.id.customDialogScrollView);
		customScrollView.setScrollingEnabled(isScrollViewScrollable);
		
		titleLayout.setVisibility(View.GONE);
		msgText.setVisibility(View.GONE);
		bodyLayout.setVisibility(View.GONE);
		closeBtn.setVisibility(View.GONE);

		// The typeface is loaded once per builder and applied to the buttons only in the show
		// listener set up in create().
		tf = TypeFaceLoader.getTypeFace(context, "Lato-Regular.ttf");
	}
	
	@Override
	public AlertDialog.Builder setTitle(CharSequence title) {
		// The text never reaches the platform title. It goes only to the custom title view, which
		// becomes visible on the first call.
		titleLayout.setVisibility(View.VISIBLE);
		TextView text = (TextView) titleLayout.findViewById(R.id.customDialogTitle);
		text.setText(title);
		return this;
	}

	@Override
	public AlertDialog.Builder setMessage(CharSequence message) {
		// A null message hides the view, while an empty string still shows it with no text.
		if (message == null) {
			msgText.setVisibility(View.GONE);
		} else {
			msgText.setVisibility(View.VISIBLE);
			msgText.setText(message);
		}

		return this;
	}

	@Override
	public AlertDialog.Builder setView(View view) {
		bodyLayout.setVisibility(View.VISIBLE);
		// Each call adds another child, so calling setView twice stacks both views in the body
		// rather than replacing the first.
		bodyLayout.addView(view);

		return this;
	}

	public AlertDialog.Builder setCloseButton() {
		closeBtn.setVisibility(View.VISIBLE);
		closeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// dialog is assigned in create(). Builder.show() calls create(), so the field is
				// set by the time a shown dialog's close button is tapped.
				dialog.cancel();
			}
		});

		return this;
	}

	@Override
	public AlertDialog create() {
		dialog = super.create();
		// This makes the inflated layout the dialog's content, so the sections revealed by the
		// setters are what the user sees.
		dialog.setView(customDialog);

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// getButton returns null for any button that was never configured, so each one is
				// checked before its typeface is set.
				if (((AlertDialog) dialog)
						.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
					((AlertDialog) dialog).getButton(
							DialogInterface.BUTTON_POSITIVE).setTypeface(tf);
				}

				if (((AlertDialog) dialog)
						.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
					((AlertDialog) dialog).getButton(
							DialogInterface.BUTTON_NEGATIVE).setTypeface(tf);
				}

				if (((AlertDialog) dialog)
						.getButton(DialogInterface.BUTTON_NEUTRAL) != null) {
					((AlertDialog) dialog).getButton(
							DialogInterface.BUTTON_NEUTRAL).setTypeface(tf);
				}
			}
		});

		return dialog;
	}

	public AlertDialog getDialog() {
		return dialog;
	}
}
