/*
 * A base activity for list screens that owns the list adapter, a search filter, a selection mode
 * and the background tasks that feed the list. Search clicks and query changes set iFiltering and
 * iFilterText and then call notifyDataSetChanged, which refreshes the adapter. The options menu is
 * rebuilt through initializeSearchMenuItemsViews, so its items follow whether a selection is
 * active and whether the list is empty. Tasks are registered through the onXxxTaskStarted methods,
 * which also execute them, and must be reported back through the matching Ended method. The
 * optional broadcast receiver is enabled only between onResume and onPause.
 */
package com.briravex.callsblocker;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.SelecteableEnhancedListItem;

import java.util.ArrayList;
import java.util.List;

public class EnhancedActivity extends AppCompatActivity implements SearchView.OnCloseListener, SearchView.OnQueryTextListener, View.OnClickListener {
    /**
     * Several bulk tasks may run at once; areBulkTasksRunning stays true until every registered
     * task has been reported ended.
     */
    private List<AsyncTask> iBulkTasks = new ArrayList<AsyncTask>();
    /**
     * At most one loader is tracked; it is cancelled in onDestroy.
     */
    private AsyncTask iDataLoaderTask = null;
    private EnhancedBroadcastReceiver iReceiver = null;
    private EnhancedArrayAdapter iAdapter = null;
    /**
     * Protected so subclasses can read the filter state. iFilterText holds the lower-cased query
     * and is only updated while iFiltering is true.
     */
    protected boolean iFiltering = false;
    protected String iFilterText = null;
    private boolean iDestroyed = false;

    @Override
    protected synchronized void onDestroy() {
        // The flag is set before cancelling, so isDestroyed() already reports true to a loader
        // reacting to the cancellation.
        iDestroyed = true;
        if (iDataLoaderTask != null) iDataLoaderTask.cancel(true);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (iReceiver != null) iReceiver.enable();
        // Rebuilds the menu on each resume so item visibility matches the current list and
        // selection state.
        invalidateOptionsMenu();
    }

    @Override
    protected void onPause() {
        if (iReceiver != null) iReceiver.disable();
        super.onPause();
    }

    @Override
    public boolean isDestroyed() {
        return (iDestroyed);
    }

    protected Activity getActivity() {
        return (this);
    }

    protected void setBroadcastReceiver(EnhancedBroadcastReceiver receiver) {
        iReceiver = receiver;
    }

    protected ListView getListView() {
        return ((ListView) EnhancedActivity.this.findViewById(R.id.list));
    }

    protected void setListViewAdapter(EnhancedArrayAdapter adapter) {
        ListView listView = getListView();
        iAdapter = adapter;
        listView.setAdapter(adapter);
    }

    protected EnhancedArrayAdapter getListViewAdapter() {
        return (iAdapter);
    }

    protected void notifyDataSetChanged() {
        EnhancedArrayAdapter adapter = getListViewAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
        // The menu is not invalidated while filtering, so typing a query (which calls this method
        // each time) does not rebuild the menu and its SearchView.
        if (!iFiltering) invalidateOptionsMenu();
    }

    protected synchronized void onBulkTaskStarted(AsyncTask task) {
        // The task is recorded before it executes, so areBulkTasksRunning is already true when it
        // starts.
        iBulkTasks.add(task);
        AsyncTaskUtilities.execute(task);
    }

    protected synchronized void onBulkTaskEnded(AsyncTask task) {
        iBulkTasks.remove(task);
    }

    protected synchronized boolean areBulkTasksRunning() {
        return (!iBulkTasks.isEmpty());
    }

    protected synchronized void onDataLoaderTaskStarted(AsyncTask task) {
        // A loader started while another is still tracked is dropped and never executed.
        if (iDataLoaderTask == null) {
            iDataLoaderTask = task;
            AsyncTaskUtilities.execute(task);
        }
    }

    protected synchronized void onDataLoaderTaskEnded(AsyncTask task) {
        // Only the tracked task clears the slot; a task that was never accepted cannot end the
        // current one.
        if (iDataLoaderTask == task) {
            iDataLoaderTask = null;
            if (!isFinishing()) invalidateOptionsMenu();
        }
    }

    protected synchronized boolean isDataLoaderTaskRunning() {
        return (iDataLoaderTask != null);
    }

    protected synchronized void selectAll() {
        EnhancedArrayAdapter adapter = getListViewAdapter();
        if (adapter != null) {
            adapter.setNotifyOnChange(false);
            for (EnhancedListItem item : adapter.getItems()) {
                // Items that are not selectable are skipped, and a single notification covers all
                // changes.
                if (item instanceof SelecteableEnhancedListItem) ((SelecteableEnhancedListItem) item).setSelected(true);
            }
            adapter.notifyDataSetChanged();
        }
    }

    protected synchronized void startSelection() {
        // Triggered by a click on the search view; it turns on filtering, not the item-selection
        // mode queried by isSelectionStarted.
        iFiltering = true;
        notifyDataSetChanged();
    }

    protected synchronized boolean isListViewEmpty() {
        EnhancedArrayAdapter adapter = getListViewAdapter();
        return (adapter == null || adapter.getCount() == 0);
    }

    protected synchronized boolean isSelectionStarted() {
        EnhancedArrayAdapter adapter = getListViewAdapter();
        return (adapter == null ? false : adapter.isSelecting());
    }

    protected synchronized void cancelSelection() {
        EnhancedArrayAdapter adapter = getListViewAdapter();
        if (adapter != null) {
            adapter.cancelSelection();
            invalidateOptionsMenu();
        }
    }

    @Override
    public synchronized void onBackPressed() {
        // Back first closes an active search, then cancels a selection, and only then leaves the
        // activity.
        if (iFiltering) onClose();
        else if (isSelectionStarted()) cancelSelection();
        else super.onBackPressed();
    }

    protected synchronized void initializeSearchMenuItemsViews(Menu menu) {
        boolean selection_started = isSelectionStarted();
        // Search is hidden while selecting or when the list has no items, and the search widget is
        // only wired up when it is visible.
        menu.findItem(R.id.search).setVisible(!selection_started && !isListViewEmpty());
        menu.findItem(R.id.select_all).setVisible(selection_started);
        menu.findItem(R.id.cancel_selection).setVisible(selection_started);
        if (menu.findItem(R.id.search).isVisible()) {
            SearchView findView = ((SearchView) menu.findItem(R.id.search).getActionView());
            // Keeps the search field expanded across menu rebuilds while filtering is active.
            findView.setIconified(!iFiltering);
            findView.setOnQueryTextListener(this);
            findView.setOnSearchClickListener(this);
            findView.setOnCloseListener(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            break;
        case R.id.select_all:
            selectAll();
            break;
        case R.id.cancel_selection:
            cancelSelection();
            break;
        }
        // Reports every item as handled, including ids that none of the cases match.
        return (true);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.search) startSelection();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (iFiltering) {
            // Example: a query of "AbC" is stored as "abc". Changes that arrive while not
            // filtering are ignored.
            iFilterText = (newText != null ? newText.toLowerCase() : null);
            notifyDataSetChanged();
        }
        return (true);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return (true);
    }

    @Override
    public boolean onClose() {
        iFiltering = false;
        // iFiltering is already false here, so this call also invalidates the menu; the last
        // iFilterText is left unchanged.
        notifyDataSetChanged();
        return (true);
    }

    protected void buyProVersion(){
        // Delegates the purchase to the Main singleton, passing this activity.
        Main.getInstance().buyProVersion(this);
    }
}
