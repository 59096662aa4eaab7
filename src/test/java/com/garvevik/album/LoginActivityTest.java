/*
 * Checks the login screen end to end. It covers the two tabs, account creation with its input
 * checks and hashed password, and the one-account trial limit. It also covers the full-version row
 * tied to the device, and logging in with hashed or older plain-text passwords.
 */
package com.garvevik.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.garvevik.album.dao.DatabaseHelper;
import com.garvevik.album.domain.Account;
import com.garvevik.album.domain.AccountFile;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppBase {

	@Test
	public void startShowsTwoTabsAndTheLoginForm() {
		LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
		assertEquals(2, a.getSupportActionBar().getTabCount());
		assertEquals("Login", a.getSupportActionBar().getTabAt(0).getText());
		assertEquals("Create Account", a.getSupportActionBar().getTabAt(1).getText());
		assertEquals(0, a.getSupportActionBar().getSelectedNavigationIndex());
		assertNotNull(a.findViewById(R.id.ui_container).findViewById(R.id.login_button));
	}

	@Test
	public void createdAccountIsStoredAndTheLoginTabSelected() {
		LoginActivity a = createAccount("ann", "secret", "secret");
		// The stored password must not contain the typed one, which shows that it was hashed.
		assertFalse(db.getAccountDao().queryForEq("username", "ann").get(0).password.contains("secret"));
		assertEquals(a.getString(R.string.message_account_created, "ann"), dialog());
		assertEquals(0, a.getSupportActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void eachMistakeShowsItsMessageAndStoresNothing() {
		// Each attempt fails a different check in turn: an empty name, an empty password, then a
		// confirmation that differs.
		LoginActivity a = createAccount("", "pw", "pw");
		assertEquals(a.getString(R.string.message_username_needed), dialog());
		create(a, "bob", "", "");
		assertEquals(a.getString(R.string.message_password_needed), dialog());
		create(a, "bob", "pw", "px");
		assertEquals(a.getString(R.string.message_confirm_password), dialog());
		assertEquals(0, db.getAccountDao().countOf());
	}

	@Test
	public void trialAllowsOneAccountAndThisDevicesFullVersionMore() {
		LoginActivity a = createAccount("ann", "secret", "secret");
		create(a, "bob", "pw", "pw");
		assertEquals(a.getString(R.string.message_trial_account), dialog());
		assertEquals(1, db.getAccountDao().countOf());

		AccountFile full = new AccountFile();
		// An AccountFile row holding this device's id marks the full version, which lifts the
		// one-account limit.
		full.di = a.loginCreateFragment.getUniqueId();
		db.getAccountFileDao().create(full);
		// With the limit lifted, a username that is taken is refused with its own message.
		create(a, "ann", "pw", "pw");
		assertEquals(a.getString(R.string.message_account_exist), dialog());
		create(a, "bob", "pw", "pw");
		assertEquals(a.getString(R.string.message_account_created, "bob"), dialog());
		assertEquals(2, db.getAccountDao().countOf());
	}

	@Test
	public void anotherDevicesFullVersionIsRefusedAndDeleted() {
		AccountFile other = new AccountFile();
		// A row whose id is not this device's.
		other.di = "6f746865722064657669636520726f77";
		db.getAccountFileDao().create(other);
		LoginActivity a = createAccount("ann", "secret", "secret");
		// With that row present, creating an account is refused, the row is deleted and no account
		// is stored.
		assertEquals(a.getString(R.string.message_invalid_version), dialog());
		assertEquals(0, db.getAccountFileDao().countOf());
		assertEquals(0, db.getAccountDao().countOf());
	}

	@Test
	public void logInWithTheRightPasswordOpensThePhotos() {
		LoginActivity a = logIn(createAccount("ann", "secret", "secret"), "ann", "secret");
		assertEquals("ann", DatabaseHelper.account.username);
		assertEquals(PhotoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anAccountOfAnOlderVersionLogsInWithItsPlainPassword() {
		Account old = new Account();
		old.username = "ann";
		old.password = "secret";
		db.getAccountDao().create(old);
		// Uses a fresh activity, so the plain-text row is read exactly as inserted, with no
		// account created through the screen.
		LoginActivity a = logIn(Robolectric.setupActivity(LoginActivity.class), "ann", "secret");
		assertEquals(PhotoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongPasswordIsRefused() {
		// Cleared first because the static field may still hold an account from an earlier test.
		// Null afterwards shows the failed login set nothing.
		DatabaseHelper.account = null;
		LoginActivity a = logIn(createAccount("ann", "secret", "secret"), "ann", "guess");
		assertEquals(a.getString(R.string.message_wrong_password), dialog());
		assertNull(DatabaseHelper.account);
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
