/*
 * Reads a color resource through ContextCompat, so the call works on every API level.
 */
package com.briravex.utilities;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public class ColorUtilities {
	public static int getColorFromResource(Context context, int color_id) {
		return ContextCompat.getColor(context, color_id);
	}
}
