/*
 * Shows a web page with an optional accept and cancel bar and records the user's choice as a
 * boolean preference. Cancelling can also end the app through Main when requested. The static show
 * overloads build the intent with the URL, preference name, button texts and terminate flag; the
 * URL-only overload leaves out the preference, so no buttons appear.
 */
package com.briravex.callsblocker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.StatusBarUtilities;

public class HtmlActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Intent extra keys filled by the show overloads.
	 */
	static final public String EXTRA_URL = "url";
	static final public String EXTRA_PREFERENCE_NAME = "preference";
	static final public String EXTRA_ACCEPT_TEXT = "accept-text";
	static final public String EXTRA_CANCEL_TEXT = "cancel-text";
	static final public String EXTRA_TERMINATE_IF_CANCELLED = "terminate-if-cancelled";

	@Override
	protected void onCreate(Bundle saved_instance_state) {
		super.onCreate(saved_instance_state);
		setContentView(R.layout.html_activity);
		(((WebView) findViewById(R.id.web_view))).setWebViewClient(new WebViewClient() {
			// Links are loaded inside this WebView rather than handed to another app.
			public boolean shouldOverrideUrlLoading(WebView web_view, String url) {
				web_view.loadUrl(url);
	            return false;
			}
		});
		(((WebView) findViewById(R.id.web_view))).loadUrl(getIntent().getStringExtra(EXTRA_URL));
		(((TextView) findViewById(R.id.accept_button))).setOnClickListener(this);
		(((TextView) findViewById(R.id.accept_button))).setText(getIntent().getStringExtra(EXTRA_ACCEPT_TEXT));
		(((TextView) findViewById(R.id.cancel_button))).setOnClickListener(this);
		(((TextView) findViewById(R.id.cancel_button))).setText(getIntent().getStringExtra(EXTRA_CANCEL_TEXT));
		(findViewById(R.id.buttons)).setVisibility(getIntent().hasExtra(EXTRA_PREFERENCE_NAME) ? View.VISIBLE : View.GONE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
		// The result is OK whatever the user picks; the choice is passed on only through the
		// preference.
		setResult(RESULT_OK);
		AdsUtilities.setAdsVisibility(this, new AdsUtilities.AdLoadedListener(this));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Closes this screen on return once the app has been marked terminated.
		if (Main.getInstance().terminated()) 
			finish();
	}
	
	@Override
	public void onBackPressed() {
		// Back first steps through the page history and only then acts as the cancel button.
		if ((((WebView) findViewById(R.id.web_view))).canGoBack())
			(((WebView) findViewById(R.id.web_view))).goBack();
		else onClick(findViewById(R.id.cancel_button));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menu_item) {
		switch (menu_item.getItemId()) {
			case android.R.id.home:
				if ((((WebView) findViewById(R.id.web_view))).canGoBack())
					(((WebView) findViewById(R.id.web_view))).goBack();
				else onClick(findViewById(R.id.cancel_button));
				break;
		}
		return true;
	}
	
	@Override
	public void onClick(View view) {
		// Accept stores true under the given preference name; cancel, and back or up with no page
		// history, store false.
		// Shown with a URL alone, there is no preference to store.
		if (getIntent().hasExtra(EXTRA_PREFERENCE_NAME)) ApplicationPreferences.putBoolean(getIntent().getStringExtra(EXTRA_PREFERENCE_NAME), (view.getId() == R.id.accept_button));
		// Termination needs both the flag and the cancel button, which includes back or up with no
		// history since those pass the cancel view.
		if (getIntent().getBooleanExtra(EXTRA_TERMINATE_IF_CANCELLED, false) && (view.getId() == R.id.cancel_button))
			Main.getInstance().terminate();
		finish();
	}
	
	static public void show(Context context, String url, String preference, String accept_text, String cancel_text, boolean finish_if_cancelled) {
		Intent intent = new Intent(context, HtmlActivity.class);
		intent.putExtra(HtmlActivity.EXTRA_URL, url);
		intent.putExtra(HtmlActivity.EXTRA_PREFERENCE_NAME, preference);
		intent.putExtra(HtmlActivity.EXTRA_ACCEPT_TEXT, accept_text);
		intent.putExtra(HtmlActivity.EXTRA_CANCEL_TEXT, cancel_text);
		intent.putExtra(HtmlActivity.EXTRA_TERMINATE_IF_CANCELLED, finish_if_cancelled);
		// Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
		if (! (context instanceof Activity)) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	static public void show(Context context, String url, String preference, int accept_text, int cancel_text, boolean finish_if_cancelled) {
		// Resolves the button text resources, then delegates to the string overload.
		show(context, url, preference, context.getString(accept_text), context.getString(cancel_text), finish_if_cancelled);
	}

	static public void show(Context context, String url, String preference, String accept_text, String cancel_text) {
		show(context, url, preference, accept_text, cancel_text, false);
	}

	static public void show(Context context, String url, String preference, int accept_text, int cancel_text) {
		show(context, url, preference, accept_text, cancel_text, false);
	}

	/**
	 * No preference extra is set, so the buttons stay hidden and onClick stores nothing.
	 */
	static public void show(Context context, String url) {
		Intent intent = new Intent(context, HtmlActivity.class);
		intent.putExtra(HtmlActivity.EXTRA_URL, url);
		if (! (context instanceof Activity)) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
