package booksite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the novel's two book sites, which can't be had here. One server is one site on
 * 127.0.0.1. It reads a folder of chapter files (NAME.txt, sorted by name; first line the title,
 * the rest the text) at each request and serves /feed.xml, the chapter feed, and /book/NAME.html,
 * the chapter page in GB2312 laid out as site 1 or site 2 lays it out.
 * Run alone: java stubs/booksite/BookSite.java FOLDER SITE PORT
 */
public class BookSite {
	public static void main(String[] args) throws IOException {
		start(new File(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
	}

	public static HttpServer start(final File folder, final int site, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			File[] chapters = folder.listFiles((dir, name) -> name.endsWith(".txt"));
			Arrays.sort(chapters);
			if (path.equals("/feed.xml")) {
				StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Book>");
				for (File chapter : chapters) {
					feed.append("<ChapterList><ChapterTitle>").append(escape(read(chapter).get(0)))
							.append("</ChapterTitle><ChapterUrl>").append(name(chapter))
							.append(".html</ChapterUrl></ChapterList>\n");
				}
				send(exchange, 200, "text/xml; charset=utf-8", feed.append("</Book>").toString(),
						StandardCharsets.UTF_8);
				return;
			}
			for (File chapter : chapters) {
				if (path.equals("/book/" + name(chapter) + ".html")) {
					List<String> lines = read(chapter);
					String text = String.join("<br>\n", lines.subList(1, lines.size()));
					String title = lines.get(0);
					String page = site == 1
							? "<div align=center><h1>" + title + "</h1></div>\n<div align=center>" + text
									+ "\n<div id=\"AdsT\"></div></div>"
							: "<h1>" + title + "</h1>\n<div id=\"BookText\">" + text
									+ "\n<div id=\"EndMenu\"></div></div>";
					send(exchange, 200, "text/html; charset=gb2312", "<html><head><title>" + title
							+ "</title></head><body>\n" + page + "\n</body></html>", Charset.forName("GB2312"));
					return;
				}
			}
			send(exchange, 404, "text/plain", "not found", StandardCharsets.UTF_8);
		});
		server.start();
		return server;
	}

	private static String name(File chapter) {
		return chapter.getName().substring(0, chapter.getName().length() - 4);
	}

	private static List<String> read(File chapter) throws IOException {
		return Files.readAllLines(chapter.toPath(), StandardCharsets.UTF_8);
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange exchange, int status, String type, String body,
			Charset charset) throws IOException {
		byte[] bytes = body.getBytes(charset);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
