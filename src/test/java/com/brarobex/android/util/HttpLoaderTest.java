/*
 * Checks HttpLoader's static GET helpers against a JDK HttpServer started on a free loopback port
 * before each test. The handlers serve Latin-1 text while recording the User-Agent, serve bytes
 * with no declared length, and answer with a redirect. stop shuts the server down and restores the
 * loader's static user agent and redirect setting so later tests start from the defaults.
 */
package com.brarobex.android.util;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HttpLoader: GET returning text or bytes. */
@RunWith(RobolectricTestRunner.class)
public class HttpLoaderTest
{
	private HttpServer server;
	private String base;
	/**
	 * Written on the server's handler thread and read by the test thread, hence volatile.
	 */
	private volatile String agent;

	@Before
	public void serve() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/text", ex -> {
			agent = ex.getRequestHeaders().getFirst("User-Agent");
			// Encoded in ISO-8859-1, the ä is one byte, so decoding with any other charset would
			// not give Hästar back.
			byte[] body = "Hästar".getBytes(StandardCharsets.ISO_8859_1);
			ex.sendResponseHeaders(200, body.length);
			try(OutputStream os = ex.getResponseBody()) { os.write(body); }
		});
		server.createContext("/bytes", ex -> {
			ex.sendResponseHeaders(200, 0); // chunked: no length known
			try(OutputStream os = ex.getResponseBody()) { os.write(new byte[] {1, 2, 3, (byte)0xFF}); }
		});
		server.createContext("/moved", ex -> {
			ex.getResponseHeaders().set("Location", base + "/text");
			// A length of -1 sends the 302 with no body, so only the Location header matters.
			ex.sendResponseHeaders(302, -1);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop()
	{
		server.stop(0);
		HttpLoader.setUseragent(null);
		HttpLoader.followRedirects(true);
	}

	@Test
	public void getsTextWithItsEncodingAndUserAgent()
	{
		HttpLoader.setUseragent("agria-test");
		assertEquals("Hästar", HttpLoader.getString(base + "/text", "ISO-8859-1"));
		assertEquals("agria-test", agent);
	}

	@Test
	public void getsBytesOfUnknownLength()
	{
		assertArrayEquals(new byte[] {1, 2, 3, (byte)0xFF}, HttpLoader.getData(base + "/bytes"));
	}

	@Test
	public void followsRedirectsOnlyWhenAskedAndGivesNullForOtherCodes()
	{
		assertEquals("Hästar", HttpLoader.getString(base + "/moved", "ISO-8859-1"));
		HttpLoader.followRedirects(false);
		// With redirects off, the 302 itself counts as a non-200 answer and gives null, as the 404
		// for an unregistered path does.
		assertNull(HttpLoader.getString(base + "/moved", "ISO-8859-1"));
		assertNull(HttpLoader.getData(base + "/missing"));
	}
}
