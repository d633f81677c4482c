/*
 * Hosts the main screen, which has a navigation drawer with two rows, a buy button and a settings
 * button, and swaps between a blocked-calls settings fragment and a blocked-calls list fragment.
 * onCreate builds the drawer and then calls processIntent, which picks the first fragment from an
 * intent extra, and onNewIntent repeats that choice. The fragment-switching methods write
 * iSelectedId, and the drawer rows read it when drawn to decide which row looks selected. The
 * purchase-state receiver is enabled by initialize, which onResume and a handled permission result
 * call, and it is disabled in onPause.
 */
package com.briravex.callsblocker;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.SideBarEventsCapturer;
import com.briravex.utilities.StatusBarUtilities;

public class MainActivity extends FragmentActionBarActivity implements SideBarEventsCapturer.OnSideBarStateChangedListener, View.OnClickListener {
	/**
	 * Request code for PreferencesActivity; starting it goes through the overridden
	 * startActivityForResult, so iChildActivityStarted is set.
	 */
	private static final int GLOBAL_SETTINGS_ACTIVITY = 101;
	
	/**
	 * Intent extra choosing the first fragment: the value BLOCKED_CALLS_LIST shows the list, and
	 * any other value or a missing extra shows the settings.
	 */
	public static final String EXTRA_FIRST_TAB_INDEX = "first-active-tab";

	/**
	 * Ids shared by the drawer rows, iSelectedId and EXTRA_FIRST_TAB_INDEX values.
	 */
	public static final int BLOCKED_CALLS_SETTINGS = 1;
	public static final int BLOCKED_CALLS_LIST = 2;

	private SideBarEventsCapturer iLeftPanelEventsCapturer = null;
	private EnhancedArrayAdapter iPanelListAdapter = null;
	private MainActivityBroadcastReceiver iReceiver = null;
	/**
	 * True from startActivityForResult until onActivityResult; while true, onDestroy leaves
	 * ContactsDataCache alone.
	 */
	private boolean iChildActivityStarted = false;
	/**
	 * Id of the shown fragment; the initial 0 matches no drawer row, so none is highlighted until
	 * a fragment is chosen.
	 */
	private int iSelectedId = 0;

	private AdsUtilities.AdInterstitial iInterstitialAd = null;
	private AdsUtilities.AdLoadedListener iAdLoadedListener = null;
	
    @Override
    protected void onCreate(Bundle saved_instance_state) {
        super.onCreate(saved_instance_state);
		setContentView(R.layout.main_activity);
		
		iReceiver = new MainActivityBroadcastReceiver(this);
		
		DrawerLayout drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
		iLeftPanelEventsCapturer = new SideBarEventsCapturer(this, drawer_layout, R.string.app_name, R.string.app_name, this);
		// Registered as the drawer listener so the capturer receives open and close events for the
		// layout.
		drawer_layout.setDrawerListener(iLeftPanelEventsCapturer);

		iPanelListAdapter = new EnhancedArrayAdapter(this, new int[] { R.layout.drawer_listitem });
		// Rows appear in the order they are added: settings first, then the list.
		iPanelListAdapter.add(new LeftPanelListItem(iPanelListAdapter, BLOCKED_CALLS_SETTINGS, R.drawable.ic_phone_settings, R.drawable.ic_phone_settings_selected, R.string.blocked_calls_settings));
		iPanelListAdapter.add(new LeftPanelListItem(iPanelListAdapter, BLOCKED_CALLS_LIST, R.drawable.ic_phone_list, R.drawable.ic_phone_list_selected, R.string.view_blocked_calls));
		((ListView) findViewById(R.id.panel_list)).setAdapter(iPanelListAdapter);
		
		findViewById(R.id.buy_it).setOnClickListener(this);
		findViewById(R.id.settings).setOnClickListener(this);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
		
		iAdLoadedListener = new AdsUtilities.AdLoadedListener(this);
		iInterstitialAd = AdsUtilities.loadInterstitialAd(this);
		// Runs after the adapter exists, because choosing a fragment sets iSelectedId, which the
		// rows read when bound.
		processIntent(getIntent());
	}

	@Override
    protected synchronized void onDestroy() {
		AdsUtilities.destroyAds(this);
		// The cache is cleared only when no child activity started for a result is still pending.
		if (!iChildActivityStarted) ContactsDataCache.clear();
		super.onDestroy();
	}

	@Override
    protected void onPostCreate(Bundle saved_instance_state) {
        super.onPostCreate(saved_instance_state);
        iLeftPanelEventsCapturer.syncState();
    }

	private void processIntent(Intent intent) {
		// Example: an extra of 2 opens the list, while an extra of 1 or 5, or no extra, opens the
		// settings.
		if (intent.hasExtra(EXTRA_FIRST_TAB_INDEX) && (intent.getIntExtra(EXTRA_FIRST_TAB_INDEX, BLOCKED_CALLS_SETTINGS) == BLOCKED_CALLS_LIST)) onBlockedCallsListTabSelected();
		else onBlockedCallsSettingsTabSelected();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		processIntent(intent);
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		AdsUtilities.resumeAds(this);
		initialize();
	}
	
	@Override
	protected void onPause() {
		// Disabled on every pause; on resume it comes back only if initialize's startup check
		// passes.
		iReceiver.disable();
		AdsUtilities.pauseAds(this);
		super.onPause();
	}

	private void initialize() {
		// If the check fails nothing is enabled here; onRequestPermissionsResult calls initialize
		// again when Main reports the result as handled.
		if (Main.getInstance().checkRunnable(this)) {
			ResidentService.setRunState(this);
			CallsLogUpdaterService.hideNotification(this);
			iReceiver.enable();
		}
	}

	@Override
	public void onSideBarStateChanged(boolean visible) {
		// Rebinds every drawer row whenever the drawer opens or closes.
		iPanelListAdapter.notifyDataSetChanged();
	}

	public void setNormalTitle(CharSequence title) {
		// A null title is passed on as null rather than as the text "null".
		iLeftPanelEventsCapturer.setClosedTitle((title == null)?null:title.toString());
	}

	public void setNormalTitle(int resource_id) {
		setNormalTitle((resource_id == 0)?null:getString(resource_id));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;
		// While the drawer is open, returning false shows no menu; otherwise the current fragment
		// fills it.
		if (iLeftPanelEventsCapturer.isOpened()) {
			result = false;
		} else {
			getCurrentFragment().onCreateOptionsMenu(menu, getMenuInflater());
			result = true;
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// When the capturer consumes the item, the current fragment also gets a back press, for
		// example to leave filtering; the method returns false in every case.
		if (iLeftPanelEventsCapturer.onOptionsItemSelected(item)) {
			Fragment fragment = getCurrentFragment();
			if (fragment instanceof OnBackPressed) ((OnBackPressed) fragment).onBackPressed();
		} else super.onOptionsItemSelected(item);
		return false;
	}

	@Override
	public void onBackPressed() {
		if (iLeftPanelEventsCapturer.isOpened()) {
			iLeftPanelEventsCapturer.hide();
		} else {
			Fragment fragment = getCurrentFragment();
			// The activity finishes only if the fragment doesn't handle back presses or reports it
			// didn't consume this one.
			if (!(fragment instanceof OnBackPressed) || !((OnBackPressed) fragment).onBackPressed()) finish();
		}
	}
	
	@Override
	public boolean onKeyUp(int key_code, KeyEvent event) {
		boolean result;
		
		// The hardware menu key toggles the drawer and is always reported as handled.
		if (key_code == KeyEvent.KEYCODE_MENU) {
			if (iLeftPanelEventsCapturer.isOpened()) iLeftPanelEventsCapturer.hide();
			else iLeftPanelEventsCapturer.show();
			result = true;
		} else result = super.onKeyUp(key_code, event);
		
		return(result);
	}
	
	private void onBuyProVersionSelected() { Main.getInstance().buyProVersion(this); }
	
	private void openGlobalSettingsSelected() {
		// The settings screen opens only from the interstitial's dismissal callback.
		AdsUtilities.showInterstitialAd(this, iInterstitialAd, new AdsUtilities.AdInterstitial.OnInterstitialDismissed() {
				@Override
				public void onAdClosed() {
					startActivityForResult(new Intent(getBaseContext(), PreferencesActivity.class), GLOBAL_SETTINGS_ACTIVITY);
				}
			}
		);
	}
	
	private void onBlockedCallsSettingsTabSelected() {
		String current_fragment_name = getCurrentFragmentName();
		// Selecting the fragment already shown does nothing, which keeps its state; otherwise
		// every fragment is removed before the new one is set.
		if ((current_fragment_name == null) || !current_fragment_name.equals(BlockedCallsSettingsFragment.class.getName())) {
			iSelectedId = BLOCKED_CALLS_SETTINGS;
			removeAllFragments();
			setCurrentFragment(new BlockedCallsSettingsFragment());
		}
	}
	
	private void onBlockedCallsListTabSelected() {
		String current_fragment_name = getCurrentFragmentName();
		if ((current_fragment_name == null) || !current_fragment_name.equals(BlockedCallsListFragment.class.getName())) {
			iSelectedId = BLOCKED_CALLS_LIST;
			removeAllFragments();
			setCurrentFragment(new BlockedCallsListFragment());
		}
	}
	
	public void onItemClick(int id) {
		iLeftPanelEventsCapturer.hide();
		if (id == BLOCKED_CALLS_SETTINGS) onBlockedCallsSettingsTabSelected();
		else if (id == BLOCKED_CALLS_LIST) onBlockedCallsListTabSelected();
	}
	
	@Override
	public void onClick(View view) {
		iLeftPanelEventsCapturer.hide();
		if (view.getId() == R.id.buy_it) onBuyProVersionSelected();
		else if (view.getId() == R.id.settings) openGlobalSettingsSelected();
	}

	/**
	 * Gives inner classes the activity, since inside the receiver this refers to the receiver.
	 */
	private MainActivity getActivity() { return this; }

	@Override
	public void onRequestPermissionsResult(int request_code, String[] requested_permissions, int[] grant_results) {
		if (Main.getInstance().onRequestPermissionsResult(this, request_code, requested_permissions, grant_results)) initialize();
	}
	
	@Override
	public void startActivityForResult(Intent intent, int request_code) {
		// The flag is set before delegating, so it also covers the start made from the ad
		// callback.
		iChildActivityStarted = true;
		super.startActivityForResult(intent, request_code);
	}
	
	@Override
	protected void onActivityResult(int request_code, int result_code, Intent data) {
		iChildActivityStarted = false;
		// Main gets the first chance at the result, and super only sees results that Main doesn't
		// claim.
		if (!Main.getInstance().onActivityResult(request_code, result_code, data)) super.onActivityResult(request_code, result_code, data);
	}
	
	/**
	 * One drawer row; its icon, text style and background depend on whether the outer iSelectedId
	 * equals its id.
	 */
	private class LeftPanelListItem extends EnhancedListItem implements View.OnClickListener {
		private final int iId;
		private final int iIconNormal;
		private final int iIconSelected;
		private final int iTitle;
		private boolean iEnabled = true;
		
		protected LeftPanelListItem(EnhancedArrayAdapter adapter, int id, int icon, int icon_selected, int title) {
			super(adapter);
			iId = id;
			iIconNormal = icon;
			iIconSelected = icon_selected;
			iTitle = title;
		}

		@Override
		public int getLayout() { return R.layout.drawer_listitem; }
		
		@SuppressWarnings("deprecation")
		private void setTextAppearance(TextView text_view, int appearance){
			// Below API 23 only the overload taking a Context exists.
			if (Build.VERSION.SDK_INT < 23) text_view.setTextAppearance(MainActivity.this.getBaseContext(), appearance);
			else text_view.setTextAppearance(appearance);
		}
		
		@Override
		public void initializeView(Context context, View view, int position) {
			((ImageView) view.findViewById(R.id.icon)).setImageResource((iSelectedId == iId)?iIconSelected:iIconNormal);
			((TextView) view.findViewById(R.id.title)).setText(iTitle);
			// The selected row's title is bold and the others are normal.
			setTextAppearance(((TextView) view.findViewById(R.id.title)), (iSelectedId == iId)?R.style.boldText:R.style.normalText);
			((TextView) view.findViewById(R.id.title)).setTextColor(ColorUtilities.getColorFromResource(MainActivity.this.getBaseContext(), iEnabled?R.color.black:R.color.gray));
			// The selected row gets the gray selector background.
			view.setBackgroundResource((iSelectedId == iId)?R.drawable.grid_selector_gray:R.drawable.grid_selector);
			// The whole row is clickable and routes its id to onItemClick, which closes the drawer
			// first.
			view.setOnClickListener(this);
		}
		
        @Override
        public void onClick(View view) { MainActivity.this.onItemClick(iId); }
	}
	
	private class MainActivityBroadcastReceiver extends EnhancedBroadcastReceiver {
		public MainActivityBroadcastReceiver(Context context) { super(context); }

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtilities.show(this, String.format("Received event '%s'", action));
			// Every action is logged, but only the two purchase-state actions update the UI.
			if (InAppPurchaseObserver.ACTION_BILLING_AVAILABILITY_STATE_CHANGED.equals(action) || InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED.equals(action)) setBuyElementsAvailability();
		}

		private void setBuyElementsAvailability() {
			// The buy button is visible only when buying is possible and the pro version isn't
			// paid for yet.
			findViewById(R.id.buy_it).setVisibility((Main.getInstance().canBuyProVersion() && !Main.getInstance().hasPayedFor())?View.VISIBLE:View.GONE);
			AdsUtilities.setAdsVisibility(getActivity(), iAdLoadedListener);
		}
		
		@Override
		protected void onEnabled() {
			// Refreshes at enable time, so the UI matches the current purchase state even if no
			// broadcast arrives.
			setBuyElementsAvailability();
		}
		
		@Override
		public void enable() {
			// Subscribes to just the two purchase-observer actions that onReceive handles.
			enable(new Object[] { InAppPurchaseObserver.ACTION_BILLING_AVAILABILITY_STATE_CHANGED, InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED });
		}
	}
	
	/**
	 * Implemented by fragments; returns true when the fragment consumed the back press.
	 */
	public interface OnBackPressed {
		public boolean onBackPressed();
	}
}
