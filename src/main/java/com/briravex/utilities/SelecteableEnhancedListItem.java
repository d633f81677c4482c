package com.briravex.utilities;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * A row that a long press selects and, while any row of its adapter is selected, a click
 * toggles. While getFilter() gives a filter, the row is visible only when one of its
 * compareable values contains it.
 */
public abstract class SelecteableEnhancedListItem extends EnhancedListItem implements View.OnClickListener, View.OnLongClickListener {
	private final Activity iSelectionActivity;
	private boolean iSelectionState = false;

	public SelecteableEnhancedListItem(Activity activity, EnhancedArrayAdapter adapter) {
		super(adapter);
		iSelectionActivity = activity;
	}

	/**
	 * The filter in lower case, or null when none is set.
	 */
	protected abstract String getFilter();

	/**
	 * Lower-case values the filter is matched against; null when there are none.
	 */
	protected abstract String[] getCompareableValues();

	@Override
	public void initializeView(Context context, View view, int position) {
		view.setOnClickListener(this);
		view.setOnLongClickListener(this);
		view.setBackgroundResource(iSelectionState ? android.R.color.holo_blue_light : 0);
	}

	@Override
	public boolean isVisible() {
		String filter = getFilter();
		if (filter == null) return true;
		String[] values = getCompareableValues();
		if (values != null)
			for (String value : values)
				if (value.contains(filter)) return true;
		return false;
	}

	@Override
	public boolean isSelected() {
		return iSelectionState;
	}

	/**
	 * A change goes through the adapter, and the activity rebuilds its menu for it.
	 */
	@Override
	public void setSelected(boolean selected) {
		if (iSelectionState != selected) {
			iSelectionState = selected;
			getEnhancedArrayAdapter().OnSelectionChanged(this, selected);
			iSelectionActivity.invalidateOptionsMenu();
		}
	}

	/**
	 * While the adapter has a selection, a click toggles this row and is consumed.
	 */
	public boolean onClick() {
		if (! getEnhancedArrayAdapter().isSelecting()) return false;
		setSelected(! iSelectionState);
		return true;
	}

	/**
	 * A long press selects the row and is always consumed.
	 */
	public boolean onLongClick() {
		setSelected(true);
		return true;
	}
}
