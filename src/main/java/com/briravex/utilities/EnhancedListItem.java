package com.briravex.utilities;

import android.content.Context;
import android.view.View;

/**
 * One row of an EnhancedArrayAdapter: the adapter asks it for its layout, binds it with
 * initializeView, and lists it only while it is visible.
 */
public abstract class EnhancedListItem {
	private final EnhancedArrayAdapter iEnhancedArrayAdapter;

	public EnhancedListItem(EnhancedArrayAdapter adapter) {
		iEnhancedArrayAdapter = adapter;
	}

	protected EnhancedArrayAdapter getEnhancedArrayAdapter() {
		return iEnhancedArrayAdapter;
	}

	public abstract int getLayout();

	public abstract void initializeView(Context context, View view, int position);

	public boolean isVisible() {
		return true;
	}

	public boolean isEnabled() {
		return true;
	}

	/**
	 * A plain row is never selected and ignores setSelected.
	 */
	public boolean isSelected() {
		return false;
	}

	public void setSelected(boolean selected) {
	}

	/**
	 * The adapter calls it on every item before rebuilding its visible rows; true tells that the
	 * item's data changed. A plain row holds no changing data.
	 */
	public boolean isChanged() {
		return false;
	}
}
