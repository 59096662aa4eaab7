/*
 * Lists the tags of the logged-in account, lets the user add and delete them, and blocks
 * screenshots with FLAG_SECURE. Tags are loaded through an ORMLite DAO filtered by
 * DatabaseHelper.account.id, so that account must be set before this screen opens. The adapter
 * owns one list that reloadList refills in place after onResume, addTag and deleteTag. Deleting a
 * tag also clears tag_id on every SecureFile row that pointed at it. The menu and the back key
 * navigate to PhotoActivity or AboutActivity and finish this activity.
 */
package com.garvevik.album;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.garvevik.album.dao.DatabaseHelper;
import com.garvevik.album.domain.SecureFile;
import com.garvevik.album.domain.Tag;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TagActivity extends SherlockActivity {

	private static final String TAG = "TagActivity";
	
	private static final int PHOTO_ID = Menu.FIRST;
	private static final int TAG_ID = Menu.FIRST+1;
	private static final int ABOUT_ID = Menu.FIRST+2;
	
	private MenuItem photoItem;
	private MenuItem tagItem;
	private MenuItem aboutItem;
	private EditText tagNameAdd;
	
	StableArrayAdapter adapter;
	List<Tag> tags=new ArrayList<Tag>();
	private DatabaseHelper databaseHelper = null;
    RuntimeExceptionDao<Tag, Integer> tagDao;
    RuntimeExceptionDao<SecureFile, Integer> secureFileDao; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE keeps the window out of screenshots and non-secure displays.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, 
		        WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.activity_tag);
		// Must come before getAllTag below, because tagDao is assigned only inside getHelper.
		databaseHelper = getHelper();
		ListView listview = (ListView) this.findViewById(R.id.listview);

		// The adapter keeps this list object as its data, and reloadList later mutates it in place
		// instead of replacing it.
		adapter=new StableArrayAdapter(this,R.layout.tag_list_item, this.getAllTag());
		listview.setAdapter(adapter);
		tagNameAdd=(EditText) this.findViewById(R.id.tag_name_value);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Reloads on every resume, so on first start the tags are queried twice, once here and
		// once in onCreate.
		this.reloadList();
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		
		photoItem=menu.add(Menu.NONE, PHOTO_ID, Menu.NONE,	getText(R.string.tab_photo));
		photoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS	| MenuItem.SHOW_AS_ACTION_WITH_TEXT);		 
		
		tagItem=menu.add(Menu.NONE, TAG_ID, Menu.NONE, getText(R.string.tab_group));
		tagItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS	| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		 
		aboutItem=menu.add(Menu.NONE, ABOUT_ID, Menu.NONE, getText(R.string.tab_about));
		aboutItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS	| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		    return true;
		
	}
	
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// The choice for the current screen, TAG_ID, returns true with no action. Only unknown ids
		// report the item as unhandled.
		boolean select=true;
        switch (menuItem.getItemId()) {
	        case PHOTO_ID:
	        	Intent i = new Intent(this, PhotoActivity.class);
	        	i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        	startActivity(i);
	        	// Finishing keeps this screen off the back stack, so navigation swaps screens
	        	// instead of stacking them.
	        	this.finish();
	            return true;
	        case TAG_ID:
	        	break;
	        case ABOUT_ID:
	        	Intent j = new Intent(this, AboutActivity.class);
	        	j.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        	startActivity(j);
	        	this.finish();
	        	break;
	        default:
	        	select=false;
        }
        return select;
    }
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

	private DatabaseHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this,
					DatabaseHelper.class);
			tagDao = databaseHelper.getTagDao();
			secureFileDao = databaseHelper.getSecureFileDao();
		}
		return databaseHelper;
	}

	public void addTag(View view){
		String tagName=tagNameAdd.getText().toString().trim();
		// Names are trimmed first, so a name of only spaces is ignored with no message.
		if(tagName.length()!=0){
			try {
				if(this.checkTagExist(tagName)){
					Toast.makeText(this, getText(R.string.message_tag_exist), Toast.LENGTH_SHORT).show();
					return;
				}
			} catch (SQLException e) {
				// A failed existence check is only logged, and control falls through to creating
				// the tag.
				e.printStackTrace();
			}
			Tag t = new Tag();
			t.tagName = tagName;
			t.count = 0;
			// New tags start with a count of 0 and belong to the logged-in account.
			t.account=DatabaseHelper.account;
			tagDao.create(t);
			tagNameAdd.clearFocus();
			tagNameAdd.setText("");			
			reloadList();
		}
	}
	
	private boolean checkTagExist(String tagname) throws SQLException{
		QueryBuilder<Tag, Integer> queryBuilder = tagDao.queryBuilder();
		// get the WHERE object to build our query
		Where<Tag, Integer> where = queryBuilder.where();
		SelectArg tagnameArg = new SelectArg();
		SelectArg accountArg = new SelectArg();
		where.and(where.eq("tagName", tagnameArg), where.eq("account_id", accountArg));
		tagnameArg.setValue(tagname);
		accountArg.setValue(DatabaseHelper.account.id);
		PreparedQuery<Tag> preparedQuery = queryBuilder.prepare();
		List<Tag> tagList = tagDao.query(preparedQuery);
		return tagList.size() > 0 ? true : false;
	}
	
	public void deleteTag(int id) throws SQLException{
		// The tag row is deleted before its files are unassigned. An exception from the update
		// reaches the caller's error toast after the row is gone and before reloadList runs.
		tagDao.deleteById(id);
		UpdateBuilder<SecureFile, Integer> updateBuilder = secureFileDao.updateBuilder();
		// unassign the deleted tag from its files
		updateBuilder.updateColumnValue("tag_id", null);
		updateBuilder.where().eq("tag_id", id);
		updateBuilder.update();
		reloadList();
	}
	
	private void reloadList(){
		List<Tag> tagList=this.getAllTag();
		// Refilling the adapter's own list keeps the same object that ArrayAdapter holds, so
		// notifyDataSetChanged sees the new rows. tagList is a fresh query result, so clearing t
		// leaves it intact.
		List<Tag> t=adapter.getData();
		t.clear();
		t.addAll(tagList);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * If the query fails, the last loaded list is returned, which at first is the empty list from
	 * the field initializer.
	 */
	private List<Tag> getAllTag() {
		try {
			QueryBuilder<Tag, Integer> queryBuilder = tagDao.queryBuilder();
			Where<Tag, Integer> where = queryBuilder.where();
			SelectArg accountArg = new SelectArg();
			where.eq("account_id", accountArg);
			accountArg.setValue(DatabaseHelper.account.id);
			PreparedQuery<Tag> preparedQuery = queryBuilder.prepare();
			tags = tagDao.query(preparedQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return tags;
	}
	/**
	 * Back always goes to PhotoActivity and finishes this activity instead of popping to whatever
	 * screen came before.
	 */
	public void onBackPressed(){
    	Intent i = new Intent(this, PhotoActivity.class);
    	i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	startActivity(i);
    	this.finish();
	}
	
	/**
	 * getCount and getView read the data list directly, so the list that reloadList mutates is the
	 * one the ListView shows.
	 */
	private class StableArrayAdapter extends ArrayAdapter<Tag> {

		private int itemResource;
		List<Tag> data;
		private LayoutInflater inflater = null;
		private Context context;

		public StableArrayAdapter(Context context, int textViewResourceId,List<Tag> tags) {
			super(context, textViewResourceId, tags);
			itemResource=textViewResourceId;
			data=tags;
			this.context=context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Returns the tag's database id, which is why hasStableIds can return true. An empty list
		 * yields 0.
		 */
		public long getItemId(int position) {
			long id=0;
			if(data.size()>0){
			   Tag item = getItem(position);
			   id=item.id;
			}
			return id;
		}
		public List<Tag> getData() {
			return data;
		}
		public int getCount() {
			return data.size();
		}

		public boolean hasStableIds() {
			return true;
		}

		public class ViewHolder {
			public TextView text;	
			public Button delete;	
			public Button view;	
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			ViewHolder holder;
			// New rows get a holder stored in the view's tag, and recycled rows reuse it, so
			// findViewById runs once per row view.
			if (convertView == null) {
				vi = inflater.inflate(itemResource, null);
				holder = new ViewHolder();
				holder.text = (TextView) vi.findViewById(R.id.tag_name);
				holder.delete = (Button) vi.findViewById(R.id.tag_delete);
				vi.setTag(holder);
			}else{
				holder = (ViewHolder) vi.getTag();
			}
			final Tag tag = data.get(position);
			holder.text.setText(tag.tagName);
			// Reassigned on every bind, so a recycled row's delete button acts on the tag now
			// shown at this position.
			holder.delete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					try {
						deleteTag(tag.id);
						Toast.makeText(context, getText(R.string.message_delete_unassigned), Toast.LENGTH_SHORT).show();
					} catch (SQLException e) {
						Toast.makeText(context, "Error when deleting tag", Toast.LENGTH_SHORT).show();
					}
				}	
			});
			// Clears any row click listener, so only the delete button reacts to taps.
			vi.setOnClickListener(null);
			return vi;
		}
	}

}
