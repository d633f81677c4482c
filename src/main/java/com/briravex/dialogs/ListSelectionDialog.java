/*
 * Shows a single-choice ListView of descriptions and maps each clicked row position to the value
 * at the same index. The starting value's row is checked at creation.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.briravex.callsblocker.R;

import java.util.Arrays;

/**
 * Single-choice list of descriptions; getSelected() returns the value of the checked one, or the
 * value given at creation while the user has chosen nothing.
 */
public class ListSelectionDialog extends AlertDialog implements AdapterView.OnItemClickListener {
	/**
	 * Parallel to the descriptions shown: row i stands for values[i].
	 */
	private final String[] iValues;
	private String iSelected;

	public ListSelectionDialog(Context context, String title, String[] descriptions, String[] values, String selected) {
		super(context, (Build.VERSION.SDK_INT < 21 ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog));
		if (Build.VERSION.SDK_INT < 21) getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
		iValues = values;
		iSelected = selected;
		setTitle(title);
		ListView list = new ListView(getContext());
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_single_choice, descriptions));
		// indexOf maps the starting value to its row. For example, values {"a","b"} with selected
		// "b" checks row 1.
		list.setItemChecked(Arrays.asList(values).indexOf(selected), true);
		list.setOnItemClickListener(this);
		setView(list);
	}

	public String getSelected() { return(iSelected); }

	/**
	 * The selection changes at the click itself, not when the dialog is confirmed.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) { iSelected = iValues[position]; }
}
