package com.briravex.utilities;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Both layouts must have a TextView as their root, as ArrayAdapter needs.
 */
public class EnhancedSpinnerAdapter extends ArrayAdapter<String> {
	public EnhancedSpinnerAdapter(Context context, String[] items, int item_layout, int dropdown_layout) {
		super(context, item_layout, items);
		setDropDownViewResource(dropdown_layout);
	}
}
