/*
 * Runs the ADL activity under Robolectric against a real asset folder under /sdcard and, for
 * download tests, a local HTTP server whose base URL is set in the assets.url system property.
 * Each test prepares the folder, starts a fresh activity with start(), clicks its buttons and
 * checks the label, the started intent, the wake lock or the files on disk. Download tests then
 * poll the progress dialog with awaitEnd() until it closes, and the server's log of requested
 * paths shows which files were fetched or skipped.
 */
package com.talronia.battlebearszombies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ADLTest {
	private static final File ROOT = new File("/sdcard/data/battlebears1");
	private HttpServer server;
	/**
	 * Synchronized because the server's handler adds paths on its own thread while the test thread
	 * reads them.
	 */
	private final List<String> requested = Collections.synchronizedList(new ArrayList<String>());

	@After
	public void tearDown() throws IOException {
		if (server != null) server.stop(0);
		System.clearProperty("assets.url");
		delete(ROOT);
		// Each delete only succeeds on an empty folder, so /sdcard/data and /sdcard are removed
		// only when nothing else is left in them.
		ROOT.getParentFile().delete();
		ROOT.getParentFile().getParentFile().delete();
	}

	@Test
	public void buttonOffersDownloadWhileAssetsAreMissing() {
		delete(ROOT);
		ADL adl = start();
		assertEquals("Download Assets", adl.loadGame.getText().toString());
		assertEquals(2, adl.mLinearLayout.indexOfChild(adl.quitGame));
		assertEquals("Quit", adl.quitGame.getText().toString());
	}

	@Test
	public void withAllAssetsPlayStartsTheGameForResult() throws IOException {
		// The first activity only supplies the file name arrays; a second one is started so that
		// it finds the files when it is created and labels its button Play.
		createAll(start());
		ADL adl = start();
		assertEquals("Play", adl.loadGame.getText().toString());
		adl.loadGame.performClick();
		ShadowActivity.IntentForResult started = shadowOf(adl).getNextStartedActivityForResult();
		assertEquals(UnityPlayerActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(0, started.requestCode);
	}

	@Test
	public void quitFinishesAndDestroyReleasesTheWakeLock() {
		ActivityController<ADL> controller = Robolectric.buildActivity(ADL.class).setup();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.get().quitGame.performClick();
		assertTrue(controller.get().isFinishing());
		controller.destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void downloadFetchesEveryFileThenOffersPlay() throws Exception {
		delete(ROOT);
		serve(null, null);
		ADL adl = start();
		adl.loadGame.performClick();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		awaitEnd(dialog);

		assertEquals("Play", adl.loadGame.getText().toString());
		assertEquals("Downloading swoosh.ogg 16/17", shadowOf(dialog).getMessage().toString());
		assertEquals(37, requested.size());
		// The first and last recorded paths show the run starting with a video and ending with the
		// sound swoosh.ogg.
		assertEquals("/videos/BearberShop_intro.mp4", requested.get(0));
		assertEquals("/sounds/swoosh.ogg", requested.get(36));
		for (String name : adl.vidFileNames) assertLanded("videos", name);
		for (String name : adl.soundFileNames) assertLanded("sounds", name);
		assertEquals("Play", start().loadGame.getText().toString());
	}

	@Test
	public void downloadSkipsPresentFilesGoesOnPastFailedOnesAndOffersThemAgain() throws Exception {
		delete(ROOT);
		ADL adl = start();
		// This file already holds content the server would never send, so the test can tell
		// whether it was fetched again.
		File present = new File(ROOT, "videos/" + adl.vidFileNames[3]);
		present.getParentFile().mkdirs();
		Files.write(present.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
		// credits.ogg gets a 404 and tutorial.mp4 breaks off partway through its body, so both of
		// these downloads fail.
		serve("/sounds/credits.ogg", "/videos/tutorial.mp4");
		adl.loadGame.performClick();
		awaitEnd((ProgressDialog) ShadowDialog.getLatestDialog());

		assertEquals("Download Assets", adl.loadGame.getText().toString());
		assertFalse(new File(ROOT, "videos/tutorial.mp4").exists());
		// This is one fewer than the full run's 37, because the video already on disk is skipped.
		assertEquals(36, requested.size());
		assertFalse(requested.contains("/videos/" + adl.vidFileNames[3]));
		assertEquals("kept", new String(Files.readAllBytes(present.toPath()), StandardCharsets.UTF_8));
		assertTrue(requested.contains("/sounds/credits.ogg"));
		assertFalse(new File(ROOT, "sounds/credits.ogg").exists());
		// swoosh.ogg is fetched last, so its arrival shows the run went on past both failures.
		assertLanded("sounds", "swoosh.ogg");
	}

	private ADL start() {
		return Robolectric.buildActivity(ADL.class).setup().get();
	}

	/**
	 * Creates an empty file for every name in the activity's video and sound arrays, which is
	 * enough for the files to count as present.
	 */
	private static void createAll(ADL adl) throws IOException {
		new File(ROOT, "videos").mkdirs();
		new File(ROOT, "sounds").mkdirs();
		for (String name : adl.vidFileNames) new File(ROOT, "videos/" + name).createNewFile();
		for (String name : adl.soundFileNames) new File(ROOT, "sounds/" + name).createNewFile();
	}

	/**
	 * Serves each path's own name as its bytes, 404 for the missing path, and for the dropped path
	 * a first chunk of its name before the connection closes.
	 */
	private void serve(String missing, String dropped) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requested.add(path);
			byte[] body = path.getBytes(StandardCharsets.UTF_8);
			if (path.equals(missing)) {
				exchange.sendResponseHeaders(404, -1);
			} else if (path.equals(dropped)) {
				// Length 0 makes the response chunked, so the client reads four bytes and then
				// hits the closed connection instead of a final chunk when the handler throws.
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(body, 0, 4);
				exchange.getResponseBody().flush();
				throw new IOException("connection dropped");
			} else {
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		System.setProperty("assets.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	private static void awaitEnd(ProgressDialog dialog) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 60000;
		while (dialog.isShowing()) {
			assertTrue("download did not finish", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
			// Idling the main looper runs the tasks posted to the main thread, where the dialog is
			// updated and dismissed, so that isShowing() can turn false.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void assertLanded(String type, String name) throws IOException {
		byte[] bytes = Files.readAllBytes(new File(ROOT, type + "/" + name).toPath());
		// The content must equal the file's URL path, which is exactly what serve() sends, so an
		// empty or stale file fails.
		assertEquals("/" + type + "/" + name, new String(bytes, StandardCharsets.UTF_8));
	}

	private static void delete(File file) {
		// listFiles() returns null for a plain file or a missing path, which ends the recursion;
		// children go first because a folder is only deleted when it is empty.
		File[] children = file.listFiles();
		if (children != null) for (File child : children) delete(child);
		file.delete();
	}
}
