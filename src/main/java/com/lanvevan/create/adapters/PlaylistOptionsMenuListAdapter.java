/*
 * Lists playlists in an options menu. Row 0 is always drawn as a "new playlist" action with a plus
 * icon and highlight color; other rows show their playlist's title. `playlists` is null until
 * `setPlaylists` runs, and a null or empty input is replaced by a single placeholder entry, so row
 * 0 always exists.
 */
package com.lanvevan.create.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevan.create.R;
import com.lanvevan.create.dto.PlaylistDTOParcelable;

import java.util.ArrayList;
import java.util.List;

public class PlaylistOptionsMenuListAdapter extends BaseAdapter{

	/**
	 * Null until `setPlaylists` is called; `getCount` throws NullPointerException before that.
	 */
	private List<PlaylistDTOParcelable> playlists;
	private Context context;
	
	public PlaylistOptionsMenuListAdapter(Context context) {
		super();
		this.context = context;
		
	}
	
	@Override
	public int getCount() {
		return this.playlists.size();
	}

	@Override
	public Object getItem(int position) {
		return this.playlists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.global_all_menu_list_item_row, null);
			// Padding is applied only when the row is inflated; recycled rows already carry it.
			convertView.setPadding(0, 3, 0, 3);
		} 
		
		ImageView menuItemImage = (ImageView)convertView.findViewById(R.id.menuItemImage);
		TextView menuItemTxt = (TextView)convertView.findViewById(R.id.menuItemText);
		
		// Row 0 never reads `playlists.get(0)`, so whatever sits at index 0 is not displayed.
		if(position == 0){
			//put the plus icon and the "New playlist"
			menuItemImage.setImageDrawable(this.context.getResources().getDrawable(R.drawable.icon_plus_on));
			menuItemTxt.setText(this.context.getResources().getString(R.string.new_playlist));
			menuItemTxt.setTextColor(this.context.getResources().getColor(R.color.LENSOONEWBLUE));
		}else{
			menuItemImage.setImageDrawable(this.context.getResources().getDrawable(R.drawable.icon_playlist));
			menuItemTxt.setText(this.playlists.get(position).getTitle());
			menuItemTxt.setTextColor(this.context.getResources().getColor(R.color.DARK_GREY));
		}
		
		return convertView;
	}

	public List<PlaylistDTOParcelable> getPlaylists() {
		return playlists;
	}

	public void setPlaylists(List<PlaylistDTOParcelable> playlists) {
		
		// Example: null or an empty list becomes a one-element list titled with the `new_playlist`
		// string, so `getCount` returns 1.
		if(playlists == null || playlists.isEmpty()){
			this.playlists = new ArrayList<PlaylistDTOParcelable>();
			//add the new playlist row blank row
			PlaylistDTOParcelable blankNewPlaylist = new PlaylistDTOParcelable();
			
			blankNewPlaylist.setTitle(this.context.getResources().getString(R.string.new_playlist));
			
			this.playlists.add(blankNewPlaylist);
			
		}else{
			// A non-empty list is kept by reference and no redraw is triggered.
			this.playlists = playlists;
		}
	}
	
}
