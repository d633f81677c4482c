/*
 * Gathers pathnames of external storage locations: the default external storage directory when it
 * is mounted, plus any folder under /mnt or /storage whose lowercased name starts with one of the
 * listed prefixes. Every path is made canonical so that links to the same place collapse into one
 * entry. Callers may also require write access for the scanned folders and may drop any entry that
 * a non-root shell does not see as a directory.
 */
package com.briravex.utilities;

import android.content.Context;
import android.os.Environment;

import com.briravex.utilities.ShellProcess.RootMode;
import com.briravex.utilities.ShellProcess.ShellProcessExecutor;

import java.io.File;
import java.util.ArrayList;

public class StorageUtilities {
    private static final String MOUNTPOINTS_POSSIBLE_ROOT_LOCATIONS[] = { "/mnt", "/storage" };
    private static final String VALID_SDCARD_PREFIXES[] = { "sdcard", "extsdcard", "external_sd" };
	
	/**
	 * Walks backward so removing by index never skips the next entry; the list is changed in
	 * place. If the shell cannot connect the list comes back unfiltered, and an exception stops
	 * filtering and leaves the remaining entries.
	 */
	private static ArrayList<String> removeNotShellAvailablePathnames(Context context, ArrayList<String> pathnames) {
		ShellProcess shell_process = new ShellProcess(context, RootMode.ROOT_NOT_NEEDED);
		if (shell_process.connect()) {
			try {
				ShellProcessExecutor shell_process_executor = shell_process.getShellProcessExecutor();
				for (int i = pathnames.size() - 1; i >= 0; i--) {
					ShellFile pathname_file = new ShellFile(pathnames.get(i));
					if (! pathname_file.isDirectory(shell_process_executor)) pathnames.remove(i);
				}
			} catch (Exception e) {
				LogUtilities.show(StorageUtilities.class, e);
			} finally {
				shell_process.disconnect();
			}
		}
		return pathnames;
	}
	
    public static ArrayList<String> getAvailableMountPoints(Context context, boolean force_writeable, boolean force_available_for_shell) throws Exception {
        ArrayList<String> available_mount_points = new ArrayList<String>();
        File default_mount_point = Environment.getExternalStorageDirectory();
        if (default_mount_point != null) {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            	// Canonical paths resolve links, so the indexOf check below compares real
            	// locations and skips a folder that points back at the default storage.
            	String default_external_storage_path = default_mount_point.getCanonicalFile().getCanonicalPath();
                LogUtilities.show(StorageUtilities.class, String.format("Default external storage is pointing to: %s", default_external_storage_path));
                // The default location is added without the write or prefix checks.
                available_mount_points.add(default_external_storage_path);
            }
        }
		for (String mountpoint_possible_root_location : MOUNTPOINTS_POSSIBLE_ROOT_LOCATIONS) {
			File mountpoint_possible_root_location_file = new File(mountpoint_possible_root_location);
			if (mountpoint_possible_root_location_file.exists()) {
		    	File mountpoint_folders[] = mountpoint_possible_root_location_file.listFiles();
		    	// listFiles gives null for an unreadable folder, which is skipped.
		    	if (mountpoint_folders == null) continue;
		    	for (File mountpoint_folder : mountpoint_folders) {
		    		if (mountpoint_folder.isDirectory()) {
		    			if (! force_writeable || mountpoint_folder.canWrite()) {
			    			// Lowercasing lets "ExtSdCard" match "extsdcard"; "sdcard1" matches
			    			// "sdcard", while "usbdisk" matches nothing.
			    			String mountpoint_folder_name = mountpoint_folder.getName().toLowerCase();
			    	        for (String valid_sdcard_prefix : VALID_SDCARD_PREFIXES) {
			    	        	if (mountpoint_folder_name.startsWith(valid_sdcard_prefix)) {
					    			String mountpoint_folder_canonical_file_pathname = mountpoint_folder.getCanonicalFile().getCanonicalPath();
					    			if (available_mount_points.indexOf(mountpoint_folder_canonical_file_pathname) == -1) {
			                            LogUtilities.show(StorageUtilities.class, String.format("Adding external storage pointing to: %s", mountpoint_folder_canonical_file_pathname));
			                            available_mount_points.add(mountpoint_folder_canonical_file_pathname);
					    			}
			    	        	}
			    	        }
		    			}
		    		}
		    	}
			}
		}
        LogUtilities.show(StorageUtilities.class, String.format("Returning %d external storage mountpoints", available_mount_points.size()));
        // The filter runs after the count is logged, so the logged count can exceed the number
        // returned.
        if (force_available_for_shell) available_mount_points = removeNotShellAvailablePathnames(context, available_mount_points);
        return available_mount_points;
    }
}
