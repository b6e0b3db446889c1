package com.fenretix.apps.downloadmanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.downloadmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * Starts the app, not a test: the real Main under Robolectric, with -Durl=... as the URL that
 * another app hands in. It waits until the downloads end, then prints each row and the files in
 * the download folder. Run: mvn test -Dtest=Start [-Durl=http://...]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Main main = launch(System.getProperty("url", "")).get();
		waitForDownloads(main);

		LinearLayout rows = main.findViewById(R.id.linearDownload);
		System.out.println("Downloads: " + rows.getChildCount());
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView name = rows.getChildAt(i).findViewById(R.id.txtName);
			TextView info = rows.getChildAt(i).findViewById(R.id.txtInfo);
			// Emptied rows have no name view.
			if (name != null)
				System.out.println("  " + name.getText() + "  " + info.getText());
		}
		System.out.println("Folder " + Utils.getFolderDownload() + ":");
		for (File file : Utils.getFolderDownload().listFiles())
			System.out.println("  " + file.getName() + "  " + file.length() + " bytes");
	}

	/** Starts Main as Android does, with an ACTION_VIEW of the URL when there is one. */
	static ActivityController<Main> launch(String url) {
		// With no URL it starts as the launcher would; otherwise it starts as a link handed in by
		// another app.
		Intent intent = url.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// setup runs Main through create, start and resume.
		return Robolectric.buildActivity(Main.class, intent).setup();
	}

	/** Runs the main looper until no row is downloading (its button shows pause) or queued (disabled). */
	static void waitForDownloads(Main main) throws InterruptedException {
		LinearLayout rows = main.findViewById(R.id.linearDownload);
		// Up to 600 rounds of 50 ms, about 30 s, then it returns without failing.
		for (int wait = 0; wait < 600; wait++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean running = false;
			for (int i = 0; i < rows.getChildCount(); i++) {
				ImageButton button = rows.getChildAt(i).findViewById(R.id.btnPause);
				// Deleted rows are empty and have no button.
				running |= button != null && (!button.isEnabled() || drawableOf(button) == R.drawable.ic_pause);
			}
			if (!running)
				return;
			Thread.sleep(50);
		}
	}

	static int drawableOf(ImageButton button) {
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}
}
