/*
 * Lets the user pick one of the newest device call log entries and returns it to the caller as a
 * result. onCreate starts a background task that reads up to 100 calls, newest first, and builds a
 * list with a date header row before each new day, followed by one row per call. The rows are
 * handed to the shared list adapter only once the task finishes. Contact data for a row is looked
 * up the first time it is bound or clicked. A click puts the number and any matched contact
 * details into the result intent and closes the activity.
 */
package com.briravex.callsblocker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("UseSparseArrays")
public class CallLogSelectionActivity extends EnhancedActivity {
	public static final String EXTRA_SELECTED_PHONE_NUMBER = "phone-number";
	public static final String EXTRA_SELECTED_CONTACT_LOCAL_ID = "contact-id";
	public static final String EXTRA_SELECTED_CONTACT_IMMUTABLE_ID = "contact-immutable-id";
	public static final String EXTRA_SELECTED_CONTACT_NAME = "contact-name";

	/**
	 * The count is compared against all rows, date headers included, so fewer than 51 calls can
	 * still turn on fast scrolling when they span many days.
	 */
	private static final int MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL = 50;
	/**
	 * Applied through a LIMIT clause appended to the sort order, so at most this many call rows
	 * are read; header rows come on top.
	 */
	private static final long MAX_LOADED_CALLS = 100;

	/**
	 * These are millisecond units: getCallDurationString turns the stored seconds into
	 * milliseconds before dividing by them.
	 */
	private static final long SECOND = 1000L;
	private static final long MINUTE = 60 * SECOND;
	private static final long HOUR = 60 * MINUTE;
	
	@Override
	protected void onCreate(Bundle saved_instance_state) {
		super.onCreate(saved_instance_state);
		
		setContentView(R.layout.callslog_selection_activity);
		setListViewAdapter(new EnhancedArrayAdapter(getBaseContext(), new int[] { R.layout.callslog_selection_listitem, R.layout.simple_text_listitem }));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        AdsUtilities.setAdsVisibility(this, new AdsUtilities.AdLoadedListener(this));
		
		loadCallsLog();
		// Backing out without a choice leaves this cancelled result; only a row click replaces it
		// with RESULT_OK.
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

    private synchronized void loadCallsLog() {
        // A new load is skipped while the base activity reports a loader task still running, so
        // two tasks never fill the adapter at once.
        if (!isDataLoaderTaskRunning()) onDataLoaderTaskStarted(new CallsLogLoaderTask());
    }
    
    /**
     * Builds every row in its own iItems list off the UI thread; the adapter is touched only in
     * onPostExecute, on the UI thread.
     */
    private class CallsLogLoaderTask extends AsyncTask<Void, Void, Void>{
    	private List<EnhancedListItem> iItems = new ArrayList<EnhancedListItem>();
    	
    	@Override
        protected Void doInBackground(Void... dummy) {
    		long start_time = System.currentTimeMillis();
        	doInBackground();
           	LogUtilities.show(this, String.format("Task ended in %d ms", System.currentTimeMillis() - start_time));
        	return null;
        }
        
    	@SuppressWarnings("deprecation")
		protected void doInBackground() {
        	IndexListItem index = null;
        	
        	Cursor cursor = null;
        	try {
        		// Any failure here, such as a refused read, leaves the cursor null, so nothing is
        		// loaded and the empty view is shown later.
        		cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI,
    				new String[]{ CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION },
      				null, null, String.format("%s DESC LIMIT %d", CallLog.Calls.DATE, MAX_LOADED_CALLS));
        	} catch (Exception e) { cursor = null; LogUtilities.show(this, e); }
        	if (cursor != null) {
        		try {
        			try {
    					for (cursor.moveToFirst() ; !cursor.isAfterLast() ; cursor.moveToNext()) {
    	        			// Because rows come newest first, a header is added only when a call
    	        			// falls on a different day than the last header. For example, calls at
    	        			// 23:00 and 09:00 on one day and 20:00 the day before give header,
    	        			// call, call, header, call.
    	        			if ((index == null) || (index.similar(cursor.getLong(2)) == false)) iItems.add(index = new IndexListItem(getListViewAdapter(), cursor.getLong(2)));
    	        			// Column indices 0 to 3 follow the projection order: number, type,
    	        			// date, duration.
    	        			iItems.add(new CallLogListItem(getListViewAdapter(), cursor.getString(0), cursor.getInt(1), cursor.getLong(2), cursor.getLong(3)));
    	        		}
					} catch (Exception e) { LogUtilities.show(this, e); }
        		} finally { cursor.close(); }
        	}
        }
        
        private void onEnded() {
        	onDataLoaderTaskEnded(this);
        }
        
        protected void onPostExecute(Void dummy) { 
        	if (isDestroyed() == false) {
        		// Change notification is turned off during the reload and sent once explicitly
        		// after the sections are set.
        		getListViewAdapter().setNotifyOnChange(false);
        		getListViewAdapter().reload(iItems);
        		// The same threshold drives sections, fast scrolling and its always-visible bar.
        		// It is checked on the total row count, so 48 calls across 3 days give 51 rows and
        		// turn all three on.
        		getListViewAdapter().setShowSections(iItems.size() > MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL);
        		getListViewAdapter().notifyDataSetChanged();
        		getListView().setFastScrollEnabled(iItems.size() > MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL);
        		getListView().setFastScrollAlwaysVisible(iItems.size() > MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL);
        		getListView().setEmptyView(findViewById(R.id.no_recenlty_calls));
        	}
        	// Runs even when the activity is already destroyed, so the base activity always learns
        	// the task has finished.
        	onEnded();
        }
        
        /**
         * Cancellation also reports the end, so a cancelled task does not keep later loads from
         * starting.
         */
        protected void onCancelled(Void dummy) { onEnded(); }
    }
    
    /**
     * Date header row that groups the calls of one day. It is disabled so it cannot be selected.
     */
    private class IndexListItem extends EnhancedListItem {
    	private final long iTime;
    	
    	protected IndexListItem(EnhancedArrayAdapter adapter, long time) { super(adapter); iTime = time; }
        	
        public int getLayout() { return R.layout.simple_text_listitem; }
        
        public void initializeView(Context context, View view, int index) {
        	((TextView) view.findViewById(R.id.text)).setText(toString());
        }
        
        public boolean isEnabled() { return false; }
        /**
         * Two times count as similar when they fall on the same day, compared by their midnight
         * times.
         */
        public boolean similar(long time) { return DateTimeUtilities.toMidnightTime(iTime) == DateTimeUtilities.toMidnightTime(time); } 
        public String toString() { return DateTimeUtilities.getStringDate(getBaseContext(), iTime); }
    }
    
	private class CallLogListItem extends EnhancedListItem implements View.OnClickListener {
		private final String iNumber;
		private final int iType;
		private final long iStartTime;
		private final long iDuration;
		private boolean iInitialized = false;
		/**
		 * Stays at this error value when the number is hidden, which makes onClick leave out all
		 * contact extras.
		 */
		private long iContactLocalId = DeviceContactsDatabaseDriver.ID_ERROR;
		private String iContactImmutableId;
		private String iContactName;
		private Object iContactPhoto;
		
		protected CallLogListItem(EnhancedArrayAdapter adapter, String number, int type, long start_time, long duration) {
			super(adapter); iNumber = number; iType = type; iStartTime = start_time; iDuration = duration;
		}
		
		/**
		 * Contact lookups are done once, on the first bind or click, not when the row is built. A
		 * hidden (empty) number skips them, which leaves the contact id at -1 (no contact) and the
		 * other contact fields null.
		 */
		private void initialize() {
			if (iInitialized == false) {
				if (iNumber.isEmpty() == false) {
					iContactLocalId = ContactsDataCache.getContactIdentifierByPhoneNumber(getBaseContext(), iNumber);
					iContactImmutableId = ContactsDataCache.getContactImmutableIdByLocalId(getBaseContext(), iContactLocalId);
					iContactName = ContactsDataCache.getContactName(getBaseContext(), iContactLocalId);
					iContactPhoto = ContactsDataCache.getContactPhoto(getBaseContext(), iContactLocalId, iNumber);
				}
				iInitialized = true;
			}
		}
	    
	    public int getLayout() { return R.layout.callslog_selection_listitem; }
		
		private int getCallTypeIcon() {
			// Types outside the four cases, such as rejected or blocked calls, keep the
			// missed-call icon.
			int icon = R.drawable.ic_missed_call;
			switch(iType) {
				case CallLog.Calls.INCOMING_TYPE:
					icon = R.drawable.ic_incoming_call;
					break;
				case CallLog.Calls.MISSED_TYPE:
					icon = R.drawable.ic_missed_call;
					break;
				case CallLog.Calls.OUTGOING_TYPE:
					icon = R.drawable.ic_outgoing_call;
					break;
				case CallLog.Calls.VOICEMAIL_TYPE:
					icon = R.drawable.ic_voicemail_call;
					break;
			}
			return icon;
		}
		
		    public String getCallDurationString() {
		    	// Stored duration is in seconds. For example, 3725 s is 3,725,000 ms: 1 hour, then
		    	// 125,000 ms gives 2 minutes, then 5,000 ms gives 5 seconds.
		    	long duration = iDuration*1000L;
		    	List<String> duration_parts = new ArrayList<String>();
		    	if (duration >= HOUR) { duration_parts.add(getString(R.string.hours, duration/HOUR)); duration = duration%HOUR; }
		    	// Minutes are always listed, even as zero: 59 s gives "0 minutes" followed by "59
		    	// seconds".
		    	duration_parts.add(getString(R.string.minutes, duration/MINUTE));
		    	duration = duration%MINUTE;
		    	duration_parts.add(getString(R.string.seconds, duration/SECOND));
		    	return StringUtilities.join(duration_parts, getString(R.string.strings_middle_separator), getString(R.string.strings_last_separator));
		    }

		@Override
		public void initializeView(Context context, View view, int index) {
			initialize();
			if (iNumber.isEmpty()) {
				((ImageView)view.findViewById(R.id.contact_photo)).setImageResource(R.drawable.ic_contact_unknown);
				((TextView)view.findViewById(R.id.contact_name)).setText(R.string.hidden_number);
			} else {
				// The cached photo may be a Bitmap or a drawable resource id. Any other value
				// leaves the recycled view's image as it was.
				if (iContactPhoto instanceof Bitmap) ((ImageView)view.findViewById(R.id.contact_photo)).setImageBitmap((Bitmap) iContactPhoto);
				else if (iContactPhoto instanceof Integer) ((ImageView)view.findViewById(R.id.contact_photo)).setImageResource((Integer) iContactPhoto);
				((TextView)view.findViewById(R.id.contact_name)).setText((iContactName == null)?iNumber:iContactName);
			}
			((ImageView)view.findViewById(R.id.call_type)).setImageResource(getCallTypeIcon());
			((TextView)view.findViewById(R.id.call_start_time)).setText(DateTimeUtilities.getStringTime(getBaseContext(), iStartTime, false));
			((TextView)view.findViewById(R.id.call_duration)).setText(getCallDurationString());
			((TextView)view.findViewById(R.id.call_duration)).setVisibility((iType != CallLog.Calls.MISSED_TYPE)?View.VISIBLE:View.GONE);
			// Setting the listener on each bind ties the recycled view to the row it now shows.
			view.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			Intent intent = new Intent();
			intent.putExtra(EXTRA_SELECTED_PHONE_NUMBER, iNumber);
			// A row can be clicked before it was ever bound, so the contact lookup is forced here
			// as well.
			initialize();
			// Contact extras are added only for a matched contact. Name and immutable id are each
			// added only when the lookup found them.
			if (iContactLocalId >= 0) {
				intent.putExtra(EXTRA_SELECTED_CONTACT_LOCAL_ID, iContactLocalId);
				if (iContactImmutableId != null) intent.putExtra(EXTRA_SELECTED_CONTACT_IMMUTABLE_ID, iContactImmutableId);
				if (iContactName != null) intent.putExtra(EXTRA_SELECTED_CONTACT_NAME, iContactName);
			}
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
