/*
 * Fetches a page by HTTP GET, decodes it as GB2312 and cuts the chapter text out between HTML
 * markers that depend on the server id (0 or 1). Network and URL failures are caught and returned
 * as fixed user-facing messages instead of thrown, and a page without the expected markers yields
 * a further message.
 */
package fbsd.zhiyou.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class GetHttpData {
	public static String GetData(String ContentUrl,int serverid) {
		
		String result = "";
		InputStream istream;
		StringBuffer sb = new StringBuffer();
		URL url;
		BufferedReader br;
		try {
			// A null or empty URL returns an empty string without touching the network.
			if (ContentUrl == null || ContentUrl.equals("")) {
				return "";
			}
			
			url = new URL(ContentUrl);
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			// setFollowRedirects is static, so it turns redirects off for every later
			// HttpURLConnection in the process.
			HttpURLConnection.setFollowRedirects(false);
			httpConn.setRequestMethod("GET");
			httpConn.setConnectTimeout(5000);
			
			istream = httpConn.getInputStream();
			br = new BufferedReader(new InputStreamReader(istream,"GB2312"));
			while (true) {
				String line = br.readLine();
				if (line == null) {
					result = sb.toString();
					break;
				} else {
					// readLine strips line breaks, so the page is joined into one unbroken string.
					sb.append(line);
				}
			}
		} catch (MalformedURLException e) {
			
			return "发生未知错误，请重启程序";
		} catch (IOException e) {
			
			return "网络超时或者连接失败，请检查网络(或者使用备用服务器)";
		}
		
		// Cut the chapter text out of the page using the chosen server's markers
		String[] parts = null;
		if(serverid == 0){
			parts = result.split("<div align=center>");
		}
		else if(serverid == 1){
			parts = result.split("<div id=\"BookText\">");
		}
		// Server 0's text follows the second marker, server 1's the first.
		if (parts.length > (serverid == 0 ? 2 : 1)) {
			String[] textParts = {};
			if(serverid == 0){
				// Example: "a<div align=center>b<div align=center>text<div id=\"AdsT\">ads" splits
				// into parts[2] "text<div id=\"AdsT\">ads", and textParts[0] is "text"; without
				// the end marker all of parts[2] is returned.
				textParts = parts[2].split("<div id=\"AdsT\">");
			}
			else if(serverid == 1){
				textParts = parts[1].split("<div id=\"EndMenu\">");
			}
			return textParts[0];
		} else {
			return "网页读取失败，请重试，或者更新最新版本(或者使用备用服务器)";
		}
	}
	
}
