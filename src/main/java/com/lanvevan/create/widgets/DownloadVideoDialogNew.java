/*
 * Builds and shows a dialog that cannot be cancelled, for requesting video conversions of one
 * recording and downloading the results. The constructor reads resources, the stored CASTGC
 * preference, the DownloadManager and the dialog views, and binds the shared conversionStatusDTOs
 * list to the inner list adapter. showDialog then calls updateButtons for the 480 and 1080
 * qualities. Each call writes its DTO into the list slot given by its OptionType ordinal,
 * refreshes the list, and sets the matching button's label, color and click action from the DTO's
 * status. Conversion clicks start an AsyncVideoDownloadRequestTask with the messenger, and
 * finished videos are fetched by DownloadManager into the public Downloads folder.
 */
package com.lanvevan.create.widgets;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvevan.create.R;
import com.lanvevan.create.converter.ConversionRequest;
import com.lanvevan.create.converter.ConversionStatus;
import com.lanvevan.create.converter.VideoQuality;
import com.lanvevan.create.dto.RecordingConversionDTO;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.utils.manage.recordings.AsyncVideoDownloadRequestTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadVideoDialogNew extends CustomAlertDialogBuilder {
	
	// Option codes accepted by updateButtons
	static final int SD_OPTION = 22;
	
	static final int HD_OPTION = 23;
	
	static final int YOUTUBE_OPTION = 24;
	
	/**
	 * Recording whose uuid, id and title go into conversion requests and download file names.
	 */
	RecordingMeta recording;
	
	/**
	 * Same list object the adapter draws from; slot i holds the DTO for the OptionType whose
	 * ordinal is i, so SD is 0, HD is 1 and YOUTUBE is 2.
	 */
	List<RecordingConversionDTO> conversionStatusDTOs;
	
	/**
	 * Value of the CASTGC preference, read once at construction; every request click checks it and
	 * sends nothing while it is null.
	 */
	String TGTBody = null;
	
	String dialogTitle; 
	
	View customDialog;
	
	/**
	 * Handed to each AsyncVideoDownloadRequestTask started from this dialog.
	 */
	Messenger messenger;
	
	Button convertSdBtn;
	
	Button convertHdBtn;
	
	TextView extraMsgTextView;
	
	ListView downloadOptionsListView;
	
	Context context;
	
	int orangeColor;
	
	int redColor;
	
	String processingMsg;
	
	String conversionMsg;
	
	String errorMsg;
	
	DownloadManager dm;
	
	Toast toast;
	
	DownloadVideoOptionsAdapter downloadVideoOptionsAdapter = new DownloadVideoOptionsAdapter();
	
	/**
	 * While true, list rows hide their action view and attach no listeners; this class only ever
	 * assigns it true.
	 */
	boolean firstTimeLoad = true;
	
	boolean isSubscribedUser;

	/**
	 * The ordinals of these constants are the list positions used by updateButtons and by the
	 * switch in the adapter's getView.
	 */
	enum OptionType {SD, HD, YOUTUBE}
	
	public DownloadVideoDialogNew(Context context, RecordingMeta recording,
			List<RecordingConversionDTO> conversionStatusDTOs, Messenger messenger, boolean isSubscribedUser) {
		super(context);
		this.context = context;
		this.recording = recording;
		this.conversionStatusDTOs = conversionStatusDTOs;
		this.messenger = messenger;
		this.isSubscribedUser = isSubscribedUser;
		initializeEverything(context);
	}
	
	/**
	 * Runs once from the constructor; view lookups must follow the inflate of customDialog, and
	 * the adapter is bound last so it receives the non-null list.
	 */
	private void initializeEverything(Context context){
		// A null list becomes an empty one here, so the adapter and updateButtons can call size,
		// add and remove on it without null checks.
		if(conversionStatusDTOs == null)
			conversionStatusDTOs = new ArrayList<RecordingConversionDTO>();
		
		
		firstTimeLoad = true;
		dialogTitle = context.getResources().getString(R.string.title_downlaod_video);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		TGTBody = prefs.getString("CASTGC", null);
		
		dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		orangeColor = context.getResources().getColor(R.color.LENSOOORANGE);
		redColor = context.getResources().getColor(R.color.LENSOORED);
		toast = new Toast(context);
		inflater = LayoutInflater.from(context);
		customDialog = inflater.inflate(R.layout.dialog_download, null);
		convertSdBtn = (Button) customDialog.findViewById(R.id.convertSdBtn);
		convertHdBtn = (Button) customDialog.findViewById(R.id.convertHdBtn);
		extraMsgTextView = (TextView) customDialog.findViewById(R.id.extraMsgTxtView);
		downloadOptionsListView = (ListView) customDialog.findViewById(R.id.downloadOptionsListView);
		// The extra message stays hidden until setExtraMessage makes it visible.
		extraMsgTextView.setVisibility(View.GONE);
		processingMsg = context.getResources().getString(R.string.video_download_processing_message);
		conversionMsg = context.getResources().getString(R.string.video_download_message);
		errorMsg = context.getResources().getString(R.string.video_download_error_message);
		
		// The HD button's whole parent container is hidden for users who are not subscribed, not
		// just the button.
		if(isSubscribedUser)
			((View) convertHdBtn.getParent()).setVisibility(View.VISIBLE);
		else
			((View) convertHdBtn.getParent()).setVisibility(View.GONE);
		
		downloadOptionsListView.setAdapter(downloadVideoOptionsAdapter);
		downloadVideoOptionsAdapter.setRecordingConversions(conversionStatusDTOs);
		downloadVideoOptionsAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Seeds the SD and HD slots from the current DTOs, sets up the buttons, then creates and shows
	 * the dialog.
	 */
	public void showDialog(){
		setTitle(getContext().getResources().getString(R.string.title_downlaod_video));
		setMessage(conversionMsg);
		setCloseButton();
		if(conversionStatusDTOs == null)
			conversionStatusDTOs = new ArrayList<RecordingConversionDTO>();
		
		// SD must be written before HD: on an empty list the SD call adds at index 0 (size 1),
		// then the HD call sees size 1, removes nothing and adds at index 1, which would be out of
		// range on an empty list.
		updateButtons(getConversionDTO(VideoQuality.VQ480), SD_OPTION);
		updateButtons(getConversionDTO(VideoQuality.VQ1080), HD_OPTION);
		
		setView(customDialog);
		create();
		// Back presses and outside touches are both blocked, so the dialog stays up until a button
		// closes it.
		getDialog().setCancelable(false);
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().show();
	}
	
	/**
	 * Returns the first list entry with the given quality, or a new DTO of that quality with
	 * status NOT_REQUESTED, so callers never get null; with an empty list, VQ1080 yields a fresh
	 * NOT_REQUESTED 1080 DTO.
	 */
	private RecordingConversionDTO getConversionDTO(VideoQuality videoQuality){
		RecordingConversionDTO conversionStatusDTOTemp = null;
		
		if(conversionStatusDTOs != null)
		for(RecordingConversionDTO conversionStatusDTO : conversionStatusDTOs){
			if(conversionStatusDTO.getVideoQuality() == videoQuality){
				conversionStatusDTOTemp = conversionStatusDTO;
				break;
			}
		}
		
		if(conversionStatusDTOTemp == null){
			conversionStatusDTOTemp = new RecordingConversionDTO();
			conversionStatusDTOTemp.setVideoQuality(videoQuality);
			conversionStatusDTOTemp.setStatus(ConversionStatus.NOT_REQUESTED);
		}
		
		return conversionStatusDTOTemp;
	}
	
	/**
	 * Stores the DTO in its option's slot, then styles the button chosen by the DTO's
	 * VideoQuality, not by whatOption. NOT_REQUESTED or ERROR gives an enabled blue convert
	 * button, IN_QUEUE or PROCESSING a disabled orange one, and FINISHED a green download button.
	 * A null DTO changes nothing.
	 */
	public void updateButtons(final RecordingConversionDTO conversionStatusDTO, int whatOption){
		if(conversionStatusDTO != null){
			switch(whatOption){
			case SD_OPTION :
				// The old slot is removed before the insert so each option keeps one entry; with
				// size 2, an SD update removes index 0 and re-adds at 0, leaving size 2.
				if(conversionStatusDTOs.size() > OptionType.SD.ordinal())
					conversionStatusDTOs.remove(OptionType.SD.ordinal());
				conversionStatusDTOs.add(OptionType.SD.ordinal(), conversionStatusDTO); 
				break;
			case HD_OPTION :
				if(conversionStatusDTOs.size() > OptionType.HD.ordinal())
					conversionStatusDTOs.remove(OptionType.HD.ordinal());
				conversionStatusDTOs.add(OptionType.HD.ordinal(), conversionStatusDTO);
				break;
			case YOUTUBE_OPTION :
				conversionStatusDTOs.remove(OptionType.YOUTUBE.ordinal());
				conversionStatusDTOs.add(OptionType.YOUTUBE.ordinal(), conversionStatusDTO);
				break;
			}
			
			// Redraws the rows so they reflect the slot just written.
			downloadVideoOptionsAdapter.notifyDataSetChanged();
			if(conversionStatusDTO.getStatus() == ConversionStatus.NOT_REQUESTED || conversionStatusDTO.getStatus() == ConversionStatus.ERROR){
				
				Button btn = null;
				
				if(conversionStatusDTO.getVideoQuality() == VideoQuality.VQ480){
					btn = convertSdBtn;
					btn.setText(getContext().getResources().getString(R.string.convert_sd));
				}
				else if(conversionStatusDTO.getVideoQuality() == VideoQuality.VQ1080){
					btn = convertHdBtn;
					btn.setText(getContext().getResources().getString(R.string.convert_hd));
				}
					
				btn.setBackgroundResource(R.drawable.selector_bg_blue);
				btn.setEnabled(true);
				btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(TGTBody != null){
							// The request carries the CASTGC value, the recording's uuid and id,
							// and the DTO's quality.
							new AsyncVideoDownloadRequestTask(messenger).execute(TGTBody, recording.getUuid(), recording.getId(), conversionStatusDTO.getVideoQuality());
						} else {
							// Without a stored CASTGC value nothing is sent and the button stays as it is.
							return;
						}
						// The button is disabled and its listener dropped, so repeated taps can
						// never queue a second request.
						v.setEnabled(false);
						((Button) v).setText(getContext().getResources().getString(R.string.processing));
						((Button) v).setBackgroundResource(R.drawable.selector_bg_orange);
						v.setOnClickListener(null);
					}
				});
				
				// ERROR also shows the red error message; NOT_REQUESTED leaves the message as it
				// was.
				if(conversionStatusDTO.getStatus() == ConversionStatus.ERROR){
					setExtraMessage(errorMsg);
				}
			}
			
			if(conversionStatusDTO.getStatus() == ConversionStatus.IN_QUEUE || conversionStatusDTO.getStatus() == ConversionStatus.PROCESSING){
				Button btn = null;
				if(conversionStatusDTO.getVideoQuality() == VideoQuality.VQ480){
					btn = convertSdBtn;
					btn.setText(getContext().getResources().getString(R.string.processing));
				}
				else if(conversionStatusDTO.getVideoQuality() == VideoQuality.VQ1080){
					btn = convertHdBtn;
					btn.setText(getContext().getResources().getString(R.string.processing));
				}
					
				btn.setBackgroundResource(R.drawable.selector_bg_orange);
				btn.setEnabled(false);
				
				btn.setOnClickListener(null);
				// Shows the orange processing message below the buttons.
				setExtraMessage(processingMsg);
			}
			
			if(conversionStatusDTO.getStatus() == ConversionStatus.FINISHED){
				Button btn = null;
				if(conversionStatusDTO.getVideoQuality() == VideoQuality.VQ480){
					btn = convertSdBtn;
					btn.setText(getContext().getResources().getString(R.string.download_sd));
				}
				else if(conversionStatusDTO.getVideoQuality() == VideoQuality.VQ1080){
					btn = convertHdBtn;
					btn.setText(getContext().getResources().getString(R.string.download_hd));
				}
					
				btn.setBackgroundResource(R.drawable.selector_bg_green);
				btn.setEnabled(true);
				btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The public Downloads directory is created first, so the DownloadManager
						// destination below exists.
						File direct = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				        direct.mkdirs();
				        
				        // Name is title, underscore, quality height and "p.mp4"; a title Lecture
				        // at height 480 gives Lecture_480p.mp4.
				        String videoFileName = recording.getTitle()+"_"+conversionStatusDTO.getVideoQuality().getHeight()+"p.mp4";
				        
						// The DTO's signed URL is the download source, and DownloadManager runs
						// the transfer outside this dialog.
						dm.enqueue(new DownloadManager.Request(Uri.parse(conversionStatusDTO.getSignedUrl()))
						.setTitle(videoFileName)
						.setDescription(String.format(getContext().getResources().getString(R.string.download_video_of_rec), recording.getTitle()))
						.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, videoFileName));
						
						alertUserWithToastMsg(getContext().getResources().getString(R.string.downloading_started));
					}
				});
			}
		}
	}
	
	/**
	 * Shows msg and picks its style by comparing the text, ignoring case, with the processing and
	 * error strings; any other text keeps the previous background and color.
	 */
	public void setExtraMessage(String msg){
		extraMsgTextView.setVisibility(View.VISIBLE);
		extraMsgTextView.setText(msg);
		
		if(msg.equalsIgnoreCase(processingMsg)){
			extraMsgTextView.setBackgroundResource(R.drawable.bg_rect_rounded_corners_orange_border);
			extraMsgTextView.setTextColor(orangeColor);
		}
		else if(msg.equalsIgnoreCase(errorMsg)){
			extraMsgTextView.setBackgroundResource(R.drawable.bg_rect_rounded_corners_red_border);
			extraMsgTextView.setTextColor(redColor);
		}
	}
	
	/**
	 * Reuses the single toast field, giving it a newly inflated custom_toast view on each call.
	 */
	private void alertUserWithToastMsg(String msg){
		View v = inflater.inflate(R.layout.custom_toast, null);
		((TextView) v.findViewById(R.id.toastMsg)).setText(msg);
		toast.setView(v);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
    }
	
	/**
	 * Turns a row's action into a blue Convert label; its click sends a ConversionRequest with the
	 * recording uuid and the quality's enum name, then disables itself and drops its listener.
	 */
	private void updateToAllowConversion(final TextView clickedView, final RecordingConversionDTO conversionStatusDTO){
		
		clickedView.setText(getContext().getResources().getString(R.string.convert));
		clickedView.setTextColor(getContext().getResources().getColor(R.color.LENSOOBLUE));
		clickedView.setEnabled(true);

		clickedView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (TGTBody != null){
					ConversionRequest conversionRequest = new ConversionRequest();
					conversionRequest.setUuid(recording.getUuid());
					conversionRequest.setQualityName(conversionStatusDTO.getVideoQuality().name());
					new AsyncVideoDownloadRequestTask(messenger).execute(TGTBody, recording.getId(), conversionRequest);
				} else {
					// Without a stored CASTGC value nothing is sent and the button stays as it is.
					return;
				}
				v.setEnabled(false);
				((Button) v).setText(getContext().getResources().getString(R.string.processing));
				((Button) v).setBackgroundResource(R.drawable.selector_bg_orange);
				((Button) v).setOnClickListener(null);
			}
			
		});
	}
	
	/**
	 * Turns a row's action into a Download label that enqueues the DTO's signed URL under the same
	 * file name rule as the FINISHED button.
	 */
	private void updateToAllowDownload(final TextView clickedView, final RecordingConversionDTO conversionStatusDTO){
		
		clickedView.setEnabled(true);
		clickedView.setText(getContext().getResources().getString(R.string.download));
		clickedView.setTextColor(getContext().getResources().getColor(R.color.LENSOOBLUE));
		
		clickedView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				File direct = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		        direct.mkdirs();
		        
		        String videoFileName = recording.getTitle()+"_"+conversionStatusDTO.getVideoQuality().getHeight()+"p.mp4";
		        
				dm.enqueue(new DownloadManager.Request(Uri.parse(conversionStatusDTO.getSignedUrl()))
				.setTitle(videoFileName)
				.setDescription(String.format(getContext().getResources().getString(R.string.download_video_of_rec), recording.getTitle()))
				.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, videoFileName));
				
				alertUserWithToastMsg(getContext().getResources().getString(R.string.downloading_started));
				
			}
		});
	}
	
	/**
	 * Same as updateToAllowConversion, except the request also sets the YouTube upload flag and
	 * the client app and leaves the refresh token null.
	 */
	private void updateToAllowUploadToYoutube(final TextView clickedView, final RecordingConversionDTO conversionStatusDTO){
		
		clickedView.setText(getContext().getResources().getString(R.string.convert));
		clickedView.setTextColor(getContext().getResources().getColor(R.color.LENSOOBLUE));
		clickedView.setEnabled(true);

		clickedView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (TGTBody != null){
					ConversionRequest conversionRequest = new ConversionRequest();
					conversionRequest.setUuid(recording.getUuid());
					conversionRequest.setQualityName(conversionStatusDTO.getVideoQuality().name());
					conversionRequest.setUploadToYoutube(true);
					conversionRequest.setYoutubeClientApp("andy");
					conversionRequest.setGoogle_refresh_token(null);
					new AsyncVideoDownloadRequestTask(messenger).execute(TGTBody, recording.getId(), conversionRequest);
				} else {
					// Without a stored CASTGC value nothing is sent and the button stays as it is.
					return;
				}
				v.setEnabled(false);
				((Button) v).setText(getContext().getResources().getString(R.string.processing));
				((Button) v).setBackgroundResource(R.drawable.selector_bg_orange);
				((Button) v).setOnClickListener(null);
			}
			
		});
	}
	
	/**
	 * Grey, disabled and without a listener, so the row cannot start anything while its conversion
	 * is pending.
	 */
	private void updateToIndicateProcessing(TextView clickedView){
		clickedView.setText(getContext().getResources().getString(R.string.processing));
		clickedView.setTextColor(getContext().getResources().getColor(R.color.DARK_GREY));
		clickedView.setEnabled(false);
		clickedView.setOnClickListener(null);
	}
	
	/**
	 * Draws one row per list entry from the same list as conversionStatusDTOs, so writes by
	 * updateButtons show after notifyDataSetChanged.
	 */
	private class DownloadVideoOptionsAdapter extends BaseAdapter{

		private List<RecordingConversionDTO> recordingConversions;


		@Override
		public int getCount() {
			// With only SD and HD seeded the count is 2, so the YOUTUBE row appears only once a
			// third entry exists.
			return recordingConversions.size();
		}

		@Override
		public Object getItem(int position) {
			return recordingConversions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled convertView is reused, and only a null one is inflated.
			if(convertView == null){
				LayoutInflater layoutInflater = (LayoutInflater)
						context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(R.layout.download_video_options_list_item, null);
			}

			CustomTextView downloadOptionTxt = (CustomTextView) convertView.findViewById(R.id.downloadOptionTxt);
			CustomTextView downloadOptionAction = (CustomTextView) convertView.findViewById(R.id.downloadOptionAction);
			ThreeDotLoader threeDotLoader = null;

			final RecordingConversionDTO rc = recordingConversions.get(position);
			
			if(firstTimeLoad){
				if(threeDotLoader != null)
					threeDotLoader.setVisibility(View.VISIBLE);
				downloadOptionAction.setVisibility(View.GONE);
			}
			else{
				if(threeDotLoader != null)
					threeDotLoader.setVisibility(View.GONE);
				downloadOptionAction.setVisibility(View.VISIBLE);
			}

			// The row position is mapped to its OptionType by ordinal.
			switch(OptionType.values()[position]){
			case SD : 
				downloadOptionTxt.setText(getContext().getResources().getString(R.string.download_sd));
				if(!firstTimeLoad){
					if(rc.getSignedUrl() != null)
						updateToAllowDownload(downloadOptionAction, rc);
					else if(rc.getStatus() == ConversionStatus.NOT_REQUESTED || rc.getStatus() == ConversionStatus.ERROR){
						updateToAllowConversion(downloadOptionAction, rc);
					}
					else if(rc.getStatus() == ConversionStatus.IN_QUEUE || rc.getStatus() == ConversionStatus.PROCESSING || rc.getStatus() == ConversionStatus.IN_YOUTUBE_UPLOAD_QUEUE){
						updateToIndicateProcessing(downloadOptionAction);

					}
				}
				break;
			case HD : 
				downloadOptionTxt.setText(getContext().getResources().getString(R.string.download_hd));
				if(!firstTimeLoad){
					if(rc.getSignedUrl() != null)
						updateToAllowDownload(downloadOptionAction, rc);
					else if(rc.getStatus() == ConversionStatus.NOT_REQUESTED || rc.getStatus() == ConversionStatus.ERROR){
						updateToAllowConversion(downloadOptionAction, rc);
					}
					else if(rc.getStatus() == ConversionStatus.IN_QUEUE || rc.getStatus() == ConversionStatus.PROCESSING || rc.getStatus() == ConversionStatus.IN_YOUTUBE_UPLOAD_QUEUE){
						updateToIndicateProcessing(downloadOptionAction);
					}
				}
				break;
			case YOUTUBE :
				downloadOptionTxt.setText(getContext().getResources().getString(R.string.upload_to_youtube));
				if(!firstTimeLoad){
					// A YouTube id takes priority: the row turns into a copy-link action instead
					// of an upload.
					if(rc.getYoutubeId() != null){
						downloadOptionTxt.setText(getContext().getResources().getString(R.string.youtube_video));
						downloadOptionAction.setText(getContext().getResources().getString(R.string.copy_link));
						downloadOptionAction.setTextColor(getContext().getResources().getColor(R.color.LENSOOBLUE));
						downloadOptionAction.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// The link is the fixed watch-page prefix followed by the YouTube
								// id.
								String youtubeLink = "http://www.youtube.com/watch?v="+rc.getYoutubeId();
								ClipboardManager clipboard = (ClipboardManager) 
										getContext().getSystemService(Context.CLIPBOARD_SERVICE);
								ClipData clip = ClipData .newPlainText("LC_Recording_Youtube_link", youtubeLink);
								clipboard.setPrimaryClip(clip);
								Toast toast = Toast.makeText(getContext(), getContext().getResources().getString(R.string.copy_link_to_clipboard),
										Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						});
						
					}
					else if(rc.getStatus() == ConversionStatus.NOT_REQUESTED || rc.getStatus() == ConversionStatus.ERROR){
						// Without an id, the YouTube row uses the conversion action that also asks
						// for a YouTube upload.
						updateToAllowUploadToYoutube(downloadOptionAction, rc);
					}
					else if(rc.getStatus() == ConversionStatus.IN_QUEUE || rc.getStatus() == ConversionStatus.PROCESSING || rc.getStatus() == ConversionStatus.IN_YOUTUBE_UPLOAD_QUEUE){
						updateToIndicateProcessing(downloadOptionAction);
					}
				}
				break;
			}
			return convertView;
		}

		public List<RecordingConversionDTO> getRecordingConversions() {
			return recordingConversions;
		}

		/**
		 * Keeps the given list reference as is, so later edits to conversionStatusDTOs become the
		 * adapter's data.
		 */
		public void setRecordingConversions(
				List<RecordingConversionDTO> recordingConversions) {
			this.recordingConversions = recordingConversions;
		}
	}
}
