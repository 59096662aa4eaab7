/*
 * Displays and manages a photo store kept in an ORMLite database, with one action-bar tab for
 * "new", one for unassigned photos and one per group tag of the current account. Choosing a tab
 * runs getGroupPhoto, which fills the grid adapter from SecureFile thumbnail rows; tapping a grid
 * item reaches imageViewHandler, which loads the full FileDetail bytes into a zoomable view.
 * Picked images come back through onActivityResult into the ConvertData task, which writes a
 * thumbnail row and a full-size row for each and removes the original from the media store. The
 * static DatabaseHelper.currentGroupId and DatabaseHelper.account are shared state that tab
 * selection, grouping, deleting and refreshing all read. onCreate must run getHelper before
 * initImageLoader and initGallery, because the DAO fields and the image loader are set there.
 */
package com.garvevik.album;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images.Media;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.mitalio.pick.Action;
import com.mitalio.pick.CustomGallery;
import com.mitalio.pick.GalleryAdapter;
import com.mitalio.pick.TagAdapter;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.garvevik.album.dao.DatabaseHelper;
import com.garvevik.album.domain.AccountFile;
import com.garvevik.album.domain.FileDetail;
import com.garvevik.album.domain.SecureFile;
import com.garvevik.album.domain.Tag;
import com.garvevik.album.util.AlertUtil;
import com.garvevik.album.utilities.AES256Encrypt;
import com.garvevik.album.utilities.ByteFile;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase.DisplayType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Registers itself as the listener of every tab it creates, so all tab changes arrive in
 * onTabSelected.
 */
public class PhotoActivity extends SherlockActivity implements TabListener {

	private static final String TAG = "PhotoActivity";
	ImageLoader imageLoader; // ImageLoader object to display photos in GridView with lazy loading
	/**
	 * Replaced by each getAllTag call; if that query fails, the previous list is returned
	 * unchanged.
	 */
	List<Tag> tags = new ArrayList<Tag>();
	GridView gridGallery, tagGallery;
	GalleryAdapter galleryAdapter;
	TagAdapter tagAdapter;
	Handler handler;
	Button btnGalleryPickMul;
	Button btnGalleryPick;
	ImageView imgSinglePick, selectedImageView;
	ImageViewTouch detailImage;
	ViewSwitcher viewSwitcherGallery;
	ViewSwitcher viewSwitcherPhoto;
	ViewSwitcher viewSwitcherProgress;
	ViewSwitcher viewSwitcherPanel;
	String action;
	List<String> additionalFiles;
	List<BitmapDrawable> additionalFilesImage;
	int currentPosition;
	private MenuItem photoItem;
	private MenuItem tagItem;
	private MenuItem aboutItem;
	/**
	 * Menu ids are consecutive values starting at Menu.FIRST, so the switch in
	 * onOptionsItemSelected can tell them apart.
	 */
	private static final int PHOTO_ID = Menu.FIRST;
	private static final int TAG_ID = Menu.FIRST + 1;
	private static final int ABOUT_ID = Menu.FIRST + 2;
	SlidingUpPanelLayout layout;
	/**
	 * Set by tagPhoto when the group panel opens and cleared when it closes; onTabSelected also
	 * clears it when switching tabs.
	 */
	boolean isTagPanelOpen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE keeps the window content out of screenshots and off non-secure displays.
		getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
		
		// Window features must be requested before setContentView, so this call has to stay above
		// it.
		requestWindowFeature((long) Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.activity_photo);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		handler = new Handler();
		
		layout = (SlidingUpPanelLayout)findViewById(R.id.sliding_layout);
		// The anchor at half height matches the expandPane(.5f) call in tagPhoto.
		layout.setAnchorPoint(0.5f);
		layout.setPanelSlideListener(new MyPanelSlideListener());
		
		detailImage = (ImageViewTouch) findViewById(R.id.detail_image);
		viewSwitcherGallery 	= (ViewSwitcher) findViewById(R.id.gallery_switcher);
		viewSwitcherPhoto 	 	= (ViewSwitcher) findViewById(R.id.photo_switcher);
		viewSwitcherProgress 	= (ViewSwitcher) findViewById(R.id.progress_switcher);
		viewSwitcherPanel 	 	= (ViewSwitcher) findViewById(R.id.panel_switcher);
		// Child 1 of the gallery switcher holds the "no photo" message, so a fresh screen shows
		// the add-photo hint until a tab loads results.
		viewSwitcherPhoto.setDisplayedChild(0);
		viewSwitcherGallery.setDisplayedChild(1);
		viewSwitcherProgress.setDisplayedChild(0);
		viewSwitcherPanel.setDisplayedChild(0);
		TextView message = (TextView)findViewById(R.id.message_no_photo);
		message.setText(R.string.message_add_photo);
		// getHelper also fills the four DAO fields, and every later query depends on them. The
		// image loader has to be ready before initGallery passes it to the adapter.
		databaseHelper = getHelper();
		initImageLoader();
		initGallery();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Tabs are rebuilt on every resume, so tags created in another screen appear when the user
		// comes back.
		addTab();
	}
	
	private void addTab() {
		// Clearing first keeps repeated resumes from stacking duplicate tabs.
		getSupportActionBar().removeAllTabs();
		// The two fixed tabs carry no Tag object; onTabSelected relies on that null to tell them
		// apart from group tabs.
		Tab tab = getSupportActionBar().newTab();
		tab.setText(getText(R.string.tab_new));
		tab.setTabListener(this);
		getSupportActionBar().addTab(tab);
		tab = getSupportActionBar().newTab();
		tab.setText(getText(R.string.tab_unassigned));
		tab.setTabListener(this);
		getSupportActionBar().addTab(tab);
		tags = getAllTag();
		for (Tag t : tags) {
			tab = getSupportActionBar().newTab();
			tab.setText(t.tagName);
			tab.setTabListener(this);
			tab.setTag(t);
			getSupportActionBar().addTab(tab);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		photoItem = menu.add(Menu.NONE, PHOTO_ID, Menu.NONE, getText(R.string.tab_photo));
		photoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		tagItem = menu.add(Menu.NONE, TAG_ID, Menu.NONE, getText(R.string.tab_group));
		tagItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		aboutItem = menu.add(Menu.NONE, ABOUT_ID, Menu.NONE, getText(R.string.tab_about));
		aboutItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		// Switching to another screen starts it and finishes this one, so this activity is not
		// kept on the back stack.
		case TAG_ID:
			Intent i = new Intent(this, TagActivity.class);
			// Turn off the window animations when switching screens.
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
			this.finish();
			break;
		case ABOUT_ID:
			Intent s = new Intent(this, AboutActivity.class);
			// Turn off the window animations when switching screens.
			s.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			this.finish();
			startActivity(s);
			break;
		// Photos is the current screen, so selecting it is only marked as handled.
		case PHOTO_ID:
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	public void selectAll(View view) {
		galleryAdapter.selectAll(true);
	}

	public void clearAll(View view) {
		galleryAdapter.selectAll(false);
	}

	// ************************* start click listeners, handlers ****************************

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		// The Tag object exists only on group tabs; it is null on the two fixed tabs.
		Tag t = (Tag)tab.getTag();
		// If the tag panel is open, it is closed and isTagPanelOpen reset, so a new tab does not
		// start in grouping mode.
		if(isTagPanelOpen) {
			layout.collapsePane();
			viewSwitcherPanel.setDisplayedChild(0);
			isTagPanelOpen = !isTagPanelOpen;
		}
		if(t != null) {
			Log.e("tag selected", t.id + " " +  t.tagName);
			// currentGroupId is static and read later by tagPhoto, saveGroup and deletePhoto. It
			// holds a tag id for a group tab, 0 for unassigned and -1 for the new tab.
			DatabaseHelper.currentGroupId = t.id;
			try {
				getGroupPhoto(t.id);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}		
		}
		else {
			Log.e("tag selected", " -- " +  tab.getText());
			// Only the displayed text separates the two fixed tabs, so it is compared with the
			// same string resource used when the tab was created.
			if(tab.getText().equals(getText(R.string.tab_unassigned))) {
				DatabaseHelper.currentGroupId = 0;
				try {
					getGroupPhoto(null);
				} catch (SQLException e1) {
					e1.printStackTrace();
				}		
			}
			else {
				// With -1, getGroupPhoto skips the query and just empties the grid.
				DatabaseHelper.currentGroupId = -1;
				try {
					getGroupPhoto(-1);
				} catch (SQLException e1) {
					e1.printStackTrace();
				}		
			}
		}
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
	}

    /**
     * Keeps the tag grid single-choice even though multiple pick is enabled on it. For example,
     * with tags of ids 3, 5 and 7, tapping position 1 leaves only id 5 selected.
     */
    OnItemClickListener mItemMulClickListener = new OnItemClickListener() {
		@Override
        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			ArrayList<Tag> tl = tagAdapter.getData();
			Tag selectedTag = tl.get(position);
			for(Tag t : tl) {
				if(t.id != selectedTag.id) {
					t.isSeleted = false;
				} else {
					t.isSeleted = true;
				}
			}
			tagAdapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Works as a toggle. When the panel is closed it opens it for the current selection; when the
	 * panel is open it saves the chosen group, closes the panel and re-enables the grid.
	 */
	public void tagPhoto(View view) {
		ArrayList<CustomGallery> cgl = galleryAdapter.getSelected();
		if(isTagPanelOpen) {
			layout.collapsePane();
			saveGroup();
			galleryAdapter.setDisableView(false);
			viewSwitcherPanel.setDisplayedChild(0);
		}
		else {
			// Needs at least one selected photo and at least one group; otherwise it shows a toast
			// and leaves the panel state unchanged.
			if(cgl.size() == 0) {
				Toast.makeText(this, getText(R.string.message_group_no_selection), Toast.LENGTH_SHORT).show();
				return;
			}
			ArrayList<Tag> tagList = (ArrayList<Tag>) getAllTag();
			if(tagList.size() == 0) {
				Toast.makeText(this, getText(R.string.message_group_no_group), Toast.LENGTH_SHORT).show();
				return;
			}
			
			// The photo grid is disabled while the panel is open, so the selection that saveGroup
			// will read cannot change.
			galleryAdapter.setDisableView(true);
			viewSwitcherPanel.setDisplayedChild(1);
			// Preselects the tag of the tab being viewed, so confirming without a tap keeps photos
			// in their current group.
			for(Tag t : tagList) {
				if(t.id == DatabaseHelper.currentGroupId)
					t.isSeleted = true;
			}
			tagAdapter.addAll(tagList);
			layout.expandPane(.5f);
		}
		// The early returns skip this line, so it only flips once the panel has actually opened or
		// closed.
		isTagPanelOpen = !isTagPanelOpen;
	};
	
	/**
	 * Only the first selected tag is used, and the tag grid listener allows just one. For example,
	 * file ids 4, 9 and 12 with tag 2 give "UPDATE secureFile SET tag_id=2 WHERE id in (4,9,12)".
	 * Afterwards it reloads the current tab, so photos moved to another group leave the grid. If
	 * no tag is selected, nothing is written.
	 */
	private void saveGroup() {
		ArrayList<CustomGallery> cgl = galleryAdapter.getSelected();
		ArrayList<Tag> tl = tagAdapter.getSelected();
		if(tl.size() > 0) {
			String idList = ""; 
			for(CustomGallery cg: cgl) {
				if(idList.length() == 0) {
					idList += cg.fileId;
				} else {
					idList += "," + cg.fileId;
				}
			}
			String query = "UPDATE secureFile SET tag_id=" + tl.get(0).id + " WHERE id in (" + idList + ")";
			secureFileDao.updateRaw(query);
			try {
				getGroupPhoto(DatabaseHelper.currentGroupId);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Request code 200 is the value onActivityResult checks before importing the picked images.
	 */
	public void addPhoto(View view) {
		Intent i = new Intent(Action.ACTION_MULTIPLE_PICK);
		startActivityForResult(i, 200);
	}

	/**
	 * The selection is final so the dialog's click listener can capture it. The delete runs only
	 * when the user presses proceed.
	 */
	public void deletePhoto(View view) {
		final ArrayList<CustomGallery> cgl = galleryAdapter.getSelected();
		if(cgl.size() == 0) {
			Toast.makeText(this, getText(R.string.message_delete_no_selection), Toast.LENGTH_SHORT).show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("");
			// The count chooses the plural form and is also passed as the format argument.
			String message = getResources().getQuantityString(R.plurals.message_confirm_delete, cgl.size(), cgl.size());
			builder.setMessage(message);
			// With cancelable set to false, the dialog closes only through one of its two buttons.
			builder.setCancelable(false);
			builder.setPositiveButton(getString(R.string.button_proceed), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					String idList = ""; 
					for(CustomGallery cg: cgl) {
						if(idList.length() == 0) {
							idList += cg.fileId;
						} else {
							idList += "," + cg.fileId;
						}
					}
					// Removes the SecureFile rows by id; the current tab is then reloaded so the
					// removed photos leave the grid.
					String query = "Delete from secureFile WHERE id in (" + idList + ")";
					Log.e("query", query);
					secureFileDao.updateRaw(query);
					try {
						getGroupPhoto(DatabaseHelper.currentGroupId);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			});
			builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			AlertDialog alert = builder.create();
			if (!alert.isShowing()) {
				alert.show();
			}
		}
	}

	
	/**
	 * Writes the full-size bytes of each selected photo into a new folder on external storage,
	 * then reports the folder path. Storage must be mounted and writable before any folder is
	 * created.
	 */
	public void exportPhoto(View view) {
		final ArrayList<CustomGallery> cgl = galleryAdapter.getSelected();
		if(cgl.size() == 0) {
			Toast.makeText(this, getText(R.string.message_export_no_selection), Toast.LENGTH_SHORT).show();
		} else {
			if(!isExternalStorageAvailable()) {
				Toast.makeText(this, getText(R.string.message_no_external_strorage), Toast.LENGTH_SHORT).show();
				return;
			} else if(isExternalStorageReadOnly()) {
				Toast.makeText(this, getText(R.string.message_storage_read_only), Toast.LENGTH_SHORT).show();
				return;
			}
			Date date = new Date();
			// The folder name comes from the current time as digits, so separate exports go to
			// separate folders.
			SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddhhmmss");
			String directory = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/photoSafe/" + sf.format(date) + "/";
			File dir = new File(directory);
			dir.mkdirs();
			QueryBuilder<FileDetail, Integer> queryBuilder;
			for(CustomGallery cg: cgl) {
				// Each photo has its own try block, so a failure is logged and the remaining
				// photos are still written.
				try{
					queryBuilder = fileDetailDao.queryBuilder();
					Where<FileDetail, Integer> where = queryBuilder.where();
					FileDetail fd;
			    	where.eq("secureFile_id", cg.fileId);
		        	PreparedQuery<FileDetail> preparedQuery = queryBuilder.prepare();
		        	List<FileDetail> fdl = fileDetailDao.query(preparedQuery);
		        	// Only the first FileDetail row for the photo is written. The file name is
		        	// prefixed with the row id, so equal original names do not overwrite each
		        	// other.
		        	if(fdl.size() > 0) {
		        		fd = fdl.get(0);
		        		System.out.println(fd.filename);
		        		File f = new File(dir + "/" + fd.id + "_" + fd.filename);
		        		FileOutputStream fos = new FileOutputStream(f.getAbsolutePath());
		        		// The finally block closes the stream even when the write throws.
		        		try {
		        			fos.write(fd.file);
		        		} finally {
		        			fos.close();
		        		}
		        	}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			// The count passed to the message is the size of the selection.
			String message = getResources().getQuantityString(R.plurals.message_file_exported, cgl.size(), cgl.size(), directory);
			AlertUtil.showDialog(PhotoActivity.this, "", message);
		}
	}
	
	/* Checks if external storage is mounted read-only */
	private static boolean isExternalStorageReadOnly() {
	    String extStorageState = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
	        return true;
	    }
	    return false;
	}

	/* Checks if external storage is available */
	private static boolean isExternalStorageAvailable() {
	    String extStorageState = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * These are RuntimeExceptionDao instances, which raise unchecked exceptions instead of
	 * SQLException. getHelper assigns them.
	 */
	RuntimeExceptionDao<SecureFile, Integer> secureFileDao;
	RuntimeExceptionDao<Tag, Integer> tagDao;
	RuntimeExceptionDao<FileDetail, Integer> fileDetailDao;
	RuntimeExceptionDao<AccountFile, Integer> accountFileDao;
	
	// ************************* start database set-up ****************************
	private DatabaseHelper databaseHelper = null;
	// ************* IMAGE LOADER & IMAGE PROCESSING ********************
	
	private void initImageLoader() {
		// RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888. WeakMemoryCache lets the
		// garbage collector reclaim cached bitmaps under memory pressure.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheOnDisc()
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(defaultOptions).memoryCache(new WeakMemoryCache());
		ImageLoaderConfiguration config = builder.build();
		// ImageLoader is a process-wide singleton configured from this activity.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
	}

	private void initGallery() {
		System.out.println("initGallery");
		gridGallery = (GridView) findViewById(R.id.gridPhotoGallery);
		gridGallery.setFastScrollEnabled(true);
		
		// The adapters are created only once per activity instance. imageViewHandler is passed to
		// the photo adapter, and it handles messages whose bundle carries an "id".
		if (galleryAdapter == null) {
			galleryAdapter = new GalleryAdapter(this, imageLoader, true, imageViewHandler);
		}
		galleryAdapter.setMultiplePick(true);
		gridGallery.setAdapter(galleryAdapter);
		
		tagGallery = (GridView) findViewById(R.id.gridTagGallery);
		tagGallery.setFastScrollEnabled(true);
		if (tagAdapter == null) {
			tagAdapter = new TagAdapter(this);
		}
		// This listener makes the tag grid behave as single choice.
		tagGallery.setOnItemClickListener(mItemMulClickListener);
		tagAdapter.setMultiplePick(true);
		tagGallery.setAdapter(tagAdapter);
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println(requestCode + " " + resultCode);
		if (requestCode == 200 && resultCode == RESULT_OK) {
			ArrayList<CustomGallery> selected = data.getParcelableArrayListExtra("all_path");
			List<AccountFile> accFile = getAccountFile();
			if(accFile.size() == 0) {
				List<SecureFile> photoList = getAllPhoto();
				if(selected.size() + photoList.size() > 100) {
					AlertUtil.showDialogBuy(this, "", getResources().getString(R.string.message_trial_photo));
					return;		
				}
			} else {
				// When an account row exists, its di must equal getUniqueId for this device. On a
				// mismatch the row is deleted and nothing is imported.
				AccountFile acc =accFile.get(0);
				String id = getUniqueId();
				if(!acc.di.equals(id)) {
					AlertUtil.showDialog(this, "", getResources().getString(R.string.message_invalid_version));
					accountFileDao.delete(acc);
					return;
				} else {
					System.out.println("equal");
				}
			}
			new ConvertData().execute(selected);
			
		}
	}
	
	/**
	 * onPreExecute shows the progress view on the UI thread. doInBackground stores each image and
	 * publishes progress, and onPostExecute adds the stored images to the grid and restores the
	 * gallery views.
	 */
	private class ConvertData extends AsyncTask<ArrayList<CustomGallery>, Integer, String> {

		/**
		 * Assigned at the start of doInBackground, before the first publishProgress, so
		 * onProgressUpdate and onPostExecute can read its size.
		 */
		ArrayList<CustomGallery> cgList;
		ProgressBar progressBar;
		TextView encrypt;
		@Override
		protected void onPreExecute() {
			viewSwitcherGallery.setDisplayedChild(1);
			viewSwitcherProgress.setDisplayedChild(1);
			progressBar = (ProgressBar) findViewById(R.id.progressBar1);
			encrypt = (TextView)findViewById(R.id.encrypt_message);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setMax(100);
			progressBar.setProgress(0);
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			progressBar.setProgress(values[0]);
			String message = getResources().getString(R.string.message_encrypting);
			// Formats as done/total, for example "2/5", and inserts that into the message string.
			String progressText = values[1] + "/" + cgList.size();
			encrypt.setText(String.format(message, progressText));
		}

		@SuppressWarnings("unchecked")
		@Override
		protected String doInBackground(ArrayList<CustomGallery>... cgLists) {
			// Only the first list passed to execute is processed.
			cgList = cgLists[0];
			String response = "";
			int counter = 0;
			for(CustomGallery customGallery : cgList){
				try {
					File file = new File(customGallery.sdcardPath);
					byte[] fileByte = ByteFile.fileToByte(file);
					SecureFile sf  = new SecureFile();
	    			sf.account = DatabaseHelper.account;
	    			// The picker's date is treated as seconds; multiplying by 1000 gives the
	    			// milliseconds that Date expects.
	    			sf.createdDate = new Date(customGallery.date * 1000);
	    			sf.filename = customGallery.filename;
	    			Bitmap bm = BitmapFactory.decodeByteArray(fileByte, 0, fileByte.length);
	    			
	    			// The longer side is scaled to 80 pixels and the aspect ratio is kept. A
	    			// 4000x3000 image gives scale 80/4000 = 0.02, which makes an 80x60 thumbnail.
	    			float scale = 0;
	    			if(bm.getWidth() < bm.getHeight()) {
	    				scale = 80f/bm.getHeight();
	    			} else {
	    				scale = 80f/bm.getWidth();
	    			}
	    			Bitmap sbm = Bitmap.createScaledBitmap(bm, (int) (bm.getWidth()*scale), (int) (bm.getHeight()*scale), true);
    				ByteArrayOutputStream stream = new ByteArrayOutputStream();
    				// PNG is lossless, so Android ignores the quality value of 10.
    				sbm.compress(Bitmap.CompressFormat.PNG, 10, stream);
					sf.scaled = stream.toByteArray();
					// The grid shows the batch from these bytes: the original is gone from the
					// media store by then.
					customGallery.data = sf.scaled;
	    			// The SecureFile row is created before the FileDetail row that points to it.
	    			// Its sf.id is then copied to customGallery.fileId, and onPostExecute uses
	    			// that to know which images were stored.
	    			addImage(sf);
	    			
	    			FileDetail fd = new FileDetail();
	    			customGallery.fileId = sf.id;
	    			fd.secureFile = sf;
	    			fd.file = fileByte;
	    			fd.filename = customGallery.filename;
	    			addImage(fd);
			    	// The media-store entry is deleted only after both rows are written; an
			    	// exception on an earlier step skips the delete.
			    	ContentResolver cr = getContentResolver();
		        	cr.delete(Media.EXTERNAL_CONTENT_URI, Media._ID + "=?", new String[] {Long.toString(customGallery.id)});
				} catch(Exception ex) {
					ex.printStackTrace();
				}
				counter++;
				// Integer division: with 3 images the updates are 33, 66 and 100.
				Integer[] progress = {counter*100/cgList.size(), counter};
				publishProgress(progress);
			}
    		return response;
		}
		@Override
		protected void onPostExecute(String result) {
			// An image that failed before its SecureFile row was created stays out of the grid.
			ArrayList<CustomGallery> stored = new ArrayList<CustomGallery>();
			for(CustomGallery customGallery : cgList) {
				if(customGallery.fileId != 0) {
					stored.add(customGallery);
				}
			}
			galleryAdapter.addAll(stored);
			progressBar.setVisibility(View.INVISIBLE);
			viewSwitcherGallery.setDisplayedChild(0);
			viewSwitcherProgress.setDisplayedChild(0);
			viewSwitcherPhoto.setDisplayedChild(0);
		}
	}

	// ************* IMAGE PROCESSING ********************

	private final Handler imageViewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Bundle dataBundle = msg.getData();
				if (dataBundle != null) {
					long id = dataBundle.getLong("id");
					try {
						getFileDetail(id);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}
	};

	// ************************* start database interactions ****************************
	public void onDestroy() {
		super.onDestroy();
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

	/**
	 * Fetches the helper once and fills the DAO fields in the same step. Every query in this class
	 * uses those fields.
	 */
	private DatabaseHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
			this.secureFileDao = databaseHelper.getSecureFileDao();
			this.tagDao = databaseHelper.getTagDao();
			this.fileDetailDao = databaseHelper.getFileDetailDao();
			this.accountFileDao = databaseHelper.getAccountFileDao();
		}
		return databaseHelper;
	}


	// ************************* start file interactions ****************************

	// adds the given secure file to the database
	private void addImage(SecureFile secureFile) {
		this.secureFileDao.create(secureFile);
	}

	// adds the given file detail to the database
	private void addImage(FileDetail fileDetail) {
		this.fileDetailDao.create(fileDetail);
	}

	/**
	 * -1 clears the grid. Null or 0 loads the untagged photos of the current account, and any
	 * other value loads the photos whose tag_id matches.
	 */
	private void getGroupPhoto(Integer groupId) throws SQLException {
		// The null test must come first: comparing a null Integer with -1 unboxes it and throws
		// NullPointerException.
		if(groupId != null && groupId == -1) {
			galleryAdapter.clear();
			TextView message = (TextView)findViewById(R.id.message_no_photo);
			message.setText(R.string.message_add_photo);
		} else {
			ArrayList<CustomGallery> galleryList = new ArrayList<CustomGallery>();
			QueryBuilder<SecureFile, Integer> queryBuilder = this.secureFileDao.queryBuilder();
			Where<SecureFile, Integer> where = queryBuilder.where();
			if(groupId == null || groupId == 0) {
				// SelectArg binds the value as a query parameter instead of putting it into the
				// SQL text.
				SelectArg accountArg = new SelectArg();
				accountArg.setValue(DatabaseHelper.account.id);
				where.and(where.isNull("tag_id"), where.eq("account_id", accountArg));
			} else {
				SelectArg groupArg = new SelectArg();
				where.eq("tag_id", groupArg);
				groupArg.setValue(groupId);
			}
			PreparedQuery<SecureFile> preparedQuery = queryBuilder.prepare();
			List<SecureFile> secureFileList = secureFileDao.query(preparedQuery);

			for (SecureFile sf : secureFileList) {
				CustomGallery cg = new CustomGallery();
				// Both id and fileId take the SecureFile id. next, previous, exportPhoto and the
				// group and delete updates read fileId.
				cg.id = sf.id;
				cg.fileId = sf.id;
				cg.sdcardPath = "";
				cg.filename = sf.filename;
				cg.date = sf.createdDate.getTime();
				cg.data = sf.scaled;
				cg.dataLength = sf.scaled.length;
				galleryList.add(cg);
			}
			galleryAdapter.addAll(galleryList);
			
			// No rows switches to the message child and replaces the add-photo hint with the
			// no-photo text.
			if(galleryList.size() == 0) {
				viewSwitcherPhoto.setDisplayedChild(0);
				viewSwitcherGallery.setDisplayedChild(1);
				viewSwitcherProgress.setDisplayedChild(0);
				TextView message = (TextView)findViewById(R.id.message_no_photo);
				message.setText(R.string.message_no_photo);
			} else {
				viewSwitcherPhoto.setDisplayedChild(0);
				viewSwitcherGallery.setDisplayedChild(0);
			}

		}
	}

	/**
	 * Loads the full-size bytes for one SecureFile id, hides the action bar and switches to the
	 * detail child. If no FileDetail row is found, nothing changes and the grid stays visible.
	 */
	private void getFileDetail(long id) throws SQLException {
		QueryBuilder<FileDetail, Integer> queryBuilder = this.fileDetailDao.queryBuilder();
		Where<FileDetail, Integer> where = queryBuilder.where();
		SelectArg idArg = new SelectArg();
		where.eq("secureFile_id", idArg);
		idArg.setValue(id);
		PreparedQuery<FileDetail> preparedQuery = queryBuilder.prepare();
		List<FileDetail> fileDetailList = fileDetailDao.query(preparedQuery);
		FileDetail fd;
		if (fileDetailList.size() > 0) {
			getSupportActionBar().hide();
			fd = fileDetailList.get(0);
			byte[] bf = fd.file;
			Bitmap bm = BitmapFactory.decodeByteArray(bf, 0, bf.length);
			Matrix matrix = detailImage.getDisplayMatrix();
			// The zoom range is 1 to 200, and the current display matrix is reused.
			detailImage.setImageBitmap(bm, matrix, 1f, 200f);
			viewSwitcherPhoto.setDisplayedChild(1);
			// Setting NONE before FIT_TO_SCREEN makes the second call a real change of type. Both
			// calls run 100 ms after the detail view is shown.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					detailImage.setDisplayType(DisplayType.NONE);
					detailImage.setDisplayType(DisplayType.FIT_TO_SCREEN);
				}
			}, 100);
		}
	}

	/**
	 * Returns the rows of every account, not just the current one.
	 */
	private List<SecureFile> getAllPhoto() {
	    List<SecureFile> secureFileList = secureFileDao.queryForAll();
		return secureFileList;
	}
	public List<AccountFile> getAccountFile() {
	    List<AccountFile> accountFileList = accountFileDao.queryForAll();
		return accountFileList;
	}

	/**
	 * Queries the tags of DatabaseHelper.account and also stores them in the tags field. On
	 * SQLException it returns whatever the field held before.
	 */
	private List<Tag> getAllTag() {
		try {
			QueryBuilder<Tag, Integer> queryBuilder = this.tagDao.queryBuilder();
		    Where<Tag, Integer> where = queryBuilder.where();
		    SelectArg accountArg = new SelectArg();
		    where.eq("account_id", accountArg);
		    accountArg.setValue(DatabaseHelper.account.id);
		    PreparedQuery<Tag> preparedQuery = queryBuilder.prepare();
		    tags = tagDao.query(preparedQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return tags;
	}

	/**
	 * Takes the device's ANDROID_ID and encrypts it with itself as the key, then hex-encodes the
	 * bytes through a String. Any exception leaves an empty result. onActivityResult compares the
	 * value with AccountFile.di.
	 */
	public String getUniqueId() {
		String id = android.provider.Settings.Secure.getString(getContentResolver(),
	            android.provider.Settings.Secure.ANDROID_ID);
		System.out.println(id);
		String result = "";
		String mainKey = id;
		byte[] encodeBytes = "".getBytes();
		try {
			encodeBytes = AES256Encrypt.encryptByte(id.getBytes(), mainKey);
			String s = new String(encodeBytes);
			result = AES256Encrypt.toHex(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	// ************************* end database interactions ****************************
	
	public void back(View view) {
		getSupportActionBar().show();
		viewSwitcherPhoto.setDisplayedChild(0);
	}

	/**
	 * Steps to the next DisplayType by ordinal; after the last value it wraps back to ordinal 0.
	 */
	public void zoom(View view) {
		int current = detailImage.getDisplayType().ordinal() + 1;
		if (current >= DisplayType.values().length) {
			current = 0;
		}
		detailImage.setDisplayType(DisplayType.values()[current]);
	}

	/**
	 * Moves through the adapter's list from currentPosition. At the last item nothing happens, and
	 * the position advances only when getFileDetail does not throw.
	 */
	public void next(View view) {
		ArrayList<CustomGallery> cgList = galleryAdapter.getAll();
		int next = galleryAdapter.currentPosition + 1;
		if (next < cgList.size()) {
			CustomGallery cg = cgList.get(next);
			try {
				getFileDetail(cg.fileId);
				galleryAdapter.currentPosition = next;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The mirror of next: it stops at index 0 and updates the position only after a load that does
	 * not throw.
	 */
	public void previous(View view) {
		ArrayList<CustomGallery> cgList = galleryAdapter.getAll();
		int previous = galleryAdapter.currentPosition - 1;
		if (previous >= 0) {
			CustomGallery cg = cgList.get(previous);
			try {
				getFileDetail(cg.fileId);
				galleryAdapter.currentPosition = previous;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		if (viewSwitcherPhoto.getDisplayedChild() == 1) {
			getSupportActionBar().show();
			viewSwitcherPhoto.setDisplayedChild(0);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("");
			String message = getString(R.string.close_app);
			builder.setMessage(message);
			builder.setCancelable(false);
			builder.setPositiveButton(getString(R.string.button_proceed), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});
			builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			AlertDialog alert = builder.create();
			if (!alert.isShowing()) {
				alert.show();
			}
			
		}
	}
	/**
	 * Every callback is empty; the panel state is tracked through isTagPanelOpen instead.
	 */
	class MyPanelSlideListener implements SlidingUpPanelLayout.PanelSlideListener {
	    @Override
	    public void onPanelSlide(View panel, float slideOffset) {
	    }
	    @Override
	    public void onPanelExpanded(View panel) {
	    }
	    @Override
	    public void onPanelCollapsed(View panel) {
	    }

	    @Override
	    public void onPanelAnchored(View panel) {
	    }
	}

	/**
	 * Pairs a file name with its image bytes.
	 */
	class DataFile {
		String filename;
		byte[] imageData;

		public DataFile(String filename, byte[] imageData) {
			this.filename = filename;
			this.imageData = imageData;
		}
	}
	
}
