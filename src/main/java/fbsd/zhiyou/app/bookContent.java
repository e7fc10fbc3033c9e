/*
 * Shows one book chapter in a WebView, taking it from the local database when stored and from the
 * network otherwise. onCreate reads title, url, language and server from the launching intent,
 * shows a loading dialog, sets up contentHandler and the WebView, and only then starts
 * GetDataThread. The task looks the chapter up by title, falls back to GetHttpData when nothing is
 * found, strips fixed fragments and posts the page to the WebView through contentHandler.
 * onKeyDown stores the current title as the last-read entry on every key press.
 */
package fbsd.zhiyou.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.UnsupportedEncodingException;

import net.youmi.android.AdManager;

public class bookContent extends Activity
{
	/**
	 * Message codes the task sends to contentHandler: NETWORK when the text came from GetHttpData,
	 * LOCAL when it came from the database.
	 */
	public static final int NETWORK = 1;
	public static final int LOCAL = 2;
	
	private String title = null;
	private String contenturl = null;
	/**
	 * Starts empty so onCreate can show a blank page at once; the task replaces it.
	 */
	private String content = "";
	/**
	 * 0 uses the title and text as they are; any other value routes both through gb2big5.
	 */
	private int languageid = 0;
	private int serverid = 0;
	
	private WebView wv = null;
	private DBAdapter db = null;
	private ProgressDialog dialog = null;

	private static final int DIALOG_LOADING = 0;
	
	private final String mimeType = "text/html";
    private final String encoding = "UTF-8";
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        
		Display d	= getWindowManager().getDefaultDisplay();
        int screenHeight 	= d.getHeight();
        int screenWidth		= d.getWidth();
        
        // Screens shorter than 480 pixels lose the status bar to give the text more room.
        if(screenHeight < 480) {
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        
    	setContentView(R.layout.bookcontent);
    	// Built by onCreateDialog and dismissed by the task once the page is handed over.
    	showDialog(DIALOG_LOADING);
    	
        Intent itData = getIntent();
        Bundle bdData = itData.getExtras();
        
        title = bdData.getString("title");
        this.setTitle(title);
        contenturl = bdData.getString("url");
        languageid = bdData.getInt("select_language");
        serverid = bdData.getInt("select_server");
        
        if(db == null) {
        	db = new DBAdapter(bookContent.this);
        }
		// Created here on the UI thread, so its messages and the Runnables posted to it run on
		// that thread. Both codes set the same title, because LOCAL only appends an empty string.
		contentHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
				case NETWORK:
					bookContent.this.setTitle(title);
					break;
				case LOCAL:
					bookContent.this.setTitle(title + "");
				}
				
				super.handleMessage(msg);
			}
		};
		
		wv = (WebView)findViewById(R.id.wv);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) wv.getLayoutParams();
		// Narrow screens shrink the WebView: width 240 or less takes 40 pixels off, 241 to 320
		// takes 58, and wider screens keep the layout height.
		if(screenWidth <= 240) {
			lp.height = lp.height - 40;
		} else if(screenWidth > 240 && screenWidth <= 320) {
			lp.height = lp.height - 58;
		}
		
		wv.setLayoutParams(lp);
		
		wv.clearCache(false);
		wv.getSettings().setJavaScriptEnabled(false);			//close JS
		wv.getSettings().setBuiltInZoomControls(true);			//zoom in out
		wv.setBackgroundColor(0);
		
		// Blank placeholder page shown while the task runs.
		wv.loadDataWithBaseURL("", 
				content,
        			mimeType, encoding,  "");
		// Started last: the task sends to contentHandler and loads into wv, both set above.
		GetDataThread gt = new GetDataThread();
		gt.execute();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(db == null) {
        	db = new DBAdapter(bookContent.this);
        }
        
        if(!db.isOpen()) {
        	db.open();
        }
        
        // Row 1 holds the last-read title: it is inserted the first time and updated after that.
        Cursor tmpCursor = db.getPreReadTitle(1);
        if(tmpCursor.getCount() < 1) {
        	db.insertPreTitle(title);
        } else {
        	db.updateTitle(1, title);
        }
        
		if (wv != null) {
			wv.clearCache(false);
		}
		
		if(tmpCursor != null) {
			tmpCursor.close();
		}
		
		if(db.isOpen()) {
			db.close();
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only DIALOG_LOADING yields a dialog; any other id returns null. this.dialog keeps the
		// reference so the task can check isShowing.
		Dialog dialog = null;
		
		switch(id) {
		case DIALOG_LOADING:
			this.dialog = new ProgressDialog(this);
			this.dialog.setTitle("");
			this.dialog.setMessage("");
			this.dialog.setIndeterminate(true);
			this.dialog.setCancelable(true);
			dialog = this.dialog;
		}
		
		return dialog;
	}
	
	public Handler contentHandler = null;
	
	@Override
	public void onConfigurationChanged(Configuration mConfig) 
	{
		super.onConfigurationChanged(mConfig);	
	}
	
	private class GetDataThread extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			// Runs off the UI thread. The database is opened here and closed again before any
			// network fetch.
			if(!db.isOpen()) {
				db.open();
			}
			
			Cursor tmpCursor = null;
			gb2big5 converter = null;
			// For a nonzero languageid the title goes through big52gb and is decoded as GB2312 for
			// the lookup. Any exception is printed, tmpCursor stays null and the code falls
			// through to the network.
			if(languageid == 0) {
				tmpCursor = db.getTitle(title);
			} else {
				converter = gb2big5.getInstance(bookContent.this);
				try {
					tmpCursor = db.getTitle(new String(converter.big52gb(title), "GB2312"));
				} catch(SQLException sqle) {
					sqle.printStackTrace();
				} catch(UnsupportedEncodingException uee) {
					uee.printStackTrace();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			if(tmpCursor != null) {
				if(tmpCursor.getCount() > 0) {
					// Column 2 of the matched row is taken as the chapter text.
					content = tmpCursor.getString(2);
				}
				tmpCursor.close();
			}
			
			if(db.isOpen()) {
				db.close();
			}
			
			// Null or empty means no local copy, so the text is fetched and NETWORK is reported;
			// otherwise LOCAL is reported.
			if(content == null || content.equals("")) {				//如果本地库的没有，那么去取网络数据。
				content = GetHttpData.GetData(contenturl, serverid);
				
				Message msg = new Message();
				msg.what = NETWORK;
				contentHandler.sendMessage(msg);
			} else {
				Message msg = new Message();
				msg.what = LOCAL;
				contentHandler.sendMessage(msg);
			}
			
			// strip site advertisement fragments from the chapter text
			content = content.replace("<div style='display:none'> 网络文学 网络文学 网络文学 网络文学 网络文学</div>", "");
			content = content.replace("<div style='display:none'> 83K 书库 文学 玄幻 武侠</div>", "");
			content = content.replace("<div style='display:none'> 奇文 奇文 奇文 奇文 奇文</div>", "");
			content = content.replace("<div style='display:none'> 高操小说网 高操小说网 高操小说网 高操小说网 高操小说网</div>", "");
			content = content.replace("<div style=\"display:none\"> 小说 网络文学 武侠 武侠 网游</div>", "");
			// Each replace removes only an exact match of its literal; any other spacing or
			// quoting stays in the text.
			content = content.replace(".\u7535\u8111\u770b\u5c0f\u8bf4\u8bbf\u95ee\uff37\uff37\uff37\uff0e\uff11\uff16\uff2b\uff38\uff53\uff0e\uff230M", "");
			
			// serverid picks the base URL: 0 uses book_url and 1 uses book_url1. Any other value
			// loads nothing, so the blank page stays.
			if(languageid == 0) {
				if(serverid == 0) {
					loadOnUiThread(getResources().getString(R.string.book_url),
		                		content,
		                			mimeType, encoding,  "");
				} else if(serverid == 1) {
					loadOnUiThread(getResources().getString(R.string.book_url1),
		                		content,
		                			mimeType, encoding,  "");
				}
				
			} else {
				// The text goes through gb2big5, is decoded as big5 and gets a big5 charset meta
				// tag in front. An exception is printed and no page is loaded.
				try {
					if(serverid == 0) {
						loadOnUiThread(getResources().getString(R.string.book_url),
		                		"<meta HTTP-EQUIV=\"Content-Type\" content=\"text/html; charset=big5\" />" + new String(converter.gb2big5(content), "big5"),
			                			mimeType, encoding,  "");
					} else if(serverid == 1) {
						loadOnUiThread(getResources().getString(R.string.book_url1),
			            		"<meta HTTP-EQUIV=\"Content-Type\" content=\"text/html; charset=big5\" />" + new String(converter.gb2big5(content), "big5"),
			            			mimeType, encoding,  "");
					}
				} catch(UnsupportedEncodingException uee) {
					uee.printStackTrace();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			// Runs after the loads are posted, which may not have run yet.
			if(bookContent.this.dialog.isShowing()) {
				dismissDialog(DIALOG_LOADING);
			}
			
			return null;
		}
		
		/** WebView must be used on the UI thread, so the page is handed to it there. */
		private void loadOnUiThread(final String baseUrl, final String data, final String type,
				final String charset, final String historyUrl) {
			// Queued on the UI thread behind the title messages sent earlier.
			contentHandler.post(new Runnable() {
				public void run() {
					wv.loadDataWithBaseURL(baseUrl, data, type, charset, historyUrl);
				}
			});
		}
	}
	

	static {
		// Runs once when the class is loaded, before any instance is created.
		AdManager.init("", "", 31, false, "1.0");
	}
}
