/*
 * Lets the user pick a contact group and returns its title as the EXTRA_SELECTED_GROUP_NAME extra
 * with RESULT_OK, or RESULT_CANCELED when they leave without choosing. onCreate builds the adapter
 * and starts GroupsLoaderTask, which reads the non-deleted groups and their member counts in the
 * background and fills the adapter in onPostExecute on the main thread. Each row is a
 * GroupListItem whose click sets the result and closes the activity. The task calls
 * onDataLoaderTaskEnded both when it finishes and when it is cancelled.
 */
package com.briravex.callsblocker;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.LogUtilities;

import java.util.ArrayList;
import java.util.List;

public class ContactGroupSelectionActivity extends EnhancedActivity {
	public static final String EXTRA_SELECTED_GROUP_NAME = "group-name";

	@Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.group_selection_activity);
    	setListViewAdapter(new EnhancedArrayAdapter(getBaseContext(), new int[] { R.layout.group_selection_list_listitem }));
		AdsUtilities.setAdsVisibility(this, new AdsUtilities.AdLoadedListener(this));
        loadGroups();
    	// Set after loading starts so that any exit other than a row click yields RESULT_CANCELED;
    	// onClick later replaces it with RESULT_OK.
    	setResult(RESULT_CANCELED);
    }
	
	@Override
	protected synchronized void onDestroy() {
		AdsUtilities.destroyAds(this);
		super.onDestroy();
	}

	@Override
    protected void onResume() {
    	super.onResume();
		AdsUtilities.resumeAds(this);
    }

    @Override
    protected void onPause() {
		AdsUtilities.pauseAds(this);
        super.onPause();
    }

    private synchronized void loadGroups() {
		// Starts a loader only when none is running; synchronized keeps the check and the start
		// together so two calls cannot both pass the check.
		if (! isDataLoaderTaskRunning()) onDataLoaderTaskStarted(new GroupsLoaderTask());
    }

    private class GroupsLoaderTask extends AsyncTask<Void, Void, Void> {
    	private List<EnhancedListItem> iItems;
    	
    	public GroupsLoaderTask() {
    		super();
    		iItems = new ArrayList<EnhancedListItem>();
    	}
    	
    	/**
    	 * Counts the Data rows whose group row id is groupId and whose MIME type is the
    	 * group-membership type, so three such rows give 3. Returns 0 when the query gives no
    	 * cursor or throws.
    	 */
    	private int getGroupMembers(long groupId) {
    		try {
    	        Cursor cursor = getContentResolver().query (
    				ContactsContract.Data. CONTENT_URI, new String[] { ContactsContract. CommonDataKinds.Phone.CONTACT_ID },
					String.format("%s=? AND %s=?", ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, ContactsContract.Data.MIMETYPE),
					new String[] { Long.toString(groupId), ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE }, null);
    	        if (cursor != null) {
    	        	try { return cursor.getCount(); }
    	        	catch (Exception e) { LogUtilities.show(DeviceContactsDatabaseDriver.class, e); }
    	        	finally { cursor.close(); }
    	        }
    		} catch (Exception e) { LogUtilities.show(DeviceContactsDatabaseDriver.class, e); }
    		return 0;
    	}
    	
		protected void doInBackground () {
    		try {
    			// Only rows with DELETED equal to 0, ordered by title ignoring case, so groups
    			// sharing a title come out next to each other.
    			Cursor cursor = getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
    				new String[] { ContactsContract.Groups._ID, ContactsContract.Groups.TITLE }, String.format("%s=0", ContactsContract.Groups.DELETED),
    				null, String.format("%s COLLATE NOCASE ASC", ContactsContract.Groups.TITLE));
				if (cursor == null) return;
    			try {
	    			GroupListItem lastAddedGroupListItem = null;
					try { cursor.moveToFirst(); while (!cursor.isAfterLast()) {
						String name = cursor.getString(1);
						if ((name != null) && (!name.isEmpty())) {
							// Groups are sorted by title, so consecutive groups with the same title are listed once
		    				if ((lastAddedGroupListItem == null) || (! lastAddedGroupListItem.toString().equals(name))) {
		    					// The title comparison is exact, so "Work" and "work" stay as two
		    					// rows; a merged title shows the member count of its first group
		    					// only.
		    					lastAddedGroupListItem = new GroupListItem(getListViewAdapter(), name, getGroupMembers(cursor.getLong(0)));
		    					iItems.add(lastAddedGroupListItem);
		    				}
						}
	                    cursor.moveToNext();
	                }}
					catch (Exception e) { LogUtilities.show(this, e); }
	            } finally { cursor.close(); }
			} catch (Exception e) { LogUtilities.show(this, e); }
    	}
    	
        @Override
        protected Void doInBackground (Void... parameters) {
        	long startTime = System.currentTimeMillis();
        	doInBackground();
    		LogUtilities.show(this, String.format("Task ended in %d ms", (System.currentTimeMillis() - startTime)));
			return null;
        }

    	private void onEnded() {
    		onDataLoaderTaskEnded(this);
    	}
    	
        @Override
        protected void onPostExecute (Void result) {
			// Views are left alone once the activity is destroyed, but onEnded below still runs so
			// the running-task state is released.
			if (! isDestroyed()) {
				getListViewAdapter().reload(iItems);
				getListView().setEmptyView(findViewById(R.id.no_groups));
			}
        	onEnded();
        }
		
		@Override
        protected void onCancelled (Void result) {
        	onEnded();
        }
    }

    private class GroupListItem extends EnhancedListItem implements View.OnClickListener {
    	private final String iName;
    	private final int iMembers;
    	
    	protected GroupListItem(EnhancedArrayAdapter adapter, String name, int members) {
    		super(adapter);
    		iName = name;
    		iMembers = members;
    	}
    	
    	@Override
        public int getLayout() {
        	return R.layout.group_selection_list_listitem;
        }
    	
		/**
		 * Sets the name and a plural member-count string picked by iMembers, such as one member
		 * versus five, and makes the whole row clickable.
		 */
		@Override
		public void initializeView (Context context, View view, int position) {
    		((TextView) view.findViewById(R.id.name)).setText(iName);
    		((TextView) view.findViewById(R.id.members)).setText(getResources().getQuantityString(R.plurals.group_members, iMembers, iMembers));
    		view.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			Intent intent = new Intent();
			intent.putExtra(EXTRA_SELECTED_GROUP_NAME, iName);
	        setResult(RESULT_OK, intent);
	        finish();
		}
		
		@Override
		public String toString() {
			return iName;
		}
    }
}
