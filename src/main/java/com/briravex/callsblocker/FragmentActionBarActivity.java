/*
 * Hosts fragments in R.id.fragment on a back stack, using each fragment's class name both as its
 * tag and as its back-stack entry name. That way the top entry's name finds the visible fragment,
 * which receives forwarded menu selections and activity results.
 */
package com.briravex.callsblocker;

import android.app.Fragment;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

public class FragmentActionBarActivity extends AppCompatActivity {
	public String getCurrentFragmentName() {
		int fragments_count = getFragmentManager().getBackStackEntryCount();
		// Returns null when the back stack is empty.
		return (fragments_count == 0 ? null : getFragmentManager().getBackStackEntryAt(fragments_count - 1).getName());
	}
	
	public Fragment getCurrentFragment() {
		return getFragmentManager().findFragmentByTag(getCurrentFragmentName());
	}
	
	public void setCurrentFragment(Fragment fragment) {
		getFragmentManager().beginTransaction().replace(R.id.fragment, fragment, fragment.getClass().getName()).addToBackStack(fragment.getClass().getName()).commit();
		invalidateOptionsMenu();
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem menu_item) {
    	getFragmentManager().findFragmentByTag(getCurrentFragmentName()).onOptionsItemSelected(menu_item);
        return true;
    }
	
	public void goPreviousFragment() {
    	getFragmentManager().popBackStack();
		invalidateOptionsMenu();
	}
	
	@Override
	public void onBackPressed() {
		// With one fragment left, back goes to the default activity handling instead of popping to
		// an empty container.
		if (getFragmentManager().getBackStackEntryCount() == 1)
			super.onBackPressed();
		else goPreviousFragment();
	}
	
	public void removeAllFragments() {
		// popBackStackImmediate updates the count on each pass; only the final pop is queued
		// asynchronously.
		while (getFragmentManager().getBackStackEntryCount() > 1)
			getFragmentManager().popBackStackImmediate();
		if (getFragmentManager().getBackStackEntryCount() == 1)
			getFragmentManager().popBackStack();
	}
	
	@Override
	public void recreate() {
		removeAllFragments();
		super.recreate();
	}
	
	@Override
	protected void onActivityResult(int request_code, int result_code, Intent intent) {
		getFragmentManager().findFragmentByTag(getCurrentFragmentName()).onActivityResult(request_code, result_code, intent);
	}
}
