/*
 * Base fragment for the main screen's pages, holding a title, a ListView with its adapter,
 * search-filter state and background task tracking. The title is pushed to MainActivity only while
 * the fragment is resumed and added, so it is stored first and sent again on resume. Tapping the
 * search view turns filtering on, typed text updates iFilterText, and closing the search or
 * pressing back turns it off; each change refreshes the adapter. Bulk tasks are kept in a list
 * until they report their end, while a single data-loader task is tracked separately and cancelled
 * in onDestroy.
 */
package com.briravex.callsblocker;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.SelecteableEnhancedListItem;

import java.util.ArrayList;
import java.util.List;

public class MainActivityFragment extends Fragment
    implements SearchView.OnCloseListener, SearchView.OnQueryTextListener, View.OnClickListener, MainActivity.OnBackPressed {
  /**
   * Tasks started through onBulkTaskStarted that have not yet ended; a non-empty list means bulk
   * work is running.
   */
  private List<AsyncTask> iBulkTasks = new ArrayList<AsyncTask>();
  /**
   * At most one loader at a time; a start while one is set is ignored.
   */
  private AsyncTask iDataLoaderTask = null;

  private String iTitle;
  private EnhancedArrayAdapter iAdapter = null;
  private ListView iListView = null;
  /**
   * True between onResume and onPause.
   */
  private boolean iVisible = false;

  protected boolean iFiltering = false;
  /**
   * Lowercased query text, or null for a null query; it is not cleared when filtering stops.
   */
  protected String iFilterText = null;

  @Override
  public synchronized void onDestroy() {
    super.onDestroy();
    // Cancels with interruption allowed, so a running loader may be interrupted.
    if (iDataLoaderTask != null) iDataLoaderTask.cancel(true);
  }

  @Override
  public void onResume() {
    super.onResume();
    iVisible = true;
    setNormalTitle();
    invalidateOptionsMenu();
  }

  @Override
  public void onPause() {
    iVisible = false;
    super.onPause();
  }

  @Override
  public void onDestroyView() {
    // Drops the reference so a destroyed view isn't kept; setListView re-attaches the adapter when
    // a new view arrives.
    setListView(null);
    super.onDestroyView();
  }

  protected void invalidateOptionsMenu() { getActivity().invalidateOptionsMenu(); }

  protected boolean isReallyVisible() { return iVisible && isAdded(); }

  protected Context getBaseContext() { return getActivity(); }

  protected void restartApp() {
    getActivity().finish();
    // The zero animations make the restart happen without a visible transition.
    getActivity().overridePendingTransition(0, 0);
    startActivity(new Intent(getBaseContext(), MainActivity.class));
  }

  private void setNormalTitle() {
    // The title is kept even when hidden, and onResume pushes it once visible.
    if (isReallyVisible()) ((MainActivity) getActivity()).setNormalTitle(iTitle);
  }

  protected void setTitle(String title) {
    iTitle = title;
    setNormalTitle();
  }

  protected void setTitle(int resource_id) {
    setTitle((resource_id == 0) ? null : getString(resource_id));
  }

  protected void setListView(ListView view) {
    iListView = view;
    // The view and adapter can be set in either order; whichever is set second does the attaching.
    if ((iListView != null) && (iAdapter != null)) iListView.setAdapter(iAdapter);
  }

  protected ListView getListView() { return iListView; }

  protected void setListViewAdapter(EnhancedArrayAdapter adapter) {
    iAdapter = adapter;
    ListView listview = getListView();
    if (listview != null) listview.setAdapter(adapter);
  }

  protected EnhancedArrayAdapter getListViewAdapter() { return iAdapter; }

  protected void notifyDataSetChanged() {
    EnhancedArrayAdapter adapter = getListViewAdapter();
    if (adapter != null) adapter.notifyDataSetChanged();
    // While filtering, keystrokes don't rebuild the options menu; onClose clears iFiltering first,
    // so the menu is rebuilt when filtering ends.
    if (!iFiltering) invalidateOptionsMenu();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        getActivity().onBackPressed();
        break;
      case R.id.cancel_selection:
        cancelSelection();
        break;
      case R.id.select_all:
        selectAll();
        break;
      default:
        break;
    }
    // Reports every item as handled, unknown ids included.
    return true;
  }

  protected synchronized void initializeSearchMenuItemsViews(Menu menu) {
    boolean selection_started = isSelectionStarted();
    // Search is hidden during selection or when the list is empty, while the selection actions
    // show only during selection.
    menu.findItem(R.id.search).setVisible(!selection_started && !isListViewEmpty());
    menu.findItem(R.id.select_all).setVisible(selection_started);
    menu.findItem(R.id.cancel_selection).setVisible(selection_started);
    if (menu.findItem(R.id.search).isVisible()) {
      SearchView search_view = (SearchView) menu.findItem(R.id.search).getActionView();
      // Keeps the search view expanded when the menu is rebuilt during filtering.
      search_view.setIconified(!iFiltering);
      search_view.setOnQueryTextListener(this);
      search_view.setOnSearchClickListener(this);
      search_view.setOnCloseListener(this);
    }
  }

  @Override
  public synchronized boolean onBackPressed() {
    boolean result = true;
    // Filtering is left first, then selection; false lets MainActivity finish.
    if (iFiltering) onClose();
    else if (isSelectionStarted()) cancelSelection();
    else result = false;
    return result;
  }

  @Override
  public void onClick(View view) {
    // Tapping the search icon turns filtering on.
    if (view.getId() == R.id.search) startSelection();
  }

  @Override
  public boolean onQueryTextChange(String value) {
    if (iFiltering) {
      iFilterText = ((value != null) ? value.toLowerCase() : null);
      notifyDataSetChanged();
    }
    return true;
  }

  @Override
  public boolean onQueryTextSubmit(String value) {
    // Submitting does nothing extra, since filtering already follows each text change.
    return true;
  }

  @Override
  public boolean onClose() {
    iFiltering = false;
    notifyDataSetChanged();
    return true;
  }

  public void selectAll() {
    EnhancedArrayAdapter adapter = getListViewAdapter();
    if (adapter != null) {
      // Suppresses per-item notifications so the loop ends in a single refresh.
      adapter.setNotifyOnChange(false);
      for (EnhancedListItem item : adapter.getItems()) {
        if (item instanceof SelecteableEnhancedListItem)
          ((SelecteableEnhancedListItem) item).setSelected(true);
      }
      adapter.notifyDataSetChanged();
      invalidateOptionsMenu();
    }
  }

  protected synchronized void startSelection() {
    iFiltering = true;
    notifyDataSetChanged();
  }

  public void cancelSelection() {
    EnhancedArrayAdapter adapter = getListViewAdapter();
    if (adapter != null) {
      // The menu is rebuilt afterwards so the selection actions hide again.
      adapter.cancelSelection();
      invalidateOptionsMenu();
    }
  }

  protected synchronized boolean isListViewEmpty() {
    EnhancedArrayAdapter adapter = getListViewAdapter();
    return ((adapter == null) || (adapter.getCount() == 0));
  }

  protected synchronized boolean isSelectionStarted() {
    EnhancedArrayAdapter adapter = getListViewAdapter();
    // No adapter counts as not selecting.
    return ((adapter == null) ? false : adapter.isSelecting());
  }

  protected synchronized void onBulkTaskStarted(AsyncTask task) {
    iBulkTasks.add(task);
    // Recorded before executing, so the list holds the task by the time it can end.
    AsyncTaskUtilities.execute(task);
  }

  protected synchronized void onBulkTaskEnded(AsyncTask task) {
    iBulkTasks.remove(task);
  }

  protected synchronized boolean areBulkTasksRunning() {
    return !iBulkTasks.isEmpty();
  }

  protected synchronized void onDataLoaderTaskStarted(AsyncTask task) {
    if (iDataLoaderTask == null) {
      iDataLoaderTask = task;
      AsyncTaskUtilities.execute(task);
    }
  }

  protected synchronized void onDataLoaderTaskEnded(AsyncTask task) {
    // Only the tracked task clears the slot, and the end of any other task is ignored; the menu is
    // refreshed only while visible.
    if (iDataLoaderTask == task) {
      iDataLoaderTask = null;
      if (isReallyVisible()) invalidateOptionsMenu();
    }
  }

  protected synchronized boolean isDataLoaderTaskRunning() { return iDataLoaderTask != null; }
}
