/*
 * A compound view that inflates the main_item layout into itself and fills its image and label
 * from two styleable XML attributes, so a screen can declare each entry with its icon and text in
 * XML; getTitle reads the label back from the inflated child.
 */
package com.torvazo.btaf.comps;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iodroidapps.btaf.R;

public class MainItem extends RelativeLayout {

	/**
	 * Inflates no layout and reads no attributes, so only the XML constructor below creates the
	 * child views that bindContent and getTitle look up.
	 */
	public MainItem(Context context) {
		super(context);
	}

	public MainItem(Context context, AttributeSet xmlAttrs) {
		super(context, xmlAttrs);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as root attaches the inflated children to this view, which is what lets
		// findViewById in bindContent find them.
		inflater.inflate(R.layout.main_item, this);
		
		TypedArray attrs = context.obtainStyledAttributes(xmlAttrs, R.styleable.MainItem);
		try {
			// Indexes 0 and 1 are positions in the MainItem styleable array; an attribute left out
			// of the XML yields null here, which leaves the image or text empty.
			Drawable d = attrs.getDrawable(0);
			String text = attrs.getString(1);
			bindContent(d, text);
		} finally {
			// Recycling in finally returns the TypedArray even when binding throws.
			attrs.recycle();
		}
	}

	private void bindContent(Drawable drawable, String text) {
		ImageView mainItemImageView = findViewById(R.id.mainItemImageView); 
		TextView mainItemTextView = findViewById(R.id.mainItemTextView);
		
		mainItemImageView.setImageDrawable(drawable);
		mainItemTextView.setText(text);
	}

	public String getTitle() {
		return ((TextView)findViewById(R.id.mainItemTextView)).getText().toString();
	}

}
