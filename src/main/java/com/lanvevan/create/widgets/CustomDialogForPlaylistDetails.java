/*
 * Shows a modal form for a playlist's title, description, category and visibility, either to
 * create a playlist or to edit one. Each entry point casts one listener object to the interfaces
 * it needs, so a non-null listener missing either interface fails with ClassCastException. show
 * fills the form from the given playlist and builds the dialog with CustomAlertDialogBuilder. It
 * keeps the positive button disabled until the static flags isTitleOK and isVisbilityOK are both
 * true. Confirming passes a new PlaylistDTOParcelable built from the fields to the create or
 * update listener, and cancelling calls onCancelled.
 */
package com.lanvevan.create.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvevan.create.R;
import com.lanvevan.create.dto.Category;
import com.lanvevan.create.dto.PlaylistDTOParcelable;
import com.lanvevan.create.dto.RecordingVisibility;
import com.lanvevan.create.events.CancelledListener;
import com.lanvevan.create.events.CreatePlaylistListener;
import com.lanvevan.create.events.UpdatePlaylistDetailsListener;

import java.util.ArrayList;
import java.util.List;

public class CustomDialogForPlaylistDetails {
	/**
	 * The purpose value picks the button label, the dialog title, and which listener receives the
	 * result.
	 */
	public static final int EDIT_JUST_DETAILS = 1;
	public static final int CREATE_PLAYLIST = 2;

	/**
	 * The validity flags are static, so all open dialogs share them. show resets them each time,
	 * which means only the most recently shown dialog's state is reliable.
	 */
	private static boolean isTitleOK = false;
	private static boolean isVisbilityOK = false;

	public static void showToCreate(final Context context,
			final PlaylistDTOParcelable playlist,
			final List<Category> categoriesList, Object listener) {
		// In create mode only the create listener is passed, and the update listener stays null.
		// The switch in the positive handler calls only the listener that matches the purpose.
		show(context, playlist, categoriesList, CREATE_PLAYLIST,
				(CreatePlaylistListener) listener, null,
				(CancelledListener) listener);
	}

	public static void showToUpdate(final Context context,
			final PlaylistDTOParcelable playlist,
			final List<Category> categoriesList, Object listener) {
		show(context, playlist, categoriesList, EDIT_JUST_DETAILS, null,
				(UpdatePlaylistDetailsListener) listener,
				(CancelledListener) listener);
	}

	private static void show(final Context context,
			final PlaylistDTOParcelable playlist,
			final List<Category> categoriesList, final int purpose,
			final CreatePlaylistListener createPlaylistListener,
			final UpdatePlaylistDetailsListener updatePlaylistDetailsListener,
			final CancelledListener cancelledListener) {
		LayoutInflater inflater = LayoutInflater.from(context);
		final View descDialogView = inflater.inflate(
				R.layout.dialog_description, null);
		final EditText titleTextView = (EditText) descDialogView
				.findViewById(R.id.titleTextView);
		final EditText descTextView = (EditText) descDialogView
				.findViewById(R.id.rec_descText);
		final TextView recTitleVerifyText = (TextView) descDialogView
				.findViewById(R.id.recDescVerifyText);
		final ImageView recTitleVerifyImage = (ImageView) descDialogView
				.findViewById(R.id.recDescVerifyImage);
		final Spinner categorySpinner = (Spinner) descDialogView
				.findViewById(R.id.categorySpinner);
		final Spinner visibilitySpinner = (Spinner) descDialogView
				.findViewById(R.id.visibilitySpinner);

		isVisbilityOK = false;
		// The title counts as valid when it is not blank; the watcher re-checks it on each edit.
		// Visibility counts as valid only after the user picks an entry above position 0.
		isTitleOK = playlist.getTitle() != null
				&& playlist.getTitle().trim().length() > 0;
		// The title watcher is attached later in this method, so this prefilled text does not run
		// validation or change the error views.
		titleTextView.setText(playlist.getTitle());
		descTextView.setText(playlist.getDescription());

		// setup category spinner
		int currentRecCategory = -1;
		final List<String> categories = new ArrayList<String>();
		// Category names are added in list order, so a spinner position maps straight back to
		// categoriesList. A case-insensitive match on the playlist's first category records its
		// index; with [Music, Talk, News] and "talk", that index is 1.
		if (categoriesList != null) {
			for (Category cat : categoriesList) {
				categories.add(cat.getName());
				if ((playlist.getCategories() != null)
						&& (!playlist.getCategories().isEmpty())
						&& (playlist.getCategories().get(0) != null)) {
					// currently we support only one category for playlist
					if (cat.getName()
							.equalsIgnoreCase(playlist.getCategories().get(0).getName())) {
						currentRecCategory = categories.size() - 1;
					}
				}
			}
		}

		final ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(
				context, android.R.layout.simple_spinner_item, categories);
		categoryAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		categorySpinner.setAdapter(categoryAdapter);
		if (currentRecCategory == -1) {
			// With no match, the last category is preselected, for example index 2 of three.
			currentRecCategory = categories.size() - 1;
		}
		categorySpinner.setSelection(currentRecCategory);

		// setup visibility spinner
		int currentRecVisibility = -1;
		final List<String> visibilityList = new ArrayList<String>();
		// Each enum constant adds one entry, with the prompt label taking PRIVATE's place. Spinner
		// positions therefore equal enum ordinals, which the positive handler relies on.
		for (RecordingVisibility rv : RecordingVisibility.values()) {
			if (rv == RecordingVisibility.PRIVATE) {
				visibilityList.add(context.getResources().getString(
						R.string.select_one));
			} else {
				visibilityList.add(rv.name());
				if (playlist.getVisibility()!=null && rv.name().equalsIgnoreCase(playlist.getVisibility().name())) {
					currentRecVisibility = visibilityList.size() - 1;
				}
			}
		}
		final ArrayAdapter<String> visibilityAdapter = new ArrayAdapter<String>(
				context, android.R.layout.simple_spinner_item, visibilityList);
		visibilityAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		visibilitySpinner.setAdapter(visibilityAdapter);
		if (currentRecVisibility == -1) {
			// If no visibility matched, position 0 is selected. A playlist whose visibility is
			// null or PRIVATE lands here, and the positive button stays disabled.
			currentRecVisibility = 0;
		}
		visibilitySpinner.setSelection(currentRecVisibility);

		// Create dialog
		String btnText = "";
		String titleTxt = "";
		// If the purpose is neither constant, the button label and title stay as empty strings.
		if (purpose == EDIT_JUST_DETAILS) {
			btnText = context.getResources().getString(R.string.udpate);
			titleTxt = context.getResources().getString(R.string.edit_details);
		} else if (purpose == CREATE_PLAYLIST) {
			btnText = context.getResources().getString(R.string.create);
			titleTxt = context.getResources().getString(R.string.create_playlist);
		}
		final AlertDialog descDialog = new CustomAlertDialogBuilder(context)
				.setTitle(titleTxt)
				.setPositiveButton(btnText,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {

								// build playlist from user selection
								PlaylistDTOParcelable playlistTemp = new PlaylistDTOParcelable();
								playlistTemp.setTitle(titleTextView.getText()
										.toString().trim());
								playlistTemp.setDescription(descTextView
										.getText().toString().trim());
								playlistTemp
										.setVisibility(RecordingVisibility
												.values()[visibilitySpinner
												.getSelectedItemPosition()]);
								playlistTemp
										.setCategories(new ArrayList<Category>());
								// getSelectedItemPosition returns -1 when nothing is selected, and
								// the check skips adding a category in that case.
								if (categoriesList != null
										&& categorySpinner.getSelectedItemPosition() >= 0) {
									playlistTemp.getCategories().add(
											categoriesList.get(categorySpinner
													.getSelectedItemPosition()));
								}

								switch (purpose) {
								case EDIT_JUST_DETAILS:
									// update playlist with new details
									updatePlaylistDetailsListener
											.updatePlaylistDetails(playlistTemp);
									break;
								case CREATE_PLAYLIST:
									// create new playlist
									createPlaylistListener
											.createPlaylist(playlistTemp);
									break;
								default:
									// do nothing
									break;
								}
							}
						})
				.setNegativeButton(context.getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								cancelledListener.onCancelled();
							}
						}).create();
		descDialog.setView(descDialogView);
		// This keeps the soft keyboard hidden when the dialog opens, even though an EditText is
		// present.
		descDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		titleTextView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Trimming means a title of only spaces, such as "   ", counts as empty, so the
				// error text shows and the button is disabled.
				final String tempRecDesc = s.toString().trim();
				if (tempRecDesc.length() > 0) {
					recTitleVerifyText.setText("");
					recTitleVerifyImage.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.rec_title_ok));
					isTitleOK = true;
					// enable/disable button based on title text
					if (isTitleOK && isVisbilityOK) {
						descDialog.getButton(AlertDialog.BUTTON_POSITIVE)
								.setEnabled(true);
					}
				} else {
					recTitleVerifyText.setText(context.getResources()
							.getString(R.string.error_empty));
					isTitleOK = false;
					recTitleVerifyImage.setImageDrawable(context
							.getResources().getDrawable(
									R.drawable.rec_title_not_ok));
					descDialog.getButton(AlertDialog.BUTTON_POSITIVE)
							.setEnabled(false);
				}
			}
		});

		visibilitySpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parentView,
							View selectedItemView, int position, long id) {
						// Position 0 is the prompt entry, so only a real choice marks visibility
						// as valid.
						if (position > 0) {
							isVisbilityOK = true;
							// enable/disable button based on visibility selection
							if (isTitleOK && isVisbilityOK) {
								descDialog.getButton(
										AlertDialog.BUTTON_POSITIVE).setEnabled(
										true);
							}
						} else {
							isVisbilityOK = false;
							descDialog.getButton(AlertDialog.BUTTON_POSITIVE)
									.setEnabled(false);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parentView) {
					}
				});

		// An AlertDialog's buttons exist only after show(), so they can be disabled only after
		// this call.
		descDialog.show();
		// initially disable the positive button
		descDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	}
}
