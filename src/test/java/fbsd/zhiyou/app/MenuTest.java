/*
 * Drives booklist's options menu and back key under Robolectric against the two local sites, and
 * checks the toasts, dialogs and stored pre-read rows that each choice leaves. The backup server
 * tests stop one or both sites between launching and choosing, so the menu's probes see those
 * sites as down and the switch fetches the feed from the other site.
 */
package fbsd.zhiyou.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends SiteTestCase {
	@Test
	public void backupServerRebuildsTheListFromTheSiteStillRunning() throws Exception {
		chapter("001", "第一章 起点(求推荐票!)", "一");
		chapter("002", "第二章 风起", "二");
		booklist activity = launch();
		chapter("003", "第三章 远行", "三");
		siteOne.stop(0);

		ShadowAlertDialog choice = backupMenu(activity);
		assertArrayEquals(new CharSequence[] { "服务器一     ERROR...", "服务器二     RUNNING..." },
				choice.getItems());
		choice.clickOnItem(1);
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "更新到第三章 远行".equals(ShadowToast.getTextOfLatestToast()));

		ListView list = activity.findViewById(R.id.listView1);
		assertEquals("第一章 起点", list.getAdapter().getItem(0));
		assertEquals(3, list.getAdapter().getCount());
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(3, progress.getMax());
		assertFalse(progress.isShowing());
		assertEquals("1", preRead(activity, 3));
		shadowOf(list).performItemClick(0);
		assertEquals("http://127.0.0.1:18102/book/001.html",
				shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void aSwitchFromAFirstStartStoresTheChoice() throws Exception {
		chapter("001", "第一章 起点", "一");
		siteOne.stop(0);
		booklist activity = launch();
		backupMenu(activity).clickOnItem(1);
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "更新到第一章 起点".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("第一章 起点", preRead(activity, 1));
		assertEquals("1", preRead(activity, 3));
	}

	@Test
	public void aSwitchThatFailsKeepsTheStoredChapters() throws Exception {
		chapter("001", "第一章 起点", "一");
		booklist activity = launch();
		siteOne.stop(0);
		backupMenu(activity).clickOnItem(1);
		// Site two goes down after the probes listed it as running, so the switch's fetch fails,
		// and a fresh launch still lists the one chapter stored before.
		siteTwo.stop(0);
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "网络不正常，请检查！或者使用备用服务器".equals(ShadowToast.getTextOfLatestToast()));
		ListView list = launch().findViewById(R.id.listView1);
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void backupServerWithBothOrNeitherSiteUpOnlyToasts() throws Exception {
		booklist activity = launch();
		backupMenu(activity);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("两个服务器都运行正常，毋须切换（可能是内容加载超时，请重试）", ShadowToast.getTextOfLatestToast());

		siteOne.stop(0);
		siteTwo.stop(0);
		backupMenu(activity);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("两个服务器都无法连接，请检查自身网络，或者更新最新软件", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void moreBooksSendsTheMarketSearch() throws Exception {
		booklist activity = launch();
		shadowOf(activity).clickMenuItem(booklist.ONE_ID);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://search?q=pub:sample-publisher", intent.getDataString());
	}

	@Test
	public void exitFinishes() throws Exception {
		booklist activity = launch();
		shadowOf(activity).clickMenuItem(booklist.FOUR_ID);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backAsksFirstThenEndsTheProcess() throws Exception {
		booklist activity = launch();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出吗?", shadowOf(dialog).getMessage());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
