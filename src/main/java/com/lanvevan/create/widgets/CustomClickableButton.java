/*
 * Clickable LinearLayout that centres a single CustomTextView label. Its defaults are a light-blue
 * rounded background, white text, the text "Button", and padding from rda_margin on every side.
 * The XML constructor then overrides text, background or text color from whichever
 * CustomClickableButton styleable attributes the layout sets.
 */
package com.lanvevan.create.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.lanvevan.create.R;

public class CustomClickableButton extends LinearLayout {

	private CustomTextView btnText;
	
	int padding ;

	public CustomClickableButton(Context context) {
		super(context);
		initializeEverything(context);
	}

	public CustomClickableButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeEverything(context);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.CustomClickableButton);
		final int N = a.getIndexCount();
		// getIndexCount covers only the attributes actually present in the XML. The case labels
		// are indexes into the CustomClickableButton styleable array, in its declared attribute
		// order.
		for (int i = 0; i < N; ++i) {
			int attr = a.getIndex(i);
			switch (attr) {
			case 0:
				// button text
				String text = a.getString(attr);
				if (text != null) {
					setText(text);
				}
				break;
			case 1:
				// button background drawable
				int identifier = a
						.getResourceId(
								1,
								R.drawable.bg_rect_rounded_corners_light_blue_fill);

				setBtnColor(identifier);

				break;
			case 2:
				// button text color
				setBtnTextColor(a.getColor(attr, R.color.WHITE));
				break;
			}
		}
		a.recycle();
	}

	private void initializeEverything(Context context) {
		// set the gravity
		this.setGravity(Gravity.CENTER);

		// padding must be read before setBtnColor below, because setBtnColor reapplies it. Reading
		// it later would apply a padding of 0.
		padding = context.getResources().getDimensionPixelSize(
				R.dimen.rda_margin);
		
		this.setClickable(true);
		this.setBackgroundResource(R.drawable.clicked);

		btnText = new CustomTextView(context);
		btnText.setGravity(Gravity.CENTER);
		// The text appearance is skipped in the layout editor preview.
		if (!isInEditMode())
			btnText.setTextAppearance(context,
					android.R.style.TextAppearance_Medium);
		setBtnColor(R.drawable.bg_rect_rounded_corners_light_blue_fill);
		setBtnTextColor(context.getResources().getColor(R.color.WHITE));
		setText("Button");
		
		this.addView(btnText);
		btnText.setPadding(padding, padding, padding, padding);

	}

	public void setBtnColor(final int bgDrawable) {
		btnText.setBackgroundResource(bgDrawable);
		// Setting a background can replace the view's padding with the drawable's own padding, so
		// the stored padding is reapplied after every background change.
		btnText.setPadding(padding, padding, padding, padding);
	}

	public void setBtnTextColor(int colorId) {
		// The argument is a resolved color value, not a resource id, as the constructor's getColor
		// call shows.
		btnText.setTextColor(colorId);
	}

	public void setText(String text) {
		btnText.setText(text);
	}

}
