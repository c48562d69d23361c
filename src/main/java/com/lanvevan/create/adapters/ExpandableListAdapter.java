/*
 * Supplies an expandable list with a single group, "PenColor", whose children are a fixed palette
 * of named pen colors. The constructor builds the palette from framework Color constants and app
 * color resources, then registers it as the children of group 0, so `groups` and `children` are
 * indexed in parallel. Child rows show each color's name and a swatch.
 * `changeGroupPenColorImageView` copies a chosen child's color onto the swatch inside a group row
 * the caller passes in.
 */
package com.lanvevan.create.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevan.create.R;
import com.lanvevan.create.dto.PenColor;

import java.util.ArrayList;

public class ExpandableListAdapter extends BaseExpandableListAdapter{

	private Context context;
	/**
	 * Value that `setResources` switches on.
	 */
	private int whichMenu;

	/**
	 * Outer index is the group position and inner index the child position; it stays aligned with
	 * `groups`.
	 */
	private ArrayList<ArrayList<PenColor>> children;
	private ArrayList<String> groups;
	private Resources res;
    private ArrayList<PenColor> listOfColors;
	
    /**
     * View and layout resource ids used when inflating rows and looking up their swatch and name
     * views.
     */
    private int colorImageViewId;
    private int colorSelectedImageViewId;
	private int colorNameTextViewId;
	private int childLayoutId;
	private int parentLayoutId;
	
	public ExpandableListAdapter(Context c, int whichMenu){

		this.context = c;
		this.whichMenu = whichMenu;
		// Must be set before `prepareListOfColors`, which reads most palette values from it.
		this.res = c.getResources();
		
		setResources();
		
		this.groups = new ArrayList<String>();
		this.children = new ArrayList<ArrayList<PenColor>>(); 
		this.listOfColors = new ArrayList<PenColor>();
		
	    // The palette is filled first and then attached as group 0's children, keeping group and
	    // child indexes matched.
	    prepareListOfColors(c);
	    this.groups.add("PenColor");
		this.children.add(listOfColors);
	}
	
	/**
	 * Adds 20 colors in a fixed order, and that order defines the child positions. Two entries are
	 * named "Blue", one from `Color.BLUE` and one from the resource, so a name does not identify a
	 * child; use its position.
	 */
	private void prepareListOfColors(Context c){
		listOfColors.add(new PenColor("Red", Color.RED));
		listOfColors.add(new PenColor("Blue", Color.BLUE));
		listOfColors.add(new PenColor("White", Color.WHITE));
		listOfColors.add(new PenColor("Black", Color.BLACK));
		listOfColors.add(new PenColor("Cream", res.getColor(R.color.CREAM)));
		listOfColors.add(new PenColor("Ivory", res.getColor(R.color.IVORY)));
		listOfColors.add(new PenColor("Buff", res.getColor(R.color.BUFF)));
		listOfColors.add(new PenColor("Canary", res.getColor(R.color.CANARY)));
		listOfColors.add(new PenColor("GoldenRod", res.getColor(R.color.GOLDENROD)));
		listOfColors.add(new PenColor("Salmon", res.getColor(R.color.SALMON)));
		listOfColors.add(new PenColor("Peach", res.getColor(R.color.PEACH)));
		listOfColors.add(new PenColor("Pink", res.getColor(R.color.PINK)));
		listOfColors.add(new PenColor("Cherry", res.getColor(R.color.CHERRY)));
		listOfColors.add(new PenColor("Lilac", res.getColor(R.color.LILAC)));
		listOfColors.add(new PenColor("Orchid", res.getColor(R.color.ORCHID)));
		listOfColors.add(new PenColor("Grey", res.getColor(R.color.GREY)));
		listOfColors.add(new PenColor("Blue", res.getColor(R.color.BLUE)));
		listOfColors.add(new PenColor("Turquoise", res.getColor(R.color.TURQUOISE)));
		listOfColors.add(new PenColor("Green", res.getColor(R.color.GREEN)));
		listOfColors.add(new PenColor("Tan", res.getColor(R.color.TAN)));
	}
	
	public Object getChild(int groupPosition, int childPosition) {

		// Throws IndexOutOfBoundsException for a group or child position outside the lists.
		return this.children.get(groupPosition).get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		// The id is the child position; this suits `hasStableIds` because the palette never
		// changes after construction.
		return childPosition;
	}

	public int getChildrenCount(int groupPosition) {
		
		int count = 0;
		
		//only groups that exist have children
		if(groupPosition < this.groups.size()){
			count = this.children.get(groupPosition).size();
		}
		return count;
		
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent){
		
		// A recycled row is reused as is; only a missing one is inflated.
		if(convertView == null ){
			LayoutInflater infalInflater = (LayoutInflater) LayoutInflater.from(this.context);
			convertView = infalInflater.inflate(this.childLayoutId, null);
		}
		
		TextView colorNameView = (TextView) convertView.findViewById(this.colorNameTextViewId );
		ImageView colorImageView = (ImageView) convertView.findViewById(this.colorImageViewId);
		
		// The cast holds because `children` only ever contains PenColor lists.
		PenColor childObject = (PenColor) getChild(groupPosition, childPosition);
		colorNameView.setText(childObject.getColorName());
		
		colorImageView.setBackgroundColor(childObject.getColorValue());
		return convertView;
		
	}

	public Object getGroup(int groupPosition) {
		return this.groups.get(groupPosition);
	}

	public int getGroupCount() {
		return this.groups.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		if(convertView == null ){
			LayoutInflater infalInflater = (LayoutInflater) LayoutInflater.from(this.context);
			convertView = infalInflater.inflate(this.parentLayoutId, null);
		}

		// The group row is returned without binding any data; its swatch is set only through
		// `changeGroupPenColorImageView`.
		return convertView;
	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;	
	}

	private int getColorIconDrawable(int colorValue){
		int picDrawableId = 0;
		return picDrawableId;
	}
	
	/**
	 * Example: child position 4 is "Cream", so the group row's selected swatch takes the
	 * `R.color.CREAM` value.
	 */
	public void changeGroupPenColorImageView(int groupPosition, int selectedChildPosition, View penColorGroupView){
		ImageView penColorSelectedImageView = (ImageView) penColorGroupView.findViewById(this.colorSelectedImageViewId);
		PenColor childObject = (PenColor) getChild(groupPosition, selectedChildPosition);
		penColorSelectedImageView.setBackgroundColor(childObject.getColorValue());
	}

	private void setResources(){

		switch(this.whichMenu){
		default:
			return;
		}
	}
	
}
