/*
 * Builds a modal dialog for one recording. From it the user can ask for a VQ480 or VQ1080 video
 * conversion, download a finished file through the system DownloadManager, and upload the video to
 * YouTube or share a YouTube copy. The constructor loads resources and views and wires the
 * screen-switch listeners. showDialog then reads the conversion list held in
 * recordingConversionAllStatusDTO to set each button's state before showing the dialog. Requests
 * are sent through AsyncVideoDownloadRequestTask with the supplied Messenger. The caller pushes
 * later results back in through updateButtons, initiateRequestToUploadToYoutube and
 * setYoutubeAccount. A ViewFlipper switches between the download options screen and the YouTube
 * account info screen.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lanvevan.create.R;
import com.lanvevan.create.converter.ConversionRequest;
import com.lanvevan.create.converter.ConversionStatus;
import com.lanvevan.create.converter.VideoQuality;
import com.lanvevan.create.dto.RecordingConversionAllStatusDTO;
import com.lanvevan.create.dto.RecordingConversionDTO;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.events.AccountPickerListener;
import com.lanvevan.create.utils.CommonUtils;
import com.lanvevan.create.utils.manage.recordings.AsyncVideoDownloadRequestTask;

import java.io.File;
import java.util.ArrayList;

/**
 * Relies on members inherited from CustomAlertDialogBuilder (customScrollView, inflater, setTitle,
 * setView, create, getDialog), so it must be built and shown through that class's flow.
 */
public class DownloadVideoDialogNewNew extends CustomAlertDialogBuilder {
	/**
	 * Child indices inside downloadVideoDialogViewFlipper, so they must follow the order of the
	 * flipper's children in dialog_download_new_new.
	 */
	private static final int DOWNLOAD_OPTIONS_SCREEN = 0;
	private static final int YOUTUBE_INFO_SCREEN = 1;
	/**
	 * Read from default shared preferences under the key "CASTGC". While it is null, no conversion
	 * or upload request is sent.
	 */
	String TGTBody = null;
	int orangeColor;
	int redColor;
	RecordingMeta recording;
	RecordingConversionAllStatusDTO recordingConversionAllStatusDTO;
	DownloadManager dm;
	Messenger messenger;
	boolean isSubscribedUser;
	/**
	 * processingMsg and errorMsg also act as lookup keys in setExtraMessage, which picks the
	 * orange or red styling by comparing against them.
	 */
	String processingMsg,conversionMsg,errorMsg;
	View customDialog;
	ViewFlipper  downloadVideoDialogViewFlipper;
	CustomTextView convertSdBtn,convertHdBtn;
	View downloadHdLayout,uploadToYoutubeLayout;
	View uploadToYoutubeShareLayout;
	View uploadToYoutubeShareBtn;
	View uploadToYoutubeCopyLinkBtn;
	CustomTextView uploadToYoutubeAccountName;
	TextView videoDownloadMsg;
	CustomTextView uploadToYoutubeBtn;
	TextView uploadToYoutubeOptionTxt;
	CustomTextView uploadToYouTubeCloseAccountInfoBtn;
	View uploadToYouTubeAccountInfoBtn;
	CustomTextView uploadToYoutubeModifyAccountBtn;
	AccountPickerListener accountPickerListener;
	/**
	 * Loaded once in initializeEverything and reassigned to the flipper by swipeLeft or swipeRight
	 * before each screen change.
	 */
	Animation  slideInNxt, slideOutNxt, slideInPrev, slideOutPrev;
	String dialogTitle;
	/**
	 * A single Toast reused by alertUserWithToastMsg, so each call swaps in a new view on the same
	 * toast.
	 */
	Toast toast;
	TextView extraMsgTextView;
	/**
	 * The fields are assigned before initializeEverything runs because it reads isSubscribedUser
	 * to pick texts and visible rows.
	 */
	public DownloadVideoDialogNewNew(Context context,
			RecordingMeta recording, RecordingConversionAllStatusDTO recordingConversionAllStatusDTO, Messenger messenger, boolean isSubscribedUser) {
		super(context);
		this.recording = recording;
		this.recordingConversionAllStatusDTO = recordingConversionAllStatusDTO;
		this.messenger = messenger;
		this.isSubscribedUser = isSubscribedUser;
		initializeEverything(context);
	}
	 /**
	  * Does all one-time setup: preferences, DownloadManager, colours, views, animations and the
	  * listeners that switch screens or open the account picker.
	  */
	 private void initializeEverything(Context context) {
		customScrollView.setBackgroundColor(getContext().getResources().getColor(R.color.HALFWHITENEW));
		dialogTitle = context.getResources().getString(R.string.title_downlaod_video);
		 SharedPreferences sharedPreferences = PreferenceManager
			        .getDefaultSharedPreferences(context.getApplicationContext());
		 TGTBody = sharedPreferences.getString("CASTGC", null);
		dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		 orangeColor = context.getResources().getColor(R.color.LENSOOORANGE);
		 redColor = context.getResources().getColor(R.color.LENSOORED);
		 toast = new Toast(context);

		 inflater = LayoutInflater.from(context);
		 // Inflated with no parent; it is attached to the dialog later by setView in showDialog.
		 customDialog = inflater.inflate(R.layout.dialog_download_new_new, null);
		 downloadVideoDialogViewFlipper = (ViewFlipper) customDialog.findViewById(R.id.downloadVideoDialogViewFlipper);
		 convertSdBtn = (CustomTextView) customDialog.findViewById(R.id.downloadSDAction);
		 convertHdBtn = (CustomTextView) customDialog.findViewById(R.id.downloadHDAction);
		 uploadToYoutubeBtn = (CustomTextView) customDialog.findViewById(R.id.uploadToYoutubeAction);
		 uploadToYoutubeOptionTxt= (CustomTextView) customDialog.findViewById(R.id.uploadToYoutubeTxt);
		 uploadToYoutubeAccountName = (CustomTextView) customDialog.findViewById(R.id.uploadToYoutubeAccountName);
		 uploadToYoutubeModifyAccountBtn = (CustomTextView) customDialog.findViewById(R.id.uploadToYoutubeModifyAccountBtn);
		 uploadToYouTubeCloseAccountInfoBtn = (CustomTextView) customDialog.findViewById(R.id.uploadToYoutubeCloseAccountInfoBtn);
		 uploadToYouTubeAccountInfoBtn = (View) customDialog.findViewById(R.id.uploadToYoutubeAccountInfo);
		 downloadHdLayout = (View) customDialog.findViewById(R.id.downloadHDLayout);
		 uploadToYoutubeLayout = (View) customDialog.findViewById(R.id.uploadToYoutubeLayout);
		 uploadToYoutubeShareLayout = (View) customDialog.findViewById(R.id.uploadToYoutubeShareLayout);
		 uploadToYoutubeShareBtn = (View) customDialog.findViewById(R.id.uploadToYoutubeShareBtn);
		 uploadToYoutubeCopyLinkBtn = (View) customDialog.findViewById(R.id.uploadToYoutubeCopyLinkBtn);
		 videoDownloadMsg = (CustomTextView) customDialog.findViewById(R.id.videoDownloadMsg);
		 extraMsgTextView = (TextView) customDialog.findViewById(R.id.extraMsgTxtView);
		 // Kept hidden until setExtraMessage shows a processing or error note.
		 extraMsgTextView.setVisibility(View.GONE);
		 processingMsg = context.getResources().getString(R.string.video_download_processing_message);
		 if(isSubscribedUser) {
			 conversionMsg = context.getResources().getString(R.string.video_download_message_with_youtube);
		 }else {
			 conversionMsg = context.getResources().getString(R.string.video_download_message);
		 }
		 	errorMsg = context.getResources().getString(R.string.video_download_error_message);
			slideInNxt = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_next);
			slideOutNxt = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_next);
			slideInPrev = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_prev);
			slideOutPrev = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_prev);
		 // Non-subscribers see only the SD row. GONE rather than INVISIBLE means the hidden HD and
		 // YouTube rows take up no space.
		 if(isSubscribedUser) {
			 downloadHdLayout.setVisibility(View.VISIBLE);
			 uploadToYoutubeLayout.setVisibility(View.VISIBLE);
		 }else {
			 downloadHdLayout.setVisibility(View.GONE);
			 uploadToYoutubeLayout.setVisibility(View.GONE);
		 }
		uploadToYouTubeAccountInfoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showYoutubeInfoScreen();
			}
		});
		uploadToYouTubeCloseAccountInfoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDownloadOptionsScreen();
			}
		});
		uploadToYoutubeModifyAccountBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener must already be set through setAccountPickerListener, because
				// getAccountPickerListener is called unchecked here.
				getAccountPickerListener().pickAnAccount(getContext().getResources().getString(R.string.youtube_account_picker_hint_text));
			}
		});
		videoDownloadMsg.setText(conversionMsg);
	 }
	 /**
	  * Only sets the forward-direction animations; the flip itself happens in the following
	  * setDisplayedChild call.
	  */
	 private void swipeLeft() {
	        downloadVideoDialogViewFlipper.setInAnimation(slideInNxt);
	        downloadVideoDialogViewFlipper.setOutAnimation(slideOutNxt);
	    }

	    private void swipeRight() {
	        downloadVideoDialogViewFlipper.setInAnimation(slideInPrev);
	        downloadVideoDialogViewFlipper.setOutAnimation(slideOutPrev);
	    }
	    private void showYoutubeInfoScreen() {
	    	// The guard stops the slide animation from replaying when the target screen is already
	    	// on display.
	    	if(downloadVideoDialogViewFlipper.getDisplayedChild()!=YOUTUBE_INFO_SCREEN) {
	    		 swipeLeft();
	    		 downloadVideoDialogViewFlipper.setDisplayedChild(YOUTUBE_INFO_SCREEN);
	    	}
	    }
	    private void showDownloadOptionsScreen() {
	    	if(downloadVideoDialogViewFlipper.getDisplayedChild()!=DOWNLOAD_OPTIONS_SCREEN) {
	    		 swipeRight();
	    		 downloadVideoDialogViewFlipper.setDisplayedChild(DOWNLOAD_OPTIONS_SCREEN);
	    	}
	    }
	/**
	 * Order matters here. A null conversion list is replaced with an empty one so later loops have
	 * a list. Both quality rows are drawn first and updateYoutubeLayout runs last, so its YouTube
	 * state wins. setView must come before create. The dialog cannot be cancelled by back press or
	 * an outside touch.
	 */
	public void showDialog() {
		setTitle(getContext().getResources().getString(R.string.title_downlaod_video));
		setCloseButton();
		if(recordingConversionAllStatusDTO.getConversions()==null) {
			recordingConversionAllStatusDTO.setConversions(new ArrayList<RecordingConversionDTO>());
		}
		// Resets the YouTube row to its upload look before updateYoutubeLayout decides the final
		// state.
		uploadToYoutubeShareLayout.setVisibility(View.INVISIBLE);
		uploadToYoutubeBtn.setVisibility(View.VISIBLE);
		// Codes 22 and 23 both differ from 24, so both calls take the conversion branch of
		// updateButtons. A quality with no entry gets a NOT_REQUESTED placeholder and shows
		// Convert.
		updateButtons(getConversionDTO(VideoQuality.VQ480),22);
		updateButtons(getConversionDTO(VideoQuality.VQ1080),23);
		updateYoutubeLayout();
		showDownloadOptionsScreen();
		setView(customDialog);
		create();
		getDialog().setCancelable(false);
	    getDialog().setCanceledOnTouchOutside(false);
	    getDialog().show();
	}
	private void updateYoutubeAccountInfoBtnAndScreen() {
		if (this.recordingConversionAllStatusDTO.getEmail() != null && !this.recordingConversionAllStatusDTO.getEmail().isEmpty() && 
				this.recordingConversionAllStatusDTO.getRefreshTokenValid()) {
			this.uploadToYouTubeAccountInfoBtn.setVisibility(View.VISIBLE);
			this.uploadToYoutubeAccountName.setText(this.recordingConversionAllStatusDTO.getEmail());
			if (this.recordingConversionAllStatusDTO.getEmail().contains("@pages.plusgoogle.com")
			&& this.recordingConversionAllStatusDTO.getOwnerName() != null && !this.recordingConversionAllStatusDTO.getOwnerName().isEmpty()) {
				this.uploadToYoutubeAccountName.setText(this.recordingConversionAllStatusDTO.getOwnerName());
			} 
			
		} else {
			this.uploadToYouTubeAccountInfoBtn.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * The first conversion with a non-null YouTube status that is FINISHED, has a YouTube id, is
	 * queued or is processing decides the row, so the list order matters. Entries with other
	 * statuses, such as ERROR, are skipped. If no entry decides, the upload button is offered.
	 */
	private void updateYoutubeLayout() {
		// Check if we have email id and refresh token valid is true
		updateYoutubeAccountInfoBtnAndScreen();
		if (this.recordingConversionAllStatusDTO.getConversions() != null) {
			for (RecordingConversionDTO conversionStatusDTO : this.recordingConversionAllStatusDTO.getConversions()) {
				if (conversionStatusDTO.getYoutubeStatus() != null) {
					// A YouTube id alone is enough to switch to sharing, but it is only looked at
					// when the YouTube status is non-null.
					if( conversionStatusDTO.getYoutubeStatus() == ConversionStatus.FINISHED || conversionStatusDTO.getYoutubeId() != null) {
						// there is already a youtube video available and hence no point in processing. allow user to press youtube copy/share link option.
						updateToAllowSharingOfYoutubeVideo(conversionStatusDTO);
						return;
					} else if (conversionStatusDTO.getYoutubeStatus() == ConversionStatus.IN_YOUTUBE_UPLOAD_QUEUE || conversionStatusDTO.getYoutubeStatus() == ConversionStatus.PROCESSING) {
						// this recording video is being converted, please wait for this to happen and then try uploading again.
						// removing since the account info button links to account info screen
						this.uploadToYouTubeAccountInfoBtn.setVisibility(View.INVISIBLE);
						this.uploadToYoutubeShareLayout.setVisibility(View.INVISIBLE);
						this.uploadToYoutubeBtn.setVisibility(View.VISIBLE);
						updateToIndicateProcessing(this.uploadToYoutubeBtn);
						return;
					}
				} 
			}
		}
		// User has not uploaded, allow user to upload by pressing the button
		updateToAllowUploadToYoutube();
		
	}
	/**
	 * Switches the YouTube row to share mode. Both click listeners capture the given DTO, so they
	 * act on that entry even if the list is replaced later.
	 */
	private void updateToAllowSharingOfYoutubeVideo(final RecordingConversionDTO conversionStatusDTO) {
		this.uploadToYouTubeAccountInfoBtn.setVisibility(View.INVISIBLE);
		this.uploadToYoutubeShareLayout.setVisibility(View.VISIBLE);
		this.uploadToYoutubeBtn.setVisibility(View.INVISIBLE);
		this.uploadToYoutubeOptionTxt.setText(getContext().getResources().getString(R.string.youtube_video));
		this.uploadToYoutubeShareBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Pressing the share button opens a menu that allows user to share video through different mediums.
				if (recording != null && recording.getTitle() != null) {
					// Copies the recording title into the shared DTO entry before it is handed to
					// the share menu.
					conversionStatusDTO.setTitle(recording.getTitle());
				}
				CommonUtils.showShareMenu(getContext(), conversionStatusDTO);
			}
		});
		this.uploadToYoutubeCopyLinkBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Put youtube link in clipboard
				String youtubeLink = "http://www.youtube.com/watch?v=" + conversionStatusDTO.getYoutubeId();
				ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			    ClipData clip = ClipData.newPlainText("LC_Recording_Youtube_link", youtubeLink);
			    clipboard.setPrimaryClip(clip);
			    // pop toast after putting link in clipboard
			    Toast toast = Toast.makeText(getContext(), getContext().getResources().getString(R.string.copy_link_to_clipboard), Toast.LENGTH_SHORT);
			    toast.setGravity(Gravity.CENTER, 0, 0);
			    toast.show();
			}
		});
	}
	/**
	 * Returns to the options screen and re-enables the upload button. On click, a non-empty email
	 * with a valid refresh token sends the upload at once with no auth code. Any other case opens
	 * the account picker, whose result is expected to come back through
	 * initiateRequestToUploadToYoutube.
	 */
	private void updateToAllowUploadToYoutube() {
		// show download screen
		showDownloadOptionsScreen();
		this.uploadToYoutubeShareLayout.setVisibility(View.INVISIBLE);
		this.uploadToYoutubeBtn.setVisibility(View.VISIBLE);
		this.uploadToYoutubeBtn.setText(getContext().getResources().getString(R.string.upload));
		this.uploadToYoutubeBtn.setTextColor(getContext().getResources().getColor(R.color.LENSOONEWBLUE));
		this.uploadToYoutubeBtn.setEnabled(true);
		this.uploadToYoutubeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recordingConversionAllStatusDTO.getEmail() != null && !recordingConversionAllStatusDTO.getEmail().isEmpty()) {
					if (recordingConversionAllStatusDTO.getRefreshTokenValid()) {
						initiateRequestToUploadToYoutube(null, false);
					} else {
						getAccountPickerListener().pickAnAccount(getContext().getResources().getString(R.string.youtube_account_picker_hint_text));
					}
				} else {
					 getAccountPickerListener().pickAnAccount(getContext().getResources().getString(R.string.youtube_account_picker_hint_text));
				}
				
			}
		});
	}
	/**
	 * Public entry point for the upload, used by the upload button with a null code and open to
	 * the caller with a one-time auth code. The request always names VQ1080 and sets the upload
	 * flag. forceNewAuthCode is passed to the task as a fourth argument.
	 */
	public void initiateRequestToUploadToYoutube(String googleOneTimeAuthCode, boolean forceNewAuthCode) {
		// show download screen
		showDownloadOptionsScreen();
		if (this.TGTBody != null) {
			ConversionRequest conversionRequest = new ConversionRequest(); 
			conversionRequest.setUuid(recording.getUuid());
			conversionRequest.setQualityName(VideoQuality.VQ1080.name());
			conversionRequest.setUploadToYoutube(true);
			// The auth code goes into the google_refresh_token field only when one is given;
			// otherwise the request carries none.
			if (googleOneTimeAuthCode != null) {
				conversionRequest.setGoogle_refresh_token(googleOneTimeAuthCode);
			}
			new AsyncVideoDownloadRequestTask(this.messenger).execute(TGTBody, recording.getId(), conversionRequest, forceNewAuthCode);
		} else {
			// Without a stored CASTGC value nothing is sent and the buttons stay as they are.
			return;
		}
		// The account info button is hidden and the button is marked as processing only after a
		// request has actually been sent.
		this.uploadToYouTubeAccountInfoBtn.setVisibility(View.INVISIBLE);
		updateToIndicateProcessing(this.uploadToYoutubeBtn);
	}
	/**
	 * Disables the view and drops its listener, so repeated taps cannot send duplicate requests.
	 * Only a later updateButtons or updateToAllowUploadToYoutube call restores a clickable state.
	 */
	private void updateToIndicateProcessing(TextView clickedView) {
		clickedView.setText(getContext().getResources().getString(R.string.processing));
		clickedView.setTextColor(getContext().getResources().getColor(R.color.DARKER_GREY));
		clickedView.setEnabled(false);
		clickedView.setOnClickListener(null);
	}
	/**
	 * Returns the first entry in the list whose quality matches. If none matches, it builds a
	 * NOT_REQUESTED placeholder that is not added to the list.
	 */
	private RecordingConversionDTO getConversionDTO(VideoQuality videoQuality) {
		RecordingConversionDTO conversionStatusDTOTemp = null;
		// Go through list and check if the particular video quality has been converted or not.
		if (this.recordingConversionAllStatusDTO.getConversions() != null) {
			for (RecordingConversionDTO conversionStatusDTO : this.recordingConversionAllStatusDTO.getConversions()) {
				if (conversionStatusDTO.getVideoQuality() == videoQuality) {
					conversionStatusDTOTemp = conversionStatusDTO;
					break;
				}
			}
		}
		if (conversionStatusDTOTemp == null) {
			conversionStatusDTOTemp = new RecordingConversionDTO();
			conversionStatusDTOTemp.setVideoQuality(videoQuality);
			conversionStatusDTOTemp.setStatus(ConversionStatus.NOT_REQUESTED);
		}
		return conversionStatusDTOTemp;
	}
	 /**
	  * Redraws one row from a conversion DTO, called from showDialog and by the caller when status
	  * changes. whatDownloadOption 24 selects the YouTube row; any other value uses the DTO's
	  * quality to pick the SD or HD button. A null DTO only hides the extra message and returns to
	  * the options screen.
	  */
	 public void updateButtons(final RecordingConversionDTO conversionStatusDTO, int whatDownloadOption) {
		this.extraMsgTextView.setVisibility(View.GONE);
		showDownloadOptionsScreen();
		if(conversionStatusDTO != null) {
        	  CustomTextView btn = null;
        	  if (whatDownloadOption == 24) {
        		  
        		// Means that we are trying to process this for youtube.
        		  if (conversionStatusDTO.getYoutubeStatus() == null || conversionStatusDTO.getYoutubeStatus() == ConversionStatus.ERROR || conversionStatusDTO.getStatus() == ConversionStatus.ERROR) {
        			  //Check and display if account info button should be shown
        			  if (this.recordingConversionAllStatusDTO != null && this.recordingConversionAllStatusDTO.getRefreshTokenValid()) {
        				  this.uploadToYouTubeAccountInfoBtn.setVisibility(View.VISIBLE);
        			  }
        			  updateToAllowUploadToYoutube();
        			  if (conversionStatusDTO.getStatus() == ConversionStatus.ERROR || conversionStatusDTO.getYoutubeStatus() == null || conversionStatusDTO.getYoutubeStatus() == ConversionStatus.ERROR) {
        				  // show error message.
        				  setExtraMessage(errorMsg);
        				  
        			  }
        		  } else if (conversionStatusDTO.getYoutubeStatus() == ConversionStatus.IN_YOUTUBE_UPLOAD_QUEUE || conversionStatusDTO.getYoutubeStatus() == ConversionStatus.PROCESSING) {
        			  this.uploadToYouTubeAccountInfoBtn.setVisibility(View.INVISIBLE);
        			  updateToIndicateProcessing(this.uploadToYoutubeBtn);
        		  } 
        		  
	       	 } else {
	       		 	// The three status checks below are separate ifs, not else-ifs. For example,
	       		 	// an ERROR entry that still has a signed URL first gets Convert and errorMsg,
	       		 	// then the later check relabels it Download and replaces its listener, while
	       		 	// the error note stays.
	       		 	if(conversionStatusDTO.getStatus() == ConversionStatus.NOT_REQUESTED || 
	       		 			conversionStatusDTO.getStatus() == ConversionStatus.ERROR) {
	       		 		if(conversionStatusDTO.getVideoQuality() == VideoQuality.VQ480)
	       		 			{
	       		 			btn = convertSdBtn;
	       		 			btn.setText(getContext().getResources().getString(R.string.convert));
	       		 		} else if(conversionStatusDTO.getVideoQuality() == VideoQuality.VQ1080)
	       		 		{
	       		 		btn = convertHdBtn;
	       		 			btn.setText(getContext().getResources().getString(R.string.convert));
	       		 		}
	       		 		btn.setTextColor(getContext().getResources().getColor(R.color.LENSOONEWBLUE));
	       		 		btn.setEnabled(true);
		       		 // Sends a conversion request carrying only the recording uuid and the quality
		       		 // name, with three task arguments and no upload flag.
		       		 btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(TGTBody != null) {
								ConversionRequest conversionRequest = new ConversionRequest(); 
								conversionRequest.setUuid(recording.getUuid());
								conversionRequest.setQualityName(conversionStatusDTO.getVideoQuality().name());
								//Initiate Async task to request conversion..
								new AsyncVideoDownloadRequestTask(messenger).execute(TGTBody, recording.getId(), conversionRequest);
							} else {
								// Without a stored CASTGC value nothing is sent and the button stays as it is.
								return;
							}
							updateToIndicateProcessing((TextView)v);
						}
					});
		       		 if (conversionStatusDTO.getStatus() == ConversionStatus.ERROR) {
	       		    	setExtraMessage(errorMsg);
	       		    }
	       		 	}
	       		 // Queued or processing conversions lock the matching button and show the orange
	       		 // processing note.
	       		 if(conversionStatusDTO.getStatus() == ConversionStatus.IN_QUEUE || conversionStatusDTO.getStatus() == ConversionStatus.PROCESSING) {
	       			 if(conversionStatusDTO.getVideoQuality() == VideoQuality.VQ480)
		       		 			{
		       		 			btn = convertSdBtn;
		       		 		} else if(conversionStatusDTO.getVideoQuality() == VideoQuality.VQ1080)
	       		 		{
	       		 		btn = convertHdBtn;
	       		 		}
	       			 updateToIndicateProcessing(btn);
	       			setExtraMessage(processingMsg);
	       		 }
	       		 // A signed URL makes the button a Download button even when the status is not
	       		 // FINISHED.
	       		 if(conversionStatusDTO.getStatus() == ConversionStatus.FINISHED || conversionStatusDTO.getSignedUrl() != null) {
	       		 if(conversionStatusDTO.getVideoQuality() == VideoQuality.VQ480)
	       		 {
	       		btn = convertSdBtn;
	       			btn.setText(getContext().getResources().getString(R.string.download));
	       		} else if(conversionStatusDTO.getVideoQuality() == VideoQuality.VQ1080)
	       		{
	       		btn = convertHdBtn;
	       			btn.setText(getContext().getResources().getString(R.string.download));
	       		}
	       		 	btn.setTextColor(getContext().getResources().getColor(R.color.LENSOONEWBLUE));
		       		btn.setEnabled(true);
		       		btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Builds the file name by keeping only letters, digits and spaces of
							// the title. For a title "My Talk #2!" and height h this gives "LC_My
							// Talk 2_hp.mp4", and a null title gives "LC__hp.mp4".
							File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
							folder.mkdirs();
							String videoFileName = "LC_"+(recording.getTitle() != null ? recording.getTitle() : "").replaceAll("[^A-Za-z0-9 ]", "")
														+ "_"+conversionStatusDTO.getVideoQuality().getHeight()+"p.mp4";
							// A FINISHED entry without a signed URL only shows errorMsg as a
							// toast; nothing is queued.
							if (conversionStatusDTO.getSignedUrl() == null) {
								alertUserWithToastMsg(errorMsg);
								return;
							}
							// Hands the signed URL to DownloadManager, which saves the file under
							// the public Downloads directory and uses the file name as the
							// notification title.
							dm.enqueue(new DownloadManager.Request(Uri.parse(conversionStatusDTO.getSignedUrl()))
							 .setTitle(videoFileName)
						    .setDescription(String.format(getContext().getResources().getString(R.string.download_video_of_rec), recording.getTitle()))
						    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, videoFileName));
							alertUserWithToastMsg(getContext().getResources().getString(R.string.downloading_started));
						}
					});
		       		 	// A finished conversion that already has a YouTube copy also switches the
		       		 	// YouTube row to share mode.
		       		 	if ((conversionStatusDTO.getYoutubeStatus() != null && conversionStatusDTO.getYoutubeStatus() == ConversionStatus.FINISHED) || conversionStatusDTO.getYoutubeId() != null) {
		       		 		// Show youtube video info.
		       		 		updateToAllowSharingOfYoutubeVideo(conversionStatusDTO);
		       		 	}
	       		 }
	       	 }
		}
	}
	/**
	 * msg must be non-null, because it is compared with equalsIgnoreCase. Text matching neither
	 * processingMsg nor errorMsg is shown with whatever background and colour the view had before.
	 */
	public void setExtraMessage(String msg) {
		this.extraMsgTextView.setVisibility(View.VISIBLE);
		this.extraMsgTextView.setText(msg);
		if(msg.equalsIgnoreCase(processingMsg)) {
			this.extraMsgTextView.setBackgroundResource(R.drawable.bg_rect_rounded_corners_orange_border);
			this.extraMsgTextView.setTextColor(orangeColor);
		} else if(msg.equalsIgnoreCase(errorMsg)) {
			this.extraMsgTextView.setBackgroundResource(R.drawable.bg_rect_rounded_corners_red_border);
			this.extraMsgTextView.setTextColor(redColor);
		}
	}
	/**
	 * Inflates a fresh custom_toast view for each message and sets it on the shared toast field,
	 * centred on screen.
	 */
	private void alertUserWithToastMsg(String msg) {
		View v = inflater.inflate(R.layout.custom_toast, null);
        TextView toastMsg = (TextView)v.findViewById(R.id.toastMsg);
        toastMsg.setText(msg);
        toast.setView(v);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
	}
	/**
	 * Stores the picked account name as the email on the shared DTO and refreshes the account info
	 * button. Token validity is left unchanged, so the button appears only if the token was
	 * already valid.
	 */
	public void setYoutubeAccount(String accountName) {
		this.recordingConversionAllStatusDTO.setEmail(accountName);
		updateYoutubeAccountInfoBtnAndScreen();
	}
	public AccountPickerListener getAccountPickerListener() {
		return accountPickerListener;
	}
	public void setAccountPickerListener(AccountPickerListener accountPickerListener) {
		this.accountPickerListener = accountPickerListener;
	}
	public RecordingConversionAllStatusDTO getRecordingConversionAllStatusDTO() {
		return recordingConversionAllStatusDTO;
	}
	/**
	 * Only swaps the reference. The views are not redrawn until showDialog, updateButtons or
	 * another update method runs.
	 */
	public void setRecordingConversionAllStatusDTO(
			RecordingConversionAllStatusDTO recordingConversionAllStatusDTO) {
		this.recordingConversionAllStatusDTO = recordingConversionAllStatusDTO;
	}
	
}
