/*
 * Extends the support library's drawer toggle so each open or close also sets the activity title,
 * rebuilds the options menu and tells the listener. show, hide and isOpened act on the start-side
 * drawer.
 */
package com.briravex.utilities;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;

/**
 * The drawer toggle of an activity: tells its listener when the drawer opens or closes, and
 * shows the closed title only while the drawer is closed (the activity's own title while open).
 */
public class SideBarEventsCapturer extends ActionBarDrawerToggle {
	public interface OnSideBarStateChangedListener {
		public void onSideBarStateChanged(boolean visible);
	}

	private final Activity iActivity;
	private final DrawerLayout iDrawerLayout;
	private final OnSideBarStateChangedListener iListener;
	/**
	 * Taken once from the activity's title at construction.
	 */
	private final CharSequence iOpenedTitle;
	/**
	 * Null until setClosedTitle is called; a close before that sets a null title.
	 */
	private String iClosedTitle = null;

	public SideBarEventsCapturer(Activity activity, DrawerLayout drawer_layout, int open_description, int close_description, OnSideBarStateChangedListener listener) {
		super(activity, drawer_layout, open_description, close_description);
		iActivity = activity;
		iDrawerLayout = drawer_layout;
		iListener = listener;
		iOpenedTitle = activity.getTitle();
	}

	@Override
	public void onDrawerOpened(View drawer_view) {
		super.onDrawerOpened(drawer_view);
		iActivity.setTitle(iOpenedTitle);
		// Rebuilds the menu so it matches the new drawer state.
		iActivity.invalidateOptionsMenu();
		iListener.onSideBarStateChanged(true);
	}

	@Override
	public void onDrawerClosed(View drawer_view) {
		super.onDrawerClosed(drawer_view);
		iActivity.setTitle(iClosedTitle);
		iActivity.invalidateOptionsMenu();
		iListener.onSideBarStateChanged(false);
	}

	public boolean isOpened() {
		return iDrawerLayout.isDrawerOpen(GravityCompat.START);
	}

	public void show() {
		iDrawerLayout.openDrawer(GravityCompat.START);
	}

	public void hide() {
		iDrawerLayout.closeDrawer(GravityCompat.START);
	}

	public void setClosedTitle(String title) {
		iClosedTitle = title;
		// While the drawer is open the title is only stored, and onDrawerClosed applies it later.
		if (! isOpened()) iActivity.setTitle(title);
	}
}
