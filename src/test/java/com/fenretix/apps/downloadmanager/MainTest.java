/*
 * Robolectric tests of Main's own screen: its buttons, settings saved in Options taking effect
 * when Main resumes, the ongoing notification, the exit confirmations and the launch count of the
 * rate prompt. When a test needs a value other than the default, it writes the preference directly
 * before Main starts. Tests that start downloads keep the Server in try-with-resources, so close
 * opens any held /slow/ reply.
 */
package com.fenretix.apps.downloadmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.downloadmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void startsWithItsButtonsAndAnEmptyList() {
		// An empty URL launches with ACTION_MAIN, so Main starts with no download row.
		Main main = Start.launch("").get();

		assertEquals("Add", ((Button) main.findViewById(R.id.btnAdd)).getText().toString());
		assertEquals("Folder", ((Button) main.findViewById(R.id.btnFolder)).getText().toString());
		assertEquals("Clean", ((Button) main.findViewById(R.id.btnClean)).getText().toString());
		assertEquals("Config", ((Button) main.findViewById(R.id.btnConfig)).getText().toString());
		assertEquals("Exit", ((Button) main.findViewById(R.id.btnExit)).getText().toString());
		assertEquals(0, ((LinearLayout) main.findViewById(R.id.linearDownload)).getChildCount());
	}

	@Test
	public void settingsEditedInOptionsApplyWhenMainResumes() throws Exception {
		try (Server server = new Server()) {
			// One slot makes the second download wait behind the held /slow/ one, with its button
			// disabled.
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("opt_maximumdownloads", "1").commit();
			ActivityController<Main> controller = Start.launch(server.url("/slow/one.bin"));
			Main main = controller.get();
			controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/two.bin"))));
			LinearLayout rows = main.findViewById(R.id.linearDownload);
			assertFalse(rows.getChildAt(1).findViewById(R.id.btnPause).isEnabled());

			main.findViewById(R.id.btnConfig).performClick();
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(Options.class.getName(), intent.getComponent().getClassName());
			// Main is paused while Options is on top, so the later resume is what must make it
			// read the changed settings.
			controller.pause();
			Options options = Robolectric.buildActivity(Options.class, intent).setup().get();
			// Nothing was saved under these keys, so these are the defaults Options shows.
			assertEquals("1024", ((ListPreference) options.findPreference("opt_buffersize")).getValue());
			assertEquals("simultaneous", ((ListPreference) options.findPreference("opt_downloadmode")).getValue());
			assertTrue(((CheckBoxPreference) options.findPreference("opt_confirmexit")).isChecked());
			((ListPreference) options.findPreference("opt_maximumdownloads")).setValue("2");
			((CheckBoxPreference) options.findPreference("opt_notifications")).setChecked(false);

			controller.resume();
			// On resume, raising the limit to 2 is expected to start the queued row, and turning
			// notifications off is expected to remove the notification.
			assertTrue(rows.getChildAt(1).findViewById(R.id.btnPause).isEnabled());
			assertNull(notification());
			// Opening the gate and waiting lets the test end with no reply held.
			server.open();
			Start.waitForDownloads(main);
		}
	}

	@Test
	public void notificationReopensMainAndExitCancelsItAfterConfirming() {
		Main main = Start.launch("").get();
		// Main is expected to post its notification at start, with a content intent that reopens
		// Main.
		Notification notification = notification();
		assertNotNull(notification);
		assertEquals(Main.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		main.findViewById(R.id.btnExit).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to close the download manager?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// Declining the dialog keeps Main running and its notification posted.
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());
		assertNotNull(notification());

		// Back is expected not to finish Main, so leaving goes through the Exit button.
		main.onBackPressed();
		assertFalse(main.isFinishing());

		main.findViewById(R.id.btnExit).performClick();
		// Confirming finishes Main and cancels the notification.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		assertNull(notification());
	}

	@Test
	public void exitWarnsOfRunningDownloadsOrClosesAtOnceWithoutConfirmation() throws Exception {
		try (Server server = new Server()) {
			Main main = Start.launch(server.url("/slow/one.bin")).get();
			main.findViewById(R.id.btnExit).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// With a download running, the exit dialog carries the cancellation warning instead.
			assertEquals("All downloads in progress will be cancelled. Are you sure you want to exit?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		}

		// With confirmation off, Exit finishes Main at once and shows no dialog.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("opt_confirmexit", false).commit();
		Main main = Start.launch("").get();
		main.findViewById(R.id.btnExit).performClick();
		assertTrue(main.isFinishing());
	}

	@Test
	public void ratePromptComesAtTheSetLaunchAndStopsOnceRated() {
		Main main = Start.launch("").get();
		// The loop starts at 2 because launching Main is expected to have counted launch 1. It
		// then adds launches 2 to 4, and none of them prompts.
		for (int launch = 2; launch < RateUs.LAUNCHES_UNTIL_PROMPT; launch++)
			RateUs.app_launched(main);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		RateUs.app_launched(main);
		// Later leaves dontshowagain unset, so the sixth call prompts again.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		ShadowAlertDialog.reset();
		RateUs.app_launched(main);
		// Rate now sets the flag and opens the market details page for the app's package.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent rate = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(Uri.parse("market://details?id=com.downloadmanager"), rate.getData());

		ShadowAlertDialog.reset();
		// After rating, the call returns early and shows nothing.
		RateUs.app_launched(main);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	private static Notification notification() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(Main.NOTIFICATION_ALERTA_ID);
	}

	/**
	 * Idles the main looper after the click so that the dialog's dismissal and any posted work
	 * run.
	 */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
