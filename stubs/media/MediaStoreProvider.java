/*
 * Stand-in for the device's media store (authority "media"): it serves the images of one folder
 * as MediaStore.Images.Media rows, each image that has content also being its own thumbnail (a
 * thumbnail row of its own _ID, IMAGE_ID naming the image), and deleting a row deletes its file, as
 * a device does; MINI_THUMB_MAGIC is a number of its own, as on a device. The start and the tests
 * register it with Robolectric's setupContentProvider and may point folder elsewhere.
 */
package media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {

	public File folder;
	/** A file keeps its _ID while the provider lives, as on a device. */
	private final Map<String, Long> ids = new HashMap<String, Long>();
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		folder = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM);
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (" + Media._ID + " INTEGER PRIMARY KEY, " + Media.DATA + " TEXT, "
				+ Media.DISPLAY_NAME + " TEXT, " + Media.DATE_ADDED + " INTEGER, " + Media.SIZE + " INTEGER, "
				+ Media.MINI_THUMB_MAGIC + " INTEGER)");
		db.execSQL("CREATE VIEW thumbnails AS SELECT " + Thumbnails._ID + " + 1000 AS " + Thumbnails._ID + ", "
				+ Thumbnails._ID + " AS " + Thumbnails.IMAGE_ID + ", " + Thumbnails.DATA + " FROM images WHERE "
				+ Media.SIZE + " > 0");
		return true;
	}

	/** Reads the folder's images into the table and names the table that uri asks for. */
	private String scan(Uri uri) {
		db.delete("images", null, null);
		File[] files = folder.listFiles();
		if (files == null) {
			files = new File[0];
		}
		Arrays.sort(files);
		for (File f : files) {
			if (!f.isFile() || !f.getName().toLowerCase().matches(".*\\.(jpe?g|png|gif|bmp|webp)")) {
				continue;
			}
			Long id = ids.get(f.getPath());
			if (id == null) {
				id = (long) ids.size() + 1;
				ids.put(f.getPath(), id);
			}
			ContentValues values = new ContentValues();
			values.put(Media._ID, id);
			values.put(Media.DATA, f.getAbsolutePath());
			values.put(Media.DISPLAY_NAME, f.getName());
			values.put(Media.DATE_ADDED, f.lastModified() / 1000);
			values.put(Media.SIZE, f.length());
			values.put(Media.MINI_THUMB_MAGIC, f.getPath().hashCode());
			db.insert("images", null, values);
		}
		return uri.getPath().endsWith("/thumbnails") ? "thumbnails" : "images";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(scan(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Cursor c = db.query(scan(uri), new String[] { Media.DATA }, selection, selectionArgs, null, null, null);
		int count = 0;
		while (c.moveToNext()) {
			if (new File(c.getString(0)).delete()) {
				count++;
			}
		}
		c.close();
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// Always returns null, while the real media provider returns a MIME type for image URIs.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The real media store accepts an insert and returns the new row's URI; this one always
		// throws.
		throw new UnsupportedOperationException("The stand-in media store only serves a folder");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Updates throw too, where the real store changes the row.
		throw new UnsupportedOperationException("The stand-in media store only serves a folder");
	}
}
