/*
 * Shows the blocked calls stored in the app database, newest first, under one date header row per
 * day, and lets the user select and delete them. BlockedCallsLoaderTask builds the row list on a
 * background thread and hands it to the adapter on the UI thread. DeleteCallsTask removes the
 * selected calls and then asks for a reload. A broadcast receiver is active only between onResume
 * and onPause and starts reloads when the calls log is updated or a backup is restored. Loads are
 * skipped while a bulk task runs, so the reload after deleting works only because that task is
 * ended first.
 */
package com.briravex.callsblocker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.SelecteableEnhancedListItem;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("UseSparseArrays")
public class BlockedCallsListFragment extends MainActivityFragment {
	
	public static final String EXTRA_SELECTED_CONTACT_LOCAL_ID = "contact-id";
	public static final String EXTRA_SELECTED_CONTACT_IMMUTABLE_ID = "contact-immutable-id";
	public static final String EXTRA_SELECTED_CONTACT_NAME = "contact-name";
	public static final String EXTRA_SELECTED_PHONE_NUMBER = "phone-number";
	
	private static final String HIDE_DELETE_BLOCKED_CALLS_CONFIRMATION_DIALOG_KEY = "hide-delete-blocked-calls-confirmation-dialog";
	
	private EnhancedBroadcastReceiver iReceiver;
	
	@Override
    public void onCreate(Bundle saved_instance_state) {
    	super.onCreate(saved_instance_state);
    	// The receiver is built once here but registered only in onResume, so events that arrive
    	// while the fragment is paused start no loads.
    	iReceiver = new BlockedCallsListActivityBroadcastReceiver(getBaseContext());
		// The adapter gets both row layouts: one for call rows and one for the date header rows.
		setListViewAdapter(new EnhancedArrayAdapter(getBaseContext(), new int[] { R.layout.blocked_calls_list_listitem, R.layout.simple_text_listitem }));
		setTitle(R.string.view_blocked_calls);
    }
	
    @Override
	public void onResume() {
		super.onResume();
		iReceiver.enable();
	}
    
    @Override
    public void onPause() {
        iReceiver.disable();
    	super.onPause();
    }
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved_instance_state) {
    	View view = inflater.inflate(R.layout.blocked_calls_list_activity, container, false);
    	setListView((ListView) view.findViewById(R.id.list));
    	getListView().setEmptyView(view.findViewById(R.id.no_blocked_calls));
		return view;
    }
	
    @Override
    public synchronized void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	// The Delete entry shows only while selection mode is on; the loader calls
    	// invalidateOptionsMenu after a reload so the menu is rebuilt.
    	boolean selection_started = getListViewAdapter().isSelecting();
    	inflater.inflate(R.menu.blocked_calls_list_fragment, menu);
    	menu.findItem(R.id.delete).setVisible(selection_started);
    	initializeSearchMenuItemsViews(menu);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case R.id.delete:
	        	deleteSelectedCalls();
				break;
	        default:
				super.onOptionsItemSelected(item);
				break;
        }
        // Returns true for every item, including those passed on to the superclass.
        return true;
    }
    
    private synchronized void deleteSelectedCalls() {
    	// The selection is read once and the same list is used by both the dialog listener and the
    	// task; a null or empty selection does nothing.
    	final List<EnhancedListItem> selection = getListViewAdapter().getSelection();
		if (selection != null && ! selection.isEmpty()) {
			// The confirmation is skipped once the user has ticked its checkbox; the preference is
			// stored only when Accept is pressed with the box ticked, so Cancel never saves it.
			if (! ApplicationPreferences.getBoolean(HIDE_DELETE_BLOCKED_CALLS_CONFIRMATION_DIALOG_KEY, false)) {
				ShowMessageDialog dialog = new ShowMessageDialog(getActivity(),
						getResources().getQuantityString(R.plurals.selected_calls_will_be_removed_from_the_list_confirmation, selection.size(), selection.size()));
				dialog.setTitle(R.string.warning);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(HIDE_DELETE_BLOCKED_CALLS_CONFIRMATION_DIALOG_KEY, true);
						onBulkTaskStarted(new DeleteCallsTask(selection));
					}
				});
				// A null listener makes Cancel just dismiss the dialog.
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
			} else onBulkTaskStarted(new DeleteCallsTask(selection));
		}
    }
    
	private synchronized void loadBlockedCalls() {
		// No load starts while a delete is running, when the fragment is not really visible, or
		// when a loader is already running, so repeated broadcasts don't stack loaders.
		if (areBulkTasksRunning() == false) {
			if (isReallyVisible() && isDataLoaderTaskRunning() == false) onDataLoaderTaskStarted(new BlockedCallsLoaderTask());
		}
	}
	
	private class BlockedCallsLoaderTask extends AsyncTask<Void, Void, Void> {
    	/**
    	 * Filled on the background thread and read only in onPostExecute, after doInBackground has
    	 * returned.
    	 */
    	private List<EnhancedListItem> iItems;
    	
    	public BlockedCallsLoaderTask() {
    		iItems = new ArrayList<EnhancedListItem>();
    	}
    	
    	/**
    	 * Rows are sorted by start time, descending, so calls of one day are next to each other,
    	 * and a new header is added at each change of day. For example, calls at 10:00 and 08:00
    	 * on one day, then 23:00 the day before, give: header, call, call, header, call.
    	 * Exceptions are logged, and the rows built so far are still shown.
    	 */
    	protected void doInBackground() {
			try {
	    		ApplicationDatabaseDriver application_database_driver = new ApplicationDatabaseDriver(getBaseContext());
	    		ApplicationDatabaseDriver.Database database = application_database_driver.open(false);
				if (database != null) {
					try {
						Cursor cursor = application_database_driver.Calls.get(database, String.format("%s DESC", ApplicationDatabaseDriver.CALL_START_TIME));
						if (cursor != null) {
							try {
								IndexListItem last_index_list_item = null;
	    						try {
	    							// With an empty cursor, isAfterLast is already true, so the
	    							// list stays empty and the empty view is shown.
	    							for (cursor.moveToFirst() ; ! cursor.isAfterLast() ;) {
	    								// A date header is inserted whenever the call day changes
	    					    		if (last_index_list_item == null || (last_index_list_item.similar(cursor.getLong(ApplicationDatabaseDriver.CALL_START_TIME_ORDER)) == false)) {
	    					    			iItems.add(last_index_list_item = new IndexListItem(getListViewAdapter(), cursor.getLong(ApplicationDatabaseDriver.CALL_START_TIME_ORDER)));
	    					    		}
	        							BlockedCallListItem blocked_call_list_item = new BlockedCallListItem(getActivity(), getListViewAdapter(), cursor.getLong(ApplicationDatabaseDriver.CALL_ID_ORDER), cursor.getString(ApplicationDatabaseDriver.CALL_NUMBER_ORDER), cursor.getLong(ApplicationDatabaseDriver.CALL_START_TIME_ORDER));
	        							// Each call is also attached to its header, so that
	        							// header's visibility can depend on its calls during
	        							// filtering.
	        							last_index_list_item.addItem(blocked_call_list_item);
	        							iItems.add(blocked_call_list_item);
										cursor.moveToNext();
	    							}
	    						} catch (Exception e) { LogUtilities.show(this, e); }
							} finally { cursor.close(); }
						}
					} catch (Exception e) { LogUtilities.show(this, e); }
    				finally { database.close(); }
				}
			} catch (Exception e) { LogUtilities.show(this, e); }
    	}
    	
		@Override
		protected Void doInBackground(Void... params) {
			long start_time = System.currentTimeMillis();
    		// Calls the no-argument overload, which holds the real work; it is not an AsyncTask
    		// override.
    		doInBackground();
			LogUtilities.show(this, String.format("Task ended in %d ms", System.currentTimeMillis() - start_time));
			return null;
		}
		
		private void onEnded() {
			onDataLoaderTaskEnded(this);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// If the fragment is no longer visible the results are dropped, but onEnded still runs
			// and frees the loader slot.
			if (isReallyVisible()) {
				getListViewAdapter().reload(iItems);
				invalidateOptionsMenu();
			}
			onEnded();
		}
		
		@Override
		protected void onCancelled(Void result) { onEnded(); }
	}
	
	private class DeleteCallsTask extends AsyncTask<Void, Void, Void> {
		private final List<EnhancedListItem> iItems;
		
		DeleteCallsTask(List<EnhancedListItem> items) {
			// The list is stored as it was passed in, the selection read in deleteSelectedCalls.
			iItems = items;
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog stays up for the whole delete and is hidden in onPostExecute.
			ProgressDialogViewer.show(getActivity(), R.string.working);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			ProgressDialogViewer.hide(getActivity());
			// The bulk task must be ended before loadBlockedCalls, whose guard would skip the
			// reload otherwise.
			onBulkTaskEnded(this);
			loadBlockedCalls();
		}
		
		private void doInBackground() {
			try {
				ApplicationDatabaseDriver application_database_driver = new ApplicationDatabaseDriver(getBaseContext());
		    	ApplicationDatabaseDriver.Database database = application_database_driver.open(true);
				if (database != null) {
					try {
						// Header rows in the selection are skipped, and only call rows are
						// removed, by id. An exception stops the remaining removals, but the
						// database is still closed.
						for (EnhancedListItem item : iItems) {
							if (item instanceof BlockedCallListItem) application_database_driver.Calls.remove(database, ((BlockedCallListItem) item).getId());
						}
					} catch (Exception e) { LogUtilities.show(this, e); }
					finally { database.close(); }
				}
			} catch (Exception e) { LogUtilities.show(this, e); }
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			long start_time = System.currentTimeMillis();
			doInBackground();
			LogUtilities.show(this, String.format("Task executed in %d ms", System.currentTimeMillis() - start_time));
			return null;
		}
	}
	
	private class BlockedCallListItem extends SelecteableEnhancedListItem {
		/**
		 * Holds the lowercase number and, when a contact matched, the lowercase contact name, to
		 * be matched against the filter text.
		 */
		private String[] iCompareableValues;
		/**
		 * The photo is loaded lazily on the first paint, not while the loader builds the list.
		 */
		private boolean iInitializedForPaint = false;
		private final long iId;
		private final String iNumber;
		private long iContactId;
		private String iContactName;
		private String iNumberLabel;
		private Object iContactPhoto;
		private final long iStartTime;
		
		protected BlockedCallListItem(Activity activity, EnhancedArrayAdapter adapter, long id, String number, long start_time) {
			super(activity, adapter);
			iId = id;
			iNumber = number;
			iStartTime = start_time;
			initializeForComparisons();
		}
		
		private void initializeForComparisons() {
			// A negative id means no contact matched the number; then only the number can be
			// compared. This lookup runs in the constructor, on the loader's background thread.
			iContactId = ContactsDataCache.getContactIdentifierByPhoneNumber(getBaseContext(), iNumber);
			if (iContactId >= 0) { 
				iContactName = ContactsDataCache.getContactName(getBaseContext(), iContactId);
				iNumberLabel = ContactsDataCache.getPhoneNumberLabel(getBaseContext(), iNumber);
				if (iContactName != null) iCompareableValues = new String[] { iNumber.toLowerCase(), iContactName.toLowerCase() };
				else iCompareableValues = new String[] { iNumber.toLowerCase() };
			} else iCompareableValues = new String[] { iNumber.toLowerCase() };
		}
		
		private void initializeForPaint() {
			if (iInitializedForPaint == false) {
				// The cache may give a Bitmap or an Integer resource id; initializeView handles
				// both.
				iContactPhoto = ContactsDataCache.getContactPhoto(getBaseContext(), iContactId, iNumber);
				iInitializedForPaint = true;
			}
		}

		@Override
		public int getLayout() { return R.layout.blocked_calls_list_listitem; }

		@Override
		public void initializeView(Context context, View view, int position) {
			super.initializeView(context, view, position);
			initializeForPaint();
			if (iContactPhoto instanceof Bitmap) ((ImageView) view.findViewById(R.id.contact_photo)).setImageBitmap((Bitmap) iContactPhoto);
			else if (iContactPhoto instanceof Integer) ((ImageView) view.findViewById(R.id.contact_photo)).setImageResource((Integer) iContactPhoto);
			// An empty number shows the hidden-number text. A matched contact shows the name with
			// the labelled number below it. Otherwise the number goes in the name line and the
			// second line is hidden.
			if (iNumber.isEmpty()) {
				((TextView) view.findViewById(R.id.contact_name)).setText(R.string.hidden_number);
				((TextView) view.findViewById(R.id.phone_number)).setVisibility(View.GONE);
			} else if (iContactName != null) {
				((TextView) view.findViewById(R.id.contact_name)).setText(iContactName);
				((TextView) view.findViewById(R.id.phone_number)).setText((iNumberLabel != null && ! iNumberLabel.isEmpty()) ? getString(R.string.phone_type_and_phone_number, iNumberLabel, iNumber) : iNumber);
				((TextView) view.findViewById(R.id.phone_number)).setVisibility(View.VISIBLE);
			} else {
				((TextView) view.findViewById(R.id.contact_name)).setText(iNumber);
				((TextView) view.findViewById(R.id.phone_number)).setVisibility(View.GONE);
			}
			((TextView) view.findViewById(R.id.call_start_time)).setText(DateTimeUtilities.getStringTime(getBaseContext(), iStartTime, false));
		}
		
		@Override
		public boolean onLongClick(View view) { return onLongClick(); }
		
		@Override
		public void onClick(View view) { onClick(); }
		
		@Override
		protected String getFilter() { return iFiltering == false ? null : iFilterText; }
		
		@Override
		protected String[] getCompareableValues() { return iCompareableValues; }
		
		public long getId() { return iId; }
	}
	
	private class IndexListItem extends EnhancedListItem {
		/**
		 * The calls of this header's day, added by the loader in list order.
		 */
		private final List<EnhancedListItem> iItems;
		private final long iTime;
		
		protected IndexListItem(EnhancedArrayAdapter adapter, long time) {
			super(adapter);
			iItems = new ArrayList<EnhancedListItem>();
			iTime = time;
		}
		
		@Override
		public int getLayout() { return R.layout.simple_text_listitem; }
		
		@Override
		public void initializeView(Context context, View view, int position) { ((TextView) view.findViewById(R.id.text)).setText(toString()); }
		
		@Override
		public boolean isVisible() {
			// While filtering, a header shows only if at least one of its calls still shows;
			// otherwise it shows whenever it has any call.
			if (iFiltering) {
				for(EnhancedListItem item : iItems) if (item.isVisible()) return true;
				return false;
			} else return ! iItems.isEmpty();
		}
		
		@Override
		public boolean isEnabled() { return false; }
		
		/**
		 * Two times fall on the same day when both round down to the same midnight; for example,
		 * 09:15 and 21:40 on one date give equal midnights, so this returns true.
		 */
		public boolean similar(long time) { return DateTimeUtilities.toMidnightTime(iTime) == DateTimeUtilities.toMidnightTime(time); }

		public void addItem(BlockedCallListItem item) { iItems.add(item); }
		
		@Override
		public String toString() { return DateTimeUtilities.getStringDate(getBaseContext(), iTime); }
	}
	
    private class BlockedCallsListActivityBroadcastReceiver extends EnhancedBroadcastReceiver {
		public BlockedCallsListActivityBroadcastReceiver(Context context) { super(context); }

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtilities.show(this, String.format("Received event '%s'", action));
			if (CallsLogUpdaterService.ACTION_CALLS_LOG_UPDATED.equals(action)) reloadBlockedCalls();
			else if (BackupAppDataAsyncTask.ACTION_BACKUP_RESTORED.equals(action)) reloadBlockedCalls();
		}
		
		private void reloadBlockedCalls() {
			// Reloads when the list is empty or the blocked-call count key exists. The key is
			// removed before loading, so later broadcasts that add no blocked calls don't reload a
			// list that is already filled.
			if (getListViewAdapter().isEmpty() || ApplicationPreferences.hasKey(ApplicationPreferences.BLOCKED_CALLS_COUNT_KEY)) {
				ApplicationPreferences.removeKey(ApplicationPreferences.BLOCKED_CALLS_COUNT_KEY);
				loadBlockedCalls();
			}
		}
		
		@Override
		protected void onEnabled() { reloadBlockedCalls(); }
		
		@Override
		public void enable() { enable(new String[] { CallsLogUpdaterService.ACTION_CALLS_LOG_UPDATED, BackupAppDataAsyncTask.ACTION_BACKUP_RESTORED }); }
	}
}
