/*
 * Lists an account's tags in the tag panel as single-choice rows. Selection lives in each Tag's
 * isSeleted flag, which getSelected reads and getView shows as a check mark. getItemId returns the
 * tag's database id, so item clicks receive that id.
 */
package com.mitalio.pick;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.garvevik.album.domain.Tag;

import java.util.ArrayList;

/**
 * The tags of the tag panel, each shown with whether it is selected.
 */
public class TagAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<Tag> data = new ArrayList<Tag>();
	private boolean isMultiplePick;

	public TagAdapter(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setMultiplePick(boolean isMultiplePick) {
		this.isMultiplePick = isMultiplePick;
	}

	public ArrayList<Tag> getData() {
		// Returns the live list, so callers change the isSeleted flags on the adapter's own tags.
		return data;
	}

	public ArrayList<Tag> getSelected() {
		ArrayList<Tag> selected = new ArrayList<Tag>();
		for (Tag t : data) {
			if (t.isSeleted) {
				selected.add(t);
			}
		}
		return selected;
	}

	/**
	 * Replaces the shown tags.
	 */
	public void addAll(ArrayList<Tag> tags) {
		data.clear();
		data.addAll(tags);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Tag getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return data.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused when present. Otherwise the platform's single-choice row is
		// inflated; its root is a CheckedTextView, which is why the cast holds.
		CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
				: inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false));
		Tag tag = data.get(position);
		view.setText(tag.tagName);
		// The check mark shows the selection only while choosing is on.
		view.setChecked(isMultiplePick && tag.isSeleted);
		return view;
	}
}
