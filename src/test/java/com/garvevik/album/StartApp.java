/*
 * Runs the app once, headless, as a single JUnit test and leaves a picture and a text dump of its
 * first screen. The fixed ANDROID_ID and the media provider are put in place before the launcher
 * starts, so the first screen already sees them. The looper is then idled before the window is
 * drawn. Afterwards, printTexts walks the same view tree that was drawn.
 */
package com.garvevik.album;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import media.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric, the app's host here, does the device's part. It sets ANDROID_ID, serves
 * the images of the folder -Dimages names through the media stand-in, starts the launcher activity
 * the manifest names, writes target/screen.png and prints the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a21be7d4e08");
		MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// Without -Dimages, the provider keeps the folder that its onCreate chose, DCIM under
		// external storage.
		if (System.getProperty("images") != null) {
			media.folder = new File(System.getProperty("images"));
		}
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class comes from the manifest's launch intent, so the test follows whichever
		// activity is marked as launcher. asSubclass throws ClassCastException if that class is
		// not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Posted work, such as layout, runs before the decor view's size is read. A width or
		// height of zero would make createBitmap throw IllegalArgumentException.
		shadowOf(getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// The path is relative to the working directory, so the target folder must already exist
		// or FileOutputStream throws.
		FileOutputStream out = new FileOutputStream("target/screen.png");
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen written to target/screen.png; texts shown:");
		printTexts(root);
	}

	/**
	 * Walks the tree depth-first in child order and prints every shown TextView with text, buttons
	 * included. A view hidden by itself or by any parent fails isShown and is skipped.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
