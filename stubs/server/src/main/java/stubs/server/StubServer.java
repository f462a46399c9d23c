/*
 * Stands in for the app's backend server on port 8080: the API under /bravatro-api-1.0/ (*.do), the upload
 * servlet under /down/servlet/, video and upgrade downloads with Range under /media/, the images it hands out
 * under /img/, ad pages under /ad/, and its log (events, reports, advice, texts and mails sent) at /log.
 * main serves until stopped; tests call start() and stop(). Each start begins empty of users. start() and stop()
 * also start and stop the 189 sign-in stand-in (Auth189).
 */
package stubs.server;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class StubServer {
	static HttpServer sServer;
	static ExecutorService sPool;
	static Backend sBackend;

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Replacement backend serving on port 8080 (189 sign-in on 443) until stopped (Ctrl-C); its log at http://service.example:8080/log");
	}

	public static synchronized void start() throws IOException {
		if (sServer != null)
			return;
		System.setProperty("java.awt.headless", "true");
		sBackend = new Backend();
		sServer = HttpServer.create(new InetSocketAddress(8080), 50);
		sServer.createContext("/", StubServer::handle);
		sServer.setExecutor(sPool = Executors.newCachedThreadPool());
		sServer.start();
		Auth189.start(sPool);
	}

	public static synchronized void stop() {
		if (sServer != null) {
			sServer.stop(0);
			Auth189.sServer.stop(0);
			sPool.shutdownNow();
			sServer = null;
		}
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> p = new HashMap<>();
			form(ex.getRequestURI().getRawQuery(), p);
			if (path.endsWith(".do") || path.startsWith("/down/servlet/")) {
				if (path.endsWith(".do"))
					form(new String(body, UTF_8), p);
				String m = path.substring(Math.max(path.lastIndexOf('!'), path.lastIndexOf('/')) + 1).replace(".do", "");
				send(ex, 200, "text/xml; charset=UTF-8", sBackend.api(m, p, body).getBytes(UTF_8), 0, -1);
			} else if (path.startsWith("/media/")) {
				String n = path.substring(7), r = ex.getRequestHeaders().getFirst("Range");
				byte[] d = n.equals("upgrade.apk") ? upgrade()
						: sBackend.media(n.replace(".3gp", ""), r == null || r.matches("bytes=0-.*"));
				if (d == null)
					send(ex, 404, "text/plain", new byte[0], 0, 0);
				else
					range(ex, n.endsWith(".apk") ? "application/vnd.android.package-archive" : "video/3gpp", d, r);
			} else if (path.startsWith("/img/")) {
				String n = path.substring(5);
				String u = p.getOrDefault("u", "").replaceAll("v.*", "");
				byte[] d = n.equals("head") && u.matches("\\d+") ? sBackend.head(Long.parseLong(u)) : null;
				int rgb = n.matches("c\\p{XDigit}{6}\\.jpg") ? Integer.parseInt(n.substring(1, 7), 16) : (n + u).hashCode() & 0x7f7f7f | 0x404040;
				send(ex, 200, "image/jpeg", d != null ? d : jpeg(rgb), 0, -1);
			} else if (path.startsWith("/ad/")) {
				send(ex, 200, "text/html; charset=UTF-8", sBackend.adPage(path.substring(4)).getBytes(UTF_8), 0, -1);
			} else if (path.equals("/log")) {
				send(ex, 200, "text/plain; charset=UTF-8", sBackend.showLog().getBytes(UTF_8), 0, -1);
			} else
				send(ex, 404, "text/plain", new byte[0], 0, 0);
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", new byte[0], 0, 0);
		} finally {
			ex.close();
		}
	}

	/** Adds the k=v pairs of a query or form body; the client leaves some values (token, e-mail list) unencoded. */
	static void form(String s, Map<String, String> p) {
		if (s != null)
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					p.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
			}
	}

	static String dec(String s) {
		try {
			return URLDecoder.decode(s, UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** A whole body, or 206 with the one range asked for (the player seeks, the upgrade download resumes). */
	static void range(HttpExchange ex, String type, byte[] d, String r) throws IOException {
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (r == null || !r.startsWith("bytes=")) {
			send(ex, 200, type, d, 0, d.length);
			return;
		}
		String[] ab = r.substring(6).split(",")[0].split("-", 2);
		int n = d.length, a, b = n - 1;
		if (ab[0].isBlank())
			a = Math.max(0, n - Integer.parseInt(ab[1].trim()));
		else {
			a = Integer.parseInt(ab[0].trim());
			if (!ab[1].isBlank())
				b = Math.min(b, Integer.parseInt(ab[1].trim()));
		}
		if (a >= n || a > b) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + n);
			send(ex, 416, type, d, 0, 0);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + a + "-" + b + "/" + n);
		send(ex, 206, type, d, a, b - a + 1);
	}

	/** len -1: all of d. */
	static void send(HttpExchange ex, int status, String type, byte[] d, int off, int len) throws IOException {
		if (len < 0)
			len = d.length;
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = ex.getRequestMethod().equals("HEAD");
		if (head)
			ex.getResponseHeaders().set("Content-Length", String.valueOf(len));
		ex.sendResponseHeaders(status, head || len == 0 ? -1 : len);
		if (!head && len > 0)
			try (OutputStream o = ex.getResponseBody()) {
				o.write(d, off, len);
			}
	}

	static final Map<Integer, byte[]> sImages = new HashMap<>();

	/** A plain picture: one colour with a lighter disc, JPEG (the client wants 250 bytes or more). */
	static synchronized byte[] jpeg(int rgb) throws IOException {
		byte[] d = sImages.get(rgb);
		if (d == null) {
			BufferedImage im = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = im.createGraphics();
			g.setColor(new Color(rgb));
			g.fillRect(0, 0, 160, 120);
			g.setColor(new Color(rgb).brighter().brighter());
			g.fillOval(50, 30, 60, 60);
			g.dispose();
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			ImageIO.write(im, "jpg", o);
			sImages.put(rgb, d = o.toByteArray());
		}
		return d;
	}

	/** The upgrade package: an archive that only says what it stands for. */
	static byte[] upgrade() throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(o)) {
			z.putNextEntry(new ZipEntry("README.txt"));
			z.write("Stand-in for the upgrade package served by stubs/server.\n".repeat(64).getBytes(UTF_8));
		}
		return o.toByteArray();
	}
}
