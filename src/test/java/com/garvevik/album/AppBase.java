/*
 * Gives every Robolectric test a fresh app with a fixed device id, an ORMLite database helper and
 * a fake media store provider, and drives the screens the way a user would. Helpers type into
 * fields and click, then run the main looper so posted work finishes. Others create and log into
 * an account, write PNG files for the picker, and insert photos and tags straight into the
 * database for the logged-in account.
 */
package com.garvevik.album;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garvevik.album.dao.DatabaseHelper;
import com.garvevik.album.domain.FileDetail;
import com.garvevik.album.domain.SecureFile;
import com.garvevik.album.domain.Tag;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;

import media.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The device's part and the steps the tests share, each through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppBase {

	Context app;
	DatabaseHelper db;
	MediaStoreProvider media;

	@Before
	public void device() {
		app = RuntimeEnvironment.getApplication();
		// A fixed ANDROID_ID gives every run the same device identity.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a21be7d4e08");
		db = OpenHelperManager.getHelper(app, DatabaseHelper.class);
		// Registers the fake provider under the "media" authority so media store queries reach it.
		// Its folder must exist before image() writes files into it.
		media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		media.folder.mkdirs();
	}

	@After
	public void forgetHelper() {
		// The helper is a static of the library: a new test opens its own database.
		OpenHelperManager.setHelper(null);
	}

	static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// A click may post work to the main looper; idling runs that work so the test sees its
		// result.
		idle();
	}

	/** The message of the dialog shown last. */
	static String dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Reads the standard message view of the dialog, and throws if no dialog has been shown.
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	LoginActivity createAccount(String user, String password, String confirm) {
		LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
		create(a, user, password, confirm);
		return a;
	}

	static void create(LoginActivity a, String user, String password, String confirm) {
		// Selecting the tab swaps in the create form, and idling lets its views exist before the
		// fields are typed into.
		a.getSupportActionBar().selectTab(a.createAccountTab);
		idle();
		type(a, R.id.username_value, user);
		type(a, R.id.password_value, password);
		type(a, R.id.confirm_password_value, confirm);
		click(a, R.id.create_account);
	}

	LoginActivity logIn(LoginActivity a, String user, String password) {
		type(a, R.id.username_value, user);
		type(a, R.id.password_value, password);
		click(a, R.id.login_button);
		return a;
	}

	/** Creates an account and logs in; returns the intent of the screen the login starts. */
	Intent loggedIn() {
		// stored and tag use the account that this login sets, so they must run after it.
		return shadowOf(logIn(createAccount("ann", "secret", "secret"), "ann", "secret")).getNextStartedActivity();
	}

	/** A PNG of w x h pixels in the media store's folder. */
	File image(String name, int w, int h) throws IOException {
		return Files.write(new File(media.folder, name).toPath(), bytes(png(w, h))).toFile();
	}

	static Bitmap png(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The colour depends on the size, so images of different sizes have different bytes.
		b.eraseColor(Color.rgb(w, h, 99));
		return b;
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	static byte[] bytes(Bitmap b) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** A stored photo of the logged-in account; its full image is 30 + id pixels wide. */
	SecureFile stored(String name, Tag tag) {
		SecureFile sf = new SecureFile();
		sf.account = DatabaseHelper.account;
		sf.tag = tag;
		sf.filename = name;
		sf.createdDate = new Date();
		// Every thumbnail is the same 8x8 image; only the full bytes differ between photos.
		sf.scaled = bytes(png(8, 8));
		db.getSecureFileDao().create(sf);
		FileDetail fd = new FileDetail();
		fd.secureFile = sf;
		fd.filename = name;
		// sf has already been created, so its generated id is set and can size the full image.
		fd.file = bytes(png(30 + sf.id, 20));
		db.getFileDetailDao().create(fd);
		return sf;
	}

	Tag tag(String name) {
		Tag t = new Tag();
		t.account = DatabaseHelper.account;
		t.tagName = name;
		db.getTagDao().create(t);
		return t;
	}
}
