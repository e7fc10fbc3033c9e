/*
 * Gives each Robolectric test two local book sites on ports 18101 and 18102, both serving one
 * temporary folder. It also provides helpers that launch booklist, work its dialogs and wait on
 * its background threads. Each helper idles the main looper, so whatever the app's threads post
 * runs before the test checks it.
 */
package fbsd.zhiyou.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import booksite.BookSite;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Runs both book sites on a folder of chapters that each test writes. */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTestCase {
	/**
	 * A new folder is made for each test. Both sites read it on every request, so chapters written
	 * mid-test show up at the next fetch.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected HttpServer siteOne;
	protected HttpServer siteTwo;

	@Before
	public void startSites() throws IOException {
		siteOne = BookSite.start(folder.getRoot(), 1, 18101);
		siteTwo = BookSite.start(folder.getRoot(), 2, 18102);
	}

	@After
	public void stopSites() {
		siteOne.stop(0);
		siteTwo.stop(0);
	}

	/**
	 * Files sort by name, so names such as 001 and 002 keep chapter order; the first line of each
	 * file is the title.
	 */
	protected void chapter(String name, String title, String text) throws IOException {
		Files.write(new File(folder.getRoot(), name + ".txt").toPath(),
				(title + "\n" + text + "\n").getBytes(StandardCharsets.UTF_8));
	}

	/** Reads pre-read row id as the app stored it, or null where there is none. */
	public static String preRead(booklist activity, long id) {
		DBAdapter db = new DBAdapter(activity).open();
		Cursor c = db.getPreReadTitle(id);
		// An absent row gives null, not an exception; column 1 holds the stored value.
		String value = c.getCount() < 1 ? null : c.getString(1);
		c.close();
		db.close();
		return value;
	}

	/** Runs the main looper, as a device would, until done holds; fails after ten seconds. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Runs up to 1000 rounds of idling plus a 10 ms sleep, roughly ten seconds in all.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Presses a button of the dialog on screen and runs what it sends to the main looper. */
	public static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the backup server menu and waits until its probes have shown the server choice. */
	public static ShadowAlertDialog backupMenu(booklist activity) throws InterruptedException {
		shadowOf(activity).clickMenuItem(booklist.FIVE_ID);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Starts booklist and waits for its background update to toast its result. */
	public static booklist launch() throws InterruptedException {
		booklist activity = Robolectric.setupActivity(booklist.class);
		// Returns once the latest toast differs from the start notice, which means the update
		// thread has reported.
		waitFor(() -> !"后台更新线程开启，正在更新中".equals(ShadowToast.getTextOfLatestToast()));
		return activity;
	}
}
