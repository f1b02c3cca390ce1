// Stand-in for the Sambar Server and its native API, which can't be had here.
// A small HTTP/1.1 server on the loopback address: each request gets a handle,
// the engine's SambarContext.service runs on it, and the static calls below
// answer from the real request. Settings: -Dsambar.docs (document root, default
// docs), -Dsambar.users (user:password,...; the user "admin" is the admin),
// -Dsambar.compress=true (gzip when the client accepts it).
package com.valvivan.javaeng;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

public class SambarAPI implements Runnable {
	private static Hashtable requests = new Hashtable();
	private static long lastHandle = 0;
	private static SambarContext context;

	private Socket socket;
	private InputStream in;
	private OutputStream out;
	// Where the body goes: out, or chunked and gzip streams over it; null after close
	private OutputStream sink;
	private String method, uri, query, protocol;
	private Hashtable headers;
	private Vector names, values;
	private int remaining;
	private boolean sent, keepAlive;

	public static void main(String[] args) throws IOException
	{
		ServerSocket server = new ServerSocket((args.length > 0) ? Integer.parseInt(args[0]) : 8080, 50, InetAddress.getLoopbackAddress());
		context = new SambarContext();
		System.err.println("Sambar stand-in listening on port " + server.getLocalPort());
		while (true) {
			SambarAPI conn = new SambarAPI();
			conn.socket = server.accept();
			new Thread(conn).start();
		}
	}

	public void run()
	{
		try {
			in = new BufferedInputStream(socket.getInputStream());
			out = new BufferedOutputStream(socket.getOutputStream());
			while (readRequest()) {
				Long handle;
				synchronized (requests) {
					handle = new Long(++lastHandle);
				}
				requests.put(handle, this);
				try {
					context.service(handle.longValue());
				} finally {
					requests.remove(handle);
				}
				if (sink != null) {
					finish();
				}
				if (sink == null || !keepAlive) {
					break;
				}
				// Skip what the engine left unread
				byte[] buf = new byte[1024];
				while (readBody(buf, 0, buf.length) > 0) { }
			}
		} catch (IOException e) {
		} finally {
			try {
				socket.close();
			} catch (IOException e) { }
		}
	}

	// Reads the request line and headers; false at the end of the connection
	private boolean readRequest() throws IOException
	{
		String line = readLine();
		if (line == null || line.length() == 0) {
			return false;
		}
		StringTokenizer st = new StringTokenizer(line, " ");
		if (st.countTokens() != 3) {
			return false;
		}
		method = st.nextToken();
		uri = st.nextToken();
		protocol = st.nextToken();
		query = null;
		int pos = uri.indexOf('?');
		if (pos > -1) {
			query = uri.substring(pos + 1);
			uri = uri.substring(0, pos);
		}
		headers = new Hashtable();
		while ((line = readLine()) != null && line.length() > 0) {
			pos = line.indexOf(':');
			if (pos > 0) {
				headers.put(line.substring(0, pos).trim().toLowerCase(), line.substring(pos + 1).trim());
			}
		}
		String length = (String)headers.get("content-length");
		remaining = (length == null) ? 0 : Integer.parseInt(length);
		sink = out;
		sent = keepAlive = false;

		// Parameters from the query string and a form's body
		names = new Vector();
		values = new Vector();
		addParameters(query);
		String type = (String)headers.get("content-type");
		if (method.equals("POST") && type != null && type.startsWith("application/x-www-form-urlencoded")) {
			byte[] body = new byte[remaining];
			int n = 0;
			while ((pos = readBody(body, n, body.length - n)) > 0) {
				n += pos;
			}
			addParameters(new String(body, 0, n, "ISO-8859-1"));
		}
		return true;
	}

	private String readLine() throws IOException
	{
		StringBuffer sb = new StringBuffer();
		int c;
		while ((c = in.read()) != '\n') {
			if (c == -1) {
				return null;
			}
			if (c != '\r') {
				sb.append((char)c);
			}
		}
		return sb.toString();
	}

	private void addParameters(String pairs) throws UnsupportedEncodingException
	{
		if (pairs == null) {
			return;
		}
		StringTokenizer st = new StringTokenizer(pairs, "&");
		while (st.hasMoreTokens()) {
			String pair = st.nextToken();
			int pos = pair.indexOf('=');
			names.addElement(URLDecoder.decode((pos == -1) ? pair : pair.substring(0, pos), "UTF-8"));
			values.addElement((pos == -1) ? "" : URLDecoder.decode(pair.substring(pos + 1), "UTF-8"));
		}
	}

	// Ends the gzip stream and the chunks, if any
	private void finish() throws IOException
	{
		if (sink != out) {
			sink.close();
		}
		out.flush();
	}

	private static SambarAPI request(long sreq)
	{
		return (SambarAPI)requests.get(new Long(sreq));
	}

	private static String[] credentials(long sreq)
	{
		String auth = getHeader(sreq, "Authorization");
		if (auth == null || !auth.startsWith("Basic ")) {
			return null;
		}
		String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()));
		int pos = pair.indexOf(':');
		return (pos == -1) ? null : new String[] { pair.substring(0, pos), pair.substring(pos + 1) };
	}

	public static String getHeader(long sreq, String name)
	{
		name = name.toLowerCase();
		// CGI names: HTTP_COOKIE is Cookie
		if (name.startsWith("http_")) {
			name = name.substring(5).replace('_', '-');
		}
		return (String)request(sreq).headers.get(name);
	}

	public static String getMethod(long sreq)
	{
		return request(sreq).method;
	}

	public static String getProtocol(long sreq)
	{
		return request(sreq).protocol;
	}

	public static String getRequestURI(long sreq)
	{
		return request(sreq).uri;
	}

	public static String getQueryString(long sreq)
	{
		return request(sreq).query;
	}

	// /servlet/NAME/more has servlet path /servlet/NAME and path info /more
	public static String getServletPath(long sreq)
	{
		String uri = request(sreq).uri;
		int pos = uri.startsWith("/servlet/") ? uri.indexOf('/', 9) : -1;
		return (pos == -1) ? uri : uri.substring(0, pos);
	}

	public static String getPathInfo(long sreq)
	{
		String uri = request(sreq).uri;
		int pos = uri.startsWith("/servlet/") ? uri.indexOf('/', 9) : -1;
		return (pos == -1) ? null : uri.substring(pos);
	}

	public static String getContextPath(long sreq)
	{
		return "";
	}

	public static String getRealPath(long sreq, String path)
	{
		return new File(System.getProperty("sambar.docs", "docs"), path).getAbsolutePath();
	}

	public static String getPathTranslated(long sreq)
	{
		String pathInfo = getPathInfo(sreq);
		return (pathInfo == null) ? null : getRealPath(sreq, pathInfo);
	}

	public static String getServerName(long sreq)
	{
		String host = getHeader(sreq, "Host");
		if (host == null) {
			return request(sreq).socket.getLocalAddress().getHostAddress();
		}
		int pos = host.lastIndexOf(':');
		return (pos > host.lastIndexOf(']')) ? host.substring(0, pos) : host;
	}

	public static String getHostname(long sreq)
	{
		return getServerName(sreq);
	}

	public static int getServerPort(long sreq)
	{
		return request(sreq).socket.getLocalPort();
	}

	public static String getRemoteAddr(long sreq)
	{
		return request(sreq).socket.getInetAddress().getHostAddress();
	}

	public static String getRemoteHost(long sreq)
	{
		return request(sreq).socket.getInetAddress().getHostName();
	}

	public static String getScheme(long sreq)
	{
		return "http";
	}

	public static int isSecure(long sreq)
	{
		return 0;
	}

	public static String getContentType(long sreq)
	{
		return getHeader(sreq, "Content-Type");
	}

	public static int getContentLength(long sreq)
	{
		String length = getHeader(sreq, "Content-Length");
		return (length == null) ? -1 : Integer.parseInt(length);
	}

	public static int getParameterCount(long sreq)
	{
		return request(sreq).names.size();
	}

	// Parameters are numbered from 1
	public static String getParameterName(long sreq, int i)
	{
		return (String)request(sreq).names.elementAt(i - 1);
	}

	public static String getParameterValue(long sreq, int i)
	{
		return (String)request(sreq).values.elementAt(i - 1);
	}

	public static String getParameter(long sreq, String name)
	{
		SambarAPI req = request(sreq);
		int i = req.names.indexOf(name);
		return (i == -1) ? null : (String)req.values.elementAt(i);
	}

	public static void setParameter(long sreq, String name, String value)
	{
		SambarAPI req = request(sreq);
		int i = req.names.indexOf(name);
		if (i == -1) {
			req.names.addElement(name);
			req.values.addElement(value);
		} else {
			req.values.setElementAt(value, i);
		}
	}

	public static String getAuthType(long sreq)
	{
		return (credentials(sreq) == null) ? null : "Basic";
	}

	public static String getRemoteUser(long sreq)
	{
		String[] user = credentials(sreq);
		return (user == null) ? null : user[0];
	}

	public static String getAuthPass(long sreq)
	{
		String[] user = credentials(sreq);
		return (user == null) ? null : user[1];
	}

	public static int isSambarUser(long sreq)
	{
		String[] user = credentials(sreq);
		String users = "," + System.getProperty("sambar.users", "") + ",";
		return (user != null && users.indexOf("," + user[0] + ":" + user[1] + ",") > -1) ? 1 : 0;
	}

	public static int isSambarAdmin(long sreq)
	{
		return (isSambarUser(sreq) > 0 && getRemoteUser(sreq).equals("admin")) ? 1 : 0;
	}

	public static int wasHeaderSent(long sreq)
	{
		return request(sreq).sent ? 1 : 0;
	}

	public static void puts(long sreq, String text)
	{
		try {
			write(sreq, text.getBytes("ISO-8859-1"), 0, text.length());
		} catch (IOException e) {
			request(sreq).sink = null;
		}
	}

	public static void write(long sreq, byte[] buf, int off, int len) throws IOException
	{
		SambarAPI req = request(sreq);
		// Output after close is dropped
		if (req.sink != null) {
			req.sent = true;
			req.sink.write(buf, off, len);
		}
	}

	public static void flush(long sreq)
	{
		SambarAPI req = request(sreq);
		try {
			if (req.sink != null) {
				req.sink.flush();
			}
		} catch (IOException e) {
			req.sink = null;
		}
	}

	// Ends the response and the connection
	public static void close(long sreq)
	{
		SambarAPI req = request(sreq);
		try {
			if (req.sink != null) {
				req.finish();
			}
		} catch (IOException e) { }
		req.sink = null;
	}

	public static int read(long sreq, byte[] buf, int off, int len) throws IOException
	{
		return request(sreq).readBody(buf, off, len);
	}

	// The body up to Content-Length, then -1
	private int readBody(byte[] buf, int off, int len) throws IOException
	{
		if (remaining <= 0) {
			return -1;
		}
		int n = in.read(buf, off, Math.min(len, remaining));
		if (n > 0) {
			remaining -= n;
		}
		return n;
	}

	public static void setKeepAlive(long sreq)
	{
		request(sreq).keepAlive = true;
	}

	public static int canChunk(long sreq)
	{
		return request(sreq).protocol.equals("HTTP/1.1") ? 1 : 0;
	}

	public static int canCompress(long sreq)
	{
		String accept = getHeader(sreq, "Accept-Encoding");
		return (Boolean.getBoolean("sambar.compress") && accept != null && accept.indexOf("gzip") > -1) ? 1 : 0;
	}

	public static void setChunk(long sreq)
	{
		SambarAPI req = request(sreq);
		req.sink = new FilterOutputStream(req.out) {
			// One chunk a write
			public void write(byte[] buf, int off, int len) throws IOException
			{
				if (len > 0) {
					out.write((Integer.toHexString(len) + "\r\n").getBytes("ISO-8859-1"));
					out.write(buf, off, len);
					out.write("\r\n".getBytes("ISO-8859-1"));
				}
			}

			public void close() throws IOException
			{
				out.write("0\r\n\r\n".getBytes("ISO-8859-1"));
			}
		};
	}

	public static void setCompress(long sreq)
	{
		SambarAPI req = request(sreq);
		try {
			req.sink = new GZIPOutputStream(req.sink);
		} catch (IOException e) {
			req.sink = null;
		}
	}
}
