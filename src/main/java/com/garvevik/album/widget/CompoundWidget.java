/*
 * A LinearLayout that inflates image_widget into itself and exposes its image and checkbox as
 * public fields. Every constructor runs init, whether the widget is built from code or XML.
 */
package com.garvevik.album.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvevik.album.R;

public class CompoundWidget extends LinearLayout {

	public CheckBox checkbox;
	public ImageView image;

	public CompoundWidget(Context context) {
		super(context);
		init();
	}

	public CompoundWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CompoundWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Attaching the inflated views to this widget lets findViewById locate them, so the
		// lookups must come after the inflate.
		li.inflate(R.layout.image_widget, this, true);
		image = (ImageView) findViewById(R.id.image);
		checkbox = (CheckBox) findViewById(R.id.checkbox);
	}

}
