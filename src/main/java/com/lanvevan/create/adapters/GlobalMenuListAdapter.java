/*
 * Builds the rows of a menu from parallel string and icon array resources. The row whose text
 * matches the search label uses a search-box layout, and its search action hides the keyboard and
 * passes the typed text to the SearchListener. `rowItemSelected` marks one row with its "on" icon
 * and highlight text color. `setRowItemSelected` moves that mark and triggers a redraw.
 */
package com.lanvevan.create.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevan.create.R;
import com.lanvevan.create.events.SearchListener;

import java.util.ArrayList;
import java.util.Arrays;

public class GlobalMenuListAdapter extends BaseAdapter {

	private ArrayList<String> listOfItems;
	private Context context;
	/**
	 * Index of the highlighted row; it starts at 0, so the first row is highlighted before any
	 * selection.
	 */
	private int rowItemSelected = 0;
	private SearchListener searchListener ;
	
	public GlobalMenuListAdapter(Context c, SearchListener searchListener){
		this.context = c;
		this.searchListener = searchListener;
		// Row positions also index the icon arrays, so the text, icon and on-icon arrays must have
		// matching order and length.
		listOfItems = new ArrayList<String>(Arrays.asList(c.getResources().getStringArray(R.array.global_menu_list_row_texts)));
	}
	
	@Override
	public int getCount() {

		return this.listOfItems.size();
	}

	@Override
	public Object getItem(int position) {
		return this.listOfItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {

		// All three arrays are obtained on each bind and recycled just before returning.
		TypedArray imgs = this.context.getResources().obtainTypedArray(R.array.global_menu_list_row_icons);
		TypedArray texts = this.context.getResources().obtainTypedArray(R.array.global_menu_list_row_texts);
		TypedArray imgsOn = this.context.getResources().obtainTypedArray(R.array.global_menu_list_row_on_icons);

		boolean isSearchBox = false;
		
		//for the search menu item
		if(this.listOfItems.get(position).equalsIgnoreCase(this.context.getResources().getString(R.string.global_left_menu_item_search))){
			isSearchBox = true;
		}

		// `convertView` is never reused; each call inflates a fresh view from one of two layouts.
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View view ;
		
		if(isSearchBox){
			view = inflater.inflate(R.layout.search_box, null);
		}else{
			view = inflater.inflate(R.layout.global_all_menu_list_item_row, null);
		}
		

		ImageView menuItemImage = (ImageView)view.findViewById(R.id.menuItemImage);
		// If no resource exists at this index, -1 is passed as the image resource.
		menuItemImage.setImageResource(imgs.getResourceId(position, -1));

		TextView menuItemTxt = (TextView)view.findViewById(R.id.menuItemText);
		// In the search layout this view is the input field, so its text is left alone.
		if(!isSearchBox){
			menuItemTxt.setText(this.listOfItems.get(position));
			menuItemTxt.setTextColor(this.context.getResources().getColor(R.color.DARK_GREY));
		}

		//set the font color and icon for the selected Row
		if(this.rowItemSelected == position){
			if(!isSearchBox){
				menuItemTxt.setTextColor(this.context.getResources().getColor(R.color.LENSOONEWBLUE));
			}
			menuItemImage.setImageResource(imgsOn.getResourceId(position, -1));
		}

		if(isSearchBox){
			menuItemTxt.setOnEditorActionListener(new TextView.OnEditorActionListener(){

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

					boolean handled = false;

					// Other actions return false, leaving them to the default handling.
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						
						//hide the softKeyboard
						InputMethodManager imm = 
								(InputMethodManager)context.getSystemService(
										Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						
						//search for the entered text
						searchListener.searchForRecordings(v.getText().toString().trim());
						
						handled = true;
						
					}

					return handled;
				}
				
			});
		}

		imgs.recycle();
		texts.recycle();
		imgsOn.recycle();

		return view;
	}

	/**
	 * `notifyDataSetChanged` makes the list rebind its rows, so the highlight moves to the new
	 * row.
	 */
	public void setRowItemSelected(int rowItem){

		this.rowItemSelected = rowItem;

		//refresh the view with the selection
		this.notifyDataSetChanged();
	}
}
