package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.webkit.WebView;

import com.briravex.callsblocker.R;

/**
 * Shows the page at url (an asset through file:///android_asset/ or a web page) in a WebView.
 */
public class HtmlViewerDialog extends AlertDialog {
	public HtmlViewerDialog(Context context, String url) {
		super(context, (Build.VERSION.SDK_INT < 21 ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog));
		if (Build.VERSION.SDK_INT < 21) getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
		WebView web_view = new WebView(getContext());
		web_view.loadUrl(url);
		setView(web_view);
	}
}
