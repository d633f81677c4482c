package com.briravex.utilities;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.List;

/**
 * Runs commands in a real shell. Each execution starts its own "sh", feeds it the commands and
 * keeps what it printed.
 */
public class ShellProcess {
	public enum RootMode { ROOT_NOT_NEEDED }

	private static final String SHELL = "sh";

	private ShellProcessExecutor iShellProcessExecutor = null;

	public ShellProcess(Context context, RootMode root_mode) {
	}

	/**
	 * True when the shell runs.
	 */
	public boolean connect() {
		ShellProcessExecutor shell_process_executor = new ShellProcessExecutor();
		if (shell_process_executor.execute("true")) iShellProcessExecutor = shell_process_executor;
		return iShellProcessExecutor != null;
	}

	public void disconnect() {
		iShellProcessExecutor = null;
	}

	public ShellProcessExecutor getShellProcessExecutor() {
		return iShellProcessExecutor;
	}

	public static class ShellProcessExecutor {
		private String iStandardOutput = null;
		private String iErrorOutput = null;

		/**
		 * The lines read, joined by "\n", or null when there were none.
		 */
		private static String read(InputStream stream) throws Exception {
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			StringBuilder result = new StringBuilder();
			try {
				for (String line; (line = reader.readLine()) != null; ) {
					if (result.length() > 0) result.append("\n");
					result.append(line);
				}
			} finally {
				reader.close();
			}
			return (result.length() == 0) ? null : result.toString();
		}

		public boolean execute(String command) {
			return execute(Collections.singletonList(command));
		}

		/**
		 * True when the shell ran the commands, whatever they printed; their outputs are then
		 * kept for getStandardOutput and getErrorOutput.
		 */
		public boolean execute(List<String> commands) {
			iStandardOutput = null;
			iErrorOutput = null;
			try {
				final Process process = new ProcessBuilder(SHELL).start();
				try {
					Writer writer = new OutputStreamWriter(process.getOutputStream());
					for (String command : commands) writer.write(command + "\n");
					writer.close();
					// The error output is read on its own thread, so neither pipe can fill up and
					// stop the shell.
					final String[] error_output = new String[1];
					Thread error_reader = new Thread() {
						@Override
						public void run() {
							try {
								error_output[0] = read(process.getErrorStream());
							} catch (Exception e) {
								LogUtilities.show(ShellProcessExecutor.class, e);
							}
						}
					};
					error_reader.start();
					String standard_output = read(process.getInputStream());
					error_reader.join();
					process.waitFor();
					iStandardOutput = standard_output;
					iErrorOutput = error_output[0];
					return true;
				} finally {
					process.destroy();
				}
			} catch (Exception e) {
				LogUtilities.show(ShellProcessExecutor.class, e);
			}
			return false;
		}

		public String getStandardOutput() {
			return iStandardOutput;
		}

		public String getErrorOutput() {
			return iErrorOutput;
		}
	}
}
