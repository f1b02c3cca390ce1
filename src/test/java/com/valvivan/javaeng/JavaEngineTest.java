/*
 * Starts the SambarAPI server on a daemon thread at a free loopback port, with two users and gzip
 * enabled through system properties. The tests then drive TestServlet's jobs with raw HTTP text.
 * get and send open one socket per request, while call writes one request and parses one response,
 * joining chunked bodies, so a test can reuse a socket for keep-alive. The server, its cached
 * servlet instances and the context attributes are shared by every test.
 */
package com.valvivan.javaeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.zip.GZIPInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

// Calls servlets through the stand-in server over a real socket, as a client would
public class JavaEngineTest {
	static final String SERVLET = "/servlet/com.valvivan.javaeng.TestServlet";
	static int port;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Binding port 0 lets the system pick a free port, which is released so the server thread
		// can bind it.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		System.setProperty("sambar.users", "bob:pw,admin:secret");
		System.setProperty("sambar.compress", "true");
		// main accepts connections forever, so it runs on a daemon thread that does not keep the
		// JVM alive after the tests.
		Thread server = new Thread(() -> {
			try {
				SambarAPI.main(new String[] { "" + port });
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		server.setDaemon(true);
		server.start();
		// Waits up to 100 × 50 ms for the server to accept; if it never does, the tests fail at
		// their first connect.
		for (int i = 0; i < 100; i++) {
			try {
				new Socket(InetAddress.getLoopbackAddress(), port).close();
				return;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
	}

	// An HTTP/1.0 GET of the test servlet's job, with header lines
	static String get(String job, String headers) throws IOException
	{
		return send("GET " + SERVLET + job + " HTTP/1.0\r\n" + headers + "\r\n");
	}

	static String send(String request) throws IOException
	{
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
		try {
			return call(socket, request);
		} finally {
			socket.close();
		}
	}

	// Sends a request and reads one response: the head, a blank line, the body (chunks joined)
	static String call(Socket socket, String request) throws IOException
	{
		// ISO-8859-1 maps each char below 256 to one byte, so requests and bodies round-trip byte
		// for byte.
		socket.getOutputStream().write(request.getBytes("ISO-8859-1"));
		InputStream in = socket.getInputStream();
		StringBuilder head = new StringBuilder();
		int length = -1;
		boolean chunked = false;
		for (String line; (line = readLine(in)).length() > 0;) {
			head.append(line).append('\n');
			// Matches the server's exact spelling; 16 is the length of "Content-length: ".
			if (line.startsWith("Content-length: ")) {
				length = Integer.parseInt(line.substring(16));
			}
			chunked |= line.equals("Transfer-Encoding: chunked");
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (chunked) {
			// Each chunk is a hex size line, then its data, then a CRLF taken by the inner
			// readLine; size 0 ends the loop and the last readLine takes the blank line after it.
			while ((length = Integer.parseInt(readLine(in), 16)) > 0) {
				copy(in, body, length);
				readLine(in);
			}
			readLine(in);
		} else {
			// Without a length the body runs to end of stream, so such a response must close the
			// connection.
			copy(in, body, (length == -1) ? Integer.MAX_VALUE : length);
		}
		return head + "\n" + body.toString("ISO-8859-1");
	}

	static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		// Stops at LF or end of stream, so at end of stream the empty result also ends the head
		// loop.
		for (int c; (c = in.read()) != '\n' && c != -1;) {
			line.write(c);
		}
		return line.toString("ISO-8859-1").trim();
	}

	static void copy(InputStream in, OutputStream out, int length) throws IOException
	{
		// The count is checked before reading, so no byte past length is taken from a connection
		// kept alive.
		for (int c; length-- > 0 && (c = in.read()) != -1;) {
			out.write(c);
		}
	}

	// The header line that sends back the session a response created
	static String sessionCookie(String response)
	{
		return "Cookie: JAVAENGID=" + response.split("Set-Cookie: JAVAENGID=")[1].split(";")[0] + "\r\n";
	}

	static String body(String response)
	{
		// Head lines are never empty, so the first "\n\n" is the separator call added.
		return response.substring(response.indexOf("\n\n") + 2);
	}

	@Test
	public void fetchesServlet() throws IOException
	{
		String response = get("/hello?name=Sambar", "");
		assertTrue(response, response.startsWith("HTTP/1.1 200 OK\nContent-Type: text/plain\n"));
		assertTrue(response, response.contains("Server: SAMBAR4.4/JavaEngine\n"));
		assertEquals("Hello, Sambar", body(response));
	}

	@Test
	public void requestAsServletSeesIt() throws IOException
	{
		// The fields are the method, URI without query, servlet path, path info, raw query, both
		// headers and every "a" value in order, decoded.
		assertEquals("GET " + SERVLET + "/request " + SERVLET + " /request a=1&b=2&a=x%20y v 42 1 x y",
			body(get("/request?a=1&b=2&a=x%20y", "X-Name: v\r\nX-Number: 42\r\n")));
		String form = "a=3&a=4%26";
		// Absent headers show as null and getIntHeader's -1, and the form body's %26 decodes to
		// '&'.
		assertEquals("POST " + SERVLET + "/request " + SERVLET + " /request null null -1 3 4&",
			body(send("POST " + SERVLET + "/request HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\n"
				+ "Content-Length: " + form.length() + "\r\n\r\n" + form)));
	}

	@Test
	public void responseHeadersLengthChunksAndGzip() throws IOException
	{
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
		String request = "GET " + SERVLET + "/headers?length=1 HTTP/1.1\r\nHost: localhost\r\n\r\n";
		String response = call(socket, request);
		// The CR LF in the header value comes out as two spaces, containsHeader ignores case, and
		// 13 is the body's length.
		assertTrue(response, response.contains("X-Custom: v  w\n") && response.contains("Content-length: 13\n"));
		assertTrue(response, response.contains("Keep-Alive: timeout=180\n"));
		assertEquals("contains=true", body(response));
		// A second answer on the same socket shows the connection was kept alive.
		assertEquals("contains=true", body(call(socket, request)));
		socket.close();

		response = send("GET " + SERVLET + "/headers HTTP/1.1\r\n\r\n");
		assertTrue(response, response.contains("Transfer-Encoding: chunked\n"));
		assertEquals("contains=true", body(response));

		response = send("GET " + SERVLET + "/headers HTTP/1.1\r\nAccept-Encoding: gzip\r\n\r\n");
		assertTrue(response, response.contains("Content-Encoding: gzip\n"));
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		// ISO-8859-1 turns the body string back into the exact gzip bytes before they are
		// inflated.
		copy(new GZIPInputStream(new ByteArrayInputStream(body(response).getBytes("ISO-8859-1"))), plain, Integer.MAX_VALUE);
		assertEquals("contains=true", plain.toString());
	}

	@Test
	public void errorPageAndRedirect() throws IOException
	{
		String response = get("/error", "");
		assertTrue(response, response.startsWith("HTTP/1.1 404 Not Found\nContent-Type: text/html\n"));
		assertTrue(response, response.contains("&lt;b&gt;gone&lt;/b&gt; &amp; done"));

		response = get("/redirect", "");
		// Only the first redirect takes effect; the second throws inside the servlet, which then
		// writes "refused".
		assertTrue(response, response.startsWith("HTTP/1.1 302 Moved Temporarily\n"));
		assertTrue(response, response.contains("Location: /moved\n"));
		assertEquals("refused", body(response));
	}

	@Test
	public void requestAttributesAndSambarUsers() throws IOException
	{
		// The fields are the attribute after set and after remove, then isSambarUser and
		// isSambarAdmin; the three Authorization cases give both, the user flag only and neither.
		assertEquals("1 null true true", body(get("/attributes", "Authorization: Basic YWRtaW46c2VjcmV0\r\n")));
		assertEquals("1 null true null", body(get("/attributes", "Authorization: Basic Ym9iOnB3\r\n")));
		assertEquals("1 null null null", body(get("/attributes", "")));
	}

	@Test
	public void writerAndStreams() throws IOException
	{
		String response = get("/utf8", "");
		assertTrue(response, response.contains("Content-Type: text/html; charset=UTF-8\n"));
		// The UTF-8 bytes were read as ISO-8859-1 and are decoded again here.
		assertEquals("\u00e9\u20ac", new String(body(response).getBytes("ISO-8859-1"), "UTF-8"));
		assertEquals("raw\r\nbody", body(send("POST " + SERVLET + "/echo HTTP/1.0\r\nContent-Length: 9\r\n\r\nraw\r\nbody")));
	}

	@Test
	public void silentUnknownAndThrowingServlets() throws IOException
	{
		// A servlet that writes nothing still gets a 200 answer.
		assertEquals("HTTP/1.1 200 OK", get("/nothing", "").split("\n")[0]);
		String response = send("GET /servlet/NoSuchServlet HTTP/1.0\r\n\r\n");
		assertTrue(response, response.startsWith("HTTP/1.1 404 Not Found\n") && response.contains("404 Servlet Error"));
		// java.lang.Object loads but is not a Servlet, so it also gets a 404.
		assertTrue(send("GET /servlet/java.lang.Object HTTP/1.0\r\n\r\n").startsWith("HTTP/1.1 404 Not Found\n"));
		response = get("/throw", "");
		assertTrue(response, response.startsWith("HTTP/1.1 500 Internal Server Error\n") && response.contains("boom"));
	}

	@Test
	public void forwardIncludeAndContext() throws IOException
	{
		assertEquals("from=forward by=TestServlet name=com.valvivan.javaeng.OtherServlet", body(get("/forward", "")));
		// by=TestServlet comes from the context attribute that the forward above stored; the
		// leading "null" is the dispatcher for a path naming no servlet.
		assertEquals("null from=include by=TestServlet name=com.valvivan.javaeng.OtherServlet after", body(get("/include", "")));
	}

	@Test
	public void cookies() throws IOException
	{
		String response = get("/cookies", "Cookie: $Version=1; a=\"x y\"; b=2\r\n");
		assertTrue(response, response.contains("Set-Cookie: out=v; Expires=Thu, 01 Jan 1970 00:00:00 GMT\n"));
		// The $Version entry is skipped and the quotes around "x y" are removed.
		assertEquals("a=x y;b=2;", body(response));
		assertEquals("UTF-8", SambarUtils.parseCharacterEncoding("text/html; charset=\"UTF-8\""));
	}

	@Test
	public void sessionByCookieAndUrl() throws IOException
	{
		String response = get("/session?set=blue&max=1800", "");
		String id = response.split("Set-Cookie: JAVAENGID=")[1].split(";")[0];
		assertTrue(response, response.contains("Set-Cookie: JAVAENGID=" + id + "; Path=/\n"));
		// The fields are isNew, the stored value, the two id sources and validity; encodeURL
		// appends the id, while encodeRedirectURL leaves the other host's URL as is.
		assertEquals("true blue false false true /s?a=1&JAVAENGID=" + id + " http://other.example/s", body(response));
		String cookie = "Cookie: JAVAENGID=" + id + "\r\n";
		// With the id sent by cookie, encodeURL no longer adds it.
		assertEquals("false blue true false true /s?a=1 http://other.example/s", body(get("/session", cookie)));
		// With the id sent in the query, the id stays in encoded URLs.
		assertEquals("false blue false true true /s?a=1&JAVAENGID=" + id + " http://other.example/s",
			body(get("/session?JAVAENGID=" + id, "")));
	}

	@Test
	public void sessionEndsOnInvalidateAndExpiry() throws Exception
	{
		String cookie = sessionCookie(get("/session?set=x&max=1", ""));
		assertTrue(body(get("/session?invalidate=1", cookie)).startsWith("false x"));
		assertEquals("none", body(get("/session", cookie)));

		cookie = sessionCookie(get("/session?set=y&max=1", ""));
		assertTrue(body(get("/session", cookie)).startsWith("false y"));
		// 1100 ms exceeds the 1000 ms limit that max=1 sets, so the session is dropped.
		Thread.sleep(1100);
		assertEquals("none", body(get("/session", cookie)));
	}

	@Test
	public void dateHeaders() throws IOException
	{
		String[] dates = { "Sun, 06 Nov 1994 08:49:37 GMT", "Sunday, 06-Nov-94 08:49:37 GMT", "Sun Nov  6 08:49:37 1994" };
		for (int i = 0; i < dates.length; i++) {
			// Each of the three HTTP date formats must give the same milliseconds.
			assertEquals(dates[i], "784111777000", body(get("/date", "If-Modified-Since: " + dates[i] + "\r\n")));
		}
		assertEquals("-1", body(get("/date", "")));
		assertEquals("malformed", body(get("/date", "If-Modified-Since: yesterday\r\n")));
	}
}
