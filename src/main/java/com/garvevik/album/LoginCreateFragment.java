/*
 * Provides the form for creating a local account with a username, password and confirmation, saved
 * through ORMLite. On click it first checks the licence. With no AccountFile row the device is on
 * trial and only one Account may exist. With a row, its di must match this device's encrypted id;
 * otherwise the row is deleted and creation is refused. After that, validate checks uniqueness and
 * the fields, the password is hashed and saved, and the host LoginActivity switches to its login
 * tab.
 */
package com.garvevik.album;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.garvevik.album.dao.DatabaseHelper;
import com.garvevik.album.domain.Account;
import com.garvevik.album.domain.AccountFile;
import com.garvevik.album.util.AlertUtil;
import com.garvevik.album.utilities.AES256Encrypt;
import com.garvevik.album.utilities.PasswordHash;

import java.sql.SQLException;
import java.util.List;

public class LoginCreateFragment extends SherlockFragment implements View.OnClickListener
{
	private static final String TAG = "LoginCreateFragment";

	private EditText username;
	private EditText password;
	private EditText confirmPassword;
	
	private Button createButton;
	
	/**
	 * Kept across view recreations when tabs switch, so the same inflated layout is reused.
	 */
	private View mView = null;

	private DatabaseHelper databaseHelper = null;
	RuntimeExceptionDao<Account, Integer> accountDAO;
	RuntimeExceptionDao<AccountFile, Integer> accountFileDao;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Log.i(TAG, "onCreate");

	    // Assigns accountDAO and accountFileDao, which onClick and validate rely on.
	    databaseHelper = getHelper();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		Log.i(TAG, "onActivityCreated");
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Log.i(TAG, "onCreateView");
		// Inflate the layout for this fragment
		
		getUniqueId();
		
		// A View can have only one parent, so a reused view is detached from its old container
		// before it is returned for the new one.
		if (mView != null) {
	        View oldParent = (View) mView.getParent();
	        if (oldParent != null && oldParent != container) {
	            ((ViewGroup) oldParent).removeView(mView);
	        }
	    } else {
	    	mView = inflater.inflate(R.layout.activity_login_fragment_create, container, false);
	    }
		
		username = (EditText)mView.findViewById(R.id.username_value);
		password = (EditText)mView.findViewById(R.id.password_value);
		confirmPassword = (EditText)mView.findViewById(R.id.confirm_password_value);

		
		createButton = (Button)mView.findViewById(R.id.create_account);
		createButton.setOnClickListener(this);

		return mView;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Log.i(TAG, "onStart");
	}

	@Override
	public void onResume()
	{
		Log.i(TAG, "onResume");
        super.onResume();
        
        // The fields are cleared on every resume, so text typed earlier does not stay after
        // switching tabs.
        username.setText("");
        password.setText("");
        confirmPassword.setText("");
	}

	@Override
	public void onPause()
	{
		Log.i(TAG, "onPause");
        super.onPause();
	}
	
	@Override
	public void onStop()
	{
		Log.i(TAG, "onStop");
        super.onStop();
        
	}

	public void onClick(View view)
	{
		// With no AccountFile row, trial rules apply. For example, if one Account already exists,
		// message_trial_account is shown and nothing is created.
		List<AccountFile> accFile = getAccountFile();
		if (accFile.size() == 0)
		{
			List<Account> accList = getAllAccount();
			
			// the trial version allows only one account
			if (accList.size() > 0)
			{
				String message = getResources().getString(R.string.message_trial_account);
				
				AlertUtil.showDialog(getActivity(), "", message);
		        return;
			}
		}
		else
		{
			// Only the first AccountFile row is compared.
			AccountFile acc = accFile.get(0);
			String id = getUniqueId();
			
			// On a mismatch the row is deleted, so the next click falls under trial rules.
			if (!acc.di.equals(id))
			{
				String message = getResources().getString(R.string.message_invalid_version);
				
				AlertUtil.showDialog(getActivity(), "", message);
				accountFileDao.delete(acc);
				return;
			}
			else
			{
				System.out.println("equal");
			}
		}
		
		
		// validate shows its own dialog on failure, so a false result needs no further message
		// here.
		if (validate() == true)
		{
			Account account = new Account();
			account.username = username.getText().toString();
			// Only the PasswordHash result is stored, never the plain password.
			account.password = PasswordHash.hash(password.getText().toString());

			createAccount(account);

			String message = getResources().getString(R.string.message_account_created, username.getText().toString());
			AlertUtil.showDialog(getActivity(), "", message);


			// Selecting loginTab triggers LoginActivity.onTabSelected, which swaps in the login
			// fragment.
			LoginActivity loginActivity = (LoginActivity)getActivity();
			loginActivity.getSupportActionBar().selectTab(loginActivity.loginTab);
		}
	}

	private void enter() 
	{
		Intent i = new Intent(getActivity(), PhotoActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);            
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();

		// Releases the helper acquired in onCreate, once.
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

	private DatabaseHelper getHelper() 
	{
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);

			accountDAO = databaseHelper.getAccountDao();
			accountFileDao = databaseHelper.getAccountFileDao();
		}
		
		return databaseHelper;
	}

	/**
	 * The checks run in a fixed order: duplicate username (a database exception shows
	 * message_database_error), then empty username, empty password, and mismatched confirmation.
	 * The first failure shows one dialog and returns false.
	 */
	private boolean validate() 
	{
		boolean isValid = false;

		String usernameValue = username.getText().toString();
		String passwordValue = password.getText().toString();
		String confirmPasswordValue = confirmPassword.getText().toString();
		
		try 
		{
			if (checkAccountExist(usernameValue) == true)
			{
				AlertUtil.showDialog(getActivity(), "", getString(R.string.message_account_exist));
		        return isValid;
			}
		}
		catch (Exception ex)
		{
			AlertUtil.showDialog(getActivity(), "", getString(R.string.message_database_error));
	        return isValid;
		}

		if (usernameValue.length() == 0)
	    {
			AlertUtil.showDialog(getActivity(), "", getString(R.string.message_username_needed));
	    }
		else if (passwordValue.length() == 0)
	    {
	    	AlertUtil.showDialog(getActivity(), "", getString(R.string.message_password_needed));
	    }
		else if (passwordValue.equals(confirmPasswordValue) == false)
	    {
	    	AlertUtil.showDialog(getActivity(), "", getString(R.string.message_confirm_password));
	    }
		else
		{
			isValid = true;
		}
		
		return isValid;
	}

	/**
	 * The username is bound through a SelectArg, so it is passed as a query argument rather than
	 * joined into the SQL. Its value is set after eq and before prepare.
	 */
	private boolean checkAccountExist(String username) throws SQLException
	{
		QueryBuilder<Account, Integer> queryBuilder =  accountDAO.queryBuilder();
		
		Where<Account, Integer> where = queryBuilder.where();
		SelectArg usernameArg = new SelectArg();
		
		where.eq("username", usernameArg );
		usernameArg.setValue(username);
		
		PreparedQuery<Account> preparedQuery = queryBuilder.prepare();
		List<Account> accountList = accountDAO.query(preparedQuery);
		
		
		// True when at least one Account matches.
		return accountList.size() > 0 ? true : false;
	}
	
	private List<Account> getAllAccount()
	{
		List<Account> accountList = accountDAO.queryForAll();

		return accountList;
	}

	public List<AccountFile> getAccountFile()
	{
		List<AccountFile> accountFileList = accountFileDao.queryForAll();
		
		return accountFileList;
	}

	private void createAccount(Account account)
	{
		accountDAO.create(account);
	}

	/**
	 * Uses the same steps as AboutActivity.getUniqueId. The two must produce the same value,
	 * because the check in onClick compares this result with the stored di.
	 */
	public String getUniqueId() 
	{
		String deviceId = Settings.Secure.getString(getActivity().getContentResolver(),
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
}
