/*
 * Checks the update on launch, reading a chapter, the bookmark and the character choice end to
 * end. read taps a booklist row, builds bookContent from the Intent that tap started, and waits
 * for its WebView to load the chapter fetched from the site in use. Pre-read rows here hold the
 * bookmark (row 1), the character choice (row 2) and the server choice (row 3).
 */
package fbsd.zhiyou.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class ReadingTest extends SiteTestCase {
	private static ListView list(booklist activity) {
		return activity.findViewById(R.id.listView1);
	}

	/** Taps a row and runs the reader it starts until the chapter's site has answered. */
	private static bookContent read(booklist activity, int row) throws Exception {
		shadowOf(list(activity)).performItemClick(row);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		bookContent reader = Robolectric.buildActivity(bookContent.class, intent).setup().get();
		waitFor(() -> !page(reader).baseUrl.isEmpty());
		return reader;
	}

	/**
	 * Gives the last loadDataWithBaseURL call that Robolectric recorded on the reader's WebView,
	 * so data is the HTML shown and baseUrl tells which site served it.
	 */
	private static ShadowWebView.LoadDataWithBaseURL page(bookContent reader) {
		return shadowOf((WebView) reader.findViewById(R.id.wv)).getLastLoadDataWithBaseURL();
	}

	@Test
	public void updateStoresNewChaptersOnlyAndToastsEachOutcome() throws Exception {
		// The 【第二更！】 note is cut from the toast. The first update sets the bookmark to the first
		// chapter and both choices to "0". Later launches toast only new chapters or the network
		// failure, and they keep the stored rows.
		chapter("001", "第一章 起点", "一");
		chapter("002", "第二章 风起【第二更！】", "二");
		booklist first = launch();
		assertEquals("更新到第二章 风起", ShadowToast.getTextOfLatestToast());
		assertEquals("第一章 起点", preRead(first, 1));
		assertEquals("0", preRead(first, 2));
		assertEquals("0", preRead(first, 3));

		launch();
		assertEquals("没有新的更新！", ShadowToast.getTextOfLatestToast());

		chapter("003", "第三章 远行", "三");
		booklist third = launch();
		assertEquals("更新到第三章 远行", ShadowToast.getTextOfLatestToast());
		assertEquals(3, list(third).getAdapter().getCount());

		siteOne.stop(0);
		booklist offline = launch();
		assertEquals("网络不正常，请检查！或者使用备用服务器", ShadowToast.getTextOfLatestToast());
		assertEquals(3, list(offline).getAdapter().getCount());
	}

	@Test
	public void readingFetchesTheChapterFromTheSiteInUse() throws Exception {
		// The hidden div is removed from the chapter text, so only 天色渐明 is shown.
		chapter("001", "第一章 起点", "天色<div style='display:none'> 奇文 奇文 奇文 奇文 奇文</div>渐明");
		booklist activity = launch();
		bookContent reader = read(activity, 0);
		assertEquals("http://127.0.0.1:18101/feed.xml", page(reader).baseUrl);
		assertEquals("天色渐明", page(reader).data.trim());

		DBAdapter db = new DBAdapter(activity).open();
		// Setting row 3 to "1" by hand picks site two without the menu, and site two's feed URL
		// becomes the base URL.
		db.updateTitle(3, "1");
		db.close();
		siteOne.stop(0);
		reader = read(launch(), 0);
		assertEquals("http://127.0.0.1:18102/feed.xml", page(reader).baseUrl);
		assertEquals("天色渐明", page(reader).data.trim());
	}

	@Test
	public void aChapterTheSiteLacksShowsTheFailureText() throws Exception {
		chapter("001", "第一章 起点", "一");
		booklist activity = launch();
		// Deleting the file after launch makes the site answer 404 while the row stays listed.
		new File(folder.getRoot(), "001.txt").delete();
		assertEquals("网络超时或者连接失败，请检查网络(或者使用备用服务器)", page(read(activity, 0)).data);

		// HttpServer picks the longest matching context, so this path overrides the book handler.
		// It answers 200 with a page that lacks the chapter layout, which GetData reports as a
		// read failure.
		siteOne.createContext("/book/index.html", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("<div align=center>index</div>".getBytes());
			exchange.close();
		});
		assertEquals("网页读取失败，请重试，或者更新最新版本(或者使用备用服务器)",
				GetHttpData.GetData("http://127.0.0.1:18101/book/index.html", 0));
	}

	@Test
	public void keyInTheReaderSavesTheBookmarkThatTheMenuShows() throws Exception {
		chapter("001", "第一章 起点", "一");
		chapter("002", "第二章 风起", "二");
		booklist activity = launch();
		bookContent reader = read(activity, 1);
		reader.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_DPAD_DOWN));
		assertEquals("第二章 风起", preRead(activity, 1));
		shadowOf(activity).clickMenuItem(booklist.THREE_ID);
		assertEquals("你上次阅读到 第二章 风起", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bookmarkMenuWithoutABookmarkSaysSo() throws Exception {
		siteOne.stop(0);
		booklist activity = launch();
		shadowOf(activity).clickMenuItem(booklist.THREE_ID);
		assertEquals("还没有书签记录", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void traditionalChoiceConvertsTitlesAndChapterText() throws Exception {
		chapter("001", "第一章 书的发展", "后来他学习汉字。");
		chapter("002", "第二章 乾坤", "天地。");
		booklist activity = launch();
		shadowOf(activity).clickMenuItem(booklist.TWO_ID);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("1", preRead(activity, 2));
		assertEquals("第一章 書的發展", list(activity).getAdapter().getItem(0));

		bookContent reader = read(activity, 0);
		assertTrue(page(reader).data.endsWith("後來他學習漢字。"));
		// Both failure texts contain 网, so its absence shows that the chapter itself was loaded.
		assertFalse(page(reader).data.contains("网"));
		// 乾 comes back from traditional as 干, so this title is not found in the database.
		assertTrue(page(read(activity, 1)).data.endsWith("天地。"));
	}
}
