/*
 * Shows a book's chapter list from a local SQLite store and keeps it in step with an XML chapter
 * feed from one of two servers. onCreate loads the stored rows through getData and then starts
 * UpdataTask, which appends only the feed entries past the loaded count. The task reports back
 * through myHandler, which reloads the list and shows toasts on the UI thread. Three pre-read rows
 * hold the bookmark title, the language choice and the active server, and getData reads the last
 * two before it builds the list. The server menu probes both servers, and a confirmed switch runs
 * ServerDownTask, which empties the stored list and refills it from the other feed while a
 * progress dialog tracks it. The tasks, the handler and the menus all share db, count, serverlist
 * and the two server fields.
 */
package fbsd.zhiyou.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class booklist extends Activity {
	// 初始化基础数据
	ListView listView; // 定义一个listview用于显示列表
	private List<String> listTitle;// 定义数组用于存储标题
	private List<String> listUrl;// 定义数组用于存储url
	private DBAdapter db; // 定义sqlite数据库
	/**
	 * Number of chapters loaded by the last getData. UpdataTask starts inserting feed entries at
	 * this index, and the title bar names entry count - 1 as the latest chapter.
	 */
	int count;

	/**
	 * Menu item ids added in populateMenu and dispatched in onMenuItemSelected.
	 */
	public static final int ONE_ID = 1;
	public static final int TWO_ID = 2;
	public static final int THREE_ID = 3;
	public static final int FOUR_ID = 4;
	public static final int FIVE_ID = 5;

	/**
	 * Message codes that the background tasks send to myHandler, whose switch picks the toast or
	 * UI step for each one.
	 */
	public static final int REFRESH = 1;
	public static final int PREREAD = 2;
	public static final int NOREFRESH = 3;
	public static final int SOCKETERROR = 4;
	public static final int SERVERERROR = 5;
	public static final int DOWNOVER = 6;
	public static final int SERVERDOWN = 7;

	/**
	 * Dialog ids passed to showDialog. onCreateDialog builds each one on first use, and the
	 * activity keeps it for later calls with the same id.
	 */
	private static final int DIALOG_PROGRESS = 0;
	/**
	 * Set only in onCreateDialog, so it stays null until DIALOG_PROGRESS has been shown once; the
	 * SERVERDOWN case shows the dialog before it touches this field.
	 */
	private ProgressDialog mProgressDialog = null;
	/**
	 * Maximum for the progress dialog, replaced by the chapter count carried in each SERVERDOWN
	 * message.
	 */
	private int MAX_PROGRESS = 100;
	private int mProgress = 0;

	private static final int LANGUE_CHOICE = 8; // 定义语言选择
	private static final int SERVER_CHOICE = 9;
	/**
	 * With 0 the stored titles are shown unchanged; with any other value they go through gb2big5
	 * and are decoded as Big5.
	 */
	public int select_language = 0;
	/**
	 * select_server is the choice pending in the server dialog, and selected_server is the server
	 * in use, 0 or 1, which picks the feed and chapter URLs. getData sets both from the stored
	 * row.
	 */
	public int select_server = 0;
	public int selected_server = 0;

	/**
	 * Created in onCreate on the UI thread, so the messages and runnables the tasks send to it run
	 * there, in the order they were queued.
	 */
	public Handler myHandler = null;

	/**
	 * Wraps listTitle itself, so getData clears and refills that same list instead of replacing
	 * it.
	 */
	public ArrayAdapter<String> listAdaper = null;

	/**
	 * Shared instance from gb2big5.getInstance, used in getData whenever select_language is not 0.
	 */
	private gb2big5 converter = null;

	/**
	 * Labels for the server dialog, with index 0 for server one and 1 for server two. They are
	 * loaded from resources and then overwritten with status labels by the probe thread and by
	 * UpdataTask.
	 */
	private String[] serverlist = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so this call has to come first.
		// It enables the title-bar spinner, which is shown next and hidden at the end of every
		// handleMessage.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.main);

		this.setProgressBarIndeterminateVisibility(true);

		serverlist = getResources().getStringArray(R.array.select_server);

		converter = gb2big5.getInstance(this);

		if (db == null) {
			db = new DBAdapter(this);
		}

		listTitle = new ArrayList<String>();
		listUrl = new ArrayList<String>();

		// Runs before the adapter is built, so listTitle is already filled. It also runs before
		// UpdataTask, which reads count and selected_server.
		getData();

		listView = (ListView) this.findViewById(R.id.listView1); // 显示列表
		listAdaper = new ArrayAdapter<String>(this,
				android.R.layout.simple_expandable_list_item_1, listTitle);
		listView.setAdapter(listAdaper);

		myHandler = new Handler() {
			// Runs on the UI thread for each task message. REFRESH reloads from the database and
			// reattaches the adapter to redraw, and SERVERDOWN opens the progress dialog. Whatever
			// the code, the title-bar spinner is hidden afterwards.
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case REFRESH:
					getData();
					// Example: a refresh that leaves 125 rows gives count 125, so the toast names
					// listTitle.get(124), the last stored chapter.
					Toast.makeText(booklist.this, "更新到" + listTitle.get(count - 1),
							Toast.LENGTH_LONG).show();
					setTitle(getResources().getString(R.string.app_name) + "|更到"
							+ listTitle.get(count - 1));
					listView.setAdapter(listAdaper);
					break;
				case NOREFRESH:
					Toast.makeText(booklist.this, "没有新的更新！", Toast.LENGTH_LONG)
							.show();
					break;
				case SOCKETERROR:
					Toast.makeText(booklist.this, "网络不正常，请检查！或者使用备用服务器",
							Toast.LENGTH_LONG).show();
					break;
				case SERVERERROR:
					Toast.makeText(booklist.this, "服务器出现异常！可以使用备用服务器",
							Toast.LENGTH_LONG).show();
					break;
				case DOWNOVER:
					Toast.makeText(booklist.this, "内容下载到最新章节，可供离线阅读",
							Toast.LENGTH_LONG).show();
					break;
				case SERVERDOWN:
					Toast.makeText(booklist.this, "你选择了" + select_server,
							Toast.LENGTH_LONG).show();
					Bundle data = msg.getData();
					// A managed dialog is built only on the first showDialog for its id, so the
					// maximum is set again for later switches. For example, a feed of 300 chapters
					// gives a max of 300, and progress runs from 0 to 299.
					MAX_PROGRESS = data.getInt("length");
					showDialog(DIALOG_PROGRESS);
					mProgressDialog.setMax(MAX_PROGRESS);
					mProgress = 0;
					mProgressDialog.setProgress(mProgress);
					break;
				default:
					break;
				}
				booklist.this.setProgressBarIndeterminateVisibility(false);
				super.handleMessage(msg);
			}

		};

		// 为列表设置点击监听器

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Stored URLs are relative, and the base for the active server is prefixed below.
				// A server value other than 0 or 1 leaves the URL as stored. The title, language
				// and server index travel with it to bookContent.
				Intent intent = new Intent(booklist.this, bookContent.class);// 启动新的Activity
				Bundle bundle = new Bundle();
				String url = listUrl.get(position);
				if (selected_server == 0) {
					url = getResources().getString(R.string.url_base) + url;
				} else if (selected_server == 1) {
					url = getResources().getString(R.string.url_base1) + url;
				}
				bundle.putString("url", url);// 把url值存入Bundle对象中
				bundle.putString("title", listTitle.get(position));
				bundle.putInt("select_language", select_language);
				bundle.putInt("select_server", selected_server);
				intent.putExtras(bundle);// 把Bundle对象解析给Intent。
				startActivity(intent);// 调用startActivity方法发送Intent对象
			}
		});
		// The title names the latest chapter only when more than one is loaded; with 0 or 1 rows
		// only the app name is shown.
		if (count > 1) {
			setTitle(getResources().getString(R.string.app_name) + "|更到"
					+ listTitle.get(count - 1));
		} else
			setTitle(getResources().getString(R.string.app_name));

		// Started after myHandler exists, because the task posts its results there.
		new UpdataTask(this).execute("");

		Toast.makeText(booklist.this, "后台更新线程开启，正在更新中", Toast.LENGTH_LONG)
				.show();

	}

	// 调用getAllTitles()函数，从Sqlite数据库中取出所有的标题，存入数组中供程序使用
	private List<String> getData() {
		// Both lists are cleared rather than replaced, since the adapter holds listTitle. Entry i
		// of listTitle goes with entry i of listUrl, and onItemClick relies on that pairing.
		listTitle.clear();
		listUrl.clear();

		if (!db.isOpen()) {
			db.open();
		}

		// Pre-read row 2 holds the language choice as text; with no row, the titles are shown
		// unchanged.
		Cursor cc = db.getPreReadTitle(2);
		if (cc.getCount() < 1)
			select_language = 0;
		else
			select_language = Integer.parseInt(cc.getString(1));

		cc.close();

		// Row 3 holds the active server index. select_server is aligned with it so that the server
		// dialog opens on the server in use.
		Cursor selectserver = db.getPreReadTitle(3);
		if (selectserver.getCount() < 1)
			selected_server = 0;
		else {
			selected_server = Integer.parseInt(selectserver.getString(1));
		}
		select_server = selected_server;
		selectserver.close();

		Cursor c = db.getAllTitles();
		if (c.moveToFirst()) {
			do {
				if (select_language == 0) {
					listTitle.add(c.getString(0));
				}
				else {
					// Any conversion error falls back to the stored title, so every row adds
					// exactly one title and listUrl stays aligned.
					try {
						listTitle.add(new String(converter.gb2big5(c.getString(0)),
								"big5"));

					} catch (UnsupportedEncodingException e) {
						listTitle.add(c.getString(0));
					} catch (Exception e) {
						listTitle.add(c.getString(0));
					}
				}
				listUrl.add(c.getString(1));
			} while (c.moveToNext());
		}
		// The new list size, which UpdataTask later compares with the feed length.
		count = listTitle.size();

		c.close();

		if (db.isOpen()) {
			db.close();
		}

		return listTitle;
	}

	// 初始化菜单
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		populateMenu(menu);
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		}
		return super.onOptionsItemSelected(item);
	}

	// 设置菜单各个选项
	private void populateMenu(Menu menu) {
		menu.add(0, ONE_ID, 0, "更多连载书籍");
		menu.add(0, FIVE_ID, 0, "备用");
		menu.add(0, TWO_ID, 0, "繁/简");
		menu.add(0, THREE_ID, 0, "书签");
		menu.add(0, FOUR_ID, 0, "退出");

	}

	// 设置菜单各个选项的具体功能

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Handles every menu choice here rather than in onOptionsItemSelected, and the super call
		// still runs afterwards for each item.
		switch (item.getItemId()) {
		case FOUR_ID:

			finish();

			break;
		case THREE_ID:

			if (!db.isOpen())
				db.open();
			// Pre-read row 1 holds a chapter title, and the list scrolls to the first entry equal
			// to it.
			Cursor c = db.getPreReadTitle(1);

			if (c.getCount() < 1)
				Toast.makeText(this, "还没有书签记录", Toast.LENGTH_LONG).show();
			else {
				int titleid = listTitle.indexOf(c.getString(1));
				Toast.makeText(this, "你上次阅读到 " + c.getString(1),
						Toast.LENGTH_LONG).show();
				listView.smoothScrollToPosition(titleid);
			}
			c.close();
			if (db.isOpen())
				db.close();

			break;
		case TWO_ID:
			showDialog(LANGUE_CHOICE);
			break;
		case FIVE_ID:
			// 监测一下服务器的状况
			// The probes are network calls, so they run off the UI thread, which then shows the
			// dialog.
			new Thread() {
				// Probes server two (book_url1) and then server one (book_url). A 200 reply sets
				// the RUNNING label, while any other code or a URL, resource or I/O error sets the
				// ERROR label. The server dialog tests these exact strings.
				public void run() {
					HttpURLConnection httpConn;
					try {
						URL url = new URL(getResources().getString(R.string.book_url1));
						httpConn = (HttpURLConnection) url.openConnection();
						if (httpConn.getResponseCode() == 200) {

							serverlist[1] = "服务器二     RUNNING...";

						} else {

							serverlist[1] = "服务器二     ERROR...";

						}
					} catch (MalformedURLException e) {

						serverlist[1] = "服务器二     ERROR...";

					} catch (Resources.NotFoundException e) {

						serverlist[1] = "服务器二     ERROR...";

					} catch (IOException e) {

						serverlist[1] = "服务器二     ERROR...";

					}
					try {
						URL url = new URL(getResources().getString(R.string.book_url));
						httpConn = (HttpURLConnection) url.openConnection();
						if (httpConn.getResponseCode() == 200) {

							serverlist[0] = "服务器一     RUNNING...";

						} else {
							serverlist[0] = "服务器一     ERROR...";

						}
					} catch (MalformedURLException e) {
						serverlist[0] = "服务器一     ERROR...";

					} catch (Resources.NotFoundException e) {
						serverlist[0] = "服务器一     ERROR...";

					} catch (IOException e) {
						serverlist[0] = "服务器一     ERROR...";

					}
					// showDialog must run on the UI thread, so it is posted to myHandler once both
					// probes have finished, and the dialog then reads the labels just written.
					myHandler.post(new Runnable() {
						public void run() {
							showDialog(SERVER_CHOICE);
						}
					});
				}
			}.start();
			break;
		case ONE_ID:
			// Hands a market: search URI to whichever app handles ACTION_VIEW for it.
			Uri uri = Uri.parse("market://search?q=pub:sample-publisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);

			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)// 返回键弹出退出确认框
		{
			// Only the first back-key event, with repeat count 0, opens the exit box and is
			// consumed. Repeats from a held key go to the default handling.
			if (event.getRepeatCount() == 0) {
				dialog();

				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void dialog() {
		// Confirming ends the whole process with killProcess, not only this activity. Cancelling
		// calls onPause directly and then closes the box.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要退出吗?").setTitle("提示");
		builder.setPositiveButton("确认",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						booklist.this.onPause();
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	protected void dialogDown() {
		// Confirming starts DownTask on a worker thread and shows a toast at once. The task later
		// reports DOWNOVER or SOCKETERROR through myHandler.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				"确定要下载?（请确保有足够的空间，1500章估计要20M的容量,不下载默认的是网络读取,**如下载的话，下次打开软件会有短暂的黑屏，这是在载入本地数据库，不影响阅读）建议不下载，省内存;")
				.setTitle("提示");
		builder.setPositiveButton("确认",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						new DownTask(booklist.this).execute("");
						Toast.makeText(booklist.this, "下载线程开启，你可以继续阅读...",
								Toast.LENGTH_LONG).show();

					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						booklist.this.onPause();
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	protected void dialogServer() {
		// Only a warning box: confirm just closes it, and cancel calls onPause and closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("请谨慎使用服务器切换,只有当服务器ERROR的情况下才能使用！").setTitle("提示");
		builder.setPositiveButton("确认",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();

					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						booklist.this.onPause();
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	@Override
	public void onConfigurationChanged(Configuration mConfig) {
		super.onConfigurationChanged(mConfig);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_PROGRESS: // 进度条
			// Built once for DIALOG_PROGRESS. Both button listeners are empty, so either button
			// only closes the dialog, the default for dialog buttons.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIcon(android.R.drawable.ic_menu_compass);
			mProgressDialog.setTitle(R.string.progressbar);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMax(MAX_PROGRESS);
			mProgressDialog.setButton(getText(R.string.alert_dialog_hide),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
			mProgressDialog.setButton2(getText(R.string.alert_dialog_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
			dialog = mProgressDialog;
			break;
		case LANGUE_CHOICE:
			// The preselected item is select_language as it was when the dialog was built. Tapping
			// an item changes select_language at once, and OK stores it.
			dialog = new AlertDialog.Builder(this).setIcon(
					android.R.drawable.ic_menu_preferences).setTitle(
					R.string.langue_choice)
					.setSingleChoiceItems(R.array.select_langue,
							select_language,
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									select_language = whichButton;
								}
							}).setPositiveButton(R.string.ok,
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// OK writes the choice to pre-read row 2, inserting a row when
									// none is found for id 2 and updating it otherwise. The list
									// is then reloaded so the titles appear in the chosen form.
									if (!db.isOpen())
										db.open();
									Cursor c = db.getPreReadTitle(2);

									if (c.getCount() < 1)
										db.insertPreTitle(Integer
												.toString(select_language));

									else
										db.updateTitle(2,
												Integer.toString(select_language));
									c.close();
									if (db.isOpen())
										db.close();

									getData();
									listView.setAdapter(listAdaper);
								}
							}).setNegativeButton(R.string.cancel,
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();

			break;

		case SERVER_CHOICE:

			// Built on first use from serverlist and selected_server.
			dialog = new AlertDialog.Builder(this).setIcon(
					android.R.drawable.ic_menu_preferences).setTitle(
					R.string.server_choice).setSingleChoiceItems(
					serverlist,
					selected_server,
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Records the tap only; if the dialog is cancelled, the next getData
							// sets select_server back to selected_server.
							select_server = whichButton;

						}
					}).setPositiveButton(R.string.ok,
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							// Labels are compared as exact strings. Example: serverlist[0] ends in
							// ERROR..., serverlist[1] in RUNNING..., selected_server is 0 and the
							// user picks 1. Neither both-servers case matches and the choice
							// differs. Because server one is not RUNNING, selected_server becomes
							// 1 and ServerDownTask starts.
							if (serverlist[0].equals("服务器一     RUNNING...")
									&& serverlist[1]
											.equals("服务器二     RUNNING...")) {
								Toast
										.makeText(booklist.this,
												"两个服务器都运行正常，毋须切换（可能是内容加载超时，请重试）",
												Toast.LENGTH_LONG).show();
							} else if (serverlist[0].equals("服务器一     ERROR...")
									&& serverlist[1].equals("服务器二     ERROR...")) {

								Toast
										.makeText(booklist.this,
												"两个服务器都无法连接，请检查自身网络，或者更新最新软件",
												Toast.LENGTH_LONG).show();

							} else if (select_server != selected_server) {

								// Once the choice differs, the other index is the server in use,
								// and a switch is refused while that server reports RUNNING.
								// Choosing the server already in use does nothing.
								if (select_server == 0) {
									if (serverlist[1]
											.equals("服务器二     RUNNING...")) {
										Toast
												.makeText(booklist.this,
														"服务器二运行正常，毋须切换",
														Toast.LENGTH_LONG).show();
										return;
									} else

									{
										selected_server = select_server;
										new ServerDownTask(booklist.this)
												.execute("");
									}
								}
								if (select_server == 1) {
									if (serverlist[0]
											.equals("服务器一     RUNNING...")) {
										Toast
												.makeText(booklist.this,
														"服务器一运行正常，毋须切换",
														Toast.LENGTH_LONG).show();
									} else

									{
										selected_server = select_server;
										new ServerDownTask(booklist.this)
												.execute("");
									}

								}

							}
						}
					}).setNegativeButton(R.string.cancel,
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					}).create();

			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Fetches the feed for selected_server on a worker thread and appends the chapters not yet
	 * stored. Results reach the UI only as messages to myHandler.
	 */
	private class UpdataTask extends AsyncTask<Object, Void, Void> {
		/** The system calls this to perform work in a worker thread and
		 * 后台更新线程 */

		booklist activity = null;

		public UpdataTask(booklist activity) {
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(Object... params) {
			URL url = null;

			if (db == null)
				db = new DBAdapter(activity);

			try {

				if (selected_server == 0) {

					url = new URL(getResources().getString(R.string.book_url));
				} else if (selected_server == 1) {
					url = new URL(getResources().getString(R.string.book_url1));
				}
				HttpURLConnection httpConn = (HttpURLConnection) url
						.openConnection();

				// setFollowRedirects is static, so it applies to every HttpURLConnection made
				// after this point, not only to this one.
				HttpURLConnection.setFollowRedirects(true);

				httpConn.setRequestMethod("GET");
				httpConn.setRequestProperty("User-Agent",
						"Mozilla/4.0(compatible;MSIE 6.0;Windows 2000)");

				// getInputStream throws IOException on 4xx and 5xx replies, so those take the
				// SOCKETERROR path. The SERVERERROR branch below sees only the other non-200
				// codes.
				InputStream istream = httpConn.getInputStream();
				int responseCode = httpConn.getResponseCode();

				if (responseCode == 200) {
					if (selected_server == 0) {
						serverlist[0] = "服务器一     RUNNING...";
					} else if (selected_server == 1) {
						serverlist[1] = "服务器二     RUNNING...";
					}
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();// 获得DocumentBuilderFactory的实例。
					try {
						// Asks the parser to reject any DOCTYPE in the feed; a parser without this
						// feature keeps its default settings.
						factory.setFeature(
								"http://apache.org/xml/features/disallow-doctype-decl",
								true);
					} catch (ParserConfigurationException e) {
						// 解析器不支持该特性时沿用默认设置
					}
					DocumentBuilder builder = factory.newDocumentBuilder();// 获得DocumentBuilder实例。
					Document doc = builder.parse(istream);

					// The number of ChapterList elements counts the chapters, and the i-th
					// ChapterTitle and ChapterUrl are taken as chapter i.
					NodeList nl = doc.getElementsByTagName("ChapterList");

					System.out.println(Integer.toString(nl.getLength())
							+ "============" + Integer.toString(count));
					// Example: with 120 rows loaded and 125 ChapterList elements, entries 120 to
					// 124 are inserted at their feed index and REFRESH follows. A feed shorter
					// than count runs the loop zero times but still sends REFRESH.
					if (nl.getLength() != count) {
						for (int i = count; i < nl.getLength(); i++) {
							String Title = doc
									.getElementsByTagName("ChapterTitle")
									.item(i).getFirstChild().getNodeValue();
							// Strips marker strings from the feed titles before they are stored.
							Title = Title.replace("【第二更】", "");
							Title = Title.replace("【第四更！】", "");
							Title = Title.replace("【第二更！】", "");
							Title = Title.replace("【第三更！】", "");
							Title = Title.replace("【第五更！】", "");
							Title = Title.replace("【第二更！】", "");
							String Url = doc.getElementsByTagName("ChapterUrl")
									.item(i).getFirstChild().getNodeValue();
							if (!db.isOpen())
								db.open();

							// i is 0 here only when no rows were loaded. The three pre-read rows
							// are then made in the order bookmark title, language, server, which
							// are the ids 1, 2 and 3 that getData and the bookmark menu read.
							if (i == 0) {
								db.insertPreTitle(Title);
								db.insertPreTitle(Integer
										.toString(select_language));

								db.insertPreTitle(Integer
										.toString(selected_server));
							}
							// The content column starts as null, and DownTask looks for rows whose
							// content is null or empty.
							db.insertTitle(Title, Url, null, i);
							System.out.println("insert successful!!" + i);

						}
						if (db.isOpen())
							db.close();
						Message message = new Message();
						message.what = REFRESH;
						myHandler.sendMessage(message);
					} else {
						Message message = new Message();
						message.what = NOREFRESH;
						myHandler.sendMessage(message);
					}

				} else {
					// Marks only the server just queried as failed, then reports SERVERERROR.
					if (selected_server == 0) {
						serverlist[0] = "服务器一    ERROR...";
					} else if (selected_server == 1) {
						serverlist[1] = "服务器二    ERROR...";
					}

					Message message = new Message();
					message.what = SERVERERROR;
					myHandler.sendMessage(message);
				}

			} catch (MalformedURLException e) {

				// URL, I/O, parser-setup and parse failures all mark the queried server as failed
				// and send SOCKETERROR.
				if (selected_server == 0) {
					serverlist[0] = "服务器一    ERROR...";
				} else if (selected_server == 1) {
					serverlist[1] = "服务器二    ERROR...";
				}
				Message message = new Message();
				message.what = SOCKETERROR;
				myHandler.sendMessage(message);

			} catch (IOException e) {
				if (selected_server == 0) {
					serverlist[0] = "服务器一    ERROR...";
				} else if (selected_server == 1) {
					serverlist[1] = "服务器二    ERROR...";
				}
				Message message = new Message();
				message.what = SOCKETERROR;
				myHandler.sendMessage(message);
			}

			catch (ParserConfigurationException e) {
				if (selected_server == 0) {
					serverlist[0] = "服务器一    ERROR...";
				} else if (selected_server == 1) {
					serverlist[1] = "服务器二    ERROR...";
				}
				Message message = new Message();
				message.what = SOCKETERROR;
				myHandler.sendMessage(message);
			} catch (SAXException e) {
				if (selected_server == 0) {
					serverlist[0] = "服务器一    ERROR...";
				} else if (selected_server == 1) {
					serverlist[1] = "服务器二    ERROR...";
				}
				Message message = new Message();
				message.what = SOCKETERROR;
				myHandler.sendMessage(message);
			}

			return null;
		}

	}

	/**
	 * Checks that book_url answers with 200, whatever server is selected. It then walks every
	 * stored chapter and passes each row with null or empty content to updateTitle with that row's
	 * own columns.
	 */
	private class DownTask extends AsyncTask<Object, Void, Void> {

		booklist activity = null;

		public DownTask(booklist activity) {
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(Object... params) {
			if (db == null)
				db = new DBAdapter(activity);

			try {
				URL url = new URL(getResources().getString(R.string.book_url));
				HttpURLConnection httpConn = (HttpURLConnection) url
						.openConnection();
				HttpURLConnection.setFollowRedirects(true);

				httpConn.setRequestMethod("GET");
				httpConn.setRequestProperty("User-Agent",
						"Mozilla/4.0(compatible;MSIE 6.0;Windows 2000)");

				// Opening the stream sends the request; the body is never read here.
				httpConn.getInputStream();

				if (httpConn.getResponseCode() == 200) {
					if (!db.isOpen())
						db.open();
					Cursor c = db.getAllTitles();
					if (c.moveToFirst()) {
						do {
							String content = c.getString(2);
							if (content == null || content.equals("")) {
								db
										.updateTitle(c.getString(0), c
												.getString(1), content, c
												.getInt(3));
								System.out
										.println(getResources().getString(
												R.string.url_base)
												+ c.getString(1)
												+ "   successful!!!!!!!!!!!!!!!"
												+ c.getInt(3));

							}
						} while (c.moveToNext());
						// DOWNOVER is sent only when at least one row exists; an empty table sends
						// no message.
						Message message = new Message();
						message.what = DOWNOVER;
						myHandler.sendMessage(message);
					}
					c.close();
					if (db.isOpen())
						db.close();
				}
			} catch (IOException e) {

				Message message = new Message();
				message.what = SOCKETERROR;
				myHandler.sendMessage(message);
			}

			return null;
		}

	}

	/**
	 * Rebuilds the chapter list from the feed of select_server, which the server dialog has just
	 * copied into selected_server.
	 */
	private class ServerDownTask extends AsyncTask<Object, Void, Void> {

		/* The system calls this to perform work in a worker thread and
		 * 后台更新线程 */

		booklist activity = null;

		public ServerDownTask(booklist activity) {
			this.activity = activity;
		}

		@Override

		protected Void doInBackground(Object... params) {
			URL url = null;
			if (db == null)
				db = new DBAdapter(activity);

			// Opened once up front; the loop reopens it only if it has been closed in the
			// meantime.
			if (!db.isOpen())
				db.open();

			try {

				if (select_server == 0) {

					url = new URL(getResources().getString(R.string.book_url));

					System.out
							.println(getResources().getString(R.string.book_url));
				} else if (select_server == 1) {
					url = new URL(getResources().getString(R.string.book_url1));

					System.out.println(getResources()
							.getString(R.string.book_url1));
				}
				HttpURLConnection httpConn = (HttpURLConnection) url
						.openConnection();

				HttpURLConnection.setFollowRedirects(true);

				httpConn.setRequestMethod("GET");
				httpConn.setRequestProperty("User-Agent",
						"Mozilla/4.0(compatible;MSIE 6.0;Windows 2000)");

				InputStream istream = httpConn.getInputStream();
				int responseCode = httpConn.getResponseCode();

				if (responseCode == 200) {
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();// 获得DocumentBuilderFactory的实例。
					try {
						factory.setFeature(
								"http://apache.org/xml/features/disallow-doctype-decl",
								true);
					} catch (ParserConfigurationException e) {
						// 解析器不支持该特性时沿用默认设置
					}
					DocumentBuilder builder = factory.newDocumentBuilder();// 获得DocumentBuilder实例。
					Document doc = builder.parse(istream);

					NodeList nl = doc.getElementsByTagName("ChapterList");
					// The list is emptied once the new feed is in hand, so a failed fetch keeps it,
					// and the inserts from index 0 do not mix with rows from the previous server.
					db.deletebooklist();
					// Queued before any insert, so the handler has shown the dialog and set its
					// maximum before the first progress runnable behind it in the same queue runs.
					Message message = new Message();
					message.what = SERVERDOWN;
					Bundle data = new Bundle();
					data.putInt("length", nl.getLength());
					message.setData(data);
					myHandler.sendMessage(message);

					for (int i = 0; i < nl.getLength(); i++) {
						String Title = doc.getElementsByTagName("ChapterTitle")
								.item(i).getFirstChild().getNodeValue();
						// Strips a wider set of marker strings than UpdataTask does.
						Title = Title.replace("(求推荐票!)", "");
						Title = Title.replace("（推荐啊，推荐）", "");
						Title = Title.replace("（求推荐收藏）", "");
						Title = Title.replace("（票啊，票）", "");
						Title = Title.replace("（求推荐票！！）", "");
						Title = Title.replace("（求推荐，求收藏！）", "");
						Title = Title.replace("（晚上还有一更，求推荐！）", "");
						Title = Title.replace("（第三更！）", "");
						Title = Title.replace("【第二更！】", "");
						Title = Title.replace("【第三更！】", "");
						Title = Title.replace("【第五更！】", "");
						Title = Title.replace("【第二更！】", "");
						String Url = doc.getElementsByTagName("ChapterUrl")
								.item(i).getFirstChild().getNodeValue();
						if (!db.isOpen())
							db.open();

						// On the first entry, pre-read row 1 is set to the first chapter title and
						// row 3 to the new server index. Where no update has made the rows yet, they
						// are made here in UpdataTask's order.
						if (i == 0) {
							if (!db.updateTitle(1, Title)) {
								db.insertPreTitle(Title);
								db.insertPreTitle(Integer.toString(select_language));
								db.insertPreTitle(Integer.toString(select_server));
							}
							db.updateTitle(3, Integer.toString(select_server));
						}
						db.insertTitle(Title, Url, null, i);

						// The dialog is made by the UI thread on SERVERDOWN, so it is updated there,
						// after SERVERDOWN.
						final int progress = i;
						myHandler.post(new Runnable() {
							public void run() {
								mProgressDialog.setProgress(progress);
							}
						});

						System.out.println("insert successful!!" + i);

					}
					if (db.isOpen())
						db.close();
					// The dismiss is queued after every progress runnable, and REFRESH after the
					// dismiss, so the list reloads only once the dialog is gone.
					myHandler.post(new Runnable() {
						public void run() {
							mProgressDialog.dismiss();
						}
					});
					Message message1 = new Message();
					message1.what = REFRESH;
					myHandler.sendMessage(message1);

				} else {

					Message message = new Message();
					message.what = SERVERERROR;
					myHandler.sendMessage(message);
				}

			} catch (MalformedURLException e) {
				// URL, I/O and parse failures send SOCKETERROR so the handler shows the network
				// toast.
				Message message = new Message();
				message.what = SOCKETERROR;
				myHandler.sendMessage(message);
			} catch (IOException e) {
				Message message = new Message();
				message.what = SOCKETERROR;
				myHandler.sendMessage(message);
			} catch (ParserConfigurationException e) {
			} catch (SAXException e) {
				Message message = new Message();
				message.what = SOCKETERROR;
				myHandler.sendMessage(message);
			}

			return null;
		}
	}

}
