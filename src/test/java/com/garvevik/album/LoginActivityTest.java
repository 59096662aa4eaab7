package com.garvevik.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void startShowsTwoTabsAndTheLoginForm() {
		LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
		assertEquals(2, a.getSupportActionBar().getTabCount());
		assertEquals("Login", a.getSupportActionBar().getTabAt(0).getText());
		assertEquals("Create Account", a.getSupportActionBar().getTabAt(1).getText());
		assertEquals(0, a.getSupportActionBar().getSelectedNavigationIndex());
		assertNotNull(a.findViewById(R.id.ui_container).findViewById(R.id.login_button));
	}
}
