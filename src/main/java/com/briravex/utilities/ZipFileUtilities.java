package com.briravex.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipFileUtilities {
	/**
	 * Asked about each entry of an archive being unpacked; path is where the entry is written.
	 */
	public interface OnWorkingWithEntryFile {
		/**
		 * True writes the entry; false refuses it and fails the unpacking.
		 */
		public boolean onEntryFileLocated(String path, String entry);

		/**
		 * Told after the entry is written; false fails the unpacking.
		 */
		public boolean onEntryFileRestored(String path, String entry);
	}

	private static void copy(InputStream input, OutputStream output) throws Exception {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
	}

	/**
	 * Writes a zip holding, under each entry name of the map, the file its value names.
	 */
	public static boolean createZip(String zip_path, Map<String, String> entries) {
		try {
			ZipOutputStream output = new ZipOutputStream(new FileOutputStream(zip_path));
			try {
				for (Map.Entry<String, String> entry : entries.entrySet()) {
					output.putNextEntry(new ZipEntry(entry.getKey()));
					InputStream input = new FileInputStream(entry.getValue());
					try {
						copy(input, output);
					} finally {
						input.close();
					}
					output.closeEntry();
				}
			} finally {
				output.close();
			}
			return true;
		} catch (Exception e) {
			LogUtilities.show(ZipFileUtilities.class, e);
		}
		return false;
	}

	/**
	 * True when the file opens as a zip archive.
	 */
	public static boolean isValid(File file) {
		try {
			new ZipFile(file).close();
			return true;
		} catch (Exception e) {
			LogUtilities.show(ZipFileUtilities.class, e);
		}
		return false;
	}

	/**
	 * Writes each entry under the destination folder by its entry name. Stops with false at the
	 * first entry the callback refuses or fails, or on an error.
	 */
	public static boolean unpackZip(String zip_path, String destination_folder, OnWorkingWithEntryFile callback) {
		try {
			ZipFile zip = new ZipFile(zip_path);
			try {
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					File file = new File(destination_folder, entry.getName());
					if (! callback.onEntryFileLocated(file.getPath(), entry.getName())) return false;
					file.getParentFile().mkdirs();
					InputStream input = zip.getInputStream(entry);
					try {
						OutputStream output = new FileOutputStream(file);
						try {
							copy(input, output);
						} finally {
							output.close();
						}
					} finally {
						input.close();
					}
					if (! callback.onEntryFileRestored(file.getPath(), entry.getName())) return false;
				}
			} finally {
				zip.close();
			}
			return true;
		} catch (Exception e) {
			LogUtilities.show(ZipFileUtilities.class, e);
		}
		return false;
	}
}
