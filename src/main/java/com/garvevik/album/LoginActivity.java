/*
 * Hosts the login and create-account screens as two action-bar tabs, and swaps the matching
 * fragment into ui_container whenever a tab is selected. Both fragments are made once with the
 * activity and reused on every switch, so their state and views carry over between tabs. At
 * creation it also loads an interstitial ad and shows it as soon as the ad reports it has loaded.
 */
package com.garvevik.album;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class LoginActivity extends SherlockFragmentActivity implements ActionBar.TabListener
{
	private static final String TAG = "LoginActivity";
	
	/**
	 * Made once and reused on every tab switch. LoginCreateFragment reaches back to loginTab to
	 * return to this screen after creating an account.
	 */
	LoginLoginFragment loginLoginFragment = new LoginLoginFragment();
	LoginCreateFragment loginCreateFragment = new LoginCreateFragment();
	
	/**
	 * Package-visible so LoginCreateFragment can select it.
	 */
	ActionBar.Tab loginTab;
	ActionBar.Tab createAccountTab;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
        		WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.activity_login);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		
		// The order in which tabs are added fixes positions 0 and 1, which onTabSelected switches
		// on.
		loginTab = getSupportActionBar().newTab();
		loginTab.setText("Login");
		loginTab.setTabListener(this);
		getSupportActionBar().addTab(loginTab);
		
		createAccountTab = getSupportActionBar().newTab();
		createAccountTab.setText("Create Account");
		createAccountTab.setTabListener(this);
		getSupportActionBar().addTab(createAccountTab);

		  // The ad is shown straight from onAdLoaded; the other callbacks only log.
		  interstitial = new InterstitialAd(this);
		  interstitial.setAdListener(new AdListener() {

              @Override
              public void onAdLoaded() {
                  Log.e("onAdLoaded","onAdLoaded");
                  displayInterstitial();
              }

              public void onAdFailedToLoad() {
                  Log.e("onAdFailedToLoad","onAdFailedToLoad");
              }

              public void onAdClosed() {
                  Log.e("onAdClosed","onAdClosed");
              }

              public void onAdLeftApplication() {
                  Log.e("onAdLeftApplication","onAdLeftApplication");
              }
              
          });

          interstitial.setAdUnitId("YOUR_AD_UNIT_ID");

		  // Create ad request.
          AdRequest adRequest = new AdRequest.Builder().build();

          // Begin loading your interstitial.
          interstitial.loadAd(adRequest);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	  private InterstitialAd interstitial;
	  
      /**
       * The isLoaded check means a call made before loading finishes does nothing.
       */
      public void displayInterstitial() {
          // If Ads are loaded, show Interstitial else show nothing.
          if (interstitial.isLoaded()) {
              Log.e("displayInterstitial","displayInterstitial");
              interstitial.show();
          }
      }
      
      @Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Uses its own transaction instead of the ft argument and commits it here. A position
		// other than 0 or 1 commits an empty transaction, and any exception from commit is printed
		// instead of thrown.
		FragmentTransaction ftx = getSupportFragmentManager().beginTransaction();

		switch (tab.getPosition()){
		case 0:
		{
			ftx.replace(R.id.ui_container, loginLoginFragment);
            
            break;
		}
		case 1:
		{
			ftx.replace(R.id.ui_container, loginCreateFragment);
            
            break;
		}
		
		}
		try
        {
           ftx.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
		
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
