/*
 * Robolectric tests that drive the tag, about, photo and main screens as a user would and check
 * both what they show and what the database holds afterwards. Most tests start from loggedIn() of
 * AppBase, set up an activity, act on its views or menu, and read lists only after idle(). The
 * about tests buy through the IabHelper stub, whose succeedNextPurchase must be called before the
 * activity that starts the purchase is set up. The move helper asserts that the current screen
 * finishes and returns the short name of the screen it started.
 */
package com.garvevik.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.android.vending.billing.IabHelper;
import com.garvevik.album.domain.AccountFile;
import com.garvevik.album.domain.SecureFile;
import com.garvevik.album.domain.Tag;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppBase {

	static ListView list(TagActivity t) {
		idle();
		return (ListView) t.findViewById(R.id.listview);
	}

	/**
	 * Types name into the tag field and calls the activity's addTag handler with null as its
	 * argument, rather than clicking a view.
	 */
	static void addTag(TagActivity t, String name) {
		type(t, R.id.tag_name_value, name);
		t.addTag(null);
	}

	@Test
	public void addingATagListsItAndRefusesBlankAndDuplicateNames() {
		loggedIn();
		TagActivity t = Robolectric.setupActivity(TagActivity.class);
		// The name " Trips " is stored trimmed, as the last assertion expects. A blank name adds
		// nothing, and "Trips" again is refused with the tag-exists toast, so one row and one list
		// item remain.
		addTag(t, " Trips ");
		addTag(t, "   ");
		addTag(t, "Trips");
		assertEquals(t.getString(R.string.message_tag_exist), ShadowToast.getTextOfLatestToast());
		assertEquals(1, db.getTagDao().countOf());
		assertEquals(1, list(t).getCount());
		assertEquals("Trips", text(list(t).getChildAt(0).findViewById(R.id.tag_name)));
	}

	@Test
	public void deletingATagLeavesItsPhotosUnassigned() {
		loggedIn();
		Tag trips = tag("Trips");
		SecureFile photo = stored("a.png", trips);
		TagActivity t = Robolectric.setupActivity(TagActivity.class);
		// The delete button of row 0, the only tag, is pressed. The photo stored under that tag
		// must still exist with its tag cleared: if it were deleted, queryForId would give null
		// and reading .tag would throw.
		list(t).getChildAt(0).findViewById(R.id.tag_delete).performClick();
		assertEquals(t.getString(R.string.message_delete_unassigned), ShadowToast.getTextOfLatestToast());
		assertEquals(0, db.getTagDao().countOf());
		assertNull(db.getSecureFileDao().queryForId(photo.id).tag);
		assertEquals(0, list(t).getCount());
	}

	@Test
	public void aboutShowsTheTrialWithItsPhotoCountOrTheFullVersion() {
		loggedIn();
		stored("a.png", null);
		stored("b.png", null);
		AboutActivity a = Robolectric.setupActivity(AboutActivity.class);
		assertEquals("1.0 " + a.getString(R.string.message_version), text(a.findViewById(R.id.message_version)));
		assertEquals(a.getString(R.string.message_version_current1, 2), text(a.findViewById(R.id.version_text_detail)));
		assertEquals(View.VISIBLE, a.findViewById(R.id.purchase_button).getVisibility());

		// A stored AccountFile whose di equals this activity's getUniqueId marks the device as
		// paid. A fresh About is then set up so that its version text and button reflect that row.
		AccountFile full = new AccountFile();
		full.di = a.getUniqueId();
		db.getAccountFileDao().create(full);
		a = Robolectric.setupActivity(AboutActivity.class);
		assertEquals(a.getString(R.string.message_version_current2), text(a.findViewById(R.id.version_text_detail)));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.purchase_button).getVisibility());
	}

	@Test
	public void anUnpaidPurchaseRecordsNothingAndAPaidOneThisDevice() {
		loggedIn();
		AboutActivity a = Robolectric.setupActivity(AboutActivity.class);
		// No purchase has been armed, so the stub reports the flow as not paid and no AccountFile
		// row may be written.
		click(a, R.id.purchase_button);
		assertEquals(0, db.getAccountFileDao().countOf());

		// The trial dialog's buy button opens About with "buy", which starts the purchase.
		IabHelper.succeedNextPurchase(AboutActivity.ITEM_SKU);
		a = Robolectric.buildActivity(AboutActivity.class, new Intent(app, AboutActivity.class).putExtra("buy", true))
				.setup().get();
		idle();
		assertEquals(a.getUniqueId(), db.getAccountFileDao().queryForAll().get(0).di);
		assertEquals(a.getString(R.string.message_purchase_successfully), dialog());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.purchase_button).getVisibility());
	}

	/** Picks a menu item or presses back; returns the screen opened, the current one closing. */
	static String move(Activity a, int item) {
		// Item 0 stands for the back key. Any other value is a menu item id, clicked through
		// Robolectric's shadow.
		if (item == 0) {
			a.onBackPressed();
		} else {
			shadowOf(a).clickMenuItem(item);
		}
		// Each move must finish the current screen, not only start another one. The started
		// intent's short class name keeps the leading dot, for example ".AboutActivity".
		assertTrue(a.isFinishing());
		return shadowOf(a).getNextStartedActivity().getComponent().getShortClassName();
	}

	@Test
	public void menuItemsAndBackMoveBetweenScreens() {
		Intent open = loggedIn();
		PhotoActivity p = Robolectric.buildActivity(PhotoActivity.class, open).setup().get();
		assertEquals(".AboutActivity", move(p, 3));
		p = Robolectric.buildActivity(PhotoActivity.class, open).setup().get();
		assertEquals(".TagActivity", move(p, 2));
		assertEquals(".AboutActivity", move(Robolectric.setupActivity(TagActivity.class), 3));
		assertEquals(".PhotoActivity", move(Robolectric.setupActivity(TagActivity.class), 1));
		assertEquals(".PhotoActivity", move(Robolectric.setupActivity(TagActivity.class), 0));
		assertEquals(".TagActivity", move(Robolectric.setupActivity(AboutActivity.class), 2));
		assertEquals(".PhotoActivity", move(Robolectric.setupActivity(AboutActivity.class), 1));
		assertEquals(".PhotoActivity", move(Robolectric.setupActivity(AboutActivity.class), 0));

		// Back on the photo screen does not leave at once: it shows the close_app dialog, and only
		// that dialog's positive button finishes the activity.
		p = Robolectric.buildActivity(PhotoActivity.class, open).setup().get();
		p.onBackPressed();
		assertEquals(p.getString(R.string.close_app), dialog());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(p.isFinishing());
	}

	@Test
	public void mainActivityListsTheMediaStoresImages() throws Exception {
		// The image helper is given width before height, so a.png is 20 wide and b.jpg is 10 wide.
		// In name order the files run a.png, a0.png, b.jpg, because "." sorts before "0". That
		// puts b at index 2 and leaves the empty a0.png, at index 1, with a null bitmap.
		File a = image("a.png", 20, 10);
		File b = image("b.jpg", 10, 20);
		// An empty file has no thumbnail row: it is listed all the same, and so are the images after it.
		new File(media.folder, "a0.png").createNewFile();
		MainActivity m = Robolectric.setupActivity(MainActivity.class);
		assertEquals(3, m.adapter.getCount());
		assertEquals(a.getAbsolutePath(), m.adapter.getItem(0));
		assertEquals(b.getAbsolutePath(), m.adapter.getItem(2));
		assertEquals(3, m.additionalFilesImage.size());
		assertEquals(20, m.additionalFilesImage.get(0).getBitmap().getWidth());
		assertNull(m.additionalFilesImage.get(1).getBitmap());
		assertEquals(10, m.additionalFilesImage.get(2).getBitmap().getWidth());
	}
}
