/*
 * Backs the photo grids of both the picker and the album. It holds one list of CustomGallery
 * items, whose isSeleted flags the check boxes write and getSelected reads. setMultiplePick shows
 * the boxes and setDisableView locks them. In album mode a tap sends the item's fileId to the
 * handler as message 0, and currentPosition records which image it was.
 */
package com.mitalio.pick;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import com.garvevik.album.widget.CompoundWidget;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * The images of a grid, each a CompoundWidget: the image and a check box for its selection.
 */
public class GalleryAdapter extends BaseAdapter {

	private Context context;
	private ImageLoader imageLoader;
	/** In the album a tap on an image opens it; in the picker it selects it. */
	private boolean isAlbum;
	/**
	 * Used only when isAlbum is true; the picker passes null.
	 */
	private Handler handler;
	private ArrayList<CustomGallery> data = new ArrayList<CustomGallery>();
	private boolean isMultiplePick;
	private boolean disableView;
	/** The position of the image last opened. */
	public int currentPosition;

	public GalleryAdapter(Context context, ImageLoader imageLoader, boolean isAlbum, Handler handler) {
		this.context = context;
		this.imageLoader = imageLoader;
		this.isAlbum = isAlbum;
		this.handler = handler;
	}

	public void setMultiplePick(boolean isMultiplePick) {
		this.isMultiplePick = isMultiplePick;
	}

	/**
	 * While disabled, the selection can't change.
	 */
	public void setDisableView(boolean disableView) {
		this.disableView = disableView;
		notifyDataSetChanged();
	}

	public void selectAll(boolean selection) {
		for (CustomGallery cg : data) {
			cg.isSeleted = selection;
		}
		notifyDataSetChanged();
	}

	public ArrayList<CustomGallery> getSelected() {
		ArrayList<CustomGallery> selected = new ArrayList<CustomGallery>();
		for (CustomGallery cg : data) {
			if (cg.isSeleted) {
				selected.add(cg);
			}
		}
		return selected;
	}

	public ArrayList<CustomGallery> getAll() {
		// Returns the live list, not a copy, so callers see and change the adapter's own items.
		return data;
	}

	/**
	 * Replaces the shown images.
	 */
	public void addAll(ArrayList<CustomGallery> files) {
		// The list is cleared first, so this replaces instead of appending. Passing the list from
		// getAll() would therefore leave the grid empty.
		data.clear();
		data.addAll(files);
		notifyDataSetChanged();
	}

	public void clear() {
		data.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public CustomGallery getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled view is reused as it is, so every part set below must be reset for the new
		// item.
		final CompoundWidget widget = convertView != null ? (CompoundWidget) convertView : new CompoundWidget(context);
		final CustomGallery item = data.get(position);
		// Album items carry thumbnail bytes, which are decoded here. Picker items have none and
		// load from their file path through the image loader.
		if (item.data != null) {
			widget.image.setImageBitmap(BitmapFactory.decodeByteArray(item.data, 0, item.data.length));
		} else {
			imageLoader.displayImage("file://" + item.sdcardPath, widget.image);
		}
		// The old listener is removed before setChecked. Otherwise the recycled view's previous
		// listener would write this item's state onto the item the view showed before.
		widget.checkbox.setOnCheckedChangeListener(null);
		widget.checkbox.setVisibility(isMultiplePick ? View.VISIBLE : View.GONE);
		widget.checkbox.setChecked(item.isSeleted);
		widget.checkbox.setEnabled(!disableView);
		widget.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				item.isSeleted = isChecked;
			}
		});
		widget.image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isAlbum) {
					// Set before sending, so it already names this item when the message is
					// handled.
					currentPosition = position;
					Message msg = handler.obtainMessage(0);
					Bundle bundle = new Bundle();
					bundle.putLong("id", item.fileId);
					msg.setData(bundle);
					handler.sendMessage(msg);
				} else if (!disableView) {
					// Toggling the box fires the listener above, which writes the new state to
					// item.isSeleted.
					widget.checkbox.setChecked(!item.isSeleted);
				}
			}
		});
		return widget;
	}
}
