/*
 * Shows, adds, edits and deletes the entries of the call-blocking list (contacts, contact groups,
 * number patterns, hidden and unknown numbers) that are stored in the app database.
 * NumbersLoaderTask reads the rows through DatabaseCommon on a background thread, sorts them and
 * puts them under letter headers before handing them to the list adapter. Picker activities, the
 * context menu and edit dialogs feed DatabaseCommon, which writes the change, starts
 * BackupAppDataService and calls loadNumbers() again. Loading waits behind iNumbersNeedsToBeLoaded
 * while the fragment is hidden or another task runs, and the broadcast receiver, active only
 * between onResume() and onPause(), asks for a reload when other components change the data.
 */
package com.briravex.callsblocker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.briravex.callsblocker.ApplicationDatabaseDriver.Database;
import com.briravex.dialogs.ListSelectionDialog;
import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.SelecteableEnhancedListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BlockedCallsSettingsFragment extends MainActivityFragment implements View.OnClickListener {
	/**
	 * Preference key that is set to true when the user ticks the "do not show anymore" box, so
	 * later deletions skip the confirmation dialog.
	 */
	private static final String HIDE_NUMBERS_DELETION_CONFIRMATION_DIALOG_KEY = "hide-numbers-deletion-confirmation-dialog";
	
	/**
	 * Without pro features, canPickNumber() refuses a new entry once the list already holds this
	 * many entries of any kind.
	 */
	private static final int MAX_PHONE_NUMBERS_IN_FREE_VERSION = 3;
	/**
	 * Request codes let onActivityResult() tell which picker activity is returning a result.
	 */
	private static final int PICK_FROM_CONTACTS = 101;
    private static final int PICK_FROM_CALLSLOG = 102;
    private static final int PICK_FROM_CONTACT_GROUPS = 103;
    
    /**
     * Starts true so the first onResume() loads the list, and is set again whenever a load has to
     * be put off or its result was thrown away.
     */
    private boolean iNumbersNeedsToBeLoaded = true;
	/**
	 * Reloads the list on backup-restore and number-blocked broadcasts, and is registered only
	 * while the fragment is resumed.
	 */
	private EnhancedBroadcastReceiver iReceiver;
	private TextView iListTypeTextView;
	/**
	 * Holds every database read and write that this fragment makes, and each call opens and closes
	 * its own handle.
	 */
	private DatabaseCommon iDatabaseCommon;
	
	@Override
	public void onCreate(Bundle saved_instance_state) {
    	super.onCreate(saved_instance_state);
    	
    	iDatabaseCommon = new DatabaseCommon();
    	iReceiver = new BlockedCallsSettingsActivityBroadcastReceiver(getBaseContext());
    	
    	// The two layouts match the getLayout() values of IndexListItem (header rows) and
    	// NumberListItem (entry rows), the two item types this adapter holds.
    	setListViewAdapter(new EnhancedArrayAdapter(getBaseContext(), new int[]{ R.layout.simple_text_listitem,  R.layout.number_listitem }));
    	setTitle(R.string.blocked_calls_settings);
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // A load that was put off while the fragment was hidden runs here, and so does the first
	    // load, when the adapter is still empty.
	    if (getListViewAdapter().isEmpty() || iNumbersNeedsToBeLoaded) loadNumbers();
		iReceiver.enable();
	}
	
	@Override
    public void onPause() {
		// The receiver is disabled before the fragment pauses, so broadcasts that arrive while it
		// is hidden do not start loads.
		iReceiver.disable();
    	super.onPause();
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved_instance_state) {
		View layout = inflater.inflate(R.layout.blocked_calls_settings_fragment, container, false);
        setListView((ListView) layout.findViewById(R.id.list));
        // While the adapter has no visible items, the list view shows the no_numbers view in its
        // place.
        getListView().setEmptyView(layout.findViewById(R.id.no_numbers));
        
        layout.findViewById(R.id.add_phone_number).setOnClickListener(this);
        layout.findViewById(R.id.edit_list_type).setOnClickListener(this);
        layout.findViewById(R.id.list_type_info).setOnClickListener(this);
        
        iListTypeTextView = (TextView) layout.findViewById(R.id.list_type);
        // Must run after iListTypeTextView is assigned, because it writes the current list type
        // description into that view.
        setListSelectionType();
        
        return(layout);
	}
	
	@Override
    public synchronized void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.blocked_calls_settings_fragment, menu);
		// The delete action is shown only while a selection is in progress, and
		// deleteSelectedNumbers() acts on that selection.
		menu.findItem(R.id.delete).setVisible(isSelectionStarted());
		initializeSearchMenuItemsViews(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
    		case R.id.delete:
    			deleteSelectedNumbers();
    			break;
    		default:
    			super.onOptionsItemSelected(item);
    			break;
    	}
    	// Returns true even for items handed to the superclass, so every item counts as consumed.
    	return(true);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menu_info) {
    	// A hidden-number entry and an unknown-numbers entry can each appear only once, so the
    	// matching menu item is hidden once such an entry is found.
    	boolean add_hidden = true, add_unknown = true;
    	getActivity().getMenuInflater().inflate(R.menu.phone_number_types_menu, menu);
    	for (EnhancedListItem item : getListViewAdapter().getItems())
    		if (item instanceof NumberListItem) {
	    		if (((NumberListItem) item).refersToHiddenNumber()) {
	    			menu.findItem(R.id.hidden_number).setVisible(add_hidden = false);
	    		}
	    		if (((NumberListItem) item).refersToUnknownNumbers()) {
	    			menu.findItem(R.id.unknown_numbers).setVisible(add_unknown = false);
	    		}
	    		// Once both menu items are hidden, no other entry can change the menu, so the scan
	    		// stops early.
	    		if (!add_hidden && !add_unknown) break;
    		}
    	menu.setHeaderTitle(R.string.add_phone_numbers);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
    		case R.id.pick_from_contacts:
    			pickFromContact();
        		break;
    		case R.id.pick_from_callslog:
    			pickFromCallsLog();
    			break;
    		case R.id.pick_from_contact_groups:
    			pickFromContactGroups();
    			break;
    		case R.id.hidden_number:
    			pickHiddenNumber();
    			break;
    		case R.id.unknown_numbers:
    			pickUnknownNumbers();
    			break;
    		case R.id.pick_a_number:
    			pickNumber();
    			break;
    	}
    	return(true);
    }
    
	@Override
    public void onClick(View view) {
    	switch(view.getId()) {
    		case R.id.add_phone_number:
    			// The menu is attached only while it is shown from the add button, and the list is
    			// then unregistered so long presses on it do not open this menu.
    			registerForContextMenu(getListView());
    			getListView().showContextMenu();
    			unregisterForContextMenu(getListView());
    			break;
    		case R.id.edit_list_type:
    			editListType();
    			break;
    		case R.id.list_type_info:
    			showListTypeInfo();
    			break;
    		default:
    			super.onClick(view);
    			break;
    	}
    }
    
    private synchronized void deleteSelectedNumbers() {
    	// The selection is captured in a final local, so the confirmation callback deletes the
    	// items that were selected when delete was pressed.
    	final List<EnhancedListItem> selection = getListViewAdapter().getSelection();
    	if ((selection != null) && (!selection.isEmpty())) {
    		// If the user asked not to see the confirmation, the delete task starts right away,
    		// and the else branch below does exactly what Accept would do.
    		if (!ApplicationPreferences.getBoolean(HIDE_NUMBERS_DELETION_CONFIRMATION_DIALOG_KEY, false)) {
	    		ShowMessageDialog dialog = new ShowMessageDialog(getActivity(), getResources().getQuantityString(R.plurals.selected_numbers_will_be_removed_from_the_list_confirmation, selection.size(), selection.size()), false);
		    	dialog.setTitle(R.string.warning);
	    		dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new OnClickListener() { public void onClick(DialogInterface dialog, int which) {
	    			// The preference is written only when the user accepts, so cancelling with the
	    			// box ticked keeps the confirmation for next time.
	    			if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(HIDE_NUMBERS_DELETION_CONFIRMATION_DIALOG_KEY, true);
	    			onBulkTaskStarted(new DeleteNumbersTask(selection));
	    		} });
	    		dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (OnClickListener) null);
	    		dialog.show();
    		} else onBulkTaskStarted(new DeleteNumbersTask(selection));
    	}
    }
    
    /**
     * Each picker method runs the same canPickNumber() check, and a picked result comes back
     * through onActivityResult() with the matching request code.
     */
    private void pickFromContact() {
        if (canPickNumber()) startActivityForResult(new Intent(getActivity(), ContactSelectionActivity.class), PICK_FROM_CONTACTS);
        else Main.showPremiumFeatureDialog(getActivity(), getString(R.string.free_version_supports_a_limited_number_of_phone_numbers, MAX_PHONE_NUMBERS_IN_FREE_VERSION));
    }
    
    private void pickFromCallsLog() {
        if (canPickNumber()) startActivityForResult(new Intent(getActivity(), CallLogSelectionActivity.class), PICK_FROM_CALLSLOG);
        else Main.showPremiumFeatureDialog(getActivity(), getString(R.string.free_version_supports_a_limited_number_of_phone_numbers, MAX_PHONE_NUMBERS_IN_FREE_VERSION));
    }
    
    private void pickFromContactGroups() {
        if (canPickNumber()) startActivityForResult(new Intent(getActivity(), ContactGroupSelectionActivity.class), PICK_FROM_CONTACT_GROUPS);
        else Main.showPremiumFeatureDialog(getActivity(), getString(R.string.free_version_supports_a_limited_number_of_phone_numbers, MAX_PHONE_NUMBERS_IN_FREE_VERSION));
    }

    /**
     * The hidden-number entry is stored with a null value, because its type alone identifies it,
     * and the unknown-numbers entry below is stored the same way.
     */
    private void pickHiddenNumber() {
        // 21: hidden number
        if (canPickNumber()) iDatabaseCommon.add(null, ApplicationDatabaseDriver.NUMBER_TYPE_IS_HIDDEN_NUMBER);
        else Main.showPremiumFeatureDialog(getActivity(), getString(R.string.free_version_supports_a_limited_number_of_phone_numbers, MAX_PHONE_NUMBERS_IN_FREE_VERSION));
    }
    
    private void pickUnknownNumbers() {
        // 22: unknown numbers
        if (canPickNumber()) iDatabaseCommon.add(null, ApplicationDatabaseDriver.NUMBER_TYPE_IS_UNKNOWN_NUMBER);
        else Main.showPremiumFeatureDialog(getActivity(), getString(R.string.free_version_supports_a_limited_number_of_phone_numbers, MAX_PHONE_NUMBERS_IN_FREE_VERSION));
    }

    /**
     * A number typed by hand is saved only when the dialog's Accept button is pressed, and the
     * dialog gives both the text and the chosen match type.
     */
    private void pickNumber() {
        if (canPickNumber()) {
    	    EditNumberDialog dialog = new EditNumberDialog(getActivity());
    		dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new OnClickListener() { public void onClick(DialogInterface dialog, int which) {
    			// DatabaseCommon.add() shows a toast if an entry with this value and type already
    			// exists and otherwise writes it and reloads the list.
    			iDatabaseCommon.add(((EditNumberDialog) dialog).getText(), ((EditNumberDialog) dialog).getNumberType());
    		} });
    		dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (OnClickListener) null);
    		dialog.show();
        } else Main.showPremiumFeatureDialog(getActivity(), getString(R.string.free_version_supports_a_limited_number_of_phone_numbers, MAX_PHONE_NUMBERS_IN_FREE_VERSION));
    }
    
    /**
     * Counts NumberListItem rows only, skipping index headers, and gives up as soon as the count
     * reaches the cap. With two entries the loop ends at 2 and returns true, so a third may be
     * added. With three entries it returns false on the third.
     */
    private synchronized boolean canPickNumber() {
    	if (Main.getInstance().canUseProFeatures()) return(true);
    	int phone_numbers = 0;
    	for(EnhancedListItem item : getListViewAdapter().getItems())
    		if (item instanceof NumberListItem)
    			if (++phone_numbers == MAX_PHONE_NUMBERS_IN_FREE_VERSION)
    				return(false);
    	return(true);
	}

	/**
	 * LIST_TYPE_VALUES and LIST_TYPE_DESCRIPTIONS are used as parallel arrays, so the stored
	 * value's index picks its description. If no value matches, the text view is left as it was.
	 */
	private void setListSelectionType() {
    	String list_type = ApplicationPreferences.getString(ApplicationPreferences.LIST_TYPE_KEY, ApplicationPreferences.LIST_TYPE_DEFAULT);
    	for(int i=0;i<ApplicationPreferences.LIST_TYPE_VALUES.length;i++)
    		if (ApplicationPreferences.LIST_TYPE_VALUES[i].equals(list_type)) {
    			iListTypeTextView.setText(ApplicationPreferences.LIST_TYPE_DESCRIPTIONS[i]);
    			break;
    		}
    }

    private void editListType() {
    	// The dialog opens on the stored list type. On Accept the chosen value is saved and the
    	// label is refreshed through setListSelectionType().
    	ListSelectionDialog dialog = new ListSelectionDialog(getActivity(), getString(R.string.list_type), ApplicationPreferences.LIST_TYPE_DESCRIPTIONS, ApplicationPreferences.LIST_TYPE_VALUES, ApplicationPreferences.getString(ApplicationPreferences.LIST_TYPE_KEY, ApplicationPreferences.LIST_TYPE_DEFAULT));
		dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new OnClickListener() { public void onClick(DialogInterface dialog, int which) {
			ApplicationPreferences.putString(ApplicationPreferences.LIST_TYPE_KEY, ((ListSelectionDialog) dialog).getSelected());
			setListSelectionType();
		} });
		dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (OnClickListener) null);
		dialog.show();
    }
    
    /**
     * Looks up the stored list type the same way and shows the explanation at that index. If no
     * value matches, no dialog is shown.
     */
    private void showListTypeInfo() {
    	String list_type = ApplicationPreferences.getString(ApplicationPreferences.LIST_TYPE_KEY, ApplicationPreferences.LIST_TYPE_DEFAULT);
		for(int i=0;i<ApplicationPreferences.LIST_TYPE_VALUES.length;i++)
			if (ApplicationPreferences.LIST_TYPE_VALUES[i].equals(list_type)) {
				ShowMessageDialog dialog = new ShowMessageDialog(getActivity(), ApplicationPreferences.LIST_TYPE_INFORMATIONS[i]);
				dialog.setTitle(R.string.information);
				dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), (OnClickListener) null);
				dialog.show();
				break;
			}
    }
    
    /**
     * The load is put off while a bulk task or another loader is running, or while the fragment is
     * not visible. The flag is then set so that onResume() or a later call runs the load.
     */
    private synchronized void loadNumbers() {
    	if (areBulkTasksRunning() || (!isReallyVisible()) || isDataLoaderTaskRunning()) iNumbersNeedsToBeLoaded = true;
    	else { iNumbersNeedsToBeLoaded = false; onDataLoaderTaskStarted(new NumbersLoaderTask()); }
    }
    
    @Override
    public void onActivityResult(int request_code, int result_code, Intent data) {
       	// Main's handler gets the result first, and only results it does not handle are treated as
       	// picker results here.
       	if (!Main.getInstance().onActivityResult(request_code, result_code, data)) {
	    	if (result_code == getActivity().RESULT_OK) {
	    		if (request_code == PICK_FROM_CONTACTS) {
		    		// For a picked contact the immutable id is used when present, and the
		    		// contact's name is saved with it so the row has a label even if the contact
		    		// cannot be found later.
		    		if (data.hasExtra(ContactSelectionActivity.EXTRA_SELECTED_CONTACT_IMMUTABLE_ID)) iDatabaseCommon.add(data.getStringExtra(ContactSelectionActivity.EXTRA_SELECTED_CONTACT_IMMUTABLE_ID), ApplicationDatabaseDriver.NUMBER_TYPE_IS_CONTACT_REFERENCE_BY_IMMUTABLE_ID, data.getStringExtra(ContactSelectionActivity.EXTRA_SELECTED_CONTACT_NAME));
		    		else {
				    	long contact_id = data.getLongExtra(ContactSelectionActivity.EXTRA_SELECTED_CONTACT_LOCAL_ID, -1);
				    	// The local id defaults to -1 when the extra is missing, so a negative
				    	// value means no usable id and nothing is added.
				    	if (contact_id >= 0) iDatabaseCommon.add(Long.toString(contact_id), ApplicationDatabaseDriver.NUMBER_TYPE_IS_CONTACT_REFERENCE_BY_LOCAL_ID, data.getStringExtra(ContactSelectionActivity.EXTRA_SELECTED_CONTACT_NAME));
		    		}
	    		} else if (request_code == PICK_FROM_CALLSLOG) {
		    		// A call-log pick is tried in order as immutable contact id, then local
		    		// contact id, then raw phone number.
		    		if (data.hasExtra(CallLogSelectionActivity.EXTRA_SELECTED_CONTACT_IMMUTABLE_ID)) iDatabaseCommon.add(data.getStringExtra(CallLogSelectionActivity.EXTRA_SELECTED_CONTACT_IMMUTABLE_ID), ApplicationDatabaseDriver.NUMBER_TYPE_IS_CONTACT_REFERENCE_BY_IMMUTABLE_ID);
		    		else {
				    	long contact_id = data.getLongExtra(CallLogSelectionActivity.EXTRA_SELECTED_CONTACT_LOCAL_ID, -1);
				    	if (contact_id >= 0) iDatabaseCommon.add(Long.toString(contact_id), ApplicationDatabaseDriver.NUMBER_TYPE_IS_CONTACT_REFERENCE_BY_LOCAL_ID, data.getStringExtra(CallLogSelectionActivity.EXTRA_SELECTED_CONTACT_NAME));
				    	else {
				    		// A call-log entry with no number (null or empty) is saved as the
				    		// hidden-number entry rather than as an exact match on an empty
				    		// string.
				    		String number = data.getStringExtra(CallLogSelectionActivity.EXTRA_SELECTED_PHONE_NUMBER);
				    		// Exact match for a known number, hidden number otherwise
				    		iDatabaseCommon.add(number, ((number != null) && (!number.isEmpty()))?ApplicationDatabaseDriver.NUMBER_TYPE_IS_PHONE_NUMBER_EXACT:ApplicationDatabaseDriver.NUMBER_TYPE_IS_HIDDEN_NUMBER);
				    	}
		    		}
	    		} else if (request_code == PICK_FROM_CONTACT_GROUPS) {
	    			// The group is stored by its name alone, with the group-name type.
	    			iDatabaseCommon.add(data.getStringExtra(ContactGroupSelectionActivity.EXTRA_SELECTED_GROUP_NAME), ApplicationDatabaseDriver.NUMBER_TYPE_IS_GROUP_NAME);
	    		}
	    	}
    	}
    }
    
    /**
     * Every method here catches and logs its own exceptions, so callers learn of a failure only
     * through a toast, a null result or an unchanged list.
     */
    private class DatabaseCommon {
    	/**
    	 * Runs in order: a duplicate check on value and type, then the insert, where a negative
    	 * row id counts as failure, then on success a backup run and a list reload.
    	 */
    	private void add(String number, int number_type, String contact_name) {
    		try {
				ApplicationDatabaseDriver adb_driver = new ApplicationDatabaseDriver(getBaseContext());
				Database adb = adb_driver.open(true);
				if (adb != null) {
					try {
						// The duplicate check uses the same value and type that are about to be
						// written, so adding one contact twice shows the already-in-database
						// toast.
						if (adb_driver.Numbers.exists(adb, number, number_type))
							Toast.makeText(getBaseContext(), R.string.already_in_database, Toast.LENGTH_LONG).show();
			    		else if (adb_driver.Numbers.add(adb, number, number_type, contact_name) < 0)
			    			Toast.makeText(getBaseContext(), R.string.error_updating_database, Toast.LENGTH_LONG).show();
			    		else { BackupAppDataService.run(getBaseContext()); loadNumbers(); }
					} catch (Exception e) { LogUtilities.show(this, e); } finally { adb.close(); }
				}
    		} catch (Exception e) { LogUtilities.show(this, e); }
    	}

    	/**
    	 * Used for entries with no contact name: patterns, groups, hidden and unknown numbers.
    	 */
    	public void add(String number, int type) {
    		add(number, type, null);
    	}
    	
    	/**
    	 * Works like add() but rewrites row id in place. The duplicate check is on the new value
    	 * and type, so an update that matches another existing entry is refused.
    	 */
    	private void update(long id, String number, int number_type, String contact_name) {
    		try {
				ApplicationDatabaseDriver adb_driver = new ApplicationDatabaseDriver(getBaseContext());
				Database adb = adb_driver.open(true);
				if (adb != null) {
					try {
						if (adb_driver.Numbers.exists(adb, number, number_type))
							Toast.makeText(getBaseContext(), R.string.already_in_database, Toast.LENGTH_LONG).show();
			    		else if (!adb_driver.Numbers.update(adb, id, number, number_type, contact_name))
			    			Toast.makeText(getBaseContext(), R.string.error_updating_database, Toast.LENGTH_LONG).show();
			    		else { BackupAppDataService.run(getBaseContext()); loadNumbers(); }
					} catch (Exception e) { LogUtilities.show(this, e); } finally { adb.close(); }
				}
    		} catch (Exception e) { LogUtilities.show(this, e); }
    	}
    	
    	public void update(long id, String number, int type) {
    		update(id, number, type, null);
    	}
    	
		/**
		 * Called from DeleteNumbersTask on a background thread. It does not reload the list,
		 * because the task calls loadNumbers() in onPostExecute().
		 */
		public void remove(List<NumberListItem> numbers) {
			try {
				ApplicationDatabaseDriver adb_driver = new ApplicationDatabaseDriver(getBaseContext());
				Database adb = adb_driver.open(true);
				if (adb != null) {
					try {
						// Each row is removed by its database id, and the backup runs once after
						// the whole loop rather than per row.
						for(NumberListItem item : numbers) adb_driver.Numbers.remove(adb, item.getId());
						BackupAppDataService.run(getBaseContext());
					} catch(Exception e) { LogUtilities.show(this, e); } finally { adb.close(); }
				}
			} catch (Exception e) { LogUtilities.show(this, e); }
		}

		/**
		 * Opens the database with open(false), unlike the writers, and builds one NumberListItem
		 * per row. Each item resolves its contact data in its constructor, so this work happens on
		 * the loader's background thread.
		 */
		public List<NumberListItem> get() {
    		try {
				ApplicationDatabaseDriver adb_driver = new ApplicationDatabaseDriver(getBaseContext());
				Database adb = adb_driver.open(false);
				if (adb != null) {
					try {
						Cursor numbers = adb_driver.Numbers.get(adb);
						if (numbers != null) {
							try {
								List<NumberListItem> list = new ArrayList<NumberListItem>();
								// On an empty cursor, moveToFirst() leaves it after the last row,
								// so the loop does not run and an empty list is returned.
								for(numbers.moveToFirst();!numbers.isAfterLast();numbers.moveToNext())
									list.add(new NumberListItem(getActivity(), getListViewAdapter(), numbers.getLong(ApplicationDatabaseDriver.NUMBER_ID_ORDER), numbers.getString(ApplicationDatabaseDriver.NUMBER_VALUE_ORDER), numbers.getInt(ApplicationDatabaseDriver.NUMBER_TYPE_ORDER), numbers.getString(ApplicationDatabaseDriver.NUMBER_CONTACT_NAME_ORDER)));
								return(list);
							} catch(Exception e) { LogUtilities.show(this, e); } finally { numbers.close(); }
						}
					} catch(Exception e) { LogUtilities.show(this, e); } finally { adb.close(); }
				}
			} catch(Exception e) { LogUtilities.show(this, e); }
    		// Null is returned when the database or the cursor could not be opened or reading
    		// failed, and the loader then leaves its item list empty.
    		return(null);
		}
    }
    
    /**
     * Lets changes made outside this screen, a restored backup or a newly blocked number, show up
     * while the screen is open.
     */
    private class BlockedCallsSettingsActivityBroadcastReceiver extends EnhancedBroadcastReceiver {

		public BlockedCallsSettingsActivityBroadcastReceiver(Context context) {
			super(context);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtilities.show(this, String.format("Received event '%s'", action));
			// Other actions are only logged, and loadNumbers() still puts the load off if a task
			// is running.
			if (BackupAppDataAsyncTask.ACTION_BACKUP_RESTORED.equals(action) || LastIncomingCallManagementService.ACTION_ON_NUMBER_BLOCKED.equals(action)) loadNumbers();
		}

		@Override
		public void enable() {
			// Registers for exactly the two actions that onReceive() acts on.
			super.enable(new String[]{ BackupAppDataAsyncTask.ACTION_BACKUP_RESTORED, LastIncomingCallManagementService.ACTION_ON_NUMBER_BLOCKED });
		}
    	
    }
    
    /**
     * Deletes the given selection on a background thread while a progress dialog is shown, and is
     * started as a bulk task so loads wait until it ends.
     */
    private class DeleteNumbersTask extends AsyncTask<Void, Void, Void> {
    	private final List<EnhancedListItem> iItems;
    	
    	DeleteNumbersTask(List<EnhancedListItem> items) {
    		iItems = items;
    	}
    	
    	@Override
		protected void onPreExecute() {
			ProgressDialogViewer.show(getActivity(), R.string.working);
		}
    	
    	@Override
		protected void onPostExecute(Void result) {
			ProgressDialogViewer.hide(getActivity());
			// The bulk task is reported ended before loadNumbers() runs, because loadNumbers()
			// puts the load off while areBulkTasksRunning() is true.
			onBulkTaskEnded(this);
			loadNumbers();
		}
		
		/**
		 * Only NumberListItem rows carry database ids, so other items in the selection are
		 * dropped, and if nothing is left the database is not opened.
		 */
		private void doInBackground() {
		    List<NumberListItem> numbers = new ArrayList<NumberListItem>();
		    for(EnhancedListItem item : iItems)
				if (item instanceof NumberListItem)
					numbers.add((NumberListItem) item);
		    if (!numbers.isEmpty())
		    	iDatabaseCommon.remove(numbers);
		}

		@Override
		protected Void doInBackground(Void... params) {
		    long _time = java.lang.System.currentTimeMillis();
		    doInBackground();
		    LogUtilities.show(this, String.format("Task executed in %d ms", java.lang.System.currentTimeMillis() - _time));
			return(null);
		}
    }
    
    /**
     * Builds the full adapter content off the UI thread in iItems, and the adapter only receives
     * it in onPostExecute().
     */
    private class NumbersLoaderTask extends AsyncTask<Void, Void, Void> {
    	private final List<EnhancedListItem> iItems;
    	
		protected NumbersLoaderTask() {
			iItems = new ArrayList<EnhancedListItem>();
		}
		
		/**
		 * Sorted entries are put under headers, and a new header starts whenever similar() fails.
		 * For example, "Bob", "ana" and "Alex" sort to Alex, ana, Bob and produce A, Alex, ana, B,
		 * Bob. Entries with a null label sort first and go under '#'.
		 */
		protected void doInBackground() {
			List<NumberListItem> items = iDatabaseCommon.get();
			if (items != null) {
				Collections.sort(items, new NumbersComparator());
				IndexListItem index_item = null;
				for(NumberListItem item : items) {
					// The header also keeps its own entries so that its isVisible() can follow
					// them while a filter is applied.
					if ((index_item == null) || (!index_item.similar(item))) iItems.add(index_item = new IndexListItem(getListViewAdapter(), item.toString()));
					index_item.addItem(item);
					iItems.add(item);
				}
			}
		}
		
		/**
		 * Reports the loader as finished whether it completed or was cancelled, so
		 * isDataLoaderTaskRunning() does not block later loads.
		 */
		private void onEnded() {
			onDataLoaderTaskEnded(this);
		}

		@Override
		protected Void doInBackground(Void... params) {
			Long _time = java.lang.System.currentTimeMillis();
			doInBackground();
			LogUtilities.show(this, String.format("Task executed in %d ms", java.lang.System.currentTimeMillis() - _time));
			return(null);
		}
	
    	@Override
		protected void onPostExecute(Void result) {
			// Results reach the adapter only while the fragment is visible. Otherwise the flag is
			// set, so onResume() loads the numbers again.
			if (isReallyVisible()) {
				getListViewAdapter().reload(iItems);
				invalidateOptionsMenu();
			} else iNumbersNeedsToBeLoaded = true;
			// Runs in both branches, after any adapter update.
			onEnded();
		}
		
		@Override
		protected void onCancelled() {
			onEnded();
		}
    	
    	/**
    	 * Sorts by toString() ignoring case, with null labels (hidden and unknown entries) first.
    	 * For example, "bob" and "Ana" sort to Ana, bob.
    	 */
    	private class NumbersComparator implements Comparator<NumberListItem> {
			@Override
			public int compare(NumberListItem lhs, NumberListItem rhs) {
				String lhs_value = lhs.toString(), rhs_value = rhs.toString();
				if (lhs_value == null) return(rhs_value == null)?0:-1;
				if (rhs_value == null) return(1);
				return(lhs_value.compareToIgnoreCase(rhs_value));
			}
		}
    }
    
    // Number types: 1 contact (immutable id), 2 contact id, 3 contacts group, 11 exact match,
    // 12 starting by, 13 ending by, 14 partial match, 21 hidden number, 22 unknown numbers
    private class NumberListItem extends SelecteableEnhancedListItem {
    	/**
    	 * Database row id, used by update and remove.
    	 */
    	private final long iId;
    	private final String iNumber;
    	private final int iNumberType;
    	private String iContactName;
    	private long iContactId;
    	/**
    	 * The contact's phone numbers, filled only for contact entries whose contact id resolved
    	 * to a value of 0 or more.
    	 */
    	private List<String> iPhoneNumbers;
    	/**
    	 * Holds either a Bitmap from the contacts cache or an Integer drawable resource id, and
    	 * initializeView(View) checks which one it is.
    	 */
    	private Object iContactPhoto;
    	private String iContactOtherData;
    	/**
    	 * Makes the contact photo and detail text be loaded only once, the first time the row is
    	 * drawn.
    	 */
    	private boolean iInitializedForPaint = false;
    	/**
    	 * Lowercased strings that the superclass filter matches against, or null for hidden and
    	 * unknown entries.
    	 */
    	private String[] iCompareableValues;
    	
		/**
		 * Contact data is resolved here, so building an item does cache lookups, and items are
		 * built on the loader thread.
		 */
		protected NumberListItem(Activity activity, EnhancedArrayAdapter adapter, long id, String number, int number_type, String contact_name) {
			super(activity, adapter);
			iId = id;
			iNumber = number;
			iNumberType = number_type;
			iContactName = contact_name;
			initializeForComparisons();
		}
		
		/**
		 * For a contact entry, the stored value is turned into a contact id (by immutable-id
		 * lookup or by parsing the local id). The current contact name then replaces the saved
		 * one. A contact "Ana" with numbers "+111" and "222" gives {"ana", "+111", "222"}. Group
		 * and pattern entries match on their lowercased value.
		 */
		private void initializeForComparisons() {
			if ((iNumberType == ApplicationDatabaseDriver.NUMBER_TYPE_IS_CONTACT_REFERENCE_BY_IMMUTABLE_ID) || (iNumberType == ApplicationDatabaseDriver.NUMBER_TYPE_IS_CONTACT_REFERENCE_BY_LOCAL_ID)) {
				// A negative id means the contact could not be resolved, and then only the saved
				// name is used for matching and painting.
				iContactId = (iNumberType == ApplicationDatabaseDriver.NUMBER_TYPE_IS_CONTACT_REFERENCE_BY_IMMUTABLE_ID)?ContactsDataCache.getContactIdentifierByImmutableId(getBaseContext(), iNumber):Long.parseLong(iNumber);
				if (iContactId >= 0) {
					String name = ContactsDataCache.getContactName(getBaseContext(), iContactId);
					if (name != null) iContactName = name;
					iPhoneNumbers = ContactsDataCache.getContactPhoneNumbers(getBaseContext(), iContactId);
					// With no phone numbers, the array holds the name alone. Otherwise the name
					// comes first and the numbers follow, so the array is one longer than the
					// number list.
					if ((iPhoneNumbers == null) || (iPhoneNumbers.isEmpty())) iCompareableValues = new String[]{ iContactName.toLowerCase() };
					else {
						iCompareableValues = new String[iPhoneNumbers.size()+1];
						iCompareableValues[0] = iContactName.toLowerCase();
						for(int i=0,j=iPhoneNumbers.size();i<j;i++)
							iCompareableValues[i+1] = iPhoneNumbers.get(i).toLowerCase();
					}
				} else iCompareableValues = new String[]{ iContactName.toLowerCase() };
			} else if ((iNumberType == ApplicationDatabaseDriver.NUMBER_TYPE_IS_HIDDEN_NUMBER) || (iNumberType == ApplicationDatabaseDriver.NUMBER_TYPE_IS_UNKNOWN_NUMBER)) iCompareableValues = null;
			else iCompareableValues = new String[]{ iNumber.toLowerCase() };
		}
		
		/**
		 * Only contact entries need this lazy step. Other types are drawn from fixed resources and
		 * their stored value.
		 */
		private void initializeForPaint() {
			if ((!iInitializedForPaint) && ((iNumberType == ApplicationDatabaseDriver.NUMBER_TYPE_IS_CONTACT_REFERENCE_BY_IMMUTABLE_ID) || (iNumberType == ApplicationDatabaseDriver.NUMBER_TYPE_IS_CONTACT_REFERENCE_BY_LOCAL_ID))) {
				if (iContactId >= 0) {
					iContactPhoto = ContactsDataCache.getContactPhoto(getBaseContext(), iContactId);
					// Starts with the "no phone numbers" text, which the loop below replaces when
					// there are numbers.
					iContactOtherData = ((iPhoneNumbers != null) && (!iPhoneNumbers.isEmpty()))?null:getString(R.string.no_phone_numbers_defined);
					if ((iPhoneNumbers != null) && (!iPhoneNumbers.isEmpty())) {
						StringBuilder sb = new StringBuilder();
						for(String phone_number : iPhoneNumbers) {
							if (sb.length() > 0) sb.append("\n");
							String label = ContactsDataCache.getPhoneNumberLabel(getBaseContext(), phone_number);
							// Numbers with a non-empty label are shown through a format string
							// that combines label and number. The numbers are joined with
							// newlines, one per line.
							if ((label != null) && (!label.isEmpty())) phone_number = getString(R.string.phone_type_and_phone_number, label, phone_number);
							sb.append(phone_number);
						}
						iContactOtherData = sb.toString();
					}
				} else {
					// An unresolved contact gets a resource id rather than a Bitmap, which the
					// Integer branch in initializeView(View) expects.
					iContactPhoto = R.drawable.ic_contact_not_found;
					iContactOtherData = getString(R.string.contact_not_found);
				}
				iInitializedForPaint = true;
			}
		}
		
		/**
		 * Fills the three views of number_listitem according to the entry type, and relies on
		 * initializeForPaint() having run for contact entries.
		 */
		private void initializeView(View view) {
			if ((iNumberType == ApplicationDatabaseDriver.NUMBER_TYPE_IS_CONTACT_REFERENCE_BY_IMMUTABLE_ID) || (iNumberType == ApplicationDatabaseDriver.NUMBER_TYPE_IS_CONTACT_REFERENCE_BY_LOCAL_ID)) {
	    		((TextView) view.findViewById(R.id.contact_name)).setText(iContactName);
	    		((TextView) view.findViewById(R.id.other_data)).setText(iContactOtherData);
				// iContactPhoto is a Bitmap for a found contact's photo and otherwise an Integer
				// resource id.
				if (iContactPhoto instanceof Bitmap) ((ImageView) view.findViewById(R.id.contact_photo)).setImageBitmap((Bitmap) iContactPhoto);
				else ((ImageView) view.findViewById(R.id.contact_photo)).setImageResource((Integer) iContactPhoto);
	    	} else if (iNumberType == ApplicationDatabaseDriver.NUMBER_TYPE_IS_GROUP_NAME) {
				((TextView) view.findViewById(R.id.contact_name)).setText(iNumber);
				((TextView) view.findViewById(R.id.other_data)).setText(R.string.is_a_contacts_group);
				((ImageView) view.findViewById(R.id.contact_photo)).setImageResource(R.drawable.ic_group);
			} else if (iNumberType == ApplicationDatabaseDriver.NUMBER_TYPE_IS_HIDDEN_NUMBER) {
				((TextView) view.findViewById(R.id.contact_name)).setText(R.string.hidden_number);
				((TextView) view.findViewById(R.id.other_data)).setText(R.string.hidden_numbers_explanation);
				((ImageView) view.findViewById(R.id.contact_photo)).setImageResource(R.drawable.ic_contact_unknown);
			} else if (iNumberType == ApplicationDatabaseDriver.NUMBER_TYPE_IS_UNKNOWN_NUMBER) {
				((TextView) view.findViewById(R.id.contact_name)).setText(R.string.unknown_numbers);
				((TextView) view.findViewById(R.id.other_data)).setText(R.string.unknown_numbers_explanation);
				((ImageView) view.findViewById(R.id.contact_photo)).setImageResource(R.drawable.ic_contact_unknown);
			} else {
				((TextView) view.findViewById(R.id.contact_name)).setText(iNumber);
				// Within the pattern types, anything other than exact or partial is labelled as
				// "starting by" when it is the START type and as "ending by" for all others.
				if (iNumberType == ApplicationDatabaseDriver.NUMBER_TYPE_IS_PHONE_NUMBER_EXACT) ((TextView) view.findViewById(R.id.other_data)).setText(R.string.number_exact_match);
				else if (iNumberType == ApplicationDatabaseDriver.NUMBER_TYPE_IS_PHONE_NUMBER_PARTIAL) ((TextView) view.findViewById(R.id.other_data)).setText(R.string.number_partial_match);
				else ((TextView) view.findViewById(R.id.other_data)).setText((iNumberType == ApplicationDatabaseDriver.NUMBER_TYPE_IS_PHONE_NUMBER_START)?R.string.any_number_starting_by:R.string.any_number_ending_by);
				((ImageView) view.findViewById(R.id.contact_photo)).setImageResource(R.drawable.ic_number);
			}
		}
		
		/**
		 * The superclass sets up the row first, then contact data is loaded if needed, and then
		 * the views are filled.
		 */
		@Override
		public void initializeView(Context context, View view, int position) {
			super.initializeView(context, view, position);
			initializeForPaint();
	    	initializeView(view);
		}
		
		@Override
		public int getLayout() {
			return(R.layout.number_listitem);
		}
		
		@Override
		public boolean onLongClick(View view) {
			return(onLongClick());
		}
		
		/**
		 * When the superclass onClick() returns false, a tap on one of the four pattern types
		 * opens the edit dialog with its type and number filled in. Contact, group, hidden and
		 * unknown entries are not edited here.
		 */
		@Override
		public void onClick(View view) {
			if (!onClick()) {
				if (	(iNumberType == ApplicationDatabaseDriver.NUMBER_TYPE_IS_PHONE_NUMBER_EXACT) || (iNumberType == ApplicationDatabaseDriver.NUMBER_TYPE_IS_PHONE_NUMBER_PARTIAL) ||
						(iNumberType == ApplicationDatabaseDriver.NUMBER_TYPE_IS_PHONE_NUMBER_START) || (iNumberType == ApplicationDatabaseDriver.NUMBER_TYPE_IS_PHONE_NUMBER_END)) {
					EditNumberDialog dialog = new EditNumberDialog(getActivity(), iNumberType, iNumber);
					dialog.setButton(Dialog.BUTTON_POSITIVE, BlockedCallsSettingsFragment.this.getString(R.string.accept_button), new OnClickListener() { public void onClick(DialogInterface dialog, int which) {
						int old_value_type = iNumberType, new_value_type = ((EditNumberDialog) dialog).getNumberType();
						String old_value = iNumber, new_value = ((EditNumberDialog) dialog).getText();
						// The database is updated only if the type or text changed, because an
						// unchanged value would fail the duplicate check in update().
						if ((new_value_type != old_value_type) || (!new_value.equals(old_value)))
							iDatabaseCommon.update(iId, new_value, new_value_type);
	    			} });
		    		dialog.setButton(Dialog.BUTTON_NEGATIVE, BlockedCallsSettingsFragment.this.getString(R.string.cancel_button), (OnClickListener) null);
		    		dialog.show();
				}
			}
		}
		
		/**
		 * Returns the superclass filter text only while filtering is active, and null otherwise.
		 */
		@Override
		protected String getFilter() {
			return(!iFiltering?null:iFilterText);
		}
		
		@Override
		protected String[] getCompareableValues() {
			return(iCompareableValues);
		}
		
		public boolean refersToHiddenNumber() {
			return(iNumberType == ApplicationDatabaseDriver.NUMBER_TYPE_IS_HIDDEN_NUMBER);
		}
		
		public boolean refersToUnknownNumbers() {
			return(iNumberType == ApplicationDatabaseDriver.NUMBER_TYPE_IS_UNKNOWN_NUMBER);
		}
		
		/**
		 * Gives the label used for sorting and for header letters, and returns null for hidden and
		 * unknown entries, which sort first under '#'.
		 */
		@Override
		public String toString() {
			switch(iNumberType) {
				case ApplicationDatabaseDriver.NUMBER_TYPE_IS_CONTACT_REFERENCE_BY_IMMUTABLE_ID:
				case ApplicationDatabaseDriver.NUMBER_TYPE_IS_CONTACT_REFERENCE_BY_LOCAL_ID:
					return(iContactName);
				case ApplicationDatabaseDriver.NUMBER_TYPE_IS_GROUP_NAME:
				case ApplicationDatabaseDriver.NUMBER_TYPE_IS_PHONE_NUMBER_EXACT:
				case ApplicationDatabaseDriver.NUMBER_TYPE_IS_PHONE_NUMBER_PARTIAL:
				case ApplicationDatabaseDriver.NUMBER_TYPE_IS_PHONE_NUMBER_START:
				case ApplicationDatabaseDriver.NUMBER_TYPE_IS_PHONE_NUMBER_END:
					return(iNumber);
				default:
					return(null);
			}
		}
		
		public long getId() {
			return(iId);
		}
    }
    
    /**
     * A non-clickable header row that shows one letter, or the non-alphabetic label, above the
     * entries grouped under it.
     */
    private class IndexListItem extends EnhancedListItem {
    	private final Character iLetter;
    	private List<NumberListItem> iItems;
    	
    	protected IndexListItem(EnhancedArrayAdapter adapter, String text) {
    		super(adapter);
    		// An empty or null label and any non-letter first character all give the '#' header,
    		// and letters are stored in upper case.
    		Character c = (text == null) || (text.isEmpty())?'#':(text.charAt(0));
    		iLetter = Character.isLetter(c)?Character.toUpperCase(c):'#';
    		iItems = new ArrayList<NumberListItem>();
    	}
    	
		@Override
		public int getLayout() {
			return(R.layout.simple_text_listitem);
		}
    	
		@Override
		public void initializeView(Context context, View view, int position) {
			((TextView) view.findViewById(R.id.text)).setText(toString());
		}
		
		@Override
		public boolean isVisible() {
			// Without a filter, a header is shown if it has entries. With a filter, it is shown
			// only while at least one of its entries is visible.
			if (!iFiltering) return(!iItems.isEmpty());
			else {
				for(NumberListItem item : iItems)
					if (item.isVisible()) return(true);
				return(false);
			}
		}

		@Override
		public boolean isEnabled() {
			// Headers cannot be clicked or selected.
			return(false);
		}
		
		/**
		 * A letter entry matches a header with the same letter, ignoring case. An entry with a
		 * non-letter or null label matches only a '#' header.
		 */
		public boolean similar(NumberListItem item) {
			String text = item.toString();
			Character c = (text == null) || (text.isEmpty())?'#':(item.toString().charAt(0));
			if (Character.isLetter(c)) return(Character.toLowerCase(c) == Character.toLowerCase(iLetter));
			return(iLetter.equals('#'));
		}
		
		public void addItem(NumberListItem item) {
			iItems.add(item);
		}
    	
		@Override
		public String toString() {
			// The '#' header shows a localized string, and every other header shows its upper-case
			// letter.
			return((iLetter.equals('#'))?getString(R.string.string_for_index_non_alphabetic_letters):Character.toString(iLetter));
		}
    }
}
