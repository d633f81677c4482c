/*
 * Robolectric tests for the utilities package. They cover list-row selection and filtering, index
 * sections and view types, listing shell files through a scripted ls, and zip round trips whose
 * unpacking a restore task can refuse. They also cover the placeholder and join helpers, and
 * midnight and date formatting under a fixed time zone. The rows share one filter field, so a test
 * sets it and calls notifyDataSetChanged before it reads the filtered items. The zip and date
 * tests work only on the cache directory and the default time zone, and the date test restores the
 * zone at the end.
 */
package com.briravex.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.briravex.callsblocker.BackupAppDataAsyncTask;
import com.briravex.callsblocker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
	/**
	 * Every Row returns this value as its filter. A new value takes effect only after the
	 * adapter's notifyDataSetChanged.
	 */
	private String iFilter;

	private class Row extends SelecteableEnhancedListItem {
		private final String[] iValues;
		private int iOpened;

		Row(Activity activity, EnhancedArrayAdapter adapter, String... values) { super(activity, adapter); iValues = values; }
		@Override public int getLayout() { return R.layout.simple_text_listitem; }
		/**
		 * The base onClick() returns true when it used the click for selection. Only an unused
		 * click counts as opening the row.
		 */
		@Override public void onClick(View view) { if (! onClick()) iOpened++; }
		@Override public boolean onLongClick(View view) { return onLongClick(); }
		@Override protected String getFilter() { return iFilter; }
		/**
		 * These values are matched against the filter. The row built with null values is kept only
		 * while the filter is null.
		 */
		@Override protected String[] getCompareableValues() { return iValues; }
	}

	@Test
	public void rowsSelectAndFilter() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EnhancedArrayAdapter adapter = new EnhancedArrayAdapter(activity, new int[]{ R.layout.simple_text_listitem });
		Row bob = new Row(activity, adapter, "bob", "555123"), ann = new Row(activity, adapter, "ann", "777"), hidden = new Row(activity, adapter, (String[]) null);
		adapter.addAll(bob, ann, hidden);
		ListView list = new ListView(activity);
		View bob_view = adapter.getView(0, null, list), ann_view = adapter.getView(1, null, list);
		// Nothing is selected yet, so a plain click opens the row.
		bob_view.performClick();
		assertEquals(1, bob.iOpened);
		assertFalse(adapter.isSelecting());
		// A long click selects the row and puts the adapter into selection mode.
		assertTrue(bob_view.performLongClick());
		assertTrue(bob.isSelected() && adapter.isSelecting());
		// In selection mode a click toggles selection instead of opening the row: ann becomes
		// selected and bob is deselected.
		ann_view.performClick();
		bob_view.performClick();
		assertEquals(1, bob.iOpened);
		assertEquals(0, ann.iOpened);
		assertEquals(Collections.singletonList(ann), adapter.getSelection());
		// Only the selected row's view gets a background.
		assertNotNull(adapter.getView(1, null, list).getBackground());
		assertNull(adapter.getView(0, null, list).getBackground());
		adapter.cancelSelection();
		assertFalse(ann.isSelected() || adapter.isSelecting());
		ann_view.performClick();
		assertEquals(1, ann.iOpened);

		// The filter matches a substring anywhere in a value. "55" is found in "555123" only, and
		// "n" is found inside "ann" only, not at its start.
		iFilter = "55";
		adapter.notifyDataSetChanged();
		assertEquals(Arrays.asList(bob), adapter.getItems());
		iFilter = "n";
		adapter.notifyDataSetChanged();
		assertEquals(Arrays.asList(ann), adapter.getItems());
		iFilter = null;
		adapter.notifyDataSetChanged();
		assertEquals(Arrays.asList(bob, ann, hidden), adapter.getItems());
	}

	private static class Header extends EnhancedListItem {
		private final String iLetter;

		Header(EnhancedArrayAdapter adapter, String letter) { super(adapter); iLetter = letter; }
		@Override public int getLayout() { return R.layout.drawer_listitem; }
		@Override public void initializeView(Context context, View view, int position) {}
		@Override public String toString() { return iLetter; }
	}

	@Test
	public void indexSectionsFollowSortAndHaveTheirOwnViewType() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EnhancedArrayAdapter adapter = new EnhancedArrayAdapter(activity, R.layout.drawer_listitem);
		adapter.addAll(new Header(adapter, "B"), new Row(activity, adapter, "bob"), new Header(adapter, "A"), new Row(activity, adapter, "ann"));
		// Rows sort by their first value and headers by their letter, case-insensitively. "B",
		// "bob", "A", "ann" become A, ann, B, bob.
		adapter.sort(Comparator.comparing(item -> (item instanceof Row) ? ((Row) item).iValues[0] : item.toString(), String.CASE_INSENSITIVE_ORDER));
		Object[] sections = adapter.getSections();
		assertEquals(2, sections.length);
		// Each section's text, trimmed, equals the header found at that section's position, so
		// sections follow the sorted order.
		for (int i = 0; i < sections.length; i++) assertEquals(sections[i].toString().trim(), adapter.getItem(adapter.getPositionForSection(i)).toString());
		// Headers use drawer_listitem and rows use simple_text_listitem, giving two view types.
		// After the sort, header A at position 0 gets type 1 and row ann gets type 0.
		assertEquals(2, adapter.getViewTypeCount());
		assertEquals(1, adapter.getItemViewType(0));
		assertEquals(0, adapter.getItemViewType(1));
	}

	/** "ls" as an old toolbox prints it (names without paths, a "total" line first), from a table; a missing path is an error. */
	private static class LsShell extends ShellProcess.ShellProcessExecutor {
		/**
		 * Output is keyed by the executed commands joined with newlines, so a batch of commands
		 * needs its own key.
		 */
		private final Map<String, String> iOutputs = new HashMap<>();
		private String iOutput, iError;
		private int iRuns;

		@Override public boolean execute(List<String> commands) {
			// Stops a link loop that never ends by failing after 100 runs, so the test does not
			// hang.
			if (++iRuns > 100) throw new AssertionError("no end");
			iOutput = iOutputs.get(String.join("\n", commands));
			// Any command without scripted output produces no output and the error text.
			iError = (iOutput == null) ? "No such file or directory" : null;
			// Returns true even for a missing path, so a failure shows only in the error output.
			return true;
		}
		@Override public String getStandardOutput() { return iOutput; }
		@Override public String getErrorOutput() { return iError; }
		/**
		 * Scripts the single-path "ls -l -d" command, with the path in single quotes.
		 */
		void ls(String path, String output) { iOutputs.put("ls -l -d '" + path + "'", output); }
	}

	@Test
	public void shellFilesListSkipTheTotalLineAndLinkLoopsEnd() {
		LsShell shell = new LsShell();
		// Scripts the output of one batch that lists "/" and "/system/build.prop" together.
		shell.iOutputs.put("ls -l -d /\nls -l -d /system/build.prop", "drwxr-xr-x root root 2020-01-01 00:00\n-rw-r--r-- root root 2000 2020-01-01 00:00 build.prop");
		// The "total 8" line is skipped. "my file" keeps its space, and the link "up" is listed
		// under its own name, not its target.
		shell.iOutputs.put("ls -l '/d'", "total 8\ndrwxr-xr-x root root 2020-01-01 00:00 sub\n-rw-r--r-- root root 12 2020-01-01 00:00 my file\nlrwxrwxrwx root root 2020-01-01 00:00 up -> sub");
		shell.ls("/d/sub", "drwxr-xr-x root root 2020-01-01 00:00 sub");
		shell.ls("/d/up", "lrwxrwxrwx root root 2020-01-01 00:00 up -> sub");
		shell.ls("/d/a", "lrwxrwxrwx root root 2020-01-01 00:00 a -> b");
		shell.ls("/d/b", "lrwxrwxrwx root root 2020-01-01 00:00 b -> a");
		List<String> paths = new ArrayList<>();
		for (ShellFile file : new ShellFile("/d").listFiles(shell)) paths.add(file.getPath());
		assertEquals(Arrays.asList("/d/sub", "/d/my file", "/d/up"), paths);
		// "up -> sub" resolves relative to /d, to /d/sub, which is a directory.
		assertEquals("/d/sub", new ShellFile("/d/up").getCanonicalPath(shell));
		assertTrue(new ShellFile("/d/up").isDirectory(shell));
		// "a" and "b" point at each other. The canonical path comes back null and the run guard is
		// not hit.
		assertNull(new ShellFile("/d/a").getCanonicalPath(shell));
		assertFalse(new ShellFile("/d/a").isDirectory(shell));
	}

	@Test
	public void zipRoundTripStopsAtRefusedEntry() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File dir = app.getCacheDir(), data = new File(dir, "data"), other = new File(dir, "other"), zip = new File(dir, "backup.zip"), to = new File(dir, "to");
		Files.write(data.toPath(), "data".getBytes());
		Files.write(other.toPath(), "other".getBytes());
		// A plain file is not a valid zip.
		assertFalse(ZipFileUtilities.isValid(data));
		// The restore task is passed to unpackZip, which refuses an entry when the task rejects
		// it.
		BackupAppDataAsyncTask restore = new BackupAppDataAsyncTask(app, zip, BackupAppDataAsyncTask.RESTORE_DATA);
		Map<String, String> entries = new LinkedHashMap<>();
		entries.put("databases/application.db", data.getPath());
		assertTrue(ZipFileUtilities.createZip(zip.getPath(), entries));
		assertTrue(ZipFileUtilities.isValid(zip));
		// Each entry is written at its zip path under the target directory.
		assertTrue(ZipFileUtilities.unpackZip(zip.getPath(), to.getPath(), restore));
		assertEquals("data", new String(Files.readAllBytes(new File(to, "databases/application.db").toPath())));

		entries.put("databases/other.db", other.getPath());
		entries.put("databases/application.db-journal", other.getPath());
		assertTrue(ZipFileUtilities.createZip(zip.getPath(), entries));
		// The map keeps insertion order. application.db is written, other.db is refused, and the
		// journal after it is not written either.
		assertFalse(ZipFileUtilities.unpackZip(zip.getPath(), dir.getPath() + "/to2", restore));
		assertTrue(new File(dir, "to2/databases/application.db").exists());
		assertFalse(new File(dir, "to2/databases/other.db").exists() || new File(dir, "to2/databases/application.db-journal").exists());

		entries.clear();
		entries.put("files/preferences.xml", other.getPath());
		assertTrue(ZipFileUtilities.createZip(zip.getPath(), entries));
		// An entry outside databases is refused as well, so the unpack reports false.
		assertFalse(ZipFileUtilities.unpackZip(zip.getPath(), to.getPath(), restore));
	}

	@Test
	public void placeHoldersAndJoin() {
		// n question marks joined by commas, for SQL argument lists.
		assertEquals("?", StringUtilities.makePlaceHolders(1));
		assertEquals("?,?,?", StringUtilities.makePlaceHolders(3));
		// The last separator goes only between the final two items, and a single item gets no
		// separator.
		assertEquals("a", StringUtilities.join(Arrays.asList("a"), ", ", " and "));
		assertEquals("a and b", StringUtilities.join(Arrays.asList("a", "b"), ", ", " and "));
		assertEquals("a, b and c", StringUtilities.join(Arrays.asList("a", "b", "c"), ", ", " and "));
	}

	@Test
	public void midnightAndDatesAreLocal() {
		TimeZone zone = TimeZone.getDefault();
		// The default zone is global state shared with other tests, hence the restore in finally.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			long hour = 3600000L, local_midnight = 1614610800000L; // 2021-03-02 00:00 in Tokyo, 2021-03-01 15:00 UTC
			assertEquals(local_midnight, DateTimeUtilities.toMidnightTime(local_midnight + 2 * hour));
			// 10:00 in Tokyo is 01:00 UTC on 2021-03-02, a UTC date later than that of midnight
			// itself, and it still maps to local midnight, so the day is local.
			assertEquals(local_midnight, DateTimeUtilities.toMidnightTime(local_midnight + 10 * hour));
			// One millisecond before midnight belongs to the previous day.
			assertEquals(local_midnight - 24 * hour, DateTimeUtilities.toMidnightTime(local_midnight - 1));
			Application app = RuntimeEnvironment.getApplication();
			// 2 hours plus 300000 ms (5 minutes) after local midnight prints as 02:05.
			assertEquals("2021-03-02 02:05", DateTimeUtilities.getStringDateTime(app, R.string.date_time, local_midnight + 2 * hour + 300000, false));
			assertTrue(DateTimeUtilities.getStringDate(app, local_midnight + 2 * hour).contains("Mar 2,"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
