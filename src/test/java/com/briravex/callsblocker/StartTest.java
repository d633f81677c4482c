/*
 * Starts the app as the launcher would, prints every visible text and saves a PNG screenshot of
 * the main screen, then checks the first screen and the consent page. A second test stores consent
 * and grants permissions first, and checks that the main screen starts ResidentService instead of
 * opening another screen. collectTexts walks the view tree depth first and gathers the texts for
 * printing.
 */
package com.briravex.callsblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start, as Android does it: the Application (Main) is created, the launcher activity is
 * launched and resumed; the texts it shows are printed and a screenshot is saved as
 * target/start.png. README: mvn -B -q test -Dtest=StartTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@Test
	public void launcherShowsRulesTabAndAsksForConsent() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Main is the Application class the manifest declares.
		assertTrue(app instanceof Main);
		// Uses the manifest's launcher intent, as the home screen would.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		MainActivity activity = controller.get();
		shadowOf(android.os.Looper.getMainLooper()).idle();

		View decor = activity.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collectTexts(decor, texts);
		System.out.println("Screen texts:\n" + texts);
		// The bitmap takes its size from the laid-out decor view, so setup and idling must come
		// first.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// Needs an existing target directory, or FileOutputStream throws. PNG is lossless, so the
		// quality value of 100 is ignored.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
		System.out.println("Screenshot: target/start.png");

		assertEquals(BlockedCallsSettingsFragment.class.getName(), activity.getCurrentFragmentName());
		// The side panel list holds two entries.
		assertEquals(2, ((ListView) activity.findViewById(R.id.panel_list)).getAdapter().getCount());
		// A first start opens the cookies consent page over the main screen.
		Intent next = shadowOf(activity).getNextStartedActivity();
		System.out.println("Next screen: " + next.getComponent().getClassName() + " " + next.getStringExtra(HtmlActivity.EXTRA_URL));
		assertEquals(HtmlActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void withConsentAndPermissionsResumeStartsResidentService() {
		Application app = RuntimeEnvironment.getApplication();
		ApplicationPreferences.putBoolean("cookies-consent-obtained", true);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
				Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ANSWER_PHONE_CALLS);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With consent and permissions already present, no consent page or permission request is
		// opened.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(ResidentService.class.getName(), service.getComponent().getClassName());
	}

	/**
	 * Skips invisible and gone views together with their whole subtree. Each non-empty TextView,
	 * including buttons, is added on its own line, indented two spaces.
	 */
	private static void collectTexts(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.append("  ").append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}
}
