/*
 * Drives PhotoActivity through its main flows on the Robolectric device. The flows are picking and
 * importing images, the trial and device checks on import, one tab per tag, tagging, selecting,
 * deleting, exporting and the full-size viewer. Tests log in first, then add rows, then open the
 * activity with the login's intent, so the screen loads those rows on start. Picked results are
 * fed back through onActivityResult, with async tasks run inline.
 */
package com.garvevik.album;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;

import com.actionbarsherlock.app.ActionBar;
import com.garvevik.album.dao.DatabaseHelper;
import com.garvevik.album.domain.Account;
import com.garvevik.album.domain.AccountFile;
import com.garvevik.album.domain.FileDetail;
import com.garvevik.album.domain.SecureFile;
import com.garvevik.album.domain.Tag;
import com.garvevik.album.widget.CompoundWidget;
import com.mitalio.pick.CustomGallery;
import com.mitalio.pick.CustomGalleryActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class PhotoActivityTest extends AppBase {

	PhotoActivity p;
	IntentForResult request;

	void open(Intent intent) {
		// setup runs the activity through create, start and resume, and idle then runs what those
		// steps posted.
		p = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
		idle();
	}

	void showTab(int i) {
		p.getSupportActionBar().selectTab(p.getSupportActionBar().getTabAt(i));
		idle();
	}

	CompoundWidget item(int i) {
		// Only rows already laid out are children, so this reaches the first items of a small
		// grid.
		return (CompoundWidget) p.gridGallery.getChildAt(i);
	}

	/** Taps the images at these positions in the picker that addPhoto opens; returns its result. */
	Intent pick(int... positions) {
		// addPhoto must start the picker with request code 200 and an intent that resolves to
		// CustomGalleryActivity. Robolectric does not run started activities, so that intent then
		// builds the picker directly.
		p.addPhoto(null);
		request = shadowOf(p).getNextStartedActivityForResult();
		assertEquals(200, request.requestCode);
		assertEquals(CustomGalleryActivity.class.getName(),
				app.getPackageManager().resolveActivity(request.intent, 0).activityInfo.name);
		CustomGalleryActivity picker = Robolectric.buildActivity(CustomGalleryActivity.class, request.intent).setup().get();
		idle();
		// In the picker, a tap on an image toggles its check box, which sets the item's selection.
		for (int i : positions) {
			((CompoundWidget) ((GridView) picker.findViewById(R.id.gridGallery)).getChildAt(i)).image.performClick();
		}
		click(picker, R.id.btnGalleryOk);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		return shadowOf(picker).getResultIntent();
	}

	@Test
	public void pickerReturnsTheChosenImages() throws Exception {
		File a = image("a.png", 30, 20);
		image("b.png", 20, 30);
		File c = image("c.png", 10, 10);
		open(loggedIn());
		// Positions 0 and 2 are a.png and c.png, the first and third files written.
		ArrayList<CustomGallery> chosen = pick(0, 2).getParcelableArrayListExtra("all_path");
		assertEquals(2, chosen.size());
		assertEquals(a.getAbsolutePath(), chosen.get(0).sdcardPath);
		assertEquals("c.png", chosen.get(1).filename);
		// DATE_ADDED is in seconds, hence the file time in milliseconds divided by 1000. c.png,
		// the third file written, has id 3.
		assertEquals(c.lastModified() / 1000, chosen.get(1).date);
		assertEquals(3, chosen.get(1).id);
	}

	void receive(Intent picked) {
		// Running async tasks on the calling thread makes the import finish before
		// onActivityResult returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		p.onActivityResult(request.requestCode, Activity.RESULT_OK, picked);
		idle();
	}

	@Test
	public void importStoresThumbnailAndFullBytesAndTakesTheImageFromTheMediaStore() throws Exception {
		image("a.png", 10, 10);
		// Its 200 by 100 size comes back below as an 80 by 40 thumbnail, keeping the 2:1 shape.
		File wide = image("wide.png", 200, 100);
		byte[] original = Files.readAllBytes(wide.toPath());
		open(loggedIn());
		// Position 1 is wide.png; a.png stays in the store.
		receive(pick(1));
		SecureFile sf = db.getSecureFileDao().queryForAll().get(0);
		Bitmap thumb = BitmapFactory.decodeByteArray(sf.scaled, 0, sf.scaled.length);
		assertEquals(80, thumb.getWidth());
		assertEquals(40, thumb.getHeight());
		assertEquals("wide.png", sf.filename);
		assertArrayEquals(original, db.getFileDetailDao().queryForAll().get(0).file);
		// The imported source file is deleted, and only a.png is left in the media store.
		assertFalse(wide.exists());
		Cursor left = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		assertEquals(1, left.getCount());
		assertEquals(p.getString(R.string.message_encrypting, "1/1"), text(p.findViewById(R.id.encrypt_message)));
		// The switcher is back on its first child, and the new photo is on the current tab with
		// its thumbnail bytes.
		assertEquals(0, p.viewSwitcherGallery.getDisplayedChild());
		assertEquals(1, p.galleryAdapter.getCount());
		assertEquals(sf.id, p.galleryAdapter.getAll().get(0).fileId);
		assertArrayEquals(sf.scaled, p.galleryAdapter.getAll().get(0).data);
	}

	@Test
	public void importIsRefusedPastTheTrialLimitAndForAnotherDevicesFullVersion() throws Exception {
		image("a.png", 10, 10);
		Intent open = loggedIn();
		// With 100 photos stored, one more import is refused under the trial.
		for (int i = 0; i < 100; i++) {
			stored("p" + i, null);
		}
		open(open);
		Intent picked = pick(0);
		receive(picked);
		assertEquals(p.getString(R.string.message_trial_photo), dialog());
		// Clears the activities started before, such as the picker, so the next one checked is the
		// one the purchase button starts.
		shadowOf(p).clearNextStartedActivities();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent about = shadowOf(p).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		assertTrue(about.getBooleanExtra("buy", false));

		AccountFile other = new AccountFile();
		other.di = "6f746865722064657669636520726f77";
		db.getAccountFileDao().create(other);
		// The same picked result is sent again, now with another device's full-version row
		// present. It is refused, the row is deleted and nothing new is stored.
		receive(picked);
		assertEquals(p.getString(R.string.message_invalid_version), dialog());
		assertEquals(0, db.getAccountFileDao().countOf());
		assertEquals(100, db.getSecureFileDao().countOf());
	}

	@Test
	public void tabsShowTheAccountsPhotosByGroup() {
		Intent open = loggedIn();
		Tag trips = tag("Trips");
		tag("Empty");
		stored("loose.png", null);
		stored("trip.png", trips);
		// A second account's photo is stored by swapping the static account, then ann is put back,
		// so the tabs must leave that photo out.
		Account ann = DatabaseHelper.account;
		DatabaseHelper.account = new Account();
		db.getAccountDao().create(DatabaseHelper.account);
		stored("other account.png", null);
		DatabaseHelper.account = ann;
		open(open);
		ActionBar bar = p.getSupportActionBar();
		// The tabs are New, Unassigned, then one per tag, Trips and Empty, which makes four.
		assertEquals(4, bar.getTabCount());
		assertEquals("New", bar.getTabAt(0).getText());
		assertEquals("Unassigned", bar.getTabAt(1).getText());
		assertEquals("Trips", bar.getTabAt(2).getText());
		// The New tab starts empty with a prompt to add photos, while an empty tag tab shows a
		// different message.
		assertEquals(0, p.galleryAdapter.getCount());
		assertEquals(p.getString(R.string.message_add_photo), text(p.findViewById(R.id.message_no_photo)));
		showTab(1);
		assertEquals(1, p.galleryAdapter.getCount());
		assertEquals("loose.png", p.galleryAdapter.getAll().get(0).filename);
		showTab(2);
		assertEquals(1, p.galleryAdapter.getCount());
		assertEquals("trip.png", p.galleryAdapter.getAll().get(0).filename);
		showTab(3);
		assertEquals(0, p.galleryAdapter.getCount());
		assertEquals(p.getString(R.string.message_no_photo), text(p.findViewById(R.id.message_no_photo)));
	}

	@Test
	public void taggingStoresTheChosenTagOnTheSelectedPhotos() {
		Intent open = loggedIn();
		Tag trips = tag("Trips");
		Tag home = tag("Home");
		SecureFile a = stored("a", null);
		SecureFile b = stored("b", null);
		SecureFile c = stored("c", null);
		open(open);
		showTab(1);
		// Clicking the first two boxes selects photos a and b.
		item(0).checkbox.performClick();
		item(1).checkbox.performClick();
		// The first tagPhoto call opens the tag panel with nothing chosen. Choosing Home and
		// calling it again stores that tag.
		p.tagPhoto(null);
		assertEquals(1, p.viewSwitcherPanel.getDisplayedChild());
		assertEquals(0, p.tagAdapter.getSelected().size());
		// Position 1 is Home, the second tag created, and its id is passed as the row id.
		p.tagGallery.performItemClick(null, 1, home.id);
		p.tagPhoto(null);
		idle();
		assertEquals(home.id, db.getSecureFileDao().queryForId(a.id).tag.id);
		assertEquals(home.id, db.getSecureFileDao().queryForId(b.id).tag.id);
		assertNull(db.getSecureFileDao().queryForId(c.id).tag);
		// Only c is left untagged, so the Unassigned tab now shows one photo.
		assertEquals(1, p.galleryAdapter.getCount());

		// On a tag's tab that tag is chosen already.
		showTab(3);
		p.selectAll(null);
		p.tagPhoto(null);
		assertEquals(home.id, p.tagAdapter.getSelected().get(0).id);
		// Choosing Trips moves both of Home's photos, a and b, to it.
		p.tagGallery.performItemClick(null, 0, trips.id);
		p.tagPhoto(null);
		assertEquals(2, db.getSecureFileDao().queryForEq("tag_id", trips.id).size());
	}

	@Test
	public void selectAllAndClearAllCheckEveryItem() {
		Intent open = loggedIn();
		stored("a", null);
		stored("b", null);
		open(open);
		showTab(1);
		p.selectAll(null);
		idle();
		// Checking the boxes after idling shows the adapter redrew them from the selection flags.
		assertTrue(item(0).checkbox.isChecked() && item(1).checkbox.isChecked());
		p.clearAll(null);
		idle();
		assertEquals(0, p.galleryAdapter.getSelected().size());
		assertFalse(item(0).checkbox.isChecked() || item(1).checkbox.isChecked());
	}

	@Test
	public void deleteAfterConfirmingRemovesTheSelectedRows() {
		Intent open = loggedIn();
		SecureFile a = stored("a", null);
		stored("b", null);
		open(open);
		showTab(1);
		item(0).checkbox.performClick();
		p.deletePhoto(null);
		// The confirmation text is the plural form for one selected photo.
		assertEquals(p.getResources().getQuantityString(R.plurals.message_confirm_delete, 1, 1), dialog());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(db.getSecureFileDao().queryForId(a.id));
		assertEquals(1, db.getSecureFileDao().countOf());
		// Only b remains, both in the database and on the tab.
		assertEquals(1, p.galleryAdapter.getCount());
	}

	@Test
	public void exportWritesTheFullImagesAndReportsCountAndFolder() throws Exception {
		// Export needs mounted external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent open = loggedIn();
		stored("a.png", null);
		stored("b.png", null);
		open(open);
		showTab(1);
		p.selectAll(null);
		p.exportPhoto(null);
		// Export writes into one new folder under photoSafe. Each file is named by its FileDetail
		// id, an underscore and its name.
		File[] dirs = new File(Environment.getExternalStorageDirectory(), "photoSafe").listFiles();
		assertEquals(1, dirs.length);
		for (FileDetail fd : db.getFileDetailDao().queryForAll()) {
			assertArrayEquals(fd.file, Files.readAllBytes(new File(dirs[0], fd.id + "_" + fd.filename).toPath()));
		}
		// The message gives the count, 2, and the folder path with a trailing slash.
		assertEquals(p.getResources().getQuantityString(R.plurals.message_file_exported, 2, 2,
				dirs[0].getAbsolutePath() + "/"), dialog());
	}

	@Test
	public void aTappedThumbnailOpensFullSizeAndNextPreviousZoomAndBackWork() {
		Intent open = loggedIn();
		SecureFile a = stored("a", null);
		SecureFile b = stored("b", null);
		open(open);
		showTab(1);
		// In album mode, tapping a thumbnail opens the full image and hides the action bar.
		item(0).image.performClick();
		idle();
		assertEquals(1, p.viewSwitcherPhoto.getDisplayedChild());
		assertFalse(p.getSupportActionBar().isShowing());
		assertEquals(30 + a.id, p.detailImage.getDrawable().getIntrinsicWidth());
		// Starting from position 0, two calls of next leave it at 1, the last of two photos, so
		// next stops at the end.
		p.next(null);
		p.next(null);
		assertEquals(1, p.galleryAdapter.currentPosition);
		assertEquals(30 + b.id, p.detailImage.getDrawable().getIntrinsicWidth());
		p.previous(null);
		assertEquals(0, p.galleryAdapter.currentPosition);
		// zoom steps the image to the next display type.
		int type = p.detailImage.getDisplayType().ordinal();
		p.zoom(null);
		assertEquals(type + 1, p.detailImage.getDisplayType().ordinal());
		// Back closes the viewer instead of the activity, restoring the grid and the action bar.
		p.onBackPressed();
		idle();
		assertEquals(0, p.viewSwitcherPhoto.getDisplayedChild());
		assertTrue(p.getSupportActionBar().isShowing());
	}

	@Test
	public void photoActionsNeedASelectionATagAndStorage() {
		Intent open = loggedIn();
		stored("a", null);
		open(open);
		showTab(1);
		// With nothing selected, tag, delete and export each show their own toast and do nothing
		// else.
		p.tagPhoto(null);
		assertEquals(p.getString(R.string.message_group_no_selection), ShadowToast.getTextOfLatestToast());
		p.deletePhoto(null);
		assertEquals(p.getString(R.string.message_delete_no_selection), ShadowToast.getTextOfLatestToast());
		p.exportPhoto(null);
		assertEquals(p.getString(R.string.message_export_no_selection), ShadowToast.getTextOfLatestToast());
		p.selectAll(null);
		p.tagPhoto(null);
		// With photos selected but no tag existing, tagPhoto shows a toast and leaves the panel on
		// its first child.
		assertEquals(p.getString(R.string.message_group_no_group), ShadowToast.getTextOfLatestToast());
		assertEquals(0, p.viewSwitcherPanel.getDisplayedChild());
		// With storage removed, export refuses with its own toast even though photos are selected.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		p.exportPhoto(null);
		assertEquals(p.getString(R.string.message_no_external_strorage), ShadowToast.getTextOfLatestToast());
	}
}
