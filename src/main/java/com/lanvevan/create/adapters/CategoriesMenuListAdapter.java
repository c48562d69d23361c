/*
 * Supplies rows for a category menu list, each showing a category name and an icon picked by
 * position from two parallel resource arrays, one for the normal state and one for the selected
 * state. setCategories must be called before the list asks for a count or a row, because the list
 * starts unset. setRowItemSelected stores a single highlighted position and triggers a redraw,
 * after which getView colours that row's text and swaps in its selected icon.
 */
package com.lanvevan.create.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevan.create.R;
import com.lanvevan.create.dto.Category;

import java.util.List;

public class CategoriesMenuListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * -1 means no row is highlighted, since list positions start at 0.
	 */
	private int rowItemSelected = -1;
	private List<Category> categories;
	
	public CategoriesMenuListAdapter(Context context) {
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return categories.size();
	}

	@Override
	public Object getItem(int position) {
		return categories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		Resources resources = context.getResources();
		TypedArray imgs = resources.obtainTypedArray(R.array.categories_menu_list_row_icons);
		TypedArray imgsOn = resources.obtainTypedArray(R.array.categories_menu_list_row_on_icons);
		
		 // Rows handed back for reuse keep their layout, and only a null convertView inflates a
		 // new row.
		 if(convertView == null) {
		        LayoutInflater inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        convertView = inflater.inflate(R.layout.global_all_menu_list_item_row, null);
		 }

		 ImageView menuItemImage = (ImageView) convertView.findViewById(R.id.menuItemImage);
		 
		 menuItemImage.setImageResource(imgs.getResourceId(position, -1));
		 // The icon stays hidden for every row, including the selected one, because nothing here
		 // makes it visible again.
		 menuItemImage.setVisibility(ImageView.INVISIBLE);
		 TextView menuItemTxt = (TextView) convertView.findViewById(R.id.menuItemText);
		 menuItemTxt.setText(categories.get(position).getName());
		 menuItemTxt.setTextColor(context.getResources().getColor(R.color.DARK_GREY));
		 // With rowItemSelected at 2, only position 2 gets the blue text and the icon at index 2
		 // of the selected-state array.
		 if(rowItemSelected == position){
			 menuItemTxt.setTextColor(context.getResources().getColor(R.color.LENSOONEWBLUE));
			 menuItemImage.setImageResource(imgsOn.getResourceId(position, -1));
		 }
		 
		 
		 // Both typed arrays are obtained again on each call, so they are recycled before
		 // returning.
		 imgs.recycle();
		 imgsOn.recycle();
		 return convertView;
	}
	
	public void setRowItemSelected(int rowItemSelected){
		this.rowItemSelected = rowItemSelected;
		notifyDataSetChanged();
		
	}

	public List<Category> getCategories() {
		return categories;
	}

	public void setCategories(List<Category> categories) {
		this.categories = categories;
	}

}
