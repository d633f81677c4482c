/*
 * Lets the user browse folders under one or more root folders, optionally create subfolders, and
 * return the chosen folder path as the activity result. The intent extras give the roots (external
 * storage by default), a start folder, a folder-name pattern and its error text. An empty path
 * stands for the list of roots. Every navigation goes through showFolderContents, which trims the
 * path with the pattern, pushes it on the visited stack and starts a ShowFolderContentsTask. That
 * task sets iCurrentFolder, lists the child folders in the background, then refills the adapter's
 * list and refreshes the menu. Back pops the stack, and the result stays canceled unless save is
 * chosen.
 */
package com.briravex.callsblocker;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.briravex.dialogs.MultiEditTextDialog;
import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.LogUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FolderSelectionActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	/**
	 * Keys of the intent extras read in onCreate and of the result extra; ROOT_FOLDERS is read as
	 * a string ArrayList.
	 */
	public static final String ROOT_FOLDERS = "root-folders";
	public static final String START_PATH = "start-folder";
	public static final String FOLDER_NAME_REGEXP = "folder-name-regexp";
	public static final String FOLDER_NAME_ERROR_MESSAGE = "folder-name-error-message";
	public static final String SELECTED_PATH = "selected-folder";
	
	/**
	 * Keys of each row map: SimpleAdapter binds ITEM_KEY to the name view and ITEM_IMAGE to the
	 * icon, while ITEM_PATHNAME is read only in onItemClick.
	 */
	private static final String ITEM_KEY = "key";
	private static final String ITEM_PATHNAME = "pathname";
	private static final String ITEM_IMAGE = "image";
	
	/**
	 * Folder on screen, or "" for the list of roots; the task constructor assigns it, not
	 * showFolderContents.
	 */
	private String iCurrentFolder;
	private String iInitialFolder;
	/**
	 * The adapter is built on this list, so onPostExecute refills it in place instead of replacing
	 * it.
	 */
	private List<HashMap<String,Object>> iCurrentFolderEntries = new ArrayList<HashMap<String,Object>>();
	/**
	 * Stack of shown paths with the current one on top; showFolderContents skips a push equal to
	 * the top.
	 */
	private List<String> iVisitedFolders = new ArrayList<String>();
	private List<String> iRootFolders;
	/**
	 * At most one listing runs; starting a new one cancels the previous.
	 */
	private ShowFolderContentsTask iShowFolderContentsTask = null;
	private boolean iIsFirstLoad = true;
    private ListView iListView;
    private TextView iFolderNameText;
    private View iFolderInfoLayout;
    /**
     * Stays null without FOLDER_NAME_REGEXP, which turns name filtering off.
     */
    private Pattern iPattern = null;
	
    protected void onCreate(Bundle saved_instance_state) {
		super.onCreate(saved_instance_state);
		setContentView(R.layout.folder_selection_activity);
		iFolderInfoLayout = findViewById(R.id.folder_info_layout);
		iFolderNameText = (TextView) findViewById(R.id.folder_name);
		iListView = (ListView) findViewById(R.id.list);
        iListView.setAdapter(new SimpleAdapter(this, iCurrentFolderEntries, R.layout.folder_selection_listitem,
        		new String[] { ITEM_KEY, ITEM_IMAGE }, new int[] { R.id.name, R.id.icon }));
        iListView.setEmptyView(findViewById(R.id.empty_folder));
        iListView.setOnItemClickListener(this);
        
        iRootFolders = getIntent().getStringArrayListExtra(ROOT_FOLDERS);
		if (iRootFolders == null) {
			iRootFolders = new ArrayList<String>();
			iRootFolders.add(Environment.getExternalStorageDirectory().getPath());
		}
		
		iCurrentFolder = (getIntent().hasExtra(START_PATH) ? getIntent().getStringExtra(START_PATH) : "");
		if (iCurrentFolder == null)
			iCurrentFolder = "";
		
		// The check is a plain string prefix: with root "/sdcard", start "/sdcard/Music" is kept,
		// while "/data" falls back to "".
		boolean is_valid_current_folder = false;
		for (String root_folder : iRootFolders)
			if (iCurrentFolder.startsWith(root_folder)) {
				is_valid_current_folder = true;
				break;
			}
		if (!is_valid_current_folder)
			iCurrentFolder = "";
			
		// Kept so that back on the starting folder closes the activity instead of opening the root
		// list.
		iInitialFolder = iCurrentFolder;
		
		if (getIntent().hasExtra(FOLDER_NAME_REGEXP))
			iPattern = Pattern.compile(getIntent().getStringExtra(FOLDER_NAME_REGEXP));
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Only saveFolder replaces this with RESULT_OK.
		setResult(Activity.RESULT_CANCELED);
		
		LogUtilities.show(this, "Class created");
		
		showFolderContents(iCurrentFolder);
		
		AdsUtilities.setAdsVisibility(this, new AdsUtilities.AdLoadedListener(this));
	}

    protected void onDestroy() {
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the task cannot
		// refill views after destruction.
		if (iShowFolderContentsTask != null)
			iShowFolderContentsTask.cancel(true);
		ProgressDialogViewer.hide(this);
		AdsUtilities.destroyAds(this);
		super.onDestroy();
		LogUtilities.show(this, "Class destroyed");
	}

    protected void onResume() {
        super.onResume();
        AdsUtilities.resumeAds(this);
    }

    protected void onPause() {
    	AdsUtilities.pauseAds(this);
        super.onPause();
    }

	public Activity getActivity() {
		return this;
	}

	private ListView getListView() {
		return iListView;
	}

	public void onBackPressed() {
		// Pops the current path, then reshows the new top; showFolderContents finds it already on
		// top and does not push it again. On an emptied stack it finishes with a single root or on
		// the start folder, otherwise it shows the root list.
		if (!iVisitedFolders.isEmpty()) {
			iVisitedFolders.remove((iVisitedFolders.size() - 1));
			if (iVisitedFolders.isEmpty()) {
				if ((iRootFolders.size() == 1) || iCurrentFolder.equals(iInitialFolder))
					finish();
				else showFolderContents("");
			} else showFolderContents(iVisitedFolders.get((iVisitedFolders.size() - 1)));
		} else finish();
	}
    
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.folder_selection_menu, menu);
		// Save and new-folder are hidden on the root list; onPostExecute calls
		// invalidateOptionsMenu so this runs again after each listing.
		boolean is_valid_current_folder = (!iCurrentFolder.equals(""));
		menu.findItem(R.id.mkdir).setVisible(is_valid_current_folder);
		menu.findItem(R.id.save).setVisible(is_valid_current_folder);
		return true;
	}
    
	public boolean onOptionsItemSelected(MenuItem menu_item) {
		switch (menu_item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.mkdir:
				createFolder();
				break;
			case R.id.save:
				saveFolder();
				break;
		}
		return true;
	}
    
	private void saveFolder() {
		// A missing leading slash is added, e.g. "sdcard/Download" becomes "/sdcard/Download".
		setResult(RESULT_OK, (new Intent()).putExtra(SELECTED_PATH, String.format("%s%s", (iCurrentFolder.startsWith("/") ? "" : "/"), iCurrentFolder)));
		finish();
	}

	private void createFolder() {
		MultiEditTextDialog dialog = new MultiEditTextDialog(this, "", false);
		dialog.setTitle(R.string.create_folder);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String folder_name = ((MultiEditTextDialog) dialog).getText();
					// The name is used only if the filter returns it unchanged, so a rejected
					// segment shows the error toast and creates nothing; "a/b" is checked per
					// segment and mkdirs makes both.
					if (testPathnameRegExp(folder_name).equals(folder_name)) {
						String new_folder_pathname = String.format("%s/%s", iCurrentFolder, folder_name);
						// File.mkdirs returns false when the folder already exists, so an existing
						// name gets the error toast.
						boolean folder_created = InternalCommands.createFolder(new_folder_pathname);
						Toast.makeText(getBaseContext(), (folder_created ? R.string.folder_creation_ok : R.string.folder_creation_error), Toast.LENGTH_LONG).show();
						if (folder_created)
							showFolderContents(new_folder_pathname);
					}
				}
			}
		);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		dialog.show();
	}
	
	/**
	 * With a pattern set, keeps path segments up to the first non-empty one the pattern rejects,
	 * then shows the error toast. A leading slash is kept, so "/sdcard/x" comes back unchanged.
	 */
	private String testPathnameRegExp(String pathname) {
		if ((iPattern != null) && (pathname.length() != 0)) {
			// split drops trailing empty strings and keeps a leading one, so "/a/b" gives "", "a",
			// "b" and rejoins as "/a/b"; empty segments are never tested.
			String[] pathname_parts = pathname.split("/");
			StringBuilder new_pathname = new StringBuilder();
			for (int i = 0; i < pathname_parts.length; i ++) {
				Matcher matcher = iPattern.matcher(pathname_parts[i]);
				if ((pathname_parts[i].length() != 0) && (! matcher.matches())) {
					Toast.makeText(this, getIntent().getStringExtra(FOLDER_NAME_ERROR_MESSAGE), Toast.LENGTH_LONG).show();
					break;
				}
				if (i != 0)
					new_pathname.append("/");
				new_pathname.append(pathname_parts[i]);
			}
			pathname = new_pathname.toString();
		}
		return pathname;
	}
	
	private void showFolderContents(String pathname) {
		// Cancelling first stops an older, slower listing from overwriting the newer one.
		if (iShowFolderContentsTask != null) {
			iShowFolderContentsTask.cancel(true);
			iShowFolderContentsTask = null;
		}
		pathname = testPathnameRegExp(pathname);
		if (iVisitedFolders.isEmpty() || (! iVisitedFolders.get((iVisitedFolders.size() - 1)).equals(pathname)))
			iVisitedFolders.add(pathname);
		if (iIsFirstLoad) {
			iIsFirstLoad = false;
			ProgressDialogViewer.show(this);
		}
		// The constructor runs here on the UI thread, so iCurrentFolder is set before the
		// background work starts.
		iShowFolderContentsTask = new ShowFolderContentsTask(pathname);
		AsyncTaskUtilities.execute(iShowFolderContentsTask);
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		LogUtilities.show(this, String.format("List item clicked at position %d", position));
		// The row path is a child's full path, a root folder, or for the up row the parent from
		// getParentFolder.
		String new_pathname = (String) iCurrentFolderEntries.get(position).get(ITEM_PATHNAME);
		// A path without a leading slash gets one before the root prefix checks.
		if (! new_pathname.startsWith("/")) new_pathname = "/" + new_pathname;
		// Only the up row is checked against the roots. For example, with roots "/sdcard" and
		// "/ext" and current "/sdcard", the parent is "", it becomes "/", matches no root, and the
		// root list opens.
		if (((Integer) iCurrentFolderEntries.get(position).get(ITEM_IMAGE)) == R.drawable.ic_file_type_is_folder_up) {
			// When the parent is the folder below on the stack, the current one is popped, so
			// back goes on to the grandparent.
			if ((iVisitedFolders.size() >= 2) && iVisitedFolders.get((iVisitedFolders.size() - 2)).equals(new_pathname))
				iVisitedFolders.remove((iVisitedFolders.size() - 1));
			boolean is_valid_new_pathname = false;
			for (String root_folder : iRootFolders)
				if (new_pathname.startsWith(root_folder)) {
					is_valid_new_pathname = true;
					break;
				}
			if (! is_valid_new_pathname) {
				new_pathname = "";
				// With one root there is no root list to fall back to, so leaving the root closes
				// the activity.
				if (iRootFolders.size() == 1) {
					finish();
					return;
				}
			}
		}
		showFolderContents(new_pathname);
	}
	
	/**
	 * Holds the rows in iEntries until onPostExecute copies them, so the adapter's list is only
	 * changed on the UI thread.
	 */
	private class ShowFolderContentsTask extends AsyncTask<Void,Void,Void> {
		private List<HashMap<String,Object>> iEntries = null;
		private boolean iHideFolderUpEntry = false;
		private int iError = 0;
		ShowFolderContentsTask(String pathname) {
			// With a single root, "" means that root, and its up row is hidden because there is
			// nothing above it.
			if (pathname.equals("") && (iRootFolders.size() == 1)) {
				pathname = iRootFolders.get(0);
				iHideFolderUpEntry = true;
			}
			iCurrentFolder = pathname;
		}
		
		private HashMap<String,Object> createListViewItem(String name, String pathname, int icon) {
			HashMap<String,Object> item = new HashMap<String, Object>();
			item.put(ITEM_KEY, name);
			item.put(ITEM_PATHNAME, pathname);
			item.put(ITEM_IMAGE, icon);
			return item;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// With several roots, "" lists the roots with the sdcard icon, so clicks on them skip
			// the up-row root check.
			if (iCurrentFolder.equals("") && (iRootFolders.size() > 1)) {
				iEntries = new ArrayList<HashMap<String,Object>>();
				for (String root_folder : iRootFolders)
					iEntries.add(createListViewItem((new File(root_folder)).getName(), root_folder, R.drawable.ic_file_type_is_sdcard));
			} else {
				List<String> childs = null;
				if (iCurrentFolder.equals("")) iCurrentFolder = iRootFolders.get(0);
				File folder = new File(iCurrentFolder);
				// A missing folder and an unreadable one with no listed children set a toast
				// message. An empty readable folder is no error, and the rows are still built so
				// the up row stays available.
				if (! folder.exists()) iError = R.string.folder_dont_exists;
				else {
					childs = InternalCommands.getChildFolders(iCurrentFolder);
					if (((childs == null) || childs.isEmpty()) && (! folder.canRead()))
						iError = R.string.folder_cant_be_readed;
				}
				iEntries = new ArrayList<HashMap<String,Object>>();
				// With a single root the up row is also hidden when the root is reached by
				// navigation rather than by "".
				if ((iRootFolders.size() == 1) && iCurrentFolder.equals(iRootFolders.get(0)))
					iHideFolderUpEntry = true;
				if (! iHideFolderUpEntry) {
					iEntries.add(createListViewItem(
						FolderSelectionActivity.this.getString(R.string.folder_up),
						InternalCommands.getParentFolder(iCurrentFolder),
						R.drawable.ic_file_type_is_folder_up)
						);
				}
				if (childs != null) {
					// Case-insensitive order, e.g. "alpha", "Beta", "gamma".
					Collections.sort(childs, new FileNamesComparator());
					for (String child : childs)
						iEntries.add(createListViewItem(
							child,
							String.format("%s/%s", iCurrentFolder, child),
							R.drawable.ic_file_type_is_folder)
							);
				}
			}
			return null;
		}
		
		private class FileNamesComparator implements Comparator<String> {
	        public int compare(String s1, String s2) {
	        	return s1.compareToIgnoreCase(s2);
	        }
		}
		
        protected void onPostExecute(Void param) {
    		// The progress dialog is hidden here because it is shown only on the first load. The
    		// folder bar is hidden for the root list, and the menu is rebuilt for the new folder.
    		if (! isCancelled()) {
				ProgressDialogViewer.hide(getActivity());
				if (iError != 0)
					Toast.makeText(getBaseContext(), iError, Toast.LENGTH_LONG).show();
				iCurrentFolderEntries.clear();
				for (HashMap<String, Object> entry : iEntries)
					iCurrentFolderEntries.add(entry);
				iFolderInfoLayout.setVisibility(iCurrentFolder.equals("") ? View.GONE : View.VISIBLE);
				iFolderNameText.setText(iCurrentFolder);
	        	((SimpleAdapter) getListView().getAdapter()).notifyDataSetChanged();
	        	FolderSelectionActivity.this.invalidateOptionsMenu();
				
    		}
        }

		/**
		 * Hides the progress dialog, which would otherwise stay up if the first listing was
		 * cancelled.
		 */
		protected void onCancelled() {
    		ProgressDialogViewer.hide(getActivity());
    		super.onCancelled();
        }
	}
	
	private static class InternalCommands {
		/**
		 * "/a/b" gives "/a"; "/a" and "a" give "", since a slash at index 0 or no slash counts as
		 * no parent.
		 */
		public static String getParentFolder(String pathname) {
			int index = pathname.lastIndexOf("/");
			return (index <= 0 ? "" : pathname.substring(0, index));
		}
		
		/**
		 * Returns null when the path is not a directory or listFiles fails. With include_folders
		 * set it keeps visible subfolders, otherwise visible files.
		 */
		private static List<String> getChilds(String pathname, boolean include_folders, boolean include_files) {
			List<String> childs = null;
			LogUtilities.show(InternalCommands.class, String.format("Trying to get contents of folder '%s'", pathname + "/"));
			File folder = new File(pathname);
			if (folder.isDirectory()) {
				File[] child_files = folder.listFiles();
				if (child_files != null) {
					childs = new ArrayList<String>();
					for (File child_file : child_files) {
						boolean insert = true;
						if (include_folders) {
							if (! child_file.isDirectory())
								insert = false;
							else {
								if (child_file.isHidden())
									insert = false;
							}
						} else {
							if (child_file.isDirectory())
								insert = false;
							else {
								if (child_file.isHidden())
									insert = false;
							}
						}
						if (insert)
							childs.add(child_file.getName());
					}
				}
			}
			return childs;
		}
		
		public static List<String> getChildFolders(String pathname) {
			return getChilds(pathname, true, false);
		}
		
		public static List<String> getChildFiles(String pathname) {
			return getChilds(pathname, false, true);
		}
		
		public static boolean createFolder(String pathname) {
			// mkdirs also creates any missing parent folders.
			return (new File(pathname)).mkdirs();
		}
	};
}
