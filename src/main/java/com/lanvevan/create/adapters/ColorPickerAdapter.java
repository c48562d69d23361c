/*
 * Supplies the cells of a picker grid, where each cell shows a solid pen color, a no-fill icon or
 * a shape icon. A menu code decides the contents: the constructor builds the item list for its
 * code, and prepareMenu stores a new code and rebuilds the list. getCount and getItem read that
 * list directly. getView looks up the item at a position and picks the cell background by the
 * item's runtime type. Every cell draws the color_grid_item drawable in front and takes its width
 * and height from that drawable's intrinsic size.
 */
package com.lanvevan.create.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanvevan.create.R;
import com.lanvevan.create.dto.PenColor;
import com.lanvevan.create.dto.Shape;

import java.util.ArrayList;

public class ColorPickerAdapter extends BaseAdapter {
	
	/**
	 * Used only to create a new ImageView for each cell in getView.
	 */
	private Context context;
	/**
	 * Cached in the constructor and used both to read pen colors while building the list and to
	 * load the grid item drawable for each cell.
	 */
	private Resources res;
	/**
	 * Menu code read by prepareListOfColors. Codes with no case label leave the list empty rather
	 * than failing.
	 */
	private int whichMenu;

	/**
	 * Holds PenColor and Shape objects together, so readers must check the type. Each rebuild
	 * assigns a new list instead of clearing this one, so code that kept the old reference still
	 * sees the old items.
	 */
	private ArrayList<Object> listOfItems;

	/**
	 * res must be assigned before prepareListOfColors runs, because the color cases call
	 * res.getColor. Swapping those two steps would fail on the first color menu.
	 */
	public ColorPickerAdapter(Context context, int whichMenu){
		this.context = context;
		this.whichMenu = whichMenu;
		res = context.getResources();
		// Building the list here means getCount never meets a null list, even for an unknown code.
		prepareListOfColors();
	}
	
	@Override
	public int getCount() {
		// For example, codes 1, 2, 12 and 13 give 16 items, and code 14 also gives 16 (Transparent
		// added, Buff dropped). Codes 3 through 11 give 31, 13, 10, 18, 8, 16, 9, 13 and 40 items,
		// and any other code gives 0.
		return listOfItems.size();
	}

	@Override
	public Object getItem(int position) {
		// A position outside 0 to getCount() - 1 makes ArrayList throw IndexOutOfBoundsException.
		// The result is a PenColor or a Shape, and the caller must cast it.
		return listOfItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the same id for every position, so ids cannot tell items apart; callers have to
		// work with the position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused, so every call allocates a new ImageView.
		ImageView imageView = new ImageView(context);

		// The same drawable serves as the cell's foreground image and, further down, as the source
		// of the cell's size.
		Drawable d = res.getDrawable(R.drawable.color_grid_item);

		imageView.setImageDrawable(d);

		Object o = listOfItems.get(position);  // get item from list
		if (o instanceof PenColor) {   // if item is an PenColor
			// Transparent is recognised by its name, compared without regard to case, not by its
			// color value. Any PenColor named this way gets the no-fill icon whatever value it
			// holds.
			if (((PenColor) o).getColorName().equalsIgnoreCase("Transparent")) {  // if color is Transparent
				imageView.setBackgroundResource(R.drawable.no_fill_icon);  // set no_fill icon as background
			} else {
				// The stored int is used directly as the background color.
				imageView.setBackgroundColor(((PenColor) o).getColorValue());
			}
		} else if (o instanceof Shape) {
			// Only the Shape's icon resource is shown here; its other resource id is not read by
			// this adapter.
			imageView.setBackgroundResource(((Shape) o).getIconResourceId());
		}

		// AbsListView.LayoutParams fits a parent that is a list or grid view. An item that is
		// neither a PenColor nor a Shape still gets a sized cell, but with no background.
		imageView.setLayoutParams(new AbsListView.LayoutParams(d.getIntrinsicWidth(), d.getIntrinsicHeight()));
		
		return imageView;
	}
	
	/**
	 * Sets the menu code and rebuilds the list of items for it.
	 * Codes 1, 2, 12, 13 and 14 list colors, codes 3 to 11 list shapes.
	 */
	public void prepareMenu(int whichMenu){
		// The field must be set before the rebuild, because prepareListOfColors reads it. This
		// method does not call notifyDataSetChanged, so an attached view keeps showing the old
		// cells until the caller triggers a refresh.
		this.whichMenu = whichMenu;
		prepareListOfColors();
	}

	/**
	 * Rebuilds the list for the current whichMenu, both color and shape menus despite the name.
	 * Because it is public, calling it directly rebuilds the list without changing the code.
	 */
	public void prepareListOfColors() {

		// A fresh list for each rebuild, so items from the previous menu never remain.
		listOfItems = new ArrayList<Object>();
		// All five color codes share one body. Code 14 differs only in the two checks on whichMenu
		// inside it.
		switch (whichMenu) {
		case 1:   // RETRIEVE COLORS
		case 2:
		case 12:
		case 13:
		case 14:
			
			if(whichMenu == 14){ // menu 14 starts with a transparent item
				// Putting Transparent first shifts the early positions. In code 14, Black is at
				// position 1 and Ivory at 2, while in the other color menus they are at 0 and 1.
				listOfItems.add(new PenColor("Transparent", 0));
			}
			
			// Colors are read from resources on every rebuild, so each PenColor holds the resolved
			// int and not a resource id.
			listOfItems.add(new PenColor("Black", res.getColor(R.color.BLACK)));
			listOfItems.add(new PenColor("Ivory", res.getColor(R.color.IVORY)));
			
			if(whichMenu != 14){  // Buff is left out of menu 14
				// Because Transparent is added and Buff is left out, positions line up again from
				// Canary on. Canary is at position 3 in code 14 (Transparent, Black, Ivory,
				// Canary) and at 3 in the other color menus (Black, Ivory, Buff, Canary).
				listOfItems.add(new PenColor("Buff", res.getColor(R.color.BUFF)));
			}	
			listOfItems.add(new PenColor("Canary", res.getColor(R.color.CANARY)));
			listOfItems.add(new PenColor("GoldenRod", res.getColor(R.color.GOLDENROD)));
			listOfItems.add(new PenColor("Salmon", res.getColor(R.color.SALMON)));
			listOfItems.add(new PenColor("Peach", res.getColor(R.color.PEACH)));
			listOfItems.add(new PenColor("Pink", res.getColor(R.color.PINK)));
			listOfItems.add(new PenColor("Cherry", res.getColor(R.color.CHERRY)));
			listOfItems.add(new PenColor("Lilac", res.getColor(R.color.LILAC)));
			listOfItems.add(new PenColor("Orchid", res.getColor(R.color.ORCHID)));
			listOfItems.add(new PenColor("Grey", res.getColor(R.color.GREY)));
			listOfItems.add(new PenColor("Blue", res.getColor(R.color.BLUE)));
			listOfItems.add(new PenColor("Turquoise", res.getColor(R.color.TURQUOISE)));
			listOfItems.add(new PenColor("Green", res.getColor(R.color.GREEN)));
			listOfItems.add(new PenColor("Tan", res.getColor(R.color.TAN)));
			
			break;
			
			
		// A mixed set of 31 shapes drawn from the basic, arrow, human, miscellaneous, electrical
		// and music groups. Each add makes a new Shape, so no object is shared with the other
		// menus.
		case 3:   // mixed shapes
			// The first argument is a raw resource and the second a drawable. getView reads the
			// drawable as the cell icon.
			listOfItems.add(new Shape(R.raw.shape_stroke, R.drawable.shape_stroke));
			listOfItems.add(new Shape(R.raw.shape_rect, R.drawable.shape_rect));
			listOfItems.add(new Shape(R.raw.shape_ellipse, R.drawable.shape_ellipse));
			listOfItems.add(new Shape(R.raw.shape_triangle, R.drawable.shape_triangle));
			listOfItems.add(new Shape(R.raw.shape_right_triangle, R.drawable.shape_right_triangle));
			listOfItems.add(new Shape(R.raw.shape_parallelogram, R.drawable.shape_parellelogram));
			listOfItems.add(new Shape(R.raw.shape_pentagon, R.drawable.shape_pentagon));
			listOfItems.add(new Shape(R.raw.shape_hexagon, R.drawable.shape_hexagon));
			listOfItems.add(new Shape(R.raw.shape_octagon, R.drawable.shape_octagon));
			listOfItems.add(new Shape(R.raw.shape_trapezoid, R.drawable.shape_trapezoid));
			listOfItems.add(new Shape(R.raw.shape_cuboid, R.drawable.shape_cuboid));
			listOfItems.add(new Shape(R.raw.shape_cylinder, R.drawable.shape_cylinder));

			listOfItems.add(new Shape(R.raw.shape_xy_coordinates, R.drawable.shape_xy_coordinates));

			listOfItems.add(new Shape(R.raw.shape_arrow, R.drawable.shape_arrow));
			listOfItems.add(new Shape(R.raw.shape_double_arrow, R.drawable.shape_double_arrow));
			listOfItems.add(new Shape(R.raw.shape_quad_arrow, R.drawable.shape_quad_arrow));

			listOfItems.add(new Shape(R.raw.shape_user, R.drawable.shape_user));
			listOfItems.add(new Shape(R.raw.shape_man, R.drawable.shape_man));
			listOfItems.add(new Shape(R.raw.shape_lady, R.drawable.shape_lady));

			listOfItems.add(new Shape(R.raw.shape_sun, R.drawable.shape_sun));
			listOfItems.add(new Shape(R.raw.shape_moon, R.drawable.shape_moon));
			listOfItems.add(new Shape(R.raw.shape_star, R.drawable.shape_star));
			listOfItems.add(new Shape(R.raw.shape_thunderbolt, R.drawable.shape_thunderbolt));
			listOfItems.add(new Shape(R.raw.shape_cloud, R.drawable.shape_cloud));
			listOfItems.add(new Shape(R.raw.shape_heart, R.drawable.shape_heart));
			listOfItems.add(new Shape(R.raw.shape_smiley, R.drawable.shape_smiley));

			listOfItems.add(new Shape(R.raw.shape_speak_bubble, R.drawable.shape_speak_bubble));
			listOfItems.add(new Shape(R.raw.shape_speak_bubble2, R.drawable.shape_speak_bubble2));
			listOfItems.add(new Shape(R.raw.shape_elec_7, R.drawable.shape_elec_7));
			listOfItems.add(new Shape(R.raw.shape_stick_note, R.drawable.shape_stick_note));
			listOfItems.add(new Shape(R.raw.shape_music_2, R.drawable.shape_music_2));
			listOfItems.add(new Shape(R.raw.shape_stop_symbol, R.drawable.shape_stop_symbol));

			break;
			
		// Thirteen items, the same as the first thirteen of code 3 and in the same order, so
		// positions 0 to 12 name the same shapes in both menus.
		case 4:   // basic geometric shapes
			listOfItems.add(new Shape(R.raw.shape_stroke, R.drawable.shape_stroke));
			listOfItems.add(new Shape(R.raw.shape_rect, R.drawable.shape_rect));
			listOfItems.add(new Shape(R.raw.shape_ellipse, R.drawable.shape_ellipse));
			listOfItems.add(new Shape(R.raw.shape_triangle, R.drawable.shape_triangle));
			listOfItems.add(new Shape(R.raw.shape_right_triangle, R.drawable.shape_right_triangle));
			listOfItems.add(new Shape(R.raw.shape_parallelogram, R.drawable.shape_parellelogram));
			listOfItems.add(new Shape(R.raw.shape_pentagon, R.drawable.shape_pentagon));
			listOfItems.add(new Shape(R.raw.shape_hexagon, R.drawable.shape_hexagon));
			listOfItems.add(new Shape(R.raw.shape_octagon, R.drawable.shape_octagon));
			listOfItems.add(new Shape(R.raw.shape_trapezoid, R.drawable.shape_trapezoid));
			listOfItems.add(new Shape(R.raw.shape_cuboid, R.drawable.shape_cuboid));
			listOfItems.add(new Shape(R.raw.shape_cylinder, R.drawable.shape_cylinder));

			listOfItems.add(new Shape(R.raw.shape_xy_coordinates, R.drawable.shape_xy_coordinates));

			break;

		// Ten items. The first three match positions 13 to 15 of code 3, followed by seven further
		// arrow resources.
		case 5:   // arrows
			listOfItems.add(new Shape(R.raw.shape_arrow, R.drawable.shape_arrow));
			listOfItems.add(new Shape(R.raw.shape_double_arrow, R.drawable.shape_double_arrow));
			listOfItems.add(new Shape(R.raw.shape_quad_arrow, R.drawable.shape_quad_arrow));

			listOfItems.add(new Shape(R.raw.shape_arrows_1, R.drawable.shape_arrow_1));
			listOfItems.add(new Shape(R.raw.shape_arrows_2, R.drawable.shape_arrow_2));
			listOfItems.add(new Shape(R.raw.shape_arrows_3, R.drawable.shape_arrow_3));
			listOfItems.add(new Shape(R.raw.shape_arrows_4, R.drawable.shape_arrow_4));
			listOfItems.add(new Shape(R.raw.shape_arrows_5, R.drawable.shape_arrow_5));
			listOfItems.add(new Shape(R.raw.shape_arrows_6, R.drawable.shape_arrow_6));
			listOfItems.add(new Shape(R.raw.shape_arrows_7, R.drawable.shape_arrow_7));

			break;

		// Eighteen items added in numeric order, so position p holds the resource numbered p + 1.
		case 6:   // flowchart
			listOfItems.add(new Shape(R.raw.shape_flowchart_1, R.drawable.shape_flowchart_1));
			listOfItems.add(new Shape(R.raw.shape_flowchart_2, R.drawable.shape_flowchart_2));
			listOfItems.add(new Shape(R.raw.shape_flowchart_3, R.drawable.shape_flowchart_3));
			listOfItems.add(new Shape(R.raw.shape_flowchart_4, R.drawable.shape_flowchart_4));
			listOfItems.add(new Shape(R.raw.shape_flowchart_5, R.drawable.shape_flowchart_5));
			listOfItems.add(new Shape(R.raw.shape_flowchart_6, R.drawable.shape_flowchart_6));
			listOfItems.add(new Shape(R.raw.shape_flowchart_7, R.drawable.shape_flowchart_7));
			listOfItems.add(new Shape(R.raw.shape_flowchart_8, R.drawable.shape_flowchart_8));
			listOfItems.add(new Shape(R.raw.shape_flowchart_9, R.drawable.shape_flowchart_9));
			listOfItems.add(new Shape(R.raw.shape_flowchart_10, R.drawable.shape_flowchart_10));
			listOfItems.add(new Shape(R.raw.shape_flowchart_11, R.drawable.shape_flowchart_11));
			listOfItems.add(new Shape(R.raw.shape_flowchart_12, R.drawable.shape_flowchart_12));
			listOfItems.add(new Shape(R.raw.shape_flowchart_13, R.drawable.shape_flowchart_13));
			listOfItems.add(new Shape(R.raw.shape_flowchart_14, R.drawable.shape_flowchart_14));
			listOfItems.add(new Shape(R.raw.shape_flowchart_15, R.drawable.shape_flowchart_15));
			listOfItems.add(new Shape(R.raw.shape_flowchart_16, R.drawable.shape_flowchart_16));
			listOfItems.add(new Shape(R.raw.shape_flowchart_17, R.drawable.shape_flowchart_17));
			listOfItems.add(new Shape(R.raw.shape_flowchart_18, R.drawable.shape_flowchart_18));

			break;

		// Eight items. Positions follow this order, not the numbers in the resource names.
		case 7:   // human figures
			listOfItems.add(new Shape(R.raw.shape_man, R.drawable.shape_man));
			listOfItems.add(new Shape(R.raw.shape_lady, R.drawable.shape_lady));
			listOfItems.add(new Shape(R.raw.shape_misc_15, R.drawable.shape_misc_15));
			listOfItems.add(new Shape(R.raw.shape_misc_16, R.drawable.shape_misc_16));
			listOfItems.add(new Shape(R.raw.shape_user, R.drawable.shape_user));
			listOfItems.add(new Shape(R.raw.shape_human_6, R.drawable.shape_human_6));
			listOfItems.add(new Shape(R.raw.shape_human_7, R.drawable.shape_human_7));
			listOfItems.add(new Shape(R.raw.shape_human_8, R.drawable.shape_human_8));

			break;

		// Sixteen items whose resource numbers are not in sequence. A grid position maps to this
		// list order, so position 0 is the resource numbered 10.
		case 8:   // music
			listOfItems.add(new Shape(R.raw.shape_music_10, R.drawable.shape_music_10));
			listOfItems.add(new Shape(R.raw.shape_music_1, R.drawable.shape_music_1));
			listOfItems.add(new Shape(R.raw.shape_music_14, R.drawable.shape_music_14));
			listOfItems.add(new Shape(R.raw.shape_music_16, R.drawable.shape_music_16));
			listOfItems.add(new Shape(R.raw.shape_music_15, R.drawable.shape_music_15));
			listOfItems.add(new Shape(R.raw.shape_music_13, R.drawable.shape_music_13));
			listOfItems.add(new Shape(R.raw.shape_music_11, R.drawable.shape_music_11));
			listOfItems.add(new Shape(R.raw.shape_music_12, R.drawable.shape_music_12));
			listOfItems.add(new Shape(R.raw.shape_music_5, R.drawable.shape_music_5));
			listOfItems.add(new Shape(R.raw.shape_music_2, R.drawable.shape_music_2));
			listOfItems.add(new Shape(R.raw.shape_music_3, R.drawable.shape_music_3));
			listOfItems.add(new Shape(R.raw.shape_music_4, R.drawable.shape_music_4));
			listOfItems.add(new Shape(R.raw.shape_music_9, R.drawable.shape_music_9));
			listOfItems.add(new Shape(R.raw.shape_music_6, R.drawable.shape_music_6));
			listOfItems.add(new Shape(R.raw.shape_music_7, R.drawable.shape_music_7));
			listOfItems.add(new Shape(R.raw.shape_music_8, R.drawable.shape_music_8));

			break;

		// Nine items. The numbering skips from 7 to 12, so position 7 holds the resource numbered
		// 12.
		case 9:   // electrical
			listOfItems.add(new Shape(R.raw.shape_elec_1, R.drawable.shape_elec_1));
			listOfItems.add(new Shape(R.raw.shape_elec_2, R.drawable.shape_elec_2));
			listOfItems.add(new Shape(R.raw.shape_elec_3, R.drawable.shape_elec_3));
			listOfItems.add(new Shape(R.raw.shape_elec_4, R.drawable.shape_elec_4));
			listOfItems.add(new Shape(R.raw.shape_elec_5, R.drawable.shape_elec_5));
			listOfItems.add(new Shape(R.raw.shape_elec_6, R.drawable.shape_elec_6));
			listOfItems.add(new Shape(R.raw.shape_elec_7, R.drawable.shape_elec_7));
			listOfItems.add(new Shape(R.raw.shape_elec_12, R.drawable.shape_elec_12));
			listOfItems.add(new Shape(R.raw.shape_elec_13, R.drawable.shape_elec_13));

			break;

		// Thirteen items in numeric order, position p holding the resource numbered p + 1.
		case 10:   // animals
			listOfItems.add(new Shape(R.raw.shape_animal_1, R.drawable.shape_animal_1));
			listOfItems.add(new Shape(R.raw.shape_animal_2, R.drawable.shape_animal_2));
			listOfItems.add(new Shape(R.raw.shape_animal_3, R.drawable.shape_animal_3));
			listOfItems.add(new Shape(R.raw.shape_animal_4, R.drawable.shape_animal_4));
			listOfItems.add(new Shape(R.raw.shape_animal_5, R.drawable.shape_animal_5));
			listOfItems.add(new Shape(R.raw.shape_animal_6, R.drawable.shape_animal_6));
			listOfItems.add(new Shape(R.raw.shape_animal_7, R.drawable.shape_animal_7));
			listOfItems.add(new Shape(R.raw.shape_animal_8, R.drawable.shape_animal_8));
			listOfItems.add(new Shape(R.raw.shape_animal_9, R.drawable.shape_animal_9));
			listOfItems.add(new Shape(R.raw.shape_animal_10, R.drawable.shape_animal_10));
			listOfItems.add(new Shape(R.raw.shape_animal_11, R.drawable.shape_animal_11));
			listOfItems.add(new Shape(R.raw.shape_animal_12, R.drawable.shape_animal_12));
			listOfItems.add(new Shape(R.raw.shape_animal_13, R.drawable.shape_animal_13));

			break;

		// Forty items: eleven named shapes, then twenty-nine numbered ones. The numbered run
		// leaves out 15, 16 and 19, so position 11 holds the resource numbered 1 and the last
		// position, 39, holds the one numbered 32.
		case 11:   // miscellaneous
			listOfItems.add(new Shape(R.raw.shape_sun, R.drawable.shape_sun));
			listOfItems.add(new Shape(R.raw.shape_moon, R.drawable.shape_moon));
			listOfItems.add(new Shape(R.raw.shape_star, R.drawable.shape_star));
			listOfItems.add(new Shape(R.raw.shape_thunderbolt, R.drawable.shape_thunderbolt));
			listOfItems.add(new Shape(R.raw.shape_cloud, R.drawable.shape_cloud));
			listOfItems.add(new Shape(R.raw.shape_heart, R.drawable.shape_heart));
			listOfItems.add(new Shape(R.raw.shape_smiley, R.drawable.shape_smiley));
			listOfItems.add(new Shape(R.raw.shape_speak_bubble, R.drawable.shape_speak_bubble));
			listOfItems.add(new Shape(R.raw.shape_speak_bubble2, R.drawable.shape_speak_bubble2));
			listOfItems.add(new Shape(R.raw.shape_stick_note, R.drawable.shape_stick_note));
			listOfItems.add(new Shape(R.raw.shape_stop_symbol, R.drawable.shape_stop_symbol));

			listOfItems.add(new Shape(R.raw.shape_misc_1, R.drawable.shape_misc_1));
			listOfItems.add(new Shape(R.raw.shape_misc_2, R.drawable.shape_misc_2));
			listOfItems.add(new Shape(R.raw.shape_misc_3, R.drawable.shape_misc_3));
			listOfItems.add(new Shape(R.raw.shape_misc_4, R.drawable.shape_misc_4));
			listOfItems.add(new Shape(R.raw.shape_misc_5, R.drawable.shape_misc_5));
			listOfItems.add(new Shape(R.raw.shape_misc_6, R.drawable.shape_misc_6));
			listOfItems.add(new Shape(R.raw.shape_misc_7, R.drawable.shape_misc_7));
			listOfItems.add(new Shape(R.raw.shape_misc_8, R.drawable.shape_misc_8));
			listOfItems.add(new Shape(R.raw.shape_misc_9, R.drawable.shape_misc_9));
			listOfItems.add(new Shape(R.raw.shape_misc_10, R.drawable.shape_misc_10));
			listOfItems.add(new Shape(R.raw.shape_misc_11, R.drawable.shape_misc_11));
			listOfItems.add(new Shape(R.raw.shape_misc_12, R.drawable.shape_misc_12));
			listOfItems.add(new Shape(R.raw.shape_misc_13, R.drawable.shape_misc_13));
			listOfItems.add(new Shape(R.raw.shape_misc_14, R.drawable.shape_misc_14));
			listOfItems.add(new Shape(R.raw.shape_misc_17, R.drawable.shape_misc_17));
			listOfItems.add(new Shape(R.raw.shape_misc_18, R.drawable.shape_misc_18));
			listOfItems.add(new Shape(R.raw.shape_misc_20, R.drawable.shape_misc_20));
			listOfItems.add(new Shape(R.raw.shape_misc_21, R.drawable.shape_misc_21));
			listOfItems.add(new Shape(R.raw.shape_misc_22, R.drawable.shape_misc_22));
			listOfItems.add(new Shape(R.raw.shape_misc_23, R.drawable.shape_misc_23));
			listOfItems.add(new Shape(R.raw.shape_misc_24, R.drawable.shape_misc_24));
			listOfItems.add(new Shape(R.raw.shape_misc_25, R.drawable.shape_misc_25));
			listOfItems.add(new Shape(R.raw.shape_misc_26, R.drawable.shape_misc_26));
			listOfItems.add(new Shape(R.raw.shape_misc_27, R.drawable.shape_misc_27));
			listOfItems.add(new Shape(R.raw.shape_misc_28, R.drawable.shape_misc_28));
			listOfItems.add(new Shape(R.raw.shape_misc_29, R.drawable.shape_misc_29));
			listOfItems.add(new Shape(R.raw.shape_misc_30, R.drawable.shape_misc_30));
			listOfItems.add(new Shape(R.raw.shape_misc_31, R.drawable.shape_misc_31));
			listOfItems.add(new Shape(R.raw.shape_misc_32, R.drawable.shape_misc_32));

			break;			

		// An unknown code leaves the new list empty, so getCount returns 0 and the grid shows no
		// cells instead of throwing.
		default:
			break;
		}

	}

}
