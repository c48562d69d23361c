/*
 * Applies the Lato-Regular.ttf typeface from TypeFaceLoader to a TextView, skipping it in layout
 * editor preview mode.
 */
package com.lanvevan.create.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanvevan.create.utils.TypeFaceLoader;

public class CustomTextView extends TextView {
        public CustomTextView(Context context) {
        super(context);
        if (!isInEditMode()) {
        Typeface tf = TypeFaceLoader.getTypeFace(context, "Lato-Regular.ttf");
        setTypeface(tf);
        }
    }

    public CustomTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
        Typeface tf = TypeFaceLoader.getTypeFace(context, "Lato-Regular.ttf");
        // A style already set from XML attributes, such as bold or italic, is carried over to the
        // new typeface so it isn't lost.
        if(getTypeface() != null){
            setTypeface(tf, getTypeface().getStyle());
        } else{
            setTypeface(tf);
        }
        }
    }
}
