/*
 * Shows the blocked calls stored in the application database, newest first, grouped under
 * non-clickable day headers, and lets the user delete a selection of them. onCreate resets the
 * stored blocked-calls count and starts a BlockedCallsLoaderTask, which builds header and call
 * items off the UI thread; its onPostExecute then reloads the adapter in one pass. A
 * DeleteCallsTask removes the selected calls by id and then asks for a fresh load, and the
 * broadcast receiver does the same when the calls log is updated. Loads are gated by the base
 * class's bulk-task and data-loader bookkeeping, so a load is not started while a deletion or
 * another load is running.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.SelecteableEnhancedListItem;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("UseSparseArrays")
public class BlockedCallsListActivity extends EnhancedActivity {
	public static final String EXTRA_SELECTED_CONTACT_LOCAL_ID = "contact-id";
	public static final String EXTRA_SELECTED_CONTACT_IMMUTABLE_ID = "contact-immutable-id";
	public static final String EXTRA_SELECTED_CONTACT_NAME = "contact-name";
	public static final String EXTRA_SELECTED_PHONE_NUMBER = "phone-number";
	
	/**
	 * Preference flag set to true only when the user ticks the dialog's "don't show anymore" box
	 * and accepts; once set, deletion skips the confirmation dialog.
	 */
	private static final String HIDE_DELETE_BLOCKED_CALLS_CONFIRMATION_DIALOG_KEY = "hide-delete-blocked-calls-confirmation-dialog";
    
	/**
	 * Compared with the full item count, headers included: 40 calls spread over 12 days give 52
	 * items, which is above 50, so sections and fast scroll are turned on.
	 */
	private static final int MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL = 50;
	
	/**
	 * Set in onDestroy and read by the loader's onPostExecute, so a load that finishes after
	 * destruction does not touch the list.
	 */
	private boolean iDestroyed = false;
	
	@Override
	protected void onCreate(Bundle saved_instance_state) {
		super.onCreate(saved_instance_state);
    	setContentView(R.layout.blocked_calls_list_activity);
		setBroadcastReceiver(new BlockedCallsListActivityBroadcastReceiver(this));
    	// The two layouts match the getLayout values of the two item types below: call rows and
    	// day-header rows.
    	setListViewAdapter(new EnhancedArrayAdapter(getBaseContext(), new int[] { R.layout.blocked_calls_list_listitem, R.layout.simple_text_listitem } ));
    	getListView().setEmptyView(findViewById(R.id.no_blocked_calls));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		AdsUtilities.setAdsVisibility(this,new AdsUtilities.AdLoadedListener(this));
		
        // Opening the list removes the stored blocked-calls count before the first load.
        ApplicationPreferences.removeKey(ApplicationPreferences.BLOCKED_CALLS_COUNT_KEY);
        loadBlockedCalls();
    }
	
    @Override
    protected synchronized void onDestroy() {
    	// Set first, before ads and the base class are torn down, so a loader finishing at any
    	// later point sees it.
    	iDestroyed = true;
    	AdsUtilities.destroyAds(this);
    	super.onDestroy();
    }
	
	@Override
    public synchronized boolean onCreateOptionsMenu(Menu menu) {
		final boolean selection_started = getListViewAdapter().isSelecting();
		getMenuInflater().inflate(R.menu.blocked_calls_activity,menu);
		// The delete action is shown only while the adapter is in selection mode.
		menu.findItem(R.id.delete).setVisible(selection_started) ;
		initializeSearchMenuItemsViews (menu);
        return true;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.delete:
				deleteSelectedCalls();
				break;
			default:
				// Every other item, the home-up arrow included, goes to the base class; true is
				// returned in all cases.
				super.onOptionsItemSelected(item);
				break;
		}
		return true;
	}

    public boolean isDestroyed() {
		return iDestroyed;
	}
    
    
    /**
     * Does nothing when there is no selection. Otherwise it asks for confirmation unless the hide
     * flag is set, then hands a DeleteCallsTask holding the selected items to the base class's
     * bulk-task tracking.
     */
    private synchronized void deleteSelectedCalls() {
    	final List<EnhancedListItem> selection = getListViewAdapter().getSelection();
    	if (selection != null && ! selection.isEmpty()) {
    		if (! ApplicationPreferences.getBoolean(HIDE_DELETE_BLOCKED_CALLS_CONFIRMATION_DIALOG_KEY, false)) {
        		final ShowMessageDialog dialog = new ShowMessageDialog(this,getResources().getQuantityString(R.plurals.selected_calls_will_be_removed_from_the_list_confirmation,selection.size(),selection.size()));
        		dialog.setTitle(R.string.warning);
        		dialog.setButton(DialogInterface.BUTTON_POSITIVE,getString(R.string.accept_button),new DialogInterface.OnClickListener() {
        			public void	onClick(DialogInterface dialog, int which) {
						// The "don't show anymore" choice is saved only on accept; cancelling
						// leaves the dialog enabled for next time.
						if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(HIDE_DELETE_BLOCKED_CALLS_CONFIRMATION_DIALOG_KEY, true);
						onBulkTaskStarted(new DeleteCallsTask(selection));
        		   }
        		});
        		// A null listener means the negative button only dismisses the dialog.
        		dialog.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.cancel_button),(DialogInterface.OnClickListener) null);
        		dialog.show();
    		} else {
    			onBulkTaskStarted(new DeleteCallsTask(selection));
    		}
    	}
    }
    
    /**
     * A load is skipped while a bulk task is running, while the activity is finishing, or while
     * another load is in progress. A broadcast that arrives during a deletion is therefore
     * dropped, but the reload done after the deletion covers it.
     */
    private synchronized void loadBlockedCalls() {
    	if (! areBulkTasksRunning() && ! isFinishing() && ! isDataLoaderTaskRunning()) onDataLoaderTaskStarted(new BlockedCallsLoaderTask());
    }
    
    private class DeleteCallsTask extends AsyncTask<Void,Void,Void> {
    	private final List<EnhancedListItem> iItems;
    	
    	DeleteCallsTask(List<EnhancedListItem> items) {
    		iItems = items;
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		ProgressDialogViewer.show(getActivity(),R.string.working);
    	}
    	
    	@Override
    	protected void onPostExecute(Void result) {
    		ProgressDialogViewer.hide(getActivity());
    		// The bulk task must be marked ended before loadBlockedCalls, otherwise the guard
    		// there would see it still running and skip the reload.
    		BlockedCallsListActivity.this.onBulkTaskEnded(this);
    		loadBlockedCalls();
    	}

    	/**
    	 * Runs on the worker thread. If opening the database yields null, nothing is removed. An
    	 * exception stops the loop at the failing item, is logged, and the database is still
    	 * closed, so earlier removals stay in effect.
    	 */
    	private void doInBackground() {
    		try {
    			final ApplicationDatabaseDriver application_database_driver = new ApplicationDatabaseDriver(BlockedCallsListActivity.this.getBaseContext());
    	    	final ApplicationDatabaseDriver.Database database = application_database_driver.open(true);
    	    	if (database != null) {
    	    		try {
	    	    		// Day headers can be in the selection list; the instanceof test skips
	    	    		// them, so only call rows are removed by their database id.
	    	    		for (EnhancedListItem item : iItems) 
	    	    			if (item instanceof BlockedCallListItem) application_database_driver.Calls.remove(database, ((BlockedCallListItem) item).getId());
    	    		} catch (Exception e) {
    	    			LogUtilities.show(this,e);
    	    		} finally {
    	    			database.close();
    	    		}
    	    	}
    		} catch (Exception e) {
    			LogUtilities.show(this,e);
    		}
    	}
    	
    	@Override
		protected Void doInBackground(Void... params) {
    		// Only the elapsed time is logged; the task result is always null.
    		final long start_time = System.currentTimeMillis();
    		doInBackground();
    		LogUtilities.show(this,String.format("Task executed in %d ms",System.currentTimeMillis() - start_time));
    		return null;
    	}
    }

    /**
     * Day header that collects the calls of one day and is shown or hidden based on those calls.
     */
    private class IndexListItem extends EnhancedListItem {
    	private final long iTime;
    	private final List<EnhancedListItem> iItems;
    	
    	protected IndexListItem(EnhancedArrayAdapter adapter,long time) {
    		super(adapter);
    		iItems = new ArrayList<EnhancedListItem>();
    		iTime = time;
    	}

    	public int getLayout() {
			return R.layout.simple_text_listitem;
		}
    	
    	public void initializeView(Context context,View view,int position) {
    		((TextView) view.findViewById(R.id.text)).setText(toString());
    	}
    	
    	/**
    	 * While a filter is active the header is shown only if at least one of its calls passes
    	 * the filter; without a filter it is shown only if it has any calls.
    	 */
    	public boolean isVisible() {
    		if (iFiltering) {
	 	    	for (EnhancedListItem item : iItems)
	 	    		if (item.isVisible()) return true;
	 	    	return false;
    		} else {
    			return ! iItems.isEmpty();
    		}
    	}
    	
    	/**
    	 * Headers cannot be clicked or selected.
    	 */
    	public boolean isEnabled() {return false;}
    	
    	/**
    	 * Two times belong to the same header when both map to the same midnight, so calls at
    	 * 09:00 and at 22:30 on one day share a header.
    	 */
    	public boolean similar(long time) {return DateTimeUtilities.toMidnightTime(iTime) == DateTimeUtilities.toMidnightTime(time); }

    	public void addItem(BlockedCallListItem item) {iItems.add(item);}
		
		public String toString() {
			return DateTimeUtilities.getStringDate(BlockedCallsListActivity.this.getBaseContext(), iTime);
		}
    }
    
    private class BlockedCallListItem extends SelecteableEnhancedListItem {
    	private final long iId, iStartTime;
    	private final String iNumber;
    	private long iContactId;
    	private String iContactName;
    	private String [] iCompareableValues;
    	private Object iContactPhoto;
    	private boolean iInitializedForPaint = false;
    	
    	/**
    	 * Contact lookup is done here, on the loader's worker thread, so filter values exist
    	 * before the row is ever drawn.
    	 */
    	protected BlockedCallListItem(Activity activity,EnhancedArrayAdapter adapter,long id,String number,long start_time) {
			super(activity,adapter);
			iId = id;
			iNumber = number;
    		iStartTime = start_time;
			initializeForComparisons();
    	}
    	
    	/**
    	 * A negative contact id means no contact matched the number. Filter values are the
    	 * lower-cased number, plus the lower-cased contact name when a name was found.
    	 */
    	private void initializeForComparisons() {
    		iContactId = ContactsDataCache.getContactIdentifierByPhoneNumber(BlockedCallsListActivity.this.getBaseContext(),iNumber);
    		if (iContactId >= 0) {
    			iContactName = ContactsDataCache.getContactName(BlockedCallsListActivity.this.getBaseContext(), iContactId);
    			if (iContactName != null)
    				iCompareableValues = new String[] { iNumber.toLowerCase(), iContactName.toLowerCase() };
    			else 
    				iCompareableValues = new String[] { iNumber.toLowerCase() };
    		} else {
    			iCompareableValues = new String[] { iNumber.toLowerCase() };
    		}
    	}
    	
    	/**
    	 * The photo is fetched only on the first bind and then reused for later binds of this
    	 * item.
    	 */
    	private void initializeForPaint() {
    		if (! iInitializedForPaint) {
        		iContactPhoto = ContactsDataCache.getContactPhoto(BlockedCallsListActivity.this.getBaseContext(), iContactId, iNumber);
        		iInitializedForPaint = true;
    		}
    	}
    	
		public int getLayout() {
			return R.layout.blocked_calls_list_listitem;
		}
		
		/**
		 * The photo may be a Bitmap or a drawable resource id; any other value leaves the image
		 * view as it is. The name line falls back to the raw number when no contact name is known.
		 */
		private void initializeView(View view) {
			if (iContactPhoto instanceof Bitmap) {
				((ImageView) view.findViewById(R.id.contact_photo)).setImageBitmap((Bitmap) iContactPhoto);
			} else if (iContactPhoto instanceof Integer) {
	    		 ((ImageView) view.findViewById(R.id.contact_photo)).setImageResource((Integer) iContactPhoto);
			}
    		((TextView) view.findViewById(R.id.contact_name)).setText((iContactName == null) ? iNumber : iContactName);
			((TextView) view.findViewById(R.id.call_start_time)).setText(DateTimeUtilities.getStringTime(BlockedCallsListActivity.this.getBaseContext(), iStartTime, false));
		}
    	
    	/**
    	 * Order matters: the base class sets up the view, then the photo is loaded if needed, then
    	 * the fields are filled.
    	 */
    	public void initializeView(Context context,View view,int position) {
    		super.initializeView(context, view, position);
    		initializeForPaint();
    		initializeView(view);
    	}
		
	   	public boolean onLongClick(View view) {return onLongClick();}
	   	
	   	public void onClick(View view) {onClick();}
		
		/**
		 * Null means no filter is applied; the filter text is passed on only while filtering is
		 * active.
		 */
		protected String getFilter() {return iFiltering ? iFilterText : null;}
		
		protected String [] getCompareableValues() {return iCompareableValues;}
		
		public long getId() {return iId;}
    }
    
    /**
     * Reloads the list whenever the calls log updater reports a change; enable registers only that
     * one action.
     */
    private class BlockedCallsListActivityBroadcastReceiver extends EnhancedBroadcastReceiver {
    	
    	public BlockedCallsListActivityBroadcastReceiver(Context context) {super(context);}
    	
    	public void onReceive(Context context,Intent intent) {
    		final String action = intent.getAction();
        	LogUtilities.show(this,String.format("Received event '%s'",action));
        	if (CallsLogUpdaterService.ACTION_CALLS_LOG_UPDATED.equals(action)) loadBlockedCalls();
    	}
    	
    	public void enable() {enable(new String[] { CallsLogUpdaterService.ACTION_CALLS_LOG_UPDATED });}
    }
        
    private class BlockedCallsLoaderTask extends AsyncTask<Void,Void,Void> {
    	private List<EnhancedListItem> iItems = new ArrayList<EnhancedListItem>();
    	
    	protected void doInBackground() {
    		try {
    			final ApplicationDatabaseDriver application_database_driver = new ApplicationDatabaseDriver(BlockedCallsListActivity.this.getBaseContext());
    	    	final ApplicationDatabaseDriver.Database database = application_database_driver.open(false);
    	    	if (database != null) {
    	    		try {
    	    			// Rows are sorted by start time, newest first, so all calls of one day
    	    			// come next to each other. The grouping below depends on this, because it
    	    			// only compares each row with the last header it created.
    	    			final Cursor cursor = application_database_driver.Calls.get(database, String.format("%s DESC",ApplicationDatabaseDriver.CALL_START_TIME));
    	    			if (cursor != null) {
    	    				try {
        	    				IndexListItem last_index_list_item = null;
        	    				// If an exception happens partway through the cursor, the items
        	    				// built so far are kept and shown, and the cursor is still closed.
        	    				try {
    	    					cursor.moveToFirst();
    	    					while (! cursor.isAfterLast()) {
    	    						// A new header is created for the first row and whenever the
    	    						// day changes. For example, rows from the 5th, the 5th, then
    	    						// the 4th give header, call, call, header, call.
    	    						if ((last_index_list_item == null) || ! last_index_list_item.similar(cursor.getLong(ApplicationDatabaseDriver.CALL_START_TIME_ORDER))) {
    	    							last_index_list_item = new IndexListItem(getListViewAdapter(),cursor.getLong(ApplicationDatabaseDriver.CALL_START_TIME_ORDER));
    	    							iItems.add(last_index_list_item);
    	    						}
    	    						final BlockedCallListItem item = new BlockedCallListItem(getActivity(), getListViewAdapter(), 
    	    								cursor.getLong(ApplicationDatabaseDriver.CALL_ID_ORDER), cursor.getString(ApplicationDatabaseDriver.CALL_NUMBER_ORDER), cursor.getLong(ApplicationDatabaseDriver.CALL_START_TIME_ORDER));
    	    						last_index_list_item.addItem(item);
    	    						iItems.add(item);
    	    						cursor.moveToNext();
    	    					}
        	    				} catch (Exception e) {
        	    					LogUtilities.show(BlockedCallsLoaderTask.this, e);
        	    				}
    	    				} finally {
    	    					cursor.close();
    	    				}
    	    			}
    	    		} catch (Exception e) {
    	    			LogUtilities.show(BlockedCallsLoaderTask.this, e);
    	    		} finally {
    	    			database.close();
    	    		}
    	    	}
    		} catch (Exception e) {
    			LogUtilities.show(BlockedCallsLoaderTask.this, e);
    		}
    	}
    	
		protected Void doInBackground(Void... params) {
			final long start = System.currentTimeMillis();
			doInBackground();
			LogUtilities.show(this, String.format("Task ended in %d ms",System.currentTimeMillis() - start));
			return null;
		}
		
		private void onEnded() {
			BlockedCallsListActivity.this.onDataLoaderTaskEnded(this);
		}
		
		protected void onPostExecute(Void result) {
			// The list is updated only if the activity is still alive, but onEnded runs either way
			// so the loader is always marked finished.
			if (! isDestroyed()) {
				// Change notifications are turned off during the reload so the adapter refreshes
				// once, at notifyDataSetChanged.
				getListViewAdapter().setNotifyOnChange(false);
        		getListViewAdapter().reload(iItems);
	    		getListViewAdapter().setShowSections(iItems.size() > MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL);
	    		getListViewAdapter().notifyDataSetChanged();
	    		getListView().setFastScrollEnabled(iItems.size() > MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL);
	    		getListView().setFastScrollAlwaysVisible(iItems.size() > MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL);
 			}
			onEnded();
        }

		/**
		 * A cancelled load also clears the loader-running state; otherwise every later
		 * loadBlockedCalls would be skipped.
		 */
		protected void onCancelled(Void result) {onEnded();}
    }
}
