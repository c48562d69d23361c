/*
 * Plain View that holds a parent view, a GridView, a ColorPickerAdapter and three int settings,
 * all passed to its second constructor. The attribute-set constructor leaves every one of them
 * unset.
 */
package com.lanvevan.create.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.lanvevan.create.adapters.ColorPickerAdapter;

public class GridPopup extends View{
	
	View parentView;
	
	ColorPickerAdapter adapter;
	
	GridView itemsGrid;
	
	int direction;
	
	int parentViewLayout;
	
	int whatGrid;
	
	
	public GridPopup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public GridPopup(Context context, View parentView, GridView itemsGrid,
			ColorPickerAdapter adapter, int direction, int parentViewLayout,
			int whatGrid) {
		super(context);
		this.parentView = parentView;
		this.itemsGrid = itemsGrid;
		this.adapter = adapter;
		this.direction = direction;
		this.parentViewLayout = parentViewLayout;
		this.whatGrid = whatGrid;
	}
	
	private void createHandlers(){
		
	}
}
