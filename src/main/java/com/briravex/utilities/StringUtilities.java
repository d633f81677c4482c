package com.briravex.utilities;

import java.util.List;

public class StringUtilities {
	/**
	 * "?,?,?" for 3: the parameters of an SQL IN list.
	 */
	public static String makePlaceHolders(int count) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < count; i++) result.append((i == 0) ? "?" : ",?");
		return result.toString();
	}

	/**
	 * Joins with the middle separator, and with the last one before the last string: "a", "b",
	 * "c" with ", " and " and " give "a, b and c".
	 */
	public static String join(List<String> strings, String middle_separator, String last_separator) {
		StringBuilder result = new StringBuilder();
		for (int i = 0, j = strings.size(); i < j; i++) {
			if (i > 0) result.append((i == j - 1) ? last_separator : middle_separator);
			result.append(strings.get(i));
		}
		return result.toString();
	}
}
