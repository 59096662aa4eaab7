/*
 * Shows the About screen: the app version, whether this device is recorded as having the full
 * version, and a purchase button that runs an in-app billing flow. onCreate opens the ORMLite
 * helper, which also fills the two DAOs the later queries use. It sets the button's visibility
 * from whether any AccountFile row exists, then starts IabHelper setup; if setup succeeds and the
 * launching intent carried "buy" as true, purchase runs at once. A successful purchase of ITEM_SKU
 * stores an AccountFile whose di is this device's encrypted, hex-encoded ANDROID_ID, and
 * LoginCreateFragment later checks that value. onDestroy releases the helper and disposes the
 * billing helper.
 */
package com.garvevik.album;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.garvevik.album.dao.DatabaseHelper;
import com.garvevik.album.domain.AccountFile;
import com.garvevik.album.domain.SecureFile;
import com.garvevik.album.util.AlertUtil;
import com.garvevik.album.utilities.AES256Encrypt;

import java.util.List;

public class AboutActivity extends SherlockActivity 
{


	private static final String TAG = "AboutActivity";

	/**
	 * These ids are matched in onOptionsItemSelected, and each is one above the previous, starting
	 * at Menu.FIRST.
	 */
	private static final int PHOTO_ID = Menu.FIRST;
	private static final int TAG_ID = Menu.FIRST + 1;
	private static final int ABOUT_ID = Menu.FIRST + 2;

	private MenuItem photoItem;
	private MenuItem tagItem;
	private MenuItem aboutItem;

	private Context context;

	private DatabaseHelper databaseHelper = null;   
	RuntimeExceptionDao<AccountFile, Integer> accountFileDao;
	RuntimeExceptionDao<SecureFile, Integer> secureFileDao;

	List<String> additionalFiles;
	List<BitmapDrawable> additionalFilesImage;
	ImageView selectedImageView;
	
	Button purchaseBtn;

    /**
     * Created in onCreate and disposed and nulled in onDestroy; onActivityResult hands purchase
     * results to it, so it has to exist while a purchase flow is open.
     */
    IabHelper mHelper;
    /**
     * The purchase is checked against this product id in mPurchaseFinishedListener, and the same
     * id is looked up in the inventory before consuming.
     */
    static final String ITEM_SKU = "com.garvevik.album.full";

	// upon purchasing an item, this listener will be triggered,
	// hopefully with a result of "success".

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener 
	= new IabHelper.OnIabPurchaseFinishedListener() {

		// Runs when launchPurchaseFlow ends. A success for ITEM_SKU writes an AccountFile row,
		// tells the user, and hides the purchase button, so the screen matches what onCreate would
		// show on its next start.
		public void onIabPurchaseFinished(IabResult result, 
				Purchase purchase) 
		{
			// A failed result returns before the purchase is read, so no AccountFile row is
			// written.
			if (result.isFailure()) {
				// Handle error
				return; //DO NOTHING
			}
			else if (purchase.getSku().equals(ITEM_SKU)) {
				Log.d(TAG, "...SUCCESS");

				// record the full version for this device
				AccountFile acc = new AccountFile();
				// This must equal what LoginCreateFragment.getUniqueId computes on the same
				// device, because that fragment deletes the row when the two differ.
				acc.di = getUniqueId();
				accountFileDao.create(acc);
				
				AlertUtil.showDialog(context, "", getString(R.string.message_purchase_successfully));
				
				TextView view = (TextView)findViewById(R.id.version_text_detail);
				purchaseBtn.setVisibility(View.INVISIBLE);
			}
		}
	};

	// Queries the inventory and consumes the purchased item:

	IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener
	= new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result,
				Inventory inv) {

			// Consumption runs only after a successful inventory query, and the ITEM_SKU purchase
			// is taken from that inventory.
			if (result.isFailure()) {
				// Handle failure
			} else {
				mHelper.consumeAsync(inv.getPurchase(ITEM_SKU),
						mConsumeFinishedListener);         
			} 
		}
	};

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener 
    = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            // A successful consume only re-enables the button; its visibility is left as it was.
            if (result.isSuccess()) {
            	purchaseBtn.setEnabled(true);
            } 
            else {
                // handle error
            }
        }
    };

	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and out of recent-apps thumbnails.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
        		WindowManager.LayoutParams.FLAG_SECURE);
        
		setContentView(R.layout.activity_about);
		context = this;

	    // getHelper also assigns accountFileDao and secureFileDao, so it must run before
	    // getAccountFile and getAllPhoto below.
	    databaseHelper = getHelper();
		
		TextView textView = (TextView)findViewById(R.id.version_text_detail);
		purchaseBtn = (Button)findViewById(R.id.purchase_button);
		
		// Shown if the package lookup throws NameNotFoundException.
		String app_ver = "1.0.0";
		List<com.garvevik.album.domain.AccountFile> accFile = getAccountFile();
        try {
            app_ver = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {}
        
        TextView message_version = (TextView)findViewById(R.id.message_version);
        message_version.setText(app_ver + " " + getString(R.string.message_version));
        
        // No AccountFile row means trial mode. The photo count is the format argument, so with 3
        // SecureFile rows message_version_current1 is formatted with 3, and the button is shown.
        if (accFile.size() == 0)
        {
            String message = getResources().getString(R.string.message_version_current1, getAllPhoto().size());
            textView.setText(message);
            purchaseBtn.setVisibility(View.VISIBLE);
        }
        else
        {
            String message = getResources().getString(R.string.message_version_current2);
            textView.setText(message);
            purchaseBtn.setVisibility(View.INVISIBLE);
        }

        
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        // compute your public key and store it in base64EncodedPublicKey
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        // Reset on every creation; it becomes true only from a "buy" extra on the launching
        // intent.
        buy = false;

        Bundle b = getIntent().getExtras();
        if (b != null)
        {
        	if (b.containsKey("buy"))
        		buy = b.getBoolean("buy");
        }

        // Setup is asynchronous, so the automatic purchase(null) waits in this callback and runs
        // only after setup reports success.
        mHelper.startSetup(new 
    			IabHelper.OnIabSetupFinishedListener() {
    				public void onIabSetupFinished(IabResult result) 
    				{
    					if (!result.isSuccess()) {
    						// Oh noes, there was a problem.
    						Log.d(TAG, "In-app Billing setup failed: " +
    								result);
    					} else {
    						// Hooray, IAB is fully set up!
    						Log.d(TAG, "In-app Billing is set up OK");
                        	if (buy) 
                        	{
                        		// Passes null because purchase never reads its View argument.
                        		purchase(null);
                        	}

    					}
    				}
    			});
    }
	
	/**
	 * Adds three items that are always shown with text in the action bar, used to move between
	 * PhotoActivity, TagActivity and this screen.
	 */
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		photoItem = menu.add(Menu.NONE, PHOTO_ID, Menu.NONE, getText(R.string.tab_photo));
		photoItem.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT|com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

		tagItem = menu.add(Menu.NONE, TAG_ID, Menu.NONE, getText(R.string.tab_group));
		tagItem.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT|com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);        

		aboutItem = menu.add(Menu.NONE, ABOUT_ID, Menu.NONE, getText(R.string.tab_about));
		aboutItem.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT|com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);        

		return true;
	}

	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean isHandled = true;

		// The photo and tag items start their activity without animation and then finish this one,
		// so it does not stay on the back stack. ABOUT_ID returns false because this screen is
		// already showing.
		switch (item.getItemId()) {
		case PHOTO_ID:
		{
			Intent i = new Intent(AboutActivity.this, PhotoActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);            
			finish();
			
			break;           
		}
		case TAG_ID:
		{
			Intent i = new Intent(AboutActivity.this, TagActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);            
			finish();
			
			break;
		}       
		case ABOUT_ID:
		{
			isHandled = false;
			break;
		}       
		default:
			isHandled = false; // We didn't handle the menuItem here.
			break;
		}

		return isHandled;
	}
    boolean buy;
    
    /**
     * Also serves as the button's click handler. AccountFile is read again so a device already
     * recorded as full never starts a second flow. 10001 is the request code that onActivityResult
     * passes on to mHelper, and the raw ANDROID_ID from getId is passed as the extra-data
     * argument.
     */
    public void purchase(View view)
    {
        List<com.garvevik.album.domain.AccountFile> accFile = getAccountFile();
        if (accFile.size() == 0)
        {
            mHelper.launchPurchaseFlow(this, ITEM_SKU, 10001,   
                mPurchaseFinishedListener, getId());
        }
    }

    // Requests consumption of the purchased item so that it can be
    // purchased again.
    
    public void consumeItem() {
        // Starts the chain of inventory query, then consume, then re-enabling the button.
        mHelper.queryInventoryAsync(mReceivedInventoryListener);
    }

    // generic onActivityResult method - don't need to hack this one!
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
        Intent data) {
        // handleActivityResult returns true when the result belonged to the billing flow; any
        // other result goes to the superclass.
        if (!mHelper.handleActivityResult(requestCode, 
                                          resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
	@Override
	public void onDestroy() 
	{
		super.onDestroy();

		// Releases the helper once, matching the single acquire in getHelper.
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
        // very important:
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
	}

	/**
	 * Lazily gets the shared helper, and assigns the DAOs only on the first call.
	 */
	private DatabaseHelper getHelper() 
	{
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);

			accountFileDao = databaseHelper.getAccountFileDao();
			secureFileDao = databaseHelper.getSecureFileDao();
		}
		
		return databaseHelper;
	}

	public String getId() 
	{
		String deviceId = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID); 
		
		return deviceId;
	}
	
	/**
	 * Encrypts the ANDROID_ID bytes with the id itself as the key, turns the cipher bytes into a
	 * String using the default charset, then hex-encodes that String. On any exception it prints
	 * the stack trace and returns the value set before the try.
	 */
	public String getUniqueId() 
	{
		String deviceId = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID); 
		
		byte[] data= "".getBytes(); 
		String encryptedStr = "";
		try 
    	{
			data = AES256Encrypt.encryptByte(deviceId.getBytes(), deviceId);
			encryptedStr = new String(data);
			encryptedStr = AES256Encrypt.toHex(encryptedStr);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		return encryptedStr;
	}
	
	private List<SecureFile> getAllPhoto()
	{
		List<SecureFile> secureFileList = secureFileDao.queryForAll();
		
		return secureFileList;
	}
	
	public List<AccountFile> getAccountFile()
	{
		List<AccountFile> accountFileList = accountFileDao.queryForAll();
		
		return accountFileList;
	}
	
	/**
	 * Back always goes to PhotoActivity and finishes this one, rather than returning to whatever
	 * screen came before.
	 */
	@Override
	public void onBackPressed() {
		Intent i = new Intent(AboutActivity.this, PhotoActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);            
		finish();
	}
}
