/*
 * Fills a share menu whose items mix two kinds: ResolveInfo entries show an installed app's label
 * and icon from the package manager, and Integer entries pick one of four fixed entries with
 * bundled icons. Each call inflates a fresh row, and an item of any other type, or an unknown
 * Integer, leaves the row's layout defaults.
 */
package com.lanvevan.create.adapters;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevan.create.R;

public class ShareMenuAdapter extends ArrayAdapter {
	
	/**
	 * Callers put these ids into the items array to request the fixed entries handled in getView.
	 */
	public static final int FACEBOOK_SHARE_ID = 1;
	public static final int TWITTER_SHARE_ID = 2;
	public static final int LINKEDIN_SHARE_ID = 3;
	public static final int COPY_LINK_SHARE_ID = 4;
	
	Context context; 
    Object[] items;
    
	public ShareMenuAdapter(Context context, int resourceId,
			Object[] items) {
		super(context, resourceId, items);
        this.context = context;
        this.items = items;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call inflates a new row.
        View rowView = LayoutInflater.from(context).inflate(R.layout.share_menu_row, null);
        
        TextView appLabel = (TextView)rowView.findViewById(R.id.appLabelTextView);
        ImageView appImage = (ImageView)rowView.findViewById(R.id.appIconImageView);
        
        Object appLabelAndIcon = items[position];
        if (appLabelAndIcon instanceof ResolveInfo) {
        	ResolveInfo appInfo = (ResolveInfo)appLabelAndIcon;
	        appLabel.setText(appInfo.activityInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
	        appImage.setImageDrawable(appInfo.activityInfo.applicationInfo.loadIcon(context.getPackageManager()));       
        } else if (appLabelAndIcon instanceof Integer){
        	Integer integerEquivalenetOfLabelId = (Integer)appLabelAndIcon;
        	switch(integerEquivalenetOfLabelId) {
        	case FACEBOOK_SHARE_ID:
        		appLabel.setText("Facebook");
        		appImage.setImageDrawable(context.getResources().getDrawable(R.drawable.facebook_icon));
        		break;
        	case TWITTER_SHARE_ID:
        		appLabel.setText("Twitter");
        		appImage.setImageDrawable(context.getResources().getDrawable(R.drawable.twitter_icon));
        		break;
        	case LINKEDIN_SHARE_ID:
        		appLabel.setText("LinkedIn");
        		appImage.setImageDrawable(context.getResources().getDrawable(R.drawable.linkedin_icon));
        		break;
        		
        	case COPY_LINK_SHARE_ID:
        		appLabel.setText(context.getResources().getString(R.string.copy_link));
        		appImage.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_copy_rec_link));
        		break;
        	}
        }
        
        return rowView;
    }
	
	
}
