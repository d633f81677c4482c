/*
 * Lets the user pick a contact that has a phone number and returns its local id, its source id
 * when it has one, and its name as extras with RESULT_OK; RESULT_CANCELED is preset for any other
 * exit. ContactsLoaderTask reads phone rows in sort-key order in the background, keeps the first
 * row of each contact, and puts a letter header before each run of names with a new first letter.
 * onPostExecute loads the list into the adapter and turns on sections and fast scrolling for long
 * lists. Contact photos are fetched through ContactsDataCache only when a row is first bound to a
 * view.
 */
package com.briravex.callsblocker;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.LogUtilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactSelectionActivity extends EnhancedActivity {
	public static final String EXTRA_SELECTED_CONTACT_LOCAL_ID = "contact-id";
	public static final String EXTRA_SELECTED_CONTACT_IMMUTABLE_ID = "contact-immutable-id";
	public static final String EXTRA_SELECTED_CONTACT_NAME = "contact-name";

	/**
	 * Compared with the item count including headers: 51 items turn sections and fast scroll on,
	 * 50 leave them off.
	 */
	private static final int MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL = 50;
	
	@Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.contact_selection_activity);
    	setListViewAdapter(new EnhancedArrayAdapter(getBaseContext(),
    			new int[] { R.layout.simple_text_listitem, R.layout.contact_selection_listitem }, R.layout.simple_text_listitem));
		AdsUtilities.setAdsVisibility(this, new AdsUtilities.AdLoadedListener(this));
        loadContacts();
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

    private synchronized void loadContacts() {
		if (! isDataLoaderTaskRunning()) onDataLoaderTaskStarted(new ContactsLoaderTask());
    }

    private class ContactsLoaderTask extends AsyncTask<Void, Void, Void> {
    	private List<EnhancedListItem> iItems;
    	
    	public ContactsLoaderTask() {
    		super();
    		iItems = new ArrayList<EnhancedListItem>();
    	}
    	
		protected void doInBackground () {
			IndexListItem lastAddedIndexListItem = null;
    		try {
                // Reads the phone-number table, so only contacts with a number appear; SOURCE_ID
                // becomes the immutable id given to ContactListItem.
                Cursor cursor = getContentResolver().query(
    				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
    				new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.RawContacts.SOURCE_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME },
    				String.format("%s!=0", ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER), null,
    				String.format("%s COLLATE NOCASE ASC", ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY));
				if (cursor == null) return;
    			try {
    				// Ids of the contacts listed so far.
    				Set<Long> listedContactIds = new HashSet<Long>();
					try { cursor.moveToFirst(); while (!cursor.isAfterLast()) {
						// A contact appears once per phone number, not always in adjacent rows;
						// only its first row is listed
						if (listedContactIds.add(cursor.getLong(0))) {
		    				ContactListItem contactListItem = new ContactListItem(getListViewAdapter(), cursor.getLong(0), cursor.getString(1), cursor.getString(2));
		    				// A header is added when the contact's first character does not match
		    				// the last header: "adam", "Anna", "Bob" give A, adam, Anna, B, Bob,
		    				// and names starting with a digit or symbol fall under the '#' header.
		    				if ((lastAddedIndexListItem == null) || (! lastAddedIndexListItem.similar(contactListItem))) {
		    					lastAddedIndexListItem = new IndexListItem(getListViewAdapter(), contactListItem.toString());
		    					iItems.add(lastAddedIndexListItem);
		    				}
	    					iItems.add(contactListItem);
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
        	if (! isDestroyed()) {
				// Change notifications stay off while the items are reloaded and sections are set,
				// so the list is redrawn once by notifyDataSetChanged.
				getListViewAdapter().setNotifyOnChange(false);
				getListViewAdapter().reload(iItems);
				getListViewAdapter().setShowSections(iItems.size() > MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL);
				getListViewAdapter().notifyDataSetChanged();
				getListView().setFastScrollEnabled(iItems.size() > MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL);
				getListView().setFastScrollAlwaysVisible(iItems.size() > MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL);
    			getListView().setEmptyView(findViewById(R.id.no_contacts));
        	}
        	onEnded();
        }
		
		@Override
        protected void onCancelled (Void result) {
        	onEnded();
        }
    }

    private class IndexListItem extends EnhancedListItem {
    	private final Character iLetter;
    	
    	protected IndexListItem(EnhancedArrayAdapter adapter, String title) {
    		super(adapter);
    		Character letter = title.charAt(0);
    		// Letters are stored in upper case; any other first character, such as a digit, maps
    		// to '#'.
    		iLetter = (Character.isLetter(letter) ? Character.toUpperCase(letter) : '#');
    	}
    	
    	@Override
        public int getLayout() {
        	return R.layout.simple_text_listitem;
        }
    	
		@Override
		public void initializeView (Context context, View view, int position) {
    		((TextView) view.findViewById(R.id.text)).setText(toString());
		}

		@Override
		public boolean isEnabled() {
			// Header rows report themselves as not enabled and set no click listener.
			return false;
		}

		/**
		 * Letters match ignoring case, so "adam" fits header A; a non-letter first character
		 * matches only the '#' header.
		 */
		public boolean similar(ContactListItem item) {
			boolean result = false;
			Character letter = item.toString().charAt(0);
			if (Character.isLetter(letter)) {
				if (Character.toLowerCase(letter) == Character.toLowerCase(iLetter)) result = true;
			} else if (iLetter.equals('#')) result = true;
			return result;
		}
		
		@Override
		public String toString() {
			// The '#' header shows a string resource instead of the character itself.
			return (iLetter.equals(Character.valueOf('#')) ? getString(R.string.string_for_index_non_alphabetic_letters) : Character.toString(iLetter));
		}
    }

    private class ContactListItem extends EnhancedListItem implements View.OnClickListener {
    	/**
    	 * Becomes true once the photo has been looked up, so each item asks ContactsDataCache at
    	 * most once.
    	 */
    	private boolean iInitialized;
    	private final long iId;
    	private final String iImmutableId;
    	private final String iName;
    	/**
    	 * Holds a Bitmap or an Integer drawable id, as returned by
    	 * ContactsDataCache.getContactPhoto.
    	 */
    	private Object iContactPhoto;
    	
    	protected ContactListItem(EnhancedArrayAdapter adapter, long id, String immutableId, String name) {
    		super(adapter);
    		iInitialized = false;
    		iId = id;
    		// An empty source id is stored as null so onClick leaves the immutable-id extra out.
    		iImmutableId = ((immutableId == null) || (immutableId.isEmpty()) ? null : immutableId);
    		iName = name;
    	}
    	
    	private void initialize() {
    		if (! iInitialized) {
    			iContactPhoto = ContactsDataCache.getContactPhoto(getBaseContext(), iId);
    			iInitialized = true;
    		}
    	}
    	
    	@Override
        public int getLayout() {
        	return R.layout.contact_selection_listitem;
        }
    	
		@Override
		public void initializeView (Context context, View view, int position) {
			// The photo lookup happens on the first bind rather than in the loader task, so it
			// runs only for rows that get displayed.
			initialize();
			// Any other photo value leaves the ImageView with the image it already had.
			if (iContactPhoto instanceof Bitmap) ((ImageView) view.findViewById(R.id.contact_photo)).setImageBitmap((Bitmap) iContactPhoto);
			else if (iContactPhoto instanceof Integer) ((ImageView) view.findViewById(R.id.contact_photo)).setImageResource((Integer) iContactPhoto);
    		((TextView) view.findViewById(R.id.contact_name)).setText(iName);
    		view.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			Intent intent = new Intent();
			intent.putExtra(EXTRA_SELECTED_CONTACT_LOCAL_ID, iId);
			if (iImmutableId != null) intent.putExtra(EXTRA_SELECTED_CONTACT_IMMUTABLE_ID, iImmutableId);
			intent.putExtra(EXTRA_SELECTED_CONTACT_NAME, iName);
	        setResult(RESULT_OK, intent);
	        finish();
		}
		
		@Override
		public String toString() {
			return iName;
		}
    }
}
