package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.widget.EditText;

import com.briravex.callsblocker.R;

/**
 * A text field starting with text; multi_line lets it take several lines, otherwise it keeps to
 * one. getText() returns what was typed.
 */
public class MultiEditTextDialog extends AlertDialog {
	private final EditText iEditText;

	public MultiEditTextDialog(Context context, String text, boolean multi_line) {
		super(context, (Build.VERSION.SDK_INT < 21 ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog));
		if (Build.VERSION.SDK_INT < 21) getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
		iEditText = new EditText(getContext());
		iEditText.setSingleLine(! multi_line);
		iEditText.setText(text);
		setView(iEditText);
	}

	public String getText() { return(iEditText.getText().toString()); }
}
