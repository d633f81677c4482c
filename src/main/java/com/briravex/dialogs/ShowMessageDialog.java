package com.briravex.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.briravex.callsblocker.R;

/**
 * A message above a "don't show this again" box; callers read the box in their positive button's
 * listener through isNotShowAnymoreChecked().
 */
public class ShowMessageDialog extends AlertDialog {
	private final CheckBox iNotShowAnymoreCheckBox;

	public ShowMessageDialog(Context context, String message) { this(context, message, false); }

	/**
	 * checked is the state the "don't show this again" box starts in.
	 */
	@SuppressLint("InflateParams")
	public ShowMessageDialog(Context context, String message, boolean checked) {
		super(context, (Build.VERSION.SDK_INT < 21 ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog));
		if (Build.VERSION.SDK_INT < 21) getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
		View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_show_message, null);
		((TextView) view.findViewById(R.id.message)).setText(message);
		iNotShowAnymoreCheckBox = (CheckBox) view.findViewById(R.id.not_show_anymore);
		iNotShowAnymoreCheckBox.setChecked(checked);
		setView(view);
	}

	public boolean isNotShowAnymoreChecked() { return(iNotShowAnymoreCheckBox.isChecked()); }
}
