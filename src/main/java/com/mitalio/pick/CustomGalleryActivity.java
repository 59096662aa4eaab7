/*
 * Lets the user pick several images from the device's media store and returns them to the caller.
 * onCreate readies the shared image loader and fills a multi-pick GalleryAdapter from a media
 * store query. The OK button then puts the selected items in the result and finishes the activity.
 */
package com.mitalio.pick;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import com.garvevik.album.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

/**
 * Answers Action.ACTION_MULTIPLE_PICK: lists the media store's images, lets several be chosen and
 * returns them as the "all_path" extra.
 */
public class CustomGalleryActivity extends Activity {

	GalleryAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pick);
		ImageLoader imageLoader = ImageLoader.getInstance();
		// ImageLoader is one shared instance, so it is initialised only on first use. The
		// adapter's getView loads picker files through it.
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		}
		adapter = new GalleryAdapter(this, imageLoader, false, null);
		adapter.setMultiplePick(true);
		adapter.addAll(getGalleryPhotos());
		((GridView) findViewById(R.id.gridGallery)).setAdapter(adapter);
		findViewById(R.id.btnGalleryOk).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// getSelected gathers the items whose isSeleted flag the check boxes set. An empty
				// selection still returns RESULT_OK, with an empty list.
				Intent data = new Intent().putParcelableArrayListExtra("all_path", adapter.getSelected());
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	private ArrayList<CustomGallery> getGalleryPhotos() {
		ArrayList<CustomGallery> galleryList = new ArrayList<CustomGallery>();
		String[] columns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED };
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
				null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				CustomGallery item = new CustomGallery();
				// The indexes follow the columns array: 0 is _ID, 1 is DATA, 2 is DISPLAY_NAME and
				// 3 is DATE_ADDED.
				item.id = cursor.getLong(0);
				item.sdcardPath = cursor.getString(1);
				item.filename = cursor.getString(2);
				item.date = cursor.getLong(3);
				galleryList.add(item);
			}
			cursor.close();
		}
		return galleryList;
	}
}
