/*
 * A login screen that looks up an account by username through an ORMLite DAO and checks the typed
 * password against that account's stored hash with PasswordHash.matches. On a match, the account
 * is stored in the shared static DatabaseHelper.account and PhotoActivity is opened; otherwise a
 * dialog reports a wrong password or a database error. The database helper is acquired in onCreate
 * and released in onDestroy, so the DAOs can only be used between those calls. The inflated view
 * is cached across onCreateView calls, and the input fields are emptied on every resume.
 */
package com.garvevik.album;

import android.content.Intent;
import android.os.Bundle;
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
import com.garvevik.album.domain.Tag;
import com.garvevik.album.util.AlertUtil;
import com.garvevik.album.utilities.PasswordHash;

import java.sql.SQLException;
import java.util.List;

public class LoginLoginFragment extends SherlockFragment implements View.OnClickListener{

	private EditText username,password;
	private Button loginButton;
	/**
	 * Cached so a recreated fragment view reuses the same inflated layout and keeps no second
	 * copy.
	 */
	private View mView=null;
	private static final String TAG="LoginLoginFragment";
    RuntimeExceptionDao<Account, Integer> accountDAO;
    RuntimeExceptionDao<Tag, Integer> tagDao;
    private DatabaseHelper databaseHelper = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        databaseHelper = getHelper();
    	Log.i(TAG,"onCreate");
    }   
    public void onActivityCreated (Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
    	Log.i(TAG,"onActivityCreated");
    }
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState){
    	Log.i(TAG,"onCreateView");
    	// A cached view still attached to another parent must be detached first, because Android
    	// throws when adding a view that already has a parent.
    	if(mView!=null){
    		View oldParent=(View) mView.getParent();
    		
    		if(oldParent!=null && oldParent!=container){
    			((ViewGroup) oldParent).removeView(mView);
    		}
    		
    	}else{
    		mView=inflater.inflate(R.layout.activity_login_fragment_login, container, false);
    	}
    	
    	// These lookups run for both a fresh and a reused view, so the fields always point into
    	// the layout being returned.
    	username=(EditText) mView.findViewById(R.id.username_value);
    	password=(EditText) mView.findViewById(R.id.password_value);
    	loginButton=(Button) mView.findViewById(R.id.login_button);
    	loginButton.setOnClickListener(this);
        return mView;
    }
    public void onStart(){
    	super.onStart();
    	Log.i(TAG,"onStart");
    }
    public void onResume(){
    	Log.i(TAG,"onResume");
    	super.onResume();
    	// Runs on every resume, so coming back to this screen always shows empty credentials.
    	username.setText("");
    	password.setText("");
    }
    public void onPause(){
    	Log.i(TAG,"onPause");
    	super.onPause();
    }
    public void onStop(){
    	Log.i(TAG,"onStop");
    	super.onStop();
    }
	@Override
	public void onClick(View view) {
		// RuntimeExceptionDao reports failures as unchecked exceptions, so this catch sends every
		// query failure to the database-error dialog rather than the wrong-password one.
		try{
	    	Account acc=this.verifyAccount(username.getText().toString(), password.getText().toString());
	    	if(acc!=null){
	    		// Other screens read this static account, for example to filter tags by its id, so
	    		// it must be set before enter() starts the next activity.
	    		DatabaseHelper.account=acc;
	    		enter();
	    	}else{
	    		AlertUtil.showDialog(this.getActivity(), "", getString(R.string.message_wrong_password));
	    	}
		}catch(Exception ex){
			ex.printStackTrace();
			AlertUtil.showDialog(this.getActivity(), "", getString(R.string.message_database_error));
		}
	}
	
	private void enter(){
		Intent i = new Intent(getActivity(), PhotoActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	startActivity(i);
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs the one acquire in getHelper with one release, and nulling the field keeps a
        // second onDestroy from releasing again.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    private DatabaseHelper getHelper() {
        // The DAOs are assigned only here, so accountDAO stays null until onCreate has run.
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
            accountDAO = databaseHelper.getAccountDao();
            tagDao = databaseHelper.getTagDao();
        }
        return databaseHelper;
    }
    
    private Account verifyAccount(String username, String password) throws SQLException{
    	QueryBuilder<Account, Integer> queryBuilder = accountDAO.queryBuilder();
    	Where<Account, Integer> where = queryBuilder.where();
    	// SelectArg binds the username as a query parameter instead of SQL text. Its value may be
    	// set after eq because it is read when the query runs.
    	SelectArg usernameArg = new SelectArg();
    	where.eq("username", usernameArg);
    	usernameArg.setValue(username);
    	PreparedQuery<Account> preparedQuery = queryBuilder.prepare();
    	List<Account> accountList = accountDAO.query(preparedQuery);
		// Only the first row with this username is checked against the hash. An empty result
		// returns null, which onClick shows as a wrong password.
		return accountList.size() > 0 && PasswordHash.matches(password, accountList.get(0).password) ? accountList.get(0) : null;
    }
    
    private List<Tag> getAllTag(){
    	List<Tag> tagList = tagDao.queryForAll();
    	return tagList;
    }
}
