/*
 * Serves the chapters in stubs/chapters from both local sites, launches booklist through
 * SiteTestCase.launch, and prints the window title, every listed row and the last toast.
 */
package fbsd.zhiyou.app;

import android.widget.ListAdapter;
import android.widget.ListView;

import booksite.BookSite;
import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test: serves stubs/chapters as both book sites, runs booklist under
 * Robolectric until its update is done, and prints what the screen shows.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		// The relative path resolves against the working directory, so the run must start from the
		// project root; the ports are the same ones the tests use.
		File chapters = new File("stubs/chapters");
		HttpServer one = BookSite.start(chapters, 1, 18101);
		HttpServer two = BookSite.start(chapters, 2, 18102);
		booklist activity = SiteTestCase.launch();
		System.out.println("title: " + activity.getTitle());
		ListAdapter rows = ((ListView) activity.findViewById(R.id.listView1)).getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			System.out.println("  " + rows.getItem(i));
		}
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		one.stop(0);
		two.stop(0);
	}
}
