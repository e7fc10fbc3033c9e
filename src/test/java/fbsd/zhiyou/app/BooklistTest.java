/*
 * Checks that booklist, started with two chapters on the site, lists their titles in feed order
 * and puts the newest title into the window title after a fixed prefix.
 */
package fbsd.zhiyou.app;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;

public class BooklistTest extends SiteTestCase {
	@Test
	public void launchListsTheFeedAndNamesTheLatestInTheTitle() throws Exception {
		chapter("001", "第一章 山下", "清晨");
		chapter("002", "第二章 书铺", "午后");
		booklist activity = launch();
		ListView list = activity.findViewById(R.id.listView1);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("第一章 山下", list.getAdapter().getItem(0));
		assertEquals("第二章 书铺", list.getAdapter().getItem(1));
		assertEquals("连载小说阅读|更到第二章 书铺", activity.getTitle().toString());
	}
}
