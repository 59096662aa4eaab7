/*
 * Queries MediaStore for every external image when the activity is created. For each image it
 * collects the file path and a BitmapDrawable built from that image's thumbnail path, then wraps
 * the paths in an ArrayAdapter for a "Choose your file" dialog built in onCreateDialog. The menu
 * adds three always-shown items, but onOptionsItemSelected handles none of them and returns false.
 * searchImageFromSpecificDirectory fills both lists and the adapter in one pass, so onCreateDialog
 * relies on it having run first.
 */
package com.garvevik.album;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends SherlockFragmentActivity  {

	private static int RESULT_LOAD_IMAGE = 1;

	private static final String TAG = "MainActivity";

	/**
	 * Consecutive values from Menu.FIRST keep the three item ids distinct.
	 */
	private static final int PHOTO_ID = Menu.FIRST;
	private static final int TAG_ID = Menu.FIRST + 1;
	private static final int ABOUT_ID = Menu.FIRST + 2;

	private MenuItem photoItem;
	private MenuItem tagItem;
	private MenuItem aboutItem;

	AboutActivity mainAboutFragment = new AboutActivity();
	TagActivity mainTagFragment = new TagActivity();
	PhotoActivity mainViewFragment = new PhotoActivity();

	ImageView selectedImageView;
	private Integer[] mImageIds = {};
	ListAdapter adapter;
	/**
	 * Parallel to additionalFilesImage: index i in both lists refers to the same image, because
	 * both are appended in the same loop pass.
	 */
	List<String> additionalFiles;

	List<BitmapDrawable> additionalFilesImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		searchImageFromSpecificDirectory();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		photoItem = menu.add(Menu.NONE, PHOTO_ID, Menu.NONE, "Photo");
		photoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		tagItem = menu.add(Menu.NONE, TAG_ID, Menu.NONE, "Tag");
		tagItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		aboutItem = menu.add(Menu.NONE, ABOUT_ID, Menu.NONE, "About");
		aboutItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 1 sets a title and list. Any other id shows an empty builder. show() both
		// creates and displays the dialog it returns.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case 1:
			builder.setTitle("Choose your file");
			builder.setAdapter(adapter,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
						}

					});

			break;
		}
		return builder.show();

	}

	public void searchImageFromSpecificDirectory() {
		Cursor ct = null;
		// Only DATA and _ID are read below, and SIZE is fetched but never used.
		String[] projection = { MediaStore.Images.Media.DATA,
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.SIZE };
		additionalFiles = new ArrayList<String>();
		additionalFilesImage = new ArrayList<BitmapDrawable>();
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
					null, null, null);
			if (cursor != null) {
				// moveToFirst is false on an empty result, which skips the loop and leaves both
				// lists and the adapter empty.
				boolean isDataPresent = cursor.moveToFirst();
				if (isDataPresent) {

					do {
						String data = cursor.getString(cursor
								.getColumnIndex(MediaStore.Images.Media.DATA));
						long imageId = cursor.getLong(cursor
								.getColumnIndex(MediaStore.Images.Media._ID));
						Log.e("imageId", "" + imageId);
						additionalFiles.add(data);
						String[] seletionArgs = { String.valueOf(imageId) };
						// Runs one thumbnail query per image. Cursors from managedQuery are
						// managed by the activity, which is why ct is not closed in the finally
						// block.
						ct = managedQuery(
								MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
								null, MediaStore.Images.Thumbnails.IMAGE_ID + "= ?",
								seletionArgs, null);
						// An image may have no thumbnail row yet: its drawable is then empty.
						String absolutepathThumb = !ct.moveToFirst() ? null : ct
								.getString(ct
										.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
						BitmapDrawable d = new BitmapDrawable(getResources(),
								absolutepathThumb);
						additionalFilesImage.add(d);
					} while (cursor.moveToNext());

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		Log.e("TAG", "****");
		for (String s : additionalFiles) {
			System.out.println(s);
			Log.e("TAG", s);
		}

		// Built after the loop over the same list object, so the dialog lists exactly the
		// collected paths in MediaStore order.
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, android.R.id.text1,
				additionalFiles) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				// The superclass inflates select_dialog_item and puts the path string into text1.
				View v = super.getView(position, convertView, parent);
				TextView textView = (TextView) v.findViewById(android.R.id.text1);
				Log.e("----", "ss+++" + additionalFilesImage.size());
				try {
					Log.e("----", "+++"
							+ additionalFilesImage.get(position));
				} catch (Throwable t) {
				}

				// Add margin between image and text (support various screen
				// densities)
				int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
				// dp5 rounds 5dp to whole pixels, for example density 2.0 gives 10.5, truncated to
				// 10 px, and density 1.5 gives exactly 8 px.
				textView.setCompoundDrawablePadding(dp5);

				return v;
			}
		};

	}
}
