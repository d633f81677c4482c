/*
 * A dialog for entering one phone number together with how it should be matched (exact, partial,
 * starting by or ending by). The caller reads the result back through getText and getNumberType.
 * The match type is converted to a spinner position when the dialog is built and back from it when
 * read. Every text change re-evaluates the positive button, so that button stays disabled while
 * the field is empty. Showing the dialog focuses the field and raises the soft keyboard, and
 * dismissing it hides the keyboard first.
 */
package com.briravex.callsblocker;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.briravex.utilities.EnhancedSpinnerAdapter;
import com.briravex.utilities.LogUtilities;

public class EditNumberDialog extends AlertDialog implements TextWatcher {
    private Spinner iSpinner;
    private EditText iTextEditView;
    
    public EditNumberDialog (Context context) {
        // Before Lollipop the Holo light dialog theme is used and the window background is made
        // transparent; newer devices use the app's own dialog theme.
        super(context, (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The default constructor starts on the exact-match type with no text.
        init(ApplicationDatabaseDriver.NUMBER_TYPE_IS_PHONE_NUMBER_EXACT, null);
        LogUtilities.show(this, "Class created");
    }
    
    public EditNumberDialog (Context context, int numberType, String text) {
        super(context, (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        init(numberType, text);
        LogUtilities.show(this, "Class created");
    }
    
    @SuppressLint("InflateParams")
    private void init (int numberType, String text) {
        setTitle(R.string.pick_a_number);
        // The view is inflated with a null parent because setView attaches it to the dialog
        // afterwards.
        View view = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.edit_number_dialog, null);
        iSpinner = (Spinner) view.findViewById(R.id.type);
        // The order of these four labels must match the positions used by
        // getNumberTypeSelectedIndex and getNumberType, or types will be read back wrongly.
        iSpinner.setAdapter(new EnhancedSpinnerAdapter(getContext(),
                new String[] { getContext().getString(R.string.number_exact_match), getContext().getString(R.string.number_partial_match), getContext().getString(R.string.any_number_starting_by), getContext().getString(R.string.any_number_ending_by) },
                android.R.layout.simple_spinner_item,
                R.layout.simple_spinner_dropdown_item));
        iSpinner.setSelection(getNumberTypeSelectedIndex(numberType));
        iTextEditView = (EditText) view.findViewById(R.id.value);
        iTextEditView.setInputType(InputType.TYPE_CLASS_PHONE);
        // The listener is added before setText, so the initial text also goes through
        // onTextChanged.
        iTextEditView.addTextChangedListener(this);
        iTextEditView.setText(text);
        setView(view);
    }
    
    // Number types 11 (exact match), 14 (partial match) and 13 (ending by) map to their spinner entries; any other type selects the third
    private int getNumberTypeSelectedIndex (int numberType) {
        // A starting-by type reaches index 2 through this default, and getNumberType maps index 2
        // back to it, so it round-trips. An unrecognised type also becomes index 2 and is read
        // back as starting-by.
        int value = 2;
        if (numberType == ApplicationDatabaseDriver.NUMBER_TYPE_IS_PHONE_NUMBER_EXACT) value = 0;
        else if (numberType == ApplicationDatabaseDriver.NUMBER_TYPE_IS_PHONE_NUMBER_PARTIAL) value = 1;
        else if (numberType == ApplicationDatabaseDriver.NUMBER_TYPE_IS_PHONE_NUMBER_END) value = 3;
        return (value);
    }
    
    public String getText () {
        return (iTextEditView.getText().toString());
    }

    // Spinner positions: exact match (11), partial match (14), starting by (12), ending by (13)
    public int getNumberType () {
        // Every position other than 0, 1 and 2 falls through to the ending-by type.
        int value = iSpinner.getSelectedItemPosition();
        if (value == 0) value = ApplicationDatabaseDriver.NUMBER_TYPE_IS_PHONE_NUMBER_EXACT;
        else if (value == 1) value = ApplicationDatabaseDriver.NUMBER_TYPE_IS_PHONE_NUMBER_PARTIAL;
        else if (value == 2) value = ApplicationDatabaseDriver.NUMBER_TYPE_IS_PHONE_NUMBER_START;
        else value = ApplicationDatabaseDriver.NUMBER_TYPE_IS_PHONE_NUMBER_END;
        return (value);
    }

    @Override
    public void afterTextChanged (Editable s) { }
    
    @Override
    public void beforeTextChanged (CharSequence s, int start, int count, int after) { }
    
    private void setAcceptButtonState () {
        Button button_positive = getButton(BUTTON_POSITIVE);
        // getButton yields null until the dialog has been shown, for example during the setText
        // call in init. show() therefore applies the state again after super.show().
        if (button_positive != null) {
            String value = iTextEditView.getText().toString();
            // Any single character, even a space, enables the button; the text is not trimmed or
            // validated here.
            button_positive.setEnabled(value != null && !value.isEmpty());
        }
    }
    
    @Override
    public void onTextChanged (CharSequence s, int start, int before, int count) {
        setAcceptButtonState();
    }
    
    @Override
    public void show () {
        // super.show() must run first, because the buttons that setAcceptButtonState looks up only
        // exist once the dialog is shown.
        super.show();
        setAcceptButtonState();
        iTextEditView.requestFocus();
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
    
    @Override
    public void dismiss () {
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        // The keyboard is hidden before super.dismiss(), while the focused view's window token is
        // still available.
        super.dismiss();
    }
}
