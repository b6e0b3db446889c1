/*
 * Robolectric tests that drive the real Main against the loopback Server. They check rows through
 * their name, info text, pause-button drawable and context-menu titles, and they check the bytes
 * written to the download folder. Every test gets a fresh Server in serve and closes it in stop,
 * which also opens the gate so no /slow/ reply stays held. Downloads run on real threads, so the
 * helpers alternate sleeps with idling the main looper until the rows settle.
 */
package com.fenretix.apps.downloadmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.downloadmanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * The info text every failed row is expected to show, compared as a literal string.
	 */
	private static final String ERROR = ".2131492954";

	private Server server;

	@Before
	public void serve() throws Exception {
		server = new Server();
	}

	@After
	public void stop() {
		server.close();
	}

	@Test
	public void addDialogDownloadsAValidUrlAndAsksAgainForAnInvalidOne() throws Exception {
		Main main = Start.launch("").get();

		// The row must be named add.zip, so the spaces around the URL are expected to be trimmed.
		add(main, "  " + server.url("/add.zip") + " ");
		Start.waitForDownloads(main);
		assertEquals("add.zip", ((TextView) row(main, 0).findViewById(R.id.txtName)).getText().toString());
		assertEquals("100%", info(main, 0));
		assertEquals(R.drawable.ic_open, Start.drawableOf(button(main, 0)));
		// server.body is 200000 random bytes, so equality shows that both halves of the reply
		// reached the file.
		assertArrayEquals(server.body, Files.readAllBytes(folderFile("add.zip").toPath()));

		// A URL without a scheme is expected to be refused with a toast and a new add dialog
		// instead of a new row.
		AlertDialog invalid = add(main, "www.youtube.com/watch");
		assertEquals("Invalid URL", ShadowToast.getTextOfLatestToast());
		assertNotSame(invalid, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(1, rows(main).getChildCount());
	}

	@Test
	public void urlsHandedInAtStartAndLaterAreDownloaded() throws Exception {
		Main main = start(server.url("/first.bin"), server.url("/second.bin"));
		Start.waitForDownloads(main);

		assertEquals("100%", info(main, 0));
		assertEquals("100%", info(main, 1));
		assertArrayEquals(server.body, Files.readAllBytes(folderFile("first.bin").toPath()));
		assertArrayEquals(server.body, Files.readAllBytes(folderFile("second.bin").toPath()));
	}

	@Test
	public void pauseFromTheButtonAndResumeFromTheMenuAppendTheRest() throws Exception {
		Main main = start(server.url("/slow/movie.mp4"), server.url("/slow/plain/song.mp3"));
		// Both /slow/ replies stop at half the body until server.open, so waiting for a "%" makes
		// sure each row is running before its button is clicked.
		idleUntil(main, 0, "%");
		idleUntil(main, 1, "%");
		assertEquals(Arrays.asList("Pause", "Cancel", "Delete"), titles(main, 0));

		button(main, 0).performClick();
		button(main, 1).performClick();
		// Opening the gate lets the held replies send the rest, but the paused tasks are expected
		// to stop reading, which leaves movie.mp4 shorter than the body.
		server.open();
		Start.waitForDownloads(main);
		assertEquals(R.drawable.ic_play, Start.drawableOf(button(main, 0)));
		assertEquals(Arrays.asList("Resume", "Cancel", "Delete"), titles(main, 0));
		long partial = folderFile("movie.mp4").length();
		assertTrue(partial > 0 && partial < server.body.length);

		// The song's server sent no Last-Modified, so its resume asks for the rest with no If-Range.
		select(main, 1, 4);
		Start.waitForDownloads(main);
		assertArrayEquals(server.body, Files.readAllBytes(folderFile("song.mp3").toPath()));

		select(main, 0, 4);
		Start.waitForDownloads(main);
		assertEquals("100%", info(main, 0));
		// The resume must ask from exactly the bytes already on disk, for example bytes=100000- if
		// half was kept. Server answers it with a 206 of the rest because If-Range still equals
		// its Last-Modified.
		assertEquals("bytes=" + partial + "-", server.range);
		assertEquals("Sat, 12 Dec 2026 10:00:00 GMT", server.ifRange);
		assertArrayEquals(server.body, Files.readAllBytes(folderFile("movie.mp4").toPath()));
	}

	@Test
	public void aResumeBeforeThePausedTaskReadsAgainTakesTheChangedFileAlone() throws Exception {
		Main main = start(server.url("/slow/video.mp4"));
		// Waits until the first reply has sent half the body and is held at its gate.
		idleUntil(main, 0, "50%");
		// Server.handle reads body and gate once per request, so the held reply keeps the old ones
		// while later requests see new bytes, a new gate and a new Last-Modified.
		CountDownLatch first = server.gate;
		server.gate = new CountDownLatch(1);
		server.body = new byte[server.body.length];
		new Random(8).nextBytes(server.body);
		server.modified = "Sun, 13 Dec 2026 10:00:00 GMT";

		button(main, 0).performClick();
		// The resume is sent while the paused task's reply is still held, so the two requests
		// overlap.
		select(main, 0, 4);
		// The new If-Range no longer matches modified, so Server sends a full 200 reply of the new
		// body, held at half under /slow/.
		idleUntil(main, 0, "50%");
		// Releasing the old reply lets the paused task's reader get its second half, and the final
		// file must still hold only the new body.
		first.countDown();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		server.open();
		Start.waitForDownloads(main);
		assertArrayEquals(server.body, Files.readAllBytes(folderFile("video.mp4").toPath()));
	}

	@Test
	public void cancelRestartOpenCleanAndDelete() throws Exception {
		Main main = start(server.url("/slow/report.pdf"), server.url("/slow/part.bin"));
		idleUntil(main, 0, "%");
		idleUntil(main, 1, "%");

		// Item 3 on the second row is expected to remove both its partial file and its views.
		select(main, 1, 3);
		assertFalse(folderFile("part.bin").exists());
		// A removed row stays in the list as an empty LinearLayout, so later rows keep their
		// indexes.
		assertEquals(0, ((LinearLayout) row(main, 1)).getChildCount());

		// Item 2 is expected to stop the first row and clear its info text, and opening the gate
		// then lets the held reply end.
		select(main, 0, 2);
		assertEquals("", info(main, 0));
		server.open();
		Start.waitForDownloads(main);
		assertEquals(Arrays.asList("Restart", "Delete"), titles(main, 0));

		// On a stopped row the same button is expected to restart from the beginning, giving the
		// full body.
		button(main, 0).performClick();
		Start.waitForDownloads(main);
		assertEquals("100%", info(main, 0));
		assertArrayEquals(server.body, Files.readAllBytes(folderFile("report.pdf").toPath()));
		assertEquals(Arrays.asList("Open", "Clean"), titles(main, 0));

		// On a finished row the button opens the file, with a MIME type that follows the pdf
		// extension.
		button(main, 0).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(folderFile("report.pdf")), open.getData());
		assertEquals("application/pdf", open.getType());

		// Item 6 is the Clean entry, expected to empty the finished row.
		select(main, 0, 6);
		assertEquals(0, ((LinearLayout) row(main, 0)).getChildCount());
	}

	@Test
	public void cleanDialogEmptiesOnlyTheTickedKinds() throws Exception {
		// /missing gets a 404, so the second row ends in error while the first completes.
		Main main = start(server.url("/done.bin"), server.url("/missing"));
		Start.waitForDownloads(main);

		main.findViewById(R.id.btnClean).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) shadowOf(dialog).getView().findViewById(R.id.ckbCompletedDownloads)).setChecked(true);
		// Only the completed-downloads box is ticked, so the error row must keep its ERROR text.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, ((LinearLayout) row(main, 0)).getChildCount());
		assertEquals(ERROR, info(main, 1));
	}

	@Test
	public void oneSlotInSimultaneousModeQueuesTheNextUntilTheFirstCompletes() throws Exception {
		// Written before launch so Main reads it when it starts.
		setting("opt_maximumdownloads", "1");
		Main main = start(server.url("/slow/one.bin"), server.url("/two.bin"));

		// A queued row's button is disabled, which is also how waitForDownloads counts the row as
		// still running.
		assertFalse(button(main, 1).isEnabled());
		assertEquals("Waiting in queue…", info(main, 1));
		assertEquals(Arrays.asList("Cancel", "Delete"), titles(main, 1));

		server.open();
		Start.waitForDownloads(main);
		assertEquals("100%", info(main, 0));
		assertEquals("100%", info(main, 1));
	}

	@Test
	public void queueModeStartsTheNextWhenTheRunningOneIsCancelled() throws Exception {
		setting("opt_downloadmode", "queue");
		Main main = start(server.url("/slow/one.bin"), server.url("/two.bin"));
		assertEquals("Waiting in queue…", info(main, 1));

		// Cancelling the running row is expected to start the queued one, which finishes at once
		// because /two.bin is not under /slow/.
		select(main, 0, 2);
		server.open();
		Start.waitForDownloads(main);
		assertEquals("", info(main, 0));
		assertEquals("100%", info(main, 1));
	}

	@Test
	public void failingUrlsEndInErrorFreeTheQueueAndCanBeRestarted() throws Exception {
		setting("opt_downloadmode", "queue");
		int closedPort;
		// Binds a free port and closes it at once, so a connection to it is expected to be
		// refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// Four kinds of failure: a 404 from /later/, a reply with no Content-Length, a refused
		// connection, and a reply cut at half of its declared length. In queue mode each failure
		// must free the queue or the next row would never start.
		Main main = start(server.url("/later/retry.bin"), server.url("/chunked.bin"), "http://127.0.0.1:" + closedPort + "/none.bin", server.url("/short/cut.bin"));
		Start.waitForDownloads(main);
		for (int i = 0; i < 4; i++)
			assertEquals(ERROR, info(main, i));
		assertEquals(Arrays.asList("Restart", "Delete"), titles(main, 0));

		// /later/ now gets the body, so the restarted first row completes.
		server.failing = false;
		button(main, 0).performClick();
		Start.waitForDownloads(main);
		assertEquals("100%", info(main, 0));
		assertArrayEquals(server.body, Files.readAllBytes(folderFile("retry.bin").toPath()));
	}

	@Test
	public void aTakenNameGetsTheNextFreeNumber() throws Exception {
		// Runs on a bare ListDownload, checked against files in the download folder.
		ListDownload list = new ListDownload();
		assertEquals("photo.jpg", list.getFilename("http://host.example/photo.jpg"));
		folderFile("photo.jpg").createNewFile();
		assertEquals("photo(1).jpg", list.getFilename("http://host.example/photo.jpg"));
		folderFile("photo(1).jpg").createNewFile();
		assertEquals("photo(2).jpg", list.getFilename("http://host.example/photo.jpg"));

		// A last segment with a query falls back to "file". Without an extension the counter is
		// appended with no parentheses, so a taken "file" gives file1.
		assertEquals("file", list.getFilename("http://host.example/get.php?id=1"));
		folderFile("file").createNewFile();
		assertEquals("file1", list.getFilename("http://host.example/download"));

		// A download waiting in the queue has no file yet, but its name is taken.
		list.addDownload("http://host.example/song.mp3", LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.download, null));
		// Only the name counts, so a different host still gets song(1).mp3.
		assertEquals("song(1).mp3", list.getFilename("http://other.example/song.mp3"));
	}

	/** Starts Main with the first URL, then hands the others in to the running Main. */
	private static Main start(String... urls) {
		ActivityController<Main> controller = Start.launch(urls[0]);
		for (int i = 1; i < urls.length; i++)
			controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(urls[i])));
		return controller.get();
	}

	/**
	 * Confirms the add dialog and idles so that any toast or new dialog exists. The filled dialog
	 * is returned so callers can tell it apart from one shown again.
	 */
	private static AlertDialog add(Main main, String url) {
		main.findViewById(R.id.btnAdd).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(url);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	private static void setting(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
	}

	private static LinearLayout rows(Main main) {
		return main.findViewById(R.id.linearDownload);
	}

	private static View row(Main main, int index) {
		return rows(main).getChildAt(index);
	}

	private static String info(Main main, int index) {
		return ((TextView) row(main, index).findViewById(R.id.txtInfo)).getText().toString();
	}

	private static ImageButton button(Main main, int index) {
		return row(main, index).findViewById(R.id.btnPause);
	}

	/**
	 * The folder Main writes to, so expected names and bytes can be checked on disk.
	 */
	private static File folderFile(String name) {
		return new File(Utils.getFolderDownload(), name);
	}

	/**
	 * Polls at most 200 times at 50 ms, about 10 seconds. On timeout it returns without error and
	 * leaves the following assertions to fail.
	 */
	private static void idleUntil(Main main, int index, String progress) throws InterruptedException {
		for (int wait = 0; wait < 200 && !info(main, index).endsWith(progress); wait++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static ContextMenu menu(Main main, int index) {
		// Builds the row's menu directly instead of by a long press, so titles and select see
		// exactly what onCreateContextMenu adds for that row.
		ContextMenu menu = new ContextMenuBuilder(main);
		main.onCreateContextMenu(menu, row(main, index), null);
		return menu;
	}

	private static List<String> titles(Main main, int index) {
		ContextMenu menu = menu(main, index);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++)
			titles.add(menu.getItem(i).getTitle().toString());
		return titles;
	}

	private static void select(Main main, int index, int itemId) {
		// findItem returns null for an id that the row's menu lacks.
		main.onContextItemSelected(menu(main, index).findItem(itemId));
	}
}
