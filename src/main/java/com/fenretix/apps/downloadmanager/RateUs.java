/*
 * Counts launches in the private "rateus" preferences and, once the count reaches
 * LAUNCHES_UNTIL_PROMPT, shows a rate dialog on every later call. Rate now and never both set
 * dontshowagain, which makes every later call return before counting. Later sets nothing, so the
 * prompt comes back on the next launch.
 */
package com.fenretix.apps.downloadmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.downloadmanager.R;

/**
 * Counts the launches and, from the LAUNCHES_UNTIL_PROMPT-th on, asks the user to rate the app
 * until the user rates it or says never.
 */
public class RateUs {
	
	public static final int LAUNCHES_UNTIL_PROMPT = 5;
	
	public static void app_launched(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences("rateus", Context.MODE_PRIVATE);
		
		if (prefs.getBoolean("dontshowagain", false))
			return;
		
		// The count starts at 0 and is stored before the check, so the fifth call stores 5 and is
		// the first to prompt.
		long launchCount = prefs.getLong("launch_count", 0) + 1;
		prefs.edit().putLong("launch_count", launchCount).commit();
		
		if (launchCount < LAUNCHES_UNTIL_PROMPT)
			return;
		
		new AlertDialog.Builder(context)
			.setTitle(R.string.rate_title)
			.setMessage(R.string.rate_message)
			.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean("dontshowagain", true).commit();
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
				}
			})
			.setNeutralButton(R.string.rate_later, null)
			.setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean("dontshowagain", true).commit();
				}
			})
			.show();
	}
}
