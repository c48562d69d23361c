/*
 * Binds a list of saved recordings to list rows and drives the actions on each row: edit, share,
 * publish, stop publishing and delete. Each row's icons, enabled flags and progress bar are chosen
 * from the recording's publish status. Taps either open another activity, open a share chooser
 * dialog, or ask the user to confirm an action. Confirmed publish, stop-publish and delete
 * requests are reported through the shared Messenger as a Message whose what code names the
 * action. Deletion also removes the recording's directory, database row and list entry before
 * refreshing the list.
 */
package com.lanvevan.create.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvevan.create.R;
import com.lanvevan.create.activities.DrawActivity;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.global.GlobalConstants;
import com.lanvevan.create.utils.FilesManager;
import com.lanvevan.create.utils.RecordingsDatabaseHandler;

import java.util.ArrayList;
import java.util.List;

public class RecordingsListAdapter extends BaseAdapter{
	
	/**
	 * Used to inflate rows, load resources and strings, build dialogs and start activities.
	 */
	private Context context;
	/**
	 * Backing list, shared with whoever passed it in; deleteRecording removes entries from it
	 * directly.
	 */
	private List<RecordingMeta> recordingsList;
	/**
	 * Receives the publish, stop-publish and delete requests; it must be set before any of those
	 * dialogs is confirmed.
	 */
	private Messenger messenger;
	

	/**
	 * Leaves the list and messenger null, so setRecordingsList must be called before the list view
	 * asks for getCount.
	 */
	public RecordingsListAdapter(Context context) {
		this.context = context;
	}
	
	public RecordingsListAdapter(List<RecordingMeta> recordingsList, Messenger messenger, Context context) {
		this.recordingsList = recordingsList;
		this.messenger = messenger;
		this.context = context;
	}

	public int getCount() {
		return recordingsList.size();
	}

	public Object getItem(int position) {
		return recordingsList.get(position);
	}
	
	public long getItemId(int position) {
		return 0;
	}
	
	public View getView(final int position, View convertView, ViewGroup viewGroup) {

		// The recording is read by position here, while every click handler later reads it from
		// the view's tag instead.
		final RecordingMeta recording = recordingsList.get(position);
		// A recycled row is reused as is, so every widget below must be reset for each recording,
		// or it would keep the state of the previous one.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.saved_recordings_list_item,
					null);
		}

		TextView titleTextView = (TextView) convertView
				.findViewById(R.id.titleTextView);
		titleTextView.setText(recording.getTitle());

		TextView recordingLengthTextView = (TextView) convertView
				.findViewById(R.id.recordingLengthTextView);

		// Duration is in milliseconds; 3,725,000 gives 3725 s, so 05 sec, 02 min and 01 hr, shown
		// as "01hr 02min 05sec".
		long totalTime = recording.getDuration();

		final int seconds = (int) (totalTime / 1000) % 60;
		final int minutes = (int) ((totalTime / 1000) / 60) % 60;
		// The modulo 24 wraps long durations, so 25 hours is shown as 01hr.
		final int hours = (int) (((totalTime / 1000) / 60) / 60) % 24;
		
		String durationText = "";
		
		// The hour part is shown only when nonzero, so 65,000 ms reads "01min 05sec".
		if(hours>0){
			durationText+=String.format("%02d", hours)+"hr ";
		}
		
		durationText+=String.format("%02d", minutes)+"min ";
		durationText+=String.format("%02d", seconds)+"sec";
		
		recordingLengthTextView.setText(durationText);

		ImageView editImageView = (ImageView) convertView
				.findViewById(R.id.editImageView);
		// Storing the recording on the view lets the shared listener find it on click without
		// relying on the captured position.
		editImageView.setTag(recording);
		
		// Publish status: 1 = not published, 2 = publishing, 3 = published
		switch (recording.getIsPublished()) {
			case 1:
				editImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.edit_icon));
				editImageView.setEnabled(true);
				break;
			case 2:
				editImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.cant_edit_icon));
				editImageView.setEnabled(false);
				break;
			case 3:
				editImageView.setImageDrawable(context.getResources().getDrawable(android.R.drawable.ic_menu_share));
				editImageView.setEnabled(true);
				break;
		}

		// A published recording gets the share menu; any other status opens the drawing screen,
		// though status 2 disables this icon above.
		editImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RecordingMeta recording = (RecordingMeta) v.getTag();
				
				if(recording.getIsPublished()==3){
					showShareMenu(recording);
				}
				else{
					Intent intent = new Intent(context, DrawActivity.class);
					// The extra keyed RECORDING_TITLE carries the recording's id, not its title.
					intent.putExtra("RECORDING_TITLE", recording.getId());
					context.startActivity(intent);
				}
				
			}
		});

		ImageView convertToVideoImageView = (ImageView) convertView
				.findViewById(R.id.convertToVideoImageView);
		convertToVideoImageView.setTag(recording);
		
		// Status 3 disables the publish icon, so a published recording can't be published again
		// from this row.
		switch (recording.getIsPublished()) {
			case 1:
				convertToVideoImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.publish_button));
				convertToVideoImageView.setEnabled(true);			
				break;
			case 2:
				convertToVideoImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.publishing_button));
				convertToVideoImageView.setEnabled(true);
				break;
			case 3:
				convertToVideoImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.published_button));
				convertToVideoImageView.setEnabled(false);
				break;
		}
	  
		convertToVideoImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RecordingMeta recording = (RecordingMeta) v.getTag();
				// Status 1 asks to publish, status 2 asks to stop publishing, and status 3 does
				// nothing.
				if(recording.getIsPublished()==1){
					publishRecording(recording, position);
				}
				else if(recording.getIsPublished()==2){
					forceStopPublishingRecording(recording, position);
				}
			}
		});

		ProgressBar publishProgressBar = (ProgressBar) convertView
				.findViewById(R.id.publishProgressBar);
		// INVISIBLE rather than GONE keeps the space reserved, so the row layout doesn't shift
		// when publishing starts or ends.
		if (recording.getIsPublished()==2) {
			publishProgressBar.setVisibility(View.VISIBLE);
		} else {
			publishProgressBar.setVisibility(View.INVISIBLE);
		}

		ImageView deleteRecordingImageView = (ImageView) convertView
				.findViewById(R.id.deleteRecordingImageView);
		deleteRecordingImageView.setTag(recording);
		
		// Deleting is blocked while publishing is in progress.
		if(recording.getIsPublished()==2){
			deleteRecordingImageView.setEnabled(false);
		}
		else{
			deleteRecordingImageView.setEnabled(true);
		}

		deleteRecordingImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Final so that the dialog's positive-button callback can capture it.
				final RecordingMeta recording = (RecordingMeta) v.getTag();

				AlertDialog confirmDeleteDialog = new AlertDialog.Builder(
						context)
						.setTitle(
								context.getResources().getString(R.string.title_delete))
						.setMessage(String.format(context.getResources().getString(R.string.confirm_delete), recording.getTitle()))
						.setPositiveButton(
								context.getResources().getString(R.string.delete),
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int whichButton) {
										deleteRecording(recording);
									}
								})
						.setNegativeButton(context.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

									}
								}).create();

				confirmDeleteDialog.show();
			}
		});

		return convertView;

	}
	

	private void showShareMenu(final RecordingMeta recording) {
		
		// The watch link is built from the recording's uuid and is used in every share branch.
		final String recording_link = "http://studio.sketchcast.example/watch/"+recording.getUuid();
		
		final Resources res = context.getResources();
		final String subject_text = String.format(res.getString(R.string.share_recording_subject), recording.getTitle());
		final String content_text = String.format(res.getString(R.string.share_recording_content), recording.getTitle(), recording_link);
		
		// These flags record which services already have an installed app, so a web fallback is
		// added only for the others.
		boolean isFaceBookAdded = false;
		boolean isTwitterAdded = false;
		boolean isLinkedInAdded = false;
		
		final Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		
		// Asks the package manager for every activity that accepts a plain-text ACTION_SEND.
		List<ResolveInfo> eligibleAppsTemp = context.getPackageManager().queryIntentActivities(share, 0);
		// Holds two kinds of entries: ResolveInfo for installed apps, and Integer markers for web
		// fallbacks; the click handler below tells them apart by type.
		List<Object> eligibleApps = new ArrayList<Object>();
		
		for(ResolveInfo ri : eligibleAppsTemp) {
		   
			if(ri.activityInfo.packageName.contains("facebook")) {
		        isFaceBookAdded = true;
		    }

			if(ri.activityInfo.packageName.contains("twitter")) {
			   isTwitterAdded = true;
		    }

			if(ri.activityInfo.packageName.contains("linkedin")) {
				isLinkedInAdded = true;
		    }
			
			eligibleApps.add(ri);
		   
		}
		
		// Web share fallbacks for services without an installed app: 1 = Facebook, 2 = Twitter, 3 = LinkedIn
		if(!isFaceBookAdded) {
		   // Markers are appended after all installed apps, so the fallbacks always appear at the
		   // end of the menu.
		   eligibleApps.add(1);
		}
		
		if(!isTwitterAdded) {
		   eligibleApps.add(2);
		}
		
		if(!isLinkedInAdded) {
		   eligibleApps.add(3);
		}
		
		// The adapter renders the mixed array; positions in the dialog match indexes in this
		// array.
		final ShareMenuAdapter shareMenuAdapter = new ShareMenuAdapter(context, R.layout.share_menu_row, eligibleApps.toArray());

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
				context).setTitle(context.getResources().getString(
				R.string.share));

		alertBuilder.setAdapter(shareMenuAdapter,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int position) {
						
						// Reading from the adapter rather than from eligibleApps gives the same
						// entry, because both keep the same order.
						Object obj = shareMenuAdapter.getItem(position);
						
						if(obj instanceof ResolveInfo)
						{
							ResolveInfo resolveInfo = (ResolveInfo)obj;
						    Intent shareRecording = new Intent(Intent.ACTION_SEND);
							// Setting the class name sends the intent straight to the chosen
							// activity without showing the system chooser.
							shareRecording.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
							shareRecording.setType("text/plain");
							
							// Text differs by target: the bare link, a short line plus the link,
							// or a subject and an HTML body for the matched mail and social apps.
							if(resolveInfo.activityInfo.packageName.contains("facebook"))
							{
								shareRecording.putExtra(android.content.Intent.EXTRA_TEXT, recording_link);
							}
							else if(resolveInfo.activityInfo.packageName.contains("twitter") || resolveInfo.activityInfo.packageName.contains("linkedin")){
								shareRecording.putExtra(android.content.Intent.EXTRA_TEXT, String.format(res.getString(R.string.share_recording_twitter), recording.getTitle())+" "+recording_link);
							}
							else if(resolveInfo.activityInfo.packageName.contains("google.android.apps.plus") || resolveInfo.activityInfo.packageName.contains("google.android.gm"))
							{
								shareRecording.putExtra(android.content.Intent.EXTRA_SUBJECT, subject_text);
								shareRecording.putExtra(android.content.Intent.EXTRA_TEXT,  Html.fromHtml(content_text));
							}
							else
							{
								shareRecording.putExtra(android.content.Intent.EXTRA_TEXT, recording_link);
							}
							
							context.startActivity(shareRecording);
						}
						else if(obj instanceof Integer)
						{
							// Integer markers open a web share page in the browser instead of an
							// app.
							Integer shareAppId = (Integer)obj;
							String customeShareUrl = null;
							
							switch (shareAppId) {
								case 1:
									// The link is placed in a query parameter, so any '#' is
									// escaped as %23; otherwise the browser would treat the rest
									// of the URL as a fragment.
									customeShareUrl = "http://www.facebook.com/sharer.php?u="+recording_link.replaceAll("#", "%23");
									break;
								
								case 2:
									// The text is percent-encoded, so spaces become %20 and other
									// reserved characters in the title are escaped too.
									String twitterText = Uri.encode(String.format(res.getString(R.string.share_recording_twitter), recording.getTitle()));
									customeShareUrl = "http://twitter.com/share?text="+twitterText+"&url="+recording_link.replaceAll("#", "%23");
									break;
								
								case 3:
									String linkedInText = Uri.encode(String.format(res.getString(R.string.share_recording_linkedIn), recording.getTitle()));
									// The encoded summary and the link are joined with no
									// separator between them.
									customeShareUrl = "http://www.linkedin.com/shareArticle?mini=true&url=http://studio.sketchcast.example&title=Sketchcast%20Studio&summary="+linkedInText+recording_link.replaceAll("#", "%23");
									break;
							}
							
							// If the marker matched no case, the URL would still be null when it
							// is parsed here.
							Intent customShareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(customeShareUrl));
						    context.startActivity(customShareIntent);
						}
					}
				});

		alertBuilder.create().show();
		
	}

	
	
	/**
	 * Steps run in this order: delete the recording directory, delete the database row, drop the
	 * list entry, refresh the rows, then tell the handler.
	 */
	private void deleteRecording(RecordingMeta recording) {
		FilesManager.deleteRecordingDir(GlobalConstants.PATH_TO_SAVED_RECS,
				recording.getId().toString());

		// A new database handler is opened for each delete and closed right after it.
		RecordingsDatabaseHandler recordingsDatabaseHandler = new RecordingsDatabaseHandler(
				context);
		recordingsDatabaseHandler.deleteRecording(recording);
		recordingsDatabaseHandler.closeDatabase();

		// Removal uses equals on the object taken from the tag, which is the same instance the
		// list holds.
		recordingsList.remove(recording);
		notifyDataSetChanged();

		// Notify the handler that the recording was deleted
		Message msg = Message.obtain();
		// The handler tells requests apart by what: 14 here, 4 for publish and 9 for stop
		// publishing.
		msg.what = 14;
		msg.obj = recording;
		// A failed send is only logged; the delete has already happened by then.
		try {
			messenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}
	
	
	/**
	 * Nothing changes locally on confirm; the status update and progress display depend on the
	 * handler answering and the list being refreshed.
	 */
	private void publishRecording(final RecordingMeta recording, final int position) {

		AlertDialog confirmPublishDialog = new AlertDialog.Builder(
				context)
				.setTitle(
						context.getResources().getString(R.string.title_publish))
				.setMessage(Html.fromHtml(String.format(context.getResources().getString(R.string.confirm_publish), recording.getTitle())))
				.setPositiveButton(
						context.getResources().getString(R.string.publish),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
								
								// Ask the handler to publish the recording
								Message msg = Message.obtain();
								msg.what = 4;
								msg.obj = recording;
								// arg1 carries the row position, so the handler can later call
								// updatePublishedStatus with it.
								msg.arg1 = position;
								try {
									messenger.send(msg);
								} catch (RemoteException e) {
									e.printStackTrace();
								}
								
							}
						})
				.setNegativeButton(context.getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).create();

		confirmPublishDialog.show();
	}
	
	
	
	private void forceStopPublishingRecording(final RecordingMeta recording, final int position) {

		// Unlike the other dialogs, this one uses literal English text instead of string
		// resources.
		AlertDialog confirmPublishDialog = new AlertDialog.Builder(
				context)
				.setTitle("Force Stop Publish Recording")
				.setMessage(Html.fromHtml("Are you sure you want to stop publishing the recording - <b>"+recording.getTitle() + "</b>. This will also stop all other recordings that are still in publishing status."))
				.setPositiveButton(
						"Stop Publishing",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
								
								// Ask the handler to force stop publishing
								Message msg = Message.obtain();
								// Same recording and position payload as the publish request, with
								// its own what code.
								msg.what = 9;
								msg.obj = recording;
								msg.arg1 = position;
								try {
									messenger.send(msg);
								} catch (RemoteException e) {
									e.printStackTrace();
								}
								
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).create();

		confirmPublishDialog.show();
	}
	
	
	

	/**
	 * Meant to be called after a publish finishes, with the position that was sent in arg1.
	 */
	public void updatePublishedStatus(int position) {
		
		RecordingMeta rec = (RecordingMeta)getItem(position);
		// With a null convertView this inflates a new row, so the icon changes below apply to that
		// new view.
		View v = getView(position, null, null);
		
		ImageView publishImageView = (ImageView) v
				.findViewById(R.id.convertToVideoImageView);
		
    	if(rec.getIsPublished() == 3){
        	publishImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.published_button));
        	publishImageView.setClickable(false);
    	}
    	else {
        	publishImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.publish_button));
    	}
    	// Triggers a rebind of the visible rows, which runs getView again with the recording's
    	// current status.
    	notifyDataSetChanged();
    	
    }

	public List<RecordingMeta> getRecordingsList() {
		return recordingsList;
	}

	/**
	 * Replaces the list reference; callers need notifyDataSetChanged for the change to show.
	 */
	public void setRecordingsList(List<RecordingMeta> recordingsList) {
		this.recordingsList = recordingsList;
	}

	public Messenger getMessenger() {
		return messenger;
	}

	/**
	 * The new messenger is used for every later request sent from this adapter.
	 */
	public void setMessenger(Messenger messenger) {
		this.messenger = messenger;
	}

}
