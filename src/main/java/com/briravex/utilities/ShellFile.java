/*
 * Describes a file on the device by running shell commands through a ShellProcessExecutor passed
 * to each query and parsing their text output. Each instance keeps a pathname and caches the first
 * "ls -l -d" output for it; type checks read that text's first character, while owner and group
 * read its second and third whitespace-separated fields. Listing children and resolving soft links
 * go through one shared parser, built on first use from a probe that learns how "ls -l" lays out
 * its fields, and they give null if that probe failed. Failed commands or any error output come
 * back as null or false.
 */
package com.briravex.utilities;

import com.briravex.utilities.ShellProcess.ShellProcessExecutor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ShellFile {
	private static final String MD5SUM_COMMAND = "md5sum";
	
	/**
	 * Shared by every instance and built once, with the executor of the first caller; the layout
	 * its probe detected then holds for all later queries.
	 */
	private static ShellFileCommonOperations iShellFileCommonOperations = null;
	private final String iPathname;
	/**
	 * The "ls -l" line for this path, null until first needed; children made by listFiles start
	 * with their listing line here, so no extra command runs for them.
	 */
	private String iInfo;
	
	private ShellFile(String pathname, String info) {
		iPathname = pathname;
		iInfo = info;
	}

	public ShellFile(String pathname) {
		this(pathname, null);
	}
	
	public ShellFile(ShellFile parent, String filename) {
		// Joins with a plain slash, so a parent of "/" gives "//name".
		this(String.format("%s/%s", parent.getPath(), filename), null);
	}

	// Wraps a pathname in single quotes so the shell takes it as one literal argument
	private static String quotePathname(String pathname) {
		// Each embedded quote closes the quoting, adds an escaped quote and reopens it, so it's
		// becomes 'it'\''s'; a null pathname stays null and String.format then writes the word
		// null into the command.
		return pathname == null ? null : "'" + pathname.replace("'", "'\\''") + "'";
	}

	/**
	 * Synchronized so concurrent first calls build a single parser; the executor argument is used
	 * only on that first call.
	 */
	private static synchronized ShellFileCommonOperations getShellFileCommonOperationsObject(ShellProcessExecutor shell_process_executor) {
		if (iShellFileCommonOperations == null) iShellFileCommonOperations = new ShellFileCommonOperations(shell_process_executor);
		return iShellFileCommonOperations;
	}
	
	private String getFileInfo(ShellProcessExecutor shell_process_executor) {
		// A null result is not stored, so a later call runs the command again; a stored line is
		// never refreshed.
		if (iInfo == null) iInfo = ShellFileCommonOperations.getFileInfo(shell_process_executor, iPathname);
		return iInfo;
	}
	
	public String getPath() {
		return iPathname;
	}
	
	public String getFilename() {
		int index = iPathname.lastIndexOf("/");
		// "/a/b.txt" gives "b.txt"; a path with no slash is returned whole.
		return index == -1 ? iPathname : iPathname.substring(index + 1);
	}

	public String getExtension() {
		String filename = getFilename();
		int index = filename.lastIndexOf(".");
		// The result keeps the dot: "b.tar.gz" gives ".gz", "README" gives "", and ".profile"
		// gives ".profile".
		return index == -1 ? "" : filename.substring(index);
	}
	
	private String getParentPath(String pathname) {
		int index = pathname.lastIndexOf("/");
		// "/a/b" gives "/a", "/a" gives the empty string, and a path with no slash gives null.
		return index == -1 ? null : pathname.substring(0, index);
	}

	public String getParentPath() {
		return getParentPath(iPathname);
	}

	public String getOwner(ShellProcessExecutor shell_process_executor) {
		String info = getFileInfo(shell_process_executor);
		return info != null ? ShellFileCommonOperations.getOwner(info) : null;
	}

	public String getGroup(ShellProcessExecutor shell_process_executor) {
		String info = getFileInfo(shell_process_executor);
		return info != null ? ShellFileCommonOperations.getGroup(info) : null;
	}

	public boolean isDirectory(ShellProcessExecutor shell_process_executor) {
		String info = getFileInfo(shell_process_executor);
		if (info != null) {
			if (ShellFileCommonOperations.isDirectory(info)) return true;
			// For a soft link, the chain is resolved to its final target and that target's own
			// line decides; a broken or looping chain gives false.
			if (ShellFileCommonOperations.isSoftLink(info)) {
				String real_pathname = getCanonicalPath(shell_process_executor);
				if (real_pathname != null) {
					info = ShellFileCommonOperations.getFileInfo(shell_process_executor, real_pathname);
					if (info != null) return ShellFileCommonOperations.isDirectory(info);
				}
			}
		}
		return false;
	}

	public boolean isSoftLink(ShellProcessExecutor shell_process_executor) {
		String info = getFileInfo(shell_process_executor);
		return info != null ? ShellFileCommonOperations.isSoftLink(info) : false;
	}

	public boolean isPlainFile(ShellProcessExecutor shell_process_executor) {
		String info = getFileInfo(shell_process_executor);
		if (info != null) {
			if (ShellFileCommonOperations.isPlainFile(info)) return true;
			// Same link handling as isDirectory, so a link to a plain file counts as one.
			if (ShellFileCommonOperations.isSoftLink(info)) {
				String real_pathname = getCanonicalPath(shell_process_executor);
				if (real_pathname != null) {
					info = ShellFileCommonOperations.getFileInfo(shell_process_executor, real_pathname);
					if (info != null) return ShellFileCommonOperations.isPlainFile(info);
				}
			}
		}
		return false;
	}

	public boolean exists(ShellProcessExecutor shell_process_executor) {
		// Does not use or fill the cached line, so each call runs a fresh command.
		return ShellFileCommonOperations.exists(shell_process_executor, iPathname);
	}

	/**
	 * A path that is not a soft link is returned as given, not normalized; a link is followed to
	 * the first target that is not a link.
	 */
	public String getCanonicalPath(ShellProcessExecutor shell_process_executor) {
		String referencedPathname;
		String info = getFileInfo(shell_process_executor);
		if (info != null) {
			if (ShellFileCommonOperations.isSoftLink(info)) {
				ShellFileCommonOperations shell_file_common_functions = getShellFileCommonOperationsObject(shell_process_executor);
				if (shell_file_common_functions != null) {
					// Relative link targets are resolved against the directory holding the link
					// that names them.
					String parent_path = getParentPath();
					Set<String> visited_pathnames = new HashSet<String>();
					// Follows the chain of soft links until a non-link target is reached. A chain
					// that comes back to a link already read gives null.
					while (((referencedPathname = shell_file_common_functions.getReferencedPathname(parent_path, info)) != null) && visited_pathnames.add(referencedPathname)) {
						if ((info = ShellFileCommonOperations.getFileInfo(shell_process_executor, referencedPathname)) != null) {
							if (ShellFileCommonOperations.isSoftLink(info)) {
								// The next target, if relative, is resolved against this link's
								// directory, not the original one.
								parent_path = getParentPath(referencedPathname);
							} else {
								return referencedPathname;
							}
						} else {
							return null;
						}
					}
				}
				// Reached when the probe failed, since getReferencedPathname then returns null, or
				// when the chain loops back to a target already seen.
				return null;
			} else {
				return getPath();
			}
		}
		return null;
	}

	public List<ShellFile> listFiles(ShellProcessExecutor shell_process_executor) {
		ShellFileCommonOperations shell_file_common_functions = getShellFileCommonOperationsObject(shell_process_executor);
		if (shell_file_common_functions != null) {
			// One output line per child; lines that name no file, such as the "total" summary,
			// make getChildPathname return null and are dropped.
			String[] lines = shell_file_common_functions.getChildsInfo(shell_process_executor, iPathname);
			if (lines != null) {
				List<ShellFile> list = new ArrayList<ShellFile>();
				for (String line : lines) {
					String child_pathname = shell_file_common_functions.getChildPathname(iPathname, line);
					// The child's own listing line becomes its cached info, so type and owner
					// queries on it run no command.
					if (child_pathname != null) list.add(new ShellFile(child_pathname, line));
				}
				return list;
			}
		}
		// Null when the probe failed or the listing command failed; an empty directory gives a
		// list holding no files.
		return null;
	}

	public String md5sum(ShellProcessExecutor shell_process_executor) {
		if (shell_process_executor.execute(String.format("%s %s", MD5SUM_COMMAND, quotePathname(iPathname)))) {
			if (shell_process_executor.getErrorOutput() == null) {
				String output = shell_process_executor.getStandardOutput();
				if (output != null) {
					// md5sum prints the digest, whitespace and the path, so the first field is the
					// digest.
					String fields[] = output.split("[ \t]+");
					return fields[0];
				}
			}
		}
		return null;
	}
	
	private static class ShellFileCommonOperations {
		private static final String LINES_SEPARATOR = "\n";
		private static final String LS_SEPARATORS_REGEXP = "[ \t]+";
		private static final String GET_FILE_INFO_COMMAND = "ls -l -d";
		private static final String LIST_FILES_COMMAND = "ls -l";
		
		/**
		 * True when "ls" prints names with their full path, so a listed name can be used as is.
		 */
		private boolean iFilenameIncludesPathname;
		private boolean iAvailable = false;
		/**
		 * Field counts, including the name, for a directory line and a file line; both stay -1
		 * unless the probe succeeds.
		 */
		private int iFolderInfoLength = -1;
		private int iFileInfoLength = -1;
		
		ShellFileCommonOperations(ShellProcessExecutor shell_process_executor) {
			initialize(shell_process_executor);
		}
		
		// Detects how many fields "ls -l" prints and whether it prints full pathnames
		private void initialize(ShellProcessExecutor shell_process_executor) {
			List<String> commands = new ArrayList<String>();
			// "/" serves as a known directory and /system/build.prop as a known plain file; if
			// either is missing, the error output makes the probe fail.
			commands.add(String.format("%s /", GET_FILE_INFO_COMMAND));
			commands.add(String.format("%s /system/build.prop", GET_FILE_INFO_COMMAND));
			if (shell_process_executor.execute(commands) && shell_process_executor.getErrorOutput() == null) {
				String output = shell_process_executor.getStandardOutput();
				if (output != null) {
					String data[] = output.split(LINES_SEPARATOR);
					// Exactly two lines are required, one per probed path.
					if (data.length == 2) {
						String fields[] = data[0].split(LS_SEPARATORS_REGEXP);
						iFilenameIncludesPathname = true;
						iFolderInfoLength = fields.length;
						// When the "/" line does not end in "/", its name is taken to be absent,
						// so listed names are joined to the parent path and one field is added for
						// the name.
						if (! fields[fields.length - 1].equals("/")) {
							iFilenameIncludesPathname = false;
							iFolderInfoLength++;
						}
						iFileInfoLength = data[1].split(LS_SEPARATORS_REGEXP).length;
						LogUtilities.show(ShellFileCommonOperations.class, String.format(
								"LS command modifiers: fields-for-folder=%d, fields-for-file=%d, filenames-includes-full-pathname=%s",
								iFolderInfoLength, iFileInfoLength, Boolean.toString(iFilenameIncludesPathname)));
						// The only place availability is set; every method that needs the detected
						// layout checks it first.
						iAvailable = true;
					} else {
						LogUtilities.show(ShellFileCommonOperations.class, "Error parsing data output: " + output);
					}
				} else {
					LogUtilities.show(ShellFileCommonOperations.class, "Error getting data output");
				}
			} else {
				LogUtilities.show(ShellFileCommonOperations.class, "Error executing commands");
			}
		}
			
		public boolean isAvailable() {
			return iAvailable;
		}
		
		/**
		 * Static and independent of the probe, so it works even when listing is unavailable; the
		 * whole standard output is returned.
		 */
		public static String getFileInfo(ShellProcessExecutor shell_process_executor, String pathname) {
			if (shell_process_executor.execute(String.format("%s %s", GET_FILE_INFO_COMMAND, quotePathname(pathname)))) {
				if (shell_process_executor.getErrorOutput() == null) {
					return shell_process_executor.getStandardOutput();
				}
			}
			return null;
		}
		
		public String[] getChildsInfo(ShellProcessExecutor shell_process_executor, String pathname) {
			if (isAvailable()) {
				if (shell_process_executor.execute(String.format("%s %s", LIST_FILES_COMMAND, quotePathname(pathname)))) {
					if (shell_process_executor.getErrorOutput() == null) {
						String output = shell_process_executor.getStandardOutput();
						if (output != null) return output.split(LINES_SEPARATOR);
					}
				}
			}
			return null;
		}
		
		private String getChildPathname(String pathname, String line) {
			if (isAvailable()) {
				if (! isSoftLink(line)) {
					// The split limit keeps a name with spaces whole in the last field. With a
					// limit of 7, "a b c d e f my file" ends in "my file". A line with fewer
					// fields, such as the "total" summary, names no file.
					String[] fields = line.split(LS_SEPARATORS_REGEXP, isDirectory(line) ? iFolderInfoLength : iFileInfoLength);
					if (fields.length < (isDirectory(line) ? iFolderInfoLength : iFileInfoLength)) return null;
					return iFilenameIncludesPathname ? fields[fields.length - 1] : String.format("%s/%s", pathname, fields[fields.length - 1]);
				} else {
					// Link lines are split with the directory count, and the last field "name ->
					// target" is cut at " -> "; a name or target that itself holds " -> " gives
					// more than two parts, and the line is skipped.
					String[] fields = line.split(LS_SEPARATORS_REGEXP, iFolderInfoLength), filename_parts = fields[fields.length - 1].split(" -> ");
					if (filename_parts.length == 2) return iFilenameIncludesPathname ? filename_parts[0] : String.format("%s/%s", pathname, filename_parts[0]);
				}
			}
			return null;
		}

		public String getReferencedPathname(String pathname, String line) {
			if (isAvailable()) {
    			if (isSoftLink(line)) {
    				String[] fields = line.split(LS_SEPARATORS_REGEXP, iFolderInfoLength), filename_parts = fields[fields.length - 1].split(" -> ");
    				// A relative target is joined to the given directory, so directory "/a" and
    				// target "b" give "/a/b"; an absolute target is kept.
    				if (filename_parts.length == 2) return filename_parts[1].charAt(0) != '/' ? String.format("%s/%s", pathname, filename_parts[1]) : filename_parts[1];
				}
			}
			return null;
		}
		
		public static boolean isDirectory(String line) {
			// Only the first mode character is read: 'd' is a directory, 'l' a soft link, and
			// anything else, devices and pipes included, counts as a plain file.
			return line.charAt(0) == 'd';
		}
		
		public static boolean isSoftLink(String line) {
			return line.charAt(0) == 'l';
		}
		
		public static boolean isPlainFile(String line) {
			return ! isDirectory(line) && ! isSoftLink(line);
		}
		
		public static String getOwner(String line) {
			// Takes the second whitespace-separated field of the line.
			return line.split(LS_SEPARATORS_REGEXP)[1];
		}
		
		public static String getGroup(String line) {
			return line.split(LS_SEPARATORS_REGEXP)[2];
		}
		
		public static boolean exists(ShellProcessExecutor shell_process_executor, String pathname) {
			// Existence means the command succeeded with no error output.
			return shell_process_executor.execute(String.format("%s %s", GET_FILE_INFO_COMMAND, quotePathname(pathname))) && shell_process_executor.getErrorOutput() == null;
		}
	}
}
