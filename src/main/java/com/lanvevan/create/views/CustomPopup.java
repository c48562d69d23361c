package com.lanvevan.create.views;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.lanvevan.create.R;

/**
 * A custom PopupWindow class that creates customized popups, with anchor;
 */
public class CustomPopup extends PopupWindow {

	private int width;
	private int height;
	private int backgroundDrawableId;
	private int yOffsetWithRespectiveToAnchor;
	private View anchorView;
	private View contentView;
	private View yOffsetDeterminingView;
	private Context mContext;
	
	/**
	 * The content is built immediately. contentView is added to a new container, so it must not
	 * already have a parent, or addView throws.
	 */
	public CustomPopup(int width, int height, int backgroundDrawableId, int yOffsetWithRespectiveToAnchor,
			View anchor, View contentView, View yOffsetDeterminingView, Context context) {
		super(context);
		this.width = width;
		this.height = height;
		this.backgroundDrawableId = backgroundDrawableId;
		this.yOffsetWithRespectiveToAnchor = yOffsetWithRespectiveToAnchor;
		this.anchorView = anchor;
		this.contentView = contentView;
		this.yOffsetDeterminingView = yOffsetDeterminingView;
		this.mContext = context;
		
		//form the popup's content view
		formCustomContentView();
		
		//update the PopupWindow's width and height
		this.setWidth(width);
		this.setHeight(height);
		
	}
	
	/**
	 * Forms the Custom Popup by combining the anchor image to the specified content View, such that is 
	 * is displayed properly when the PopupWindow is set to be show at the specified anchor view.
	 * <BR/><BR/>Sets the specified background resource via backgroundDrawableId to the specified view;
	 */
	private void formCustomContentView() {
		
		//the container to hold the anchor and respective content view
		final LinearLayout customContentView = new LinearLayout(mContext);
		customContentView.setOrientation(LinearLayout.HORIZONTAL);
		
		final ImageView anchorImage = new ImageView(mContext);
		anchorImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.anchor_for_popup));		//set the anchor
		
		contentView.setBackgroundResource(backgroundDrawableId); 			//set the background
		
		customContentView.addView(anchorImage);								//add the anchor
		customContentView.addView(contentView);								//add the specified content view
		
		//update the margin of the anchor, so that it is vertically aligned with the specified content view
		LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams)anchorImage.getLayoutParams();
		ll.setMargins(0, yOffsetWithRespectiveToAnchor, 0, 0);
		anchorImage.setLayoutParams(ll);
		
		this.setContentView(customContentView); //set this instance's content view to the combined anchor-content view
		this.setBackgroundDrawable(mContext.getResources().getDrawable(
				R.drawable.transparent_bg));	//set a transparent background for the PopupWindow
		
		// Before layout, the view's height is 0. The listener waits for the real height, then
		// moves the anchor image and the open popup.
		if(yOffsetDeterminingView != null) //if there was a specified view to determine the y-offset with which the anchor-content view was placed
										   //then, as its height cannot be determined yet, wait for its layout
			yOffsetDeterminingView.getViewTreeObserver().addOnGlobalLayoutListener(
				    new ViewTreeObserver.OnGlobalLayoutListener() {

						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {
							// calculate yOffsetWithRespectiveToAnchor to accommodate the new height of the yOffsetDeterminingView
							yOffsetWithRespectiveToAnchor = yOffsetDeterminingView.getHeight();
							
							// Removed after the first call, so the offset is taken from the first
							// layout only.
							yOffsetDeterminingView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

					        LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams)anchorImage.getLayoutParams();
							ll.setMargins(0, yOffsetWithRespectiveToAnchor, 0, 0);
							anchorImage.setLayoutParams(ll);
							
					        // -1 keeps the current width and height. Example: anchor 100x40,
					        // offset 30 gives x = 95, so the popup overlaps the anchor's right
					        // edge by 5 px. y = -70 lifts the popup's top 30 px above the anchor's
					        // top, so the anchor image under its 30 px margin lines up with the
					        // anchor's top.
					        update(anchorView, anchorView.getMeasuredWidth() - 5, -anchorView.getMeasuredHeight() - yOffsetWithRespectiveToAnchor, -1, -1);
						}
				    }
					);
		
	}
	
	/**
	 * Shows the PopupWindow next to the specified anchor, shifted by the y-offset 
	 */
	public void show() {
		// Uses measured sizes, so the anchor must already be laid out. Otherwise both offsets are
		// computed from 0.
		showAsDropDown(anchorView, anchorView.getMeasuredWidth() - 5, -anchorView.getMeasuredHeight() - yOffsetWithRespectiveToAnchor);
	}
}
