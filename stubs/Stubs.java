/*
 * Stand-in for the servers the app calls, JDK only: content-server.example (news feed, article
 * page, image service, images), gdata.youtube.com (video feed), stats.example
 * (statistics upload) and test02.insurer.example (callback form, HTTPS). The host names reach this
 * machine through stubs/hosts (-Djdk.net.hosts.file=stubs/hosts); plain HTTP is served on one port,
 * the callback form on another over TLS with the key the build makes in target/stubs.p12.
 * Run: java stubs/Stubs.java   (ports 80 and 443, data from ./stubs; -Dstubs.port, -Dstubs.tlsport,
 * -Dstubs.dir and -Dstubs.keystore change them)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class Stubs
{
	/** Each statistics upload, decoded: "userId", "appName", "function" and the counters. */
	public static final List<Map<String, Object>> stats = Collections.synchronizedList(new ArrayList<>());
	/** Each callback form received: field name to its values, in the order sent. */
	public static final List<Map<String, List<String>>> callbacks = Collections.synchronizedList(new ArrayList<>());

	static final File DIR = new File(System.getProperty("stubs.dir", "stubs"));
	private static HttpServer server;

	public static void main(String[] args) throws IOException
	{
		start();
		System.out.println("Stubs: serving " + DIR.getAbsolutePath() + " on " + server.getAddress());
	}

	/** Starts the server once; later calls return the running one. */
	public static synchronized HttpServer start() throws IOException
	{
		if(server != null)
			return server;
		int port = Integer.getInteger("stubs.port", 80);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/agriaapp/news.xml", ex -> send(ex, 200, "text/xml; charset=utf-8", read("news.xml")));
		server.createContext("/agriaapp/news.jsp", Stubs::article);
		server.createContext("/images/", ex -> send(ex, 200, "image/png", read("images/" + new File(ex.getRequestURI().getPath()).getName())));
		server.createContext("/urlimage/", Stubs::urlImage);
		server.createContext("/feeds/api/videos", Stubs::videos);
		server.createContext("/postform", Stubs::postStats);
		server.setExecutor(Executors.newCachedThreadPool()); // the image service fetches from this server
		server.start();
		HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stubs.tlsport", 443)), 0);
		tls.setHttpsConfigurator(new HttpsConfigurator(tlsContext(new File(System.getProperty("stubs.keystore", "target/stubs.p12")))));
		tls.createContext("/web/se/ask.nsf/callme", Stubs::callMe);
		tls.start();
		return server;
	}

	/**
	 * A TLS context with the key in the keystore (PKCS12, password "stubs-pass"). HTTPS clients in
	 * this process trust that key from now on, as a device trusts the insurer's certificate.
	 */
	private static SSLContext tlsContext(File keystore) throws IOException
	{
		char[] password = "stubs-pass".toCharArray();
		try(InputStream in = new FileInputStream(keystore))
		{
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, password);
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keys, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(factory.getKeyManagers(), null, null);

			KeyStore trusted = KeyStore.getInstance("PKCS12");
			trusted.load(null, null);
			trusted.setCertificateEntry("stubs", keys.getCertificate("stubs"));
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(trusted);
			SSLContext client = SSLContext.getInstance("TLS");
			client.init(null, trust.getTrustManagers(), null);
			HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
			return context;
		}
		catch(GeneralSecurityException e)
		{
			throw new IOException(e);
		}
	}

	private static byte[] read(String name) throws IOException
	{
		return Files.readAllBytes(new File(DIR, name).toPath());
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try(OutputStream os = ex.getResponseBody())
		{
			os.write(body);
		}
	}

	static Map<String, List<String>> params(String query, Charset charset)
	{
		Map<String, List<String>> map = new LinkedHashMap<>();
		if(query == null || query.isEmpty())
			return map;
		for(String pair : query.split("&"))
		{
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset);
			map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
		}
		return map;
	}

	private static String first(Map<String, List<String>> map, String key)
	{
		List<String> values = map.get(key);
		return values == null ? "" : values.get(0);
	}

	static String xml(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** news.jsp: the article page built from the query the app sends (ISO-8859-1 encoded). */
	private static void article(HttpExchange ex) throws IOException
	{
		Map<String, List<String>> q = params(ex.getRequestURI().getRawQuery(), StandardCharsets.ISO_8859_1);
		String title = xml(first(q, "title"));
		String html = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + title + "</title></head><body>"
				+ "<h1>" + title + "</h1><p>" + xml(first(q, "header")) + "</p>"
				+ "<img src=\"" + xml(first(q, "image")) + "\" width=\"" + xml(first(q, "width")) + "\"/>"
				+ "<p><a href=\"" + xml(first(q, "url")) + "\">" + xml(first(q, "url")) + "</a></p></body></html>";
		send(ex, 200, "application/xhtml+xml; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * /urlimage/centercrop,W,H/URL cuts the image to the W:H aspect around its centre and scales
	 * it to W x H; /urlimage/scale,,H/URL scales it to height H with its aspect kept.
	 */
	private static void urlImage(HttpExchange ex) throws IOException
	{
		String rest = ex.getRequestURI().getRawPath().substring("/urlimage/".length());
		int slash = rest.indexOf('/');
		String[] op = rest.substring(0, slash).split(",", -1);
		BufferedImage src = ImageIO.read(new URL(rest.substring(slash + 1)));
		if(src == null || op.length != 3)
		{
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		int w = src.getWidth(), h = src.getHeight(), x = 0, y = 0;
		int th = Integer.parseInt(op[2]);
		int tw;
		if(op[0].equals("centercrop"))
		{
			tw = Integer.parseInt(op[1]);
			if((long)w * th > (long)h * tw)
			{
				int cw = (int)Math.round((double)h * tw / th);
				x = (w - cw) / 2;
				w = cw;
			}
			else
			{
				int ch = (int)Math.round((double)w * th / tw);
				y = (h - ch) / 2;
				h = ch;
			}
		}
		else
			tw = Math.max(1, (int)Math.round((double)w * th / h));
		BufferedImage out = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, tw, th, x, y, x + w, y + h, null);
		g.dispose();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ImageIO.write(out, "png", bout);
		send(ex, 200, "image/png", bout.toByteArray());
	}

	/**
	 * The author's videos from stubs/videos.txt (author;updated;title;link;thumbnail), newest
	 * first, at most max-results, as an Atom feed.
	 */
	private static void videos(HttpExchange ex) throws IOException
	{
		Map<String, List<String>> q = params(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
		String author = first(q, "author");
		int max = q.containsKey("max-results") ? Integer.parseInt(first(q, "max-results")) : 25;
		List<String[]> rows = new ArrayList<>();
		for(String line : Files.readAllLines(new File(DIR, "videos.txt").toPath(), StandardCharsets.UTF_8))
		{
			String[] f = line.split(";");
			if(f.length == 5 && f[0].equals(author))
				rows.add(f);
		}
		rows.sort((a, b) -> b[1].compareTo(a[1]));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:media=\"http://search.yahoo.com/mrss/\">");
		for(String[] f : rows.subList(0, Math.min(max, rows.size())))
			sb.append("<entry><title>").append(xml(f[2])).append("</title><updated>").append(xml(f[1]))
					.append("</updated><link rel=\"alternate\" type=\"text/html\" href=\"").append(xml(f[3]))
					.append("\"/><media:group><media:thumbnail url=\"").append(xml(f[4]))
					.append("\" width=\"320\" height=\"180\"/></media:group></entry>");
		sb.append("</feed>");
		send(ex, 200, "application/atom+xml; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The statistics upload: magic 0x84AFE8CD, userId, appName, function, a count, then per entry
	 * a key, a type byte (0 string, 1 int, 2 data) and the value.
	 */
	private static void postStats(HttpExchange ex) throws IOException
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
		if(in.readInt() != 0x84AFE8CD)
		{
			send(ex, 400, "text/plain", "bad magic".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Map<String, Object> got = new LinkedHashMap<>();
		got.put("userId", in.readUTF());
		got.put("appName", in.readUTF());
		got.put("function", in.readUTF());
		int count = in.readInt();
		for(int i = 0; i < count && in.available() > 0; i++)
		{
			String key = in.readUTF();
			byte type = in.readByte();
			if(type == 0)
				got.put(key, in.readUTF());
			else if(type == 1)
				got.put(key, in.readInt());
			else
			{
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				got.put(key, data);
			}
		}
		stats.add(got);
		System.out.println("Stubs: stats " + got);
		send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
	}

	/** The callback form: name, phone, question and callday (repeated), form encoded. */
	private static void callMe(HttpExchange ex) throws IOException
	{
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, List<String>> form = params(body, StandardCharsets.UTF_8);
		callbacks.add(form);
		System.out.println("Stubs: callback " + form);
		send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
	}
}
