/*
 * Builds a non-cancelable dialog that offers SD (VQ480) and HD (VQ1080) video conversion and
 * download for one recording. The constructor loads strings, colors, the stored CASTGC preference
 * and the DownloadManager, and inflates the layout. showDialog then looks up each quality's
 * conversion entry and passes it to updateButtons, which sets that button's text, background,
 * enabled state and click action from the conversion status. A not-requested or failed quality
 * starts an AsyncVideoDownloadRequestTask that reports to the given Messenger; a finished one
 * enqueues a download into the public Downloads folder.
 */
package com.lanvevan.create.widgets;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvevan.create.R;
import com.lanvevan.create.converter.ConversionStatus;
import com.lanvevan.create.converter.VideoQuality;
import com.lanvevan.create.dto.RecordingConversionDTO;
import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.utils.manage.recordings.AsyncVideoDownloadRequestTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadVideoDialog extends CustomAlertDialogBuilder {

	/**
	 * Inflated from dialog_download; it holds both buttons and the extra message view.
	 */
	View customDialog;
	Button convertSdBtn;
	Button convertHdBtn;

	String dialogTitle;
	String processingMsg;
	String conversionMsg;
	String errorMsg;
	int orangeColor;
	int redColor;
	Toast toast;

	TextView extraMsgTextView;

	/**
	 * Value of the "CASTGC" preference, or null if none is stored; it is sent as the first
	 * argument of the request task.
	 */
	String TGTBody = null;
	DownloadManager dm;
	RecordingMeta recording;
	/**
	 * Per-quality status entries; may arrive null, in which case showDialog swaps in an empty
	 * list.
	 */
	List<RecordingConversionDTO> conversionStatusDTOs;

	Messenger messenger;
	boolean isSubscribedUser;

	public DownloadVideoDialog(Context context, RecordingMeta recording,
			List<RecordingConversionDTO> conversionStatusDTOs,
			Messenger messenger, boolean isSubscribedUser) {
		super(context);
		this.recording = recording;
		this.conversionStatusDTOs = conversionStatusDTOs;
		this.messenger = messenger;
		this.isSubscribedUser = isSubscribedUser;
		// Every view and string that showDialog and updateButtons use is loaded here, so they are
		// ready before the dialog is shown.
		initializeEverything(context);
	}

	private void initializeEverything(Context context) {
		dialogTitle = context.getResources().getString(
				R.string.title_downlaod_video);
		TGTBody = PreferenceManager.getDefaultSharedPreferences(
				context.getApplicationContext()).getString("CASTGC", null);
		dm = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);
		orangeColor = context.getResources().getColor(R.color.LENSOOORANGE);
		redColor = context.getResources().getColor(R.color.LENSOORED);
		toast = new Toast(context);
		// Inherited field; it is kept so that alertUserWithToastMsg can inflate the toast layout
		// later.
		inflater = LayoutInflater.from(context);
		customDialog = inflater.inflate(R.layout.dialog_download, null);
		convertSdBtn = (Button) customDialog.findViewById(R.id.convertSdBtn);
		convertHdBtn = (Button) customDialog.findViewById(R.id.convertHdBtn);

		extraMsgTextView = (TextView) customDialog
				.findViewById(R.id.extraMsgTxtView);
		// Stays hidden until setExtraMessage is called for a processing or error status.
		extraMsgTextView.setVisibility(View.GONE);
		processingMsg = context.getResources().getString(
				R.string.video_download_processing_message);
		conversionMsg = context.getResources().getString(
				R.string.video_download_message);
		errorMsg = context.getResources().getString(
				R.string.video_download_error_message);
		// The HD button's parent is toggled rather than the button itself, so the whole HD row is
		// hidden for non-subscribers.
		if (isSubscribedUser) {
			((View) convertHdBtn.getParent()).setVisibility(View.VISIBLE);
		} else {
			((View) convertHdBtn.getParent()).setVisibility(View.GONE);
		}
	}

	public void showDialog() {
		setTitle(getContext().getResources().getString(
				R.string.title_downlaod_video));
		setMessage(conversionMsg);
		setCloseButton();
		// With an empty list, getConversionDTO yields NOT_REQUESTED for both qualities, so both
		// buttons start as convert buttons.
		if (conversionStatusDTOs == null) {
			conversionStatusDTOs = new ArrayList<RecordingConversionDTO>();
		}
		updateButtons(getConversionDTO(VideoQuality.VQ480));// SD quality
		updateButtons(getConversionDTO(VideoQuality.VQ1080));// HD quality.
		setView(customDialog);
		create();
		// Back presses and outside touches do not dismiss the dialog.
		getDialog().setCancelable(false);
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().show();
	}

	/**
	 * Returns the conversion entry for the given quality, or a new
	 * NOT_REQUESTED entry if there is none.
	 */
	private RecordingConversionDTO getConversionDTO(VideoQuality videoQuality) {
		// If several entries share a quality, the first one in the list wins.
		RecordingConversionDTO conversionStatusDTOTemp = null;
		if (conversionStatusDTOs != null) {
			for (RecordingConversionDTO conversionStatusDTO : conversionStatusDTOs) {
				if (conversionStatusDTO.getVideoQuality() == videoQuality) {
					conversionStatusDTOTemp = conversionStatusDTO;
					break;
				}
			}
		}
		// Example: if the list holds only a FINISHED VQ480 entry, the VQ1080 lookup returns a new
		// NOT_REQUESTED entry, and the HD button shows convert_hd.
		if (conversionStatusDTOTemp == null) {
			conversionStatusDTOTemp = new RecordingConversionDTO();
			conversionStatusDTOTemp.setVideoQuality(videoQuality);
			conversionStatusDTOTemp.setStatus(ConversionStatus.NOT_REQUESTED);
		}
		return conversionStatusDTOTemp;
	}

	/**
	 * The status groups below are checked independently; any status outside them leaves the button
	 * as it was.
	 */
	public void updateButtons(final RecordingConversionDTO conversionStatusDTO) {
		if (conversionStatusDTO == null) {
			return;
		}

		if (conversionStatusDTO.getStatus() == ConversionStatus.NOT_REQUESTED
				|| conversionStatusDTO.getStatus() == ConversionStatus.ERROR) {
			// To change the text when it was previously Processing or
			// downloading finished
			Button btn = null;
			if (conversionStatusDTO.getVideoQuality() == VideoQuality.VQ480) {
				btn = convertSdBtn;
				btn.setText(getContext().getResources().getString(
						R.string.convert_sd));
			} else if (conversionStatusDTO.getVideoQuality() == VideoQuality.VQ1080) {
				btn = convertHdBtn;
				btn.setText(getContext().getResources().getString(
						R.string.convert_hd));
			}
			btn.setBackgroundResource(R.drawable.selector_bg_blue);
			btn.setEnabled(true);

			// Make API Call
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without a stored CASTGC value nothing is sent and the button stays as it
					// is.
					if (TGTBody == null) {
						return;
					}
					new AsyncVideoDownloadRequestTask(messenger).execute(
							TGTBody, recording.getUuid(), recording.getId(),
							conversionStatusDTO.getVideoQuality());
					// After a request is sent, the button stays disabled with no listener, so
					// repeated taps send nothing more until updateButtons is called again.
					v.setEnabled(false);
					((Button) v).setText(getContext().getResources().getString(
							R.string.processing));
					((Button) v)
							.setBackgroundResource(R.drawable.selector_bg_orange);
					v.setOnClickListener(null);
				}

			});
			// An error also shows the red extra message under the buttons.
			if (conversionStatusDTO.getStatus() == ConversionStatus.ERROR) {
				setExtraMessage(errorMsg);
			}
		}

		if (conversionStatusDTO.getStatus() == ConversionStatus.IN_QUEUE
				|| conversionStatusDTO.getStatus() == ConversionStatus.PROCESSING) {
			Button btn = null;
			if (conversionStatusDTO.getVideoQuality() == VideoQuality.VQ480) {
				btn = convertSdBtn;
				btn.setText(getContext().getResources().getString(
						R.string.processing));
			} else if (conversionStatusDTO.getVideoQuality() == VideoQuality.VQ1080) {
				btn = convertHdBtn;
				btn.setText(getContext().getResources().getString(
						R.string.processing));
			}
			btn.setBackgroundResource(R.drawable.selector_bg_orange);
			btn.setEnabled(false);
			btn.setOnClickListener(null);
			// Because SD is updated before HD in showDialog, the extra message reflects whichever
			// quality last called setExtraMessage.
			setExtraMessage(processingMsg);
		}

		if (conversionStatusDTO.getStatus() == ConversionStatus.FINISHED) {
			Button btn = null;
			if (conversionStatusDTO.getVideoQuality() == VideoQuality.VQ480) {
				btn = convertSdBtn;
				btn.setText(getContext().getResources().getString(
						R.string.download_sd));
			} else if (conversionStatusDTO.getVideoQuality() == VideoQuality.VQ1080) {
				btn = convertHdBtn;
				btn.setText(getContext().getResources().getString(
						R.string.download_hd));
			}
			btn.setBackgroundResource(R.drawable.selector_bg_green);
			btn.setEnabled(true);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					File castDirectory = Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
					// Creates the Downloads folder if it is missing, before DownloadManager writes
					// into it.
					castDirectory.mkdirs();
					// Example: a title of Lecture and a height of 1080 give Lecture_1080p.mp4.
					String videoFileName = recording.getTitle()
							+ "_"
							+ conversionStatusDTO.getVideoQuality().getHeight()
							+ "p.mp4";
					// The source is the signed URL carried by the conversion entry; the
					// description fills the download_video_of_rec format with the recording title.
					DownloadManager.Request downloadRequest = new DownloadManager.Request(
							Uri.parse(conversionStatusDTO.getSignedUrl()))
							.setTitle(videoFileName)
							.setDescription(
									String.format(
											getContext()
													.getResources()
													.getString(
															R.string.download_video_of_rec),
											recording.getTitle()))
							.setDestinationInExternalPublicDir(
									Environment.DIRECTORY_DOWNLOADS,
									videoFileName);

					// The listener stays attached, so each tap enqueues a separate download.
					dm.enqueue(downloadRequest);
					alertUserWithToastMsg(getContext().getResources().getString(
							R.string.downloading_started));
				}
			});
		}
	}

	/**
	 * Colors are chosen by comparing the text, ignoring case, with the processing and error
	 * strings; any other text keeps the previous background and color.
	 */
	public void setExtraMessage(String msg) {
		extraMsgTextView.setVisibility(View.VISIBLE);
		extraMsgTextView.setText(msg);
		if (msg.equalsIgnoreCase(processingMsg)) {
			extraMsgTextView.setBackgroundResource(R.drawable.bg_rect_rounded_corners_orange_border);
			extraMsgTextView.setTextColor(orangeColor);
		} else if (msg.equalsIgnoreCase(errorMsg)) {
			extraMsgTextView.setBackgroundResource(R.drawable.bg_rect_rounded_corners_red_border);
			extraMsgTextView.setTextColor(redColor);
		}
	}

	/**
	 * Alert user with toast msg
	 * 
	 * @param msg
	 */
	private void alertUserWithToastMsg(String msg) {
		// A fresh toast view is inflated on each call, but the same Toast object is reused and
		// centered on screen.
		View v = inflater.inflate(R.layout.custom_toast, null);
		TextView toastMsgTextView = (TextView) v.findViewById(R.id.toastMsg);
		toastMsgTextView.setText(msg);
		toast.setView(v);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

}
