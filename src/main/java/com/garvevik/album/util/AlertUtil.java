/*
 * Builds the app's alert dialogs: a plain message with one close button, and a message whose
 * purchase button starts AboutActivity with the "buy" extra. Both dialogs attach to the given
 * context and show at once.
 */
package com.garvevik.album.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.garvevik.album.AboutActivity;
import com.garvevik.album.R;

public class AlertUtil {

	/**
	 * Shows a message with one button that closes it.
	 */
	public static void showDialog(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.button_ok, null).show();
	}

	/**
	 * Shows a message whose second button opens AboutActivity with "buy" set, which starts the
	 * purchase of the full version.
	 */
	public static void showDialogBuy(final Context context, String title, String message) {
		// Cancel passes a null listener, so it only dismisses the dialog. The context is final
		// because the purchase listener still uses it after this method has returned.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setNegativeButton(R.string.button_cancel, null)
				.setPositiveButton(R.string.button_purchase, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(context, AboutActivity.class);
						i.putExtra("buy", true);
						context.startActivity(i);
					}
				}).show();
	}
}
