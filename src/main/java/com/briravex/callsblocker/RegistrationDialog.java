/*
 * Registration dialog that pairs an account spinner with a key field. After show, the positive
 * button's click handler is swapped so the caller's listener runs without the dialog closing on
 * its own, leaving dismissal to the caller. The positive button stays disabled while the key is
 * empty.
 */
package com.briravex.callsblocker;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.briravex.utilities.EnhancedSpinnerAdapter;
import com.briravex.utilities.LogUtilities;

public class RegistrationDialog extends AlertDialog implements TextWatcher, AdapterView.OnItemSelectedListener, View.OnClickListener {
	private Spinner iSpinner;
	private String[] iAccounts;
	private EditText iEditText;
	private DialogInterface.OnClickListener iButtonPositiveListener = null;

	public RegistrationDialog(Context context) {
		// Below API 21 the Holo dialog theme is used with a transparent window background; later
		// versions use the app's dialog theme.
		super(context, (Build.VERSION.SDK_INT < 21 ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog));
		if (Build.VERSION.SDK_INT < 21) getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
		init();
		LogUtilities.show(this, "Class created");
	}

	@SuppressLint("InflateParams")
	public void init() {
		View v = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.registration_dialog, null, false);
		iAccounts = Main.getInstance().getRegistrationAvailableAccounts();
		iSpinner = (Spinner) v.findViewById(R.id.spinner);
		iSpinner.setAdapter(new EnhancedSpinnerAdapter(getContext(), iAccounts, android.R.layout.simple_spinner_item, R.layout.simple_spinner_dropdown_item));
		iSpinner.setOnItemSelectedListener(this);
		iEditText = (EditText) v.findViewById(R.id.text);
		iEditText.addTextChangedListener(this);
		setView(v);
	}

	/**
	 * The adapter is built from iAccounts, so the spinner position indexes it directly; with no
	 * accounts the result is null.
	 */
	public String getAccount() { return((iAccounts.length > 0 ? iAccounts[iSpinner.getSelectedItemPosition()] : null)); }
	public String getKey() { return(iEditText.getText().toString()); }

    @Override
	public void show() {
		super.show();
		// Buttons exist only after super.show(). Replacing the click listener stops AlertDialog
		// from dismissing on positive taps, and onClick forwards to the saved listener instead.
		getButton(BUTTON_POSITIVE).setOnClickListener(this);
		onIntroducedDataChanged();
		iEditText.requestFocus();
		((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	@Override
	public void dismiss() {
		// The finally block dismisses the dialog even when hiding the keyboard throws, for example
		// when no view has focus.
		try { ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		} finally { super.dismiss(); }
	}

	public void setButton(int which, String text, DialogInterface.OnClickListener listener) {
		// Keeps the positive listener so onClick can call it after show has replaced the button's
		// own handler.
		if (which == BUTTON_POSITIVE) iButtonPositiveListener = listener;
		super.setButton(which, text, listener);
	}

    @Override
    public void onClick(View v) {
        if (iButtonPositiveListener != null) iButtonPositiveListener.onClick(this, BUTTON_POSITIVE);
        else dismiss();
    }

	private void onIntroducedDataChanged() {
		boolean enabled = true;
		// Only the key's length decides; the spinner selection just triggers a recheck.
		if (iEditText.getText().toString().length() == 0) enabled = false;
		getButton(BUTTON_POSITIVE).setEnabled(enabled);
	}
	

	public void afterTextChanged(Editable s) {}
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	public void onTextChanged(CharSequence s, int start, int before, int count) { onIntroducedDataChanged(); }
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { onIntroducedDataChanged(); }
	public void onNothingSelected(AdapterView<?> parent) {}
}
