/*
 * Presents one HTTP exchange as both the servlet request and the servlet response. Most request
 * getters forward straight to static SambarAPI calls keyed by the handle sreq. The constructor
 * resolves the requested session id, and getSession later finds or creates the session through the
 * SambarContext. Response state (status, content type, length, headersOut, cookiesOut) builds up
 * until sendHttpHeaders writes it once, guarded by sentHeader; sendError and sendRedirect call it
 * directly. Cookies and parameters are parsed on first use and cached in fields.
 */
package com.valvivan.javaeng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.Principal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

class SambarConnection implements HttpServletRequest, HttpServletResponse {
	// Request members
	private long sreq;
	/**
	 * Used for session lookup and creation, for request dispatchers and for the shared
	 * emptyVector.
	 */
	private SambarContext scontext;
	/**
	 * Set only in the constructor; the URL id is checked first, so at most one of these two flags
	 * is true.
	 */
	private boolean sessionFromCookie = false;
	private boolean sessionFromUrl = false;
	private String sessionid = null;
	/**
	 * Caches the result of the first successful getSession so later calls skip the context lookup.
	 */
	private SambarSession session = null;
	/**
	 * Stays null until getCookies parses the cookie header.
	 */
	private Cookie[] cookiesIn = null;
	private int bufferSize = 0;
	private Locale locale = null;

	// Response members
	private int status;
	/**
	 * Zero or less means sendHttpHeaders writes no Content-length and takes the chunked or
	 * Connection: close path instead.
	 */
	private int contentLength;
	/**
	 * Null until setStatus(int,String) sets it or sendHttpHeaders fills in the standard phrase.
	 */
	private String statusString = null;
	private String contentType = null;
	/**
	 * Once true, sendHttpHeaders returns without writing, so the header block goes out at most
	 * once.
	 */
	private boolean sentHeader;
	private SambarInputStream istream = null;
	private SambarOutputStream ostream = null;
	private PrintWriter swriter = null;
	/**
	 * Keys are stored exactly as given, so putting the same name again replaces the old value;
	 * enumeration order, not insertion order, decides the order in which the headers are written.
	 */
	private Hashtable headersOut = new Hashtable(15, 0.9f);
	/**
	 * Each cookie here becomes one Set-Cookie line when the headers are sent.
	 */
	private Vector cookiesOut = new Vector(5);
	/**
	 * Each value is a String for a single occurrence, or a Vector of Strings when the name
	 * repeats.
	 */
	private Hashtable params = null;
	private Hashtable attributes = null;

	/**
	 * The status starts at 200; a later setStatus or sendError overrides it.
	 */
	public SambarConnection(long sreq, SambarContext scontext) {
		this.sreq = sreq;
		this.scontext = scontext;
		status = HttpServletResponse.SC_OK;
		contentLength = 0;
		sentHeader = false;
		// If the handle reports the header as already sent, sentHeader is set now so that
		// sendHttpHeaders writes nothing.
		if (SambarAPI.wasHeaderSent(sreq) > 0) {
			sentHeader = true;
		}
		// Sessions do not require creating for a request, but do for response
		sessionid = getUrlSessionId();
		// The URL wins over the cookie: with query JAVAENGID=abc and cookie JAVAENGID=xyz,
		// sessionid is "abc" and only sessionFromUrl is true.
		if (sessionid != null) {
			sessionFromUrl = true;
		} else {
			sessionid = getCookieSessionId();
			if (sessionid != null) {
				sessionFromCookie = true;
			}
		}
	}
	
	public void addCookie (Cookie cookie)
	{
		cookiesOut.addElement(cookie);
	}
	
	public void addDateHeader (String name, long date)
	{
		// A new formatter is built on each call, pinned to US names and GMT, so 0 formats as "Thu,
		// 01 Jan 1970 00:00:00 GMT".
		DateFormat httpFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		httpFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		headersOut.put(name, httpFormat.format(new Date(date)));
	}
	
	public void addHeader (String name, String value)
	{
		int loc;
		// Turns CR and then each LF into a space so that a value cannot break the header line:
		// "a\r\nb" becomes "a  b". A null value throws NullPointerException here.
		value = value.replace('\r', ' ');
		if ((loc = value.indexOf('\n')) >= 0) {
			char[] tmpChar = value.toCharArray();
			tmpChar[loc] = ' ';
			// Starts searching at loc + 1 so that each later newline is found once, after the
			// first newline has been replaced.
			while ((loc = value.indexOf('\n', loc + 1)) >= 0) {
				tmpChar[loc] = ' ';
			}
			value = new String(tmpChar);
		}
		// Replaces any earlier value stored under the same exact name, so addHeader and setHeader
		// behave alike.
		headersOut.put(name, value);
	}
	
	public void addIntHeader (String name, int value)
	{
		headersOut.put(name, Integer.toString(value));
	}
	
	public void close ()
	{
		// Only a writer made by getWriter is closed here; a stream fetched through getOutputStream
		// alone is left open.
		if (swriter != null) {
			swriter.close();
		}
	}
	
	// HttpServletResponse member
	public boolean containsHeader (String name) // HTTP/1.1
	{
		// Header names are case-insensitive
		Enumeration names = headersOut.keys();
		// A linear scan is needed because the Hashtable keys are case-sensitive; a stored
		// "Content-Type" matches a query for "content-type".
		while (names.hasMoreElements()) {
			if (((String)names.nextElement()).equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}
	
	public String encodeRedirectURL (String url)  // HTTP/1.1
	{
		// Use SambarAPI.getHostName?
		if (url.indexOf(SambarAPI.getHostname(sreq)) == -1) {
			return url;
		}
		
		return encodeURL(url);
	}
	
	// This is only called by deprecated interfaces
	public String encodeRedirectUrl (String url) // HTTP/1.1 (deprecated)
	{
		return encodeRedirectURL(url);
	}
	
	// This is somewhat expensive, any way to optimize?
	public String encodeURL (String url)
	{
		// When the id arrived in a cookie, the client already sends it back, so the URL is left as
		// it is.
		if (isRequestedSessionIdFromCookie()) {
			return url;
		}
		
		// Passes false so that encoding a URL never creates a session.
		SambarSession session = (SambarSession)getSession(false);
		if (session == null) {
			return url;
		}
		
		// With session id 42, "/a" becomes "/a?JAVAENGID=42" and "/a?x=1" becomes
		// "/a?x=1&JAVAENGID=42".
		if (url.indexOf('?') == -1) {
			return new StringBuffer(url).append('?').append("JAVAENGID").append('=').append(session.id).toString();
		} else {
			return new StringBuffer(url).append('&').append("JAVAENGID").append('=').append(session.id).toString();
		}
	}
	
	public String encodeUrl (String url)
	{
		return encodeURL(url);
	}
	
	// HttpServletResponse member
	public void flushBuffer() 
	{
	}

	// HttpServletRequest members
	public Object getAttribute(String name) 
	{
		// These two names are matched case-insensitively and answered by SambarAPI, giving "true"
		// or null, so setAttribute cannot override them.
		if (name.equalsIgnoreCase("isSambarAdmin")) {
			if (SambarAPI.isSambarAdmin(sreq) > 0)
				return new String("true");
		} else if (name.equalsIgnoreCase("isSambarUser")) {
			if (SambarAPI.isSambarUser(sreq) > 0)
				return new String("true");
		} else if (attributes != null) {
			return attributes.get(name);
		}
		return null;
	}
	
	public Enumeration getAttributeNames()
	{
		return null;
	}
	
	public String getAuthPass() 
	{
		return SambarAPI.getAuthPass(sreq);
	}
	
	// No IIS equivalent... just use auth scheme
	public String getAuthType() 
	{
		return SambarAPI.getAuthType(sreq);
	}
	
	// HttpServletResponse member
	public int getBufferSize() // HTTP/1.1
	{
		return bufferSize;
	}
	
	public String getCharacterEncoding() // HTTP/1.1
	{
		// This assigns the field as well, so once called it also fixes the Content-Type that
		// sendHttpHeaders will write.
		if (contentType == null)
			contentType = "text/plain";
		return SambarUtils.parseCharacterEncoding(contentType);
	}

	public int getContentLength() 
	{
		return SambarAPI.getContentLength(sreq);
	}
	
	public String getContentType() 
	{
		return SambarAPI.getContentType(sreq);
	}
	
	public String getContextPath() 
	{
		return SambarAPI.getContextPath(sreq);
	}
	
	public String getCookieSessionId() 
	{
		// Use javaengid cookie first
		Cookie[] cookies = getCookies();
		// Returns the value of the first cookie named exactly "JAVAENGID" (case-sensitive), or
		// null when there are no cookies.
		if (cookies == null || cookies.length == 0) {
			return null;
		}

		for (int i = 0; i < cookies.length; i++) {
			if (cookies[i].getName().equals("JAVAENGID")) {
				return cookies[i].getValue();
			}
		}

		return null;
	}
	
	// Javasoft Cookie mgmt is not yet defined... parse if need be
	public Cookie[] getCookies() 
	{
		// The header is parsed once; if parseCookies returns null, it is parsed again on the next
		// call.
		if (cookiesIn == null) {
			cookiesIn = SambarUtils.parseCookies(SambarAPI.getHeader(sreq, "HTTP_COOKIE"));
		}
		return cookiesIn;
	}
	
	public long getDateHeader(String name)
	{
		// A missing header gives -1. Three formats are tried in order before
		// IllegalArgumentException is thrown with the header text.
		String dateHeader = SambarAPI.getHeader(sreq, name);
		
		if (dateHeader == null) {
			return -1;
		}
		
		// Formatters are not synchronized
		DateFormat tmpTime = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		try {
			return tmpTime.parse(dateHeader).getTime();
		} catch (ParseException ee) { }
		
		// The second format matches the RFC 850 form, for example "Sunday, 06-Nov-94 08:49:37
		// GMT".
		tmpTime = new SimpleDateFormat("EEEEEE, dd-MMM-yy HH:mm:ss zzz", Locale.US);
		try {
			return tmpTime.parse(dateHeader).getTime();
		} catch (ParseException exx) { }
		
		// The asctime form, for example "Sun Nov 6 08:49:37 1994", has no zone, so GMT is set on
		// the formatter.
		tmpTime = new SimpleDateFormat("EEE MMMM d HH:mm:ss yyyy", Locale.US);
		tmpTime.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			return tmpTime.parse(dateHeader).getTime();
		} catch (ParseException exxx) { }
		
		// Didn't parse any formats...
		throw new IllegalArgumentException(dateHeader);
	}
	
	public String getHeader(String name) 
	{
			return SambarAPI.getHeader(sreq, name);
	}
	
	public Enumeration getHeaderNames() // not yet implemented
	{
		return scontext.emptyVector.elements();
	}
	
	public Enumeration getHeaders(String name) // not yet implemented
	{
		return scontext.emptyVector.elements();
	}
	
	public String getHostname() 
	{
		return SambarAPI.getHostname(sreq);
	}
	
	public ServletInputStream getInputStream() throws IOException 
	{
		// Created once with this connection and returned again on every later call.
		if (istream == null) {
			istream = new SambarInputStream(sreq, this);
		}
		return istream;
	}
	
	public int getIntHeader(String name) 
	{
		String intHeader = SambarAPI.getHeader(sreq, name);
		// A missing header gives -1; a non-numeric value makes Integer.parseInt throw
		// NumberFormatException.
		if (intHeader == null) {
			return -1;
		} else {
			return Integer.parseInt(intHeader);
		}
	}
	
	public Locale getLocale() // HTTP/1.1
	{
		// Only what setLocale stored; null until it is called.
		return locale;
	}
	
	public Enumeration getLocales() // not yet implemented (need to read /etc/locale.alias)
	{
		return null;
	}
	
	public String getMethod() 
	{
		return SambarAPI.getMethod(sreq);
	}
	
	public ServletOutputStream getOutputStream() throws IOException 
	{
		if (ostream == null) {
			ostream = new SambarOutputStream(sreq, this);
		}
		return ostream;
	}
	
	public String getParameter(String name) 
	{
		// Reads straight from SambarAPI rather than from the params table, and returns one value.
		return SambarAPI.getParameter(sreq, name);
	}
	
	// Returns JavaSoft style parameter structures...
	public Enumeration getParameterNames() 
	{
		// Fills params first, because the field is null until getParameters runs.
		getParameters();
		return params.keys();
	}
	
	// Returns JavaSoft style parameter structures...
	public String[] getParameterValues(String name) 
	{
		// Ensure that parameters are parsed
		getParameters();
		// For a=1&a=2 the stored Vector gives {"1","2"}; for a=1 it gives {"1"}; for an absent
		// name it gives an empty array, never null.
		Object result = params.get(name);
		
		// Return an empty array if no parameter
		if (result == null) {
			return new String[0];
		} else if (result instanceof String) {
			return new String[] { (String)result };
		} else {
			Vector pValue = (Vector)result;
			String[] pArray = new String[pValue.size()];
			for (int i = 0; i < pArray.length; i++) {
				pArray[i] = (String)pValue.elementAt(i);
			}
			return pArray;
		}
	}
	
	// Stores the parameter structures
	protected void getParameters()
	{
		if (params != null) 
			return;

		params = new Hashtable();
		// SambarAPI is asked by index 1 through paramCount, hence i + 1. A null value is stored as
		// "".
		int paramCount = SambarAPI.getParameterCount(sreq);
		for (int i = 0; i < paramCount; i++) {
			String paramName = SambarAPI.getParameterName(sreq, i + 1);
			String paramValue = SambarAPI.getParameterValue(sreq, i + 1);
			if (paramValue == null) {
				paramValue = new String("");
			}

			// A second occurrence of a name turns the stored String into a Vector; later
			// occurrences are appended, so arrival order is kept.
			Object prevValue = params.get(paramName);
			// Simple case
			if (prevValue == null) {
				params.put(paramName, paramValue);
			} else if (prevValue instanceof String) {
				// Move from simple-case
				Vector paramVec = new Vector();
				paramVec.addElement(prevValue);
				paramVec.addElement(paramValue);
				params.put(paramName, paramVec);
			} else {
				// It is a vector already
				((Vector)prevValue).addElement(paramValue);
			}
		}

		return;
	}
	
	public String getPathInfo() 
	{
		return SambarAPI.getPathInfo(sreq);
	}
	
	public String getPathTranslated() 
	{
		return SambarAPI.getPathTranslated(sreq);
	}
	
	public String getProtocol() 
	{
		return SambarAPI.getProtocol(sreq);
	}
	
	public String getQueryString() 
	{
		return SambarAPI.getQueryString(sreq);
	}

	public BufferedReader getReader() throws IOException
	{
		return null;
	}

	// HttpServletRequest member
	public String getRealPath(String path)
	{
		return SambarAPI.getRealPath(sreq, path);
	}
	
	public String getRemoteAddr() 
	{
		return SambarAPI.getRemoteAddr(sreq);
	}
	
	public String getRemoteHost() 
	{
		return SambarAPI.getRemoteHost(sreq);
	}
	
	public String getRemoteUser() 
	{
		return SambarAPI.getRemoteUser(sreq);
	}
	
	// The request dispacher implements URI mapping through a series of interfaces & rules
	// However, this is already performed by Sambar, so make entire forwards quick and in kernel.
	public RequestDispatcher getRequestDispatcher(String path)
	{
		if (path == null) {
			return null;
		}

		// An absolute path goes straight to the context. A relative path is joined to the request
		// URI with any query cut off: for "/app/page?x=1" the base is "/app/page".
		if (!path.startsWith("/")) {
			// Relative paths
			String servletPath = getRequestURI();
			if (servletPath == null) {
				servletPath = "/";
			}
			int pos = servletPath.indexOf("?");
			if (pos > -1) {
				servletPath = servletPath.substring(0, pos);
			}
			// An empty URI after the cut falls back to "/".
			servletPath = (servletPath.length() >= 1) ? servletPath : "/";

			// Add query strings, etc to path
			path = SambarUtils.catPath(servletPath, path);
			// If catPath cannot build a path, no dispatcher is returned.
			if (path == null) {
				return null;
			}
		}

		return scontext.getRequestDispatcher(path); 
	}
	
	public String getRequestURI() 
	{
		return SambarAPI.getRequestURI(sreq);
	}
	
	public String getRequestedSessionId() 
	{
		return sessionid;
	}
	
	public String getScheme() 
	{
		return SambarAPI.getScheme(sreq);
	}
	
	public String getServerName() 
	{
		return SambarAPI.getServerName(sreq);
	}
	
	public int getServerPort() 
	{
		return SambarAPI.getServerPort(sreq);
	}
	
	public String getServletPath() 
	{
		return SambarAPI.getServletPath(sreq);
	}
	
	public HttpSession getSession()
	{
		return getSession(true);
	}
	
	public HttpSession getSession(boolean yesCreate)
	{
		// Lookup order is the cached field, then the context by the requested id, then creation if
		// it is allowed.
		if (session != null) {
			return session;
		}
		
		if (sessionid != null) {
			// An unknown id leaves session null here, so with yesCreate false the method returns
			// null.
			session = scontext.getSession(sessionid);
			if (session != null) {
				return session;
			}
		}

		if (yesCreate) {
			// Creation replaces sessionid with the new id but leaves both from-cookie and from-URL
			// flags unchanged.
			session = scontext.createSession(this);
			sessionid = session.id;
			return session;
		}

		return null;
	}
	
	public static final String getStatusString (int status) 
	{
		// Static so that it works without a connection; any unlisted code, such as 418, gives
		// "Response".
		switch (status) {
			case 200: 
				return "OK";
			case 201: 
				return "Created";
			case 202: 
				return "Accepted";
			case 204: 
				return "No Content";
			case 301: 
				return "Moved Permanently";
			case 302: 
				return "Moved Temporarily";
			case 304: 
				return "Not Modified";
			case 400: 
				return "Bad Request";
			case 401: 
				return "Authorization Required";
			case 403: 
				return "Forbidden";
			case 404: 
				return "Not Found";
			case 500: 
				return "Internal Server Error";
			case 501: 
				return "Method Not Implemented";
			case 502: 
				return "Bad Gateway";
			case 503: 
				return "Service Temporarily Unavailable";
			default: 
				return "Response";
		}
	}
	
	public String getUrlSessionId()
	{
		String query = getQueryString();

		if (query == null) {
			return null;
		}

		try {
			// HttpUtils.parseQueryString maps each name to a String array, and only the first
			// value is used. A malformed query throws IllegalArgumentException, which is turned
			// into null below.
			Object result = HttpUtils.parseQueryString(query).get("JAVAENGID");

			if (result == null) {
				return null;
			} else if (result instanceof String) {
				return (String) result;
			} else {
				return ((String[]) result)[0];
			}
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
	
	public Principal getUserPrincipal()
	{
		return null;
	}

	// Character encoding comes from content type or the character encoding
	public PrintWriter getWriter() throws IOException {
		// The encoding comes from getCharacterEncoding, so setContentType must come before the
		// first call for its charset to apply. An unknown encoding throws
		// UnsupportedEncodingException, and the writer is cached after the first call.
		if (swriter == null) {
			OutputStreamWriter osw = new OutputStreamWriter(getOutputStream(), getCharacterEncoding());
			swriter = new PrintWriter(osw);
		}
		return swriter;
	}
	
	// HttpServletResponse member
	public boolean isCommitted() // HTTP/1.1 Unsupported
	{
		return true;
	}
	
	public boolean isRemoteUserInRole(String role) 
	{
		return false;
	}
	
	public boolean isRequestedSessionIdFromCookie() 
	{
		return sessionFromCookie;
	}
	
	// HttpServletRequest member 
	// This is only called by deprecated interfaces
	public boolean isRequestedSessionIdFromURL() // HTTP/1.1 (deprecated)
	{
		return isRequestedSessionIdFromUrl();
	}

	public boolean isRequestedSessionIdFromUrl() 
	{
		return sessionFromUrl;
	}

	public boolean isRequestedSessionIdValid()
	{
		// This may be called prior to a session being created
		if (sessionid == null) {
			// Checks the context on each call instead of the session field, so the id of a session
			// created during this request also counts as valid.
			return false;
		}
		
		if (scontext.getSession(sessionid) == null) {
			return false;
		}
		return true;
	}
	
	public boolean isSecure() 
	{
		// Any result above zero counts as secure.
		if (SambarAPI.isSecure(sreq) > 0) 
			return true;
		return false;
	}
	
	public boolean isUserInRole(String role) 
	{
		return false;
	}
	
	public void removeAttribute(String name) 
	{
		// Does nothing if no attribute was ever set.
		if (attributes == null) {
			return;
		}
		
		attributes.remove(name);
		return;
	}
	
	// HttpServletResponse member
	public void reset() // HTTP/1.1
	{
	    return;
    }
    
	// This just sends tinyResponse headers and data...
	public void sendError(int status) 
	{
		sendError(status, getStatusString(status));
	}

	// This just sends tinyResponse headers and data...
	public void sendError(int status, String error) 
	{
		// Send the header now.
		this.status = status;
		// Forces text/html for the page that follows. If headers were already sent, only the body
		// is written and the new status does not reach the client.
		contentType = "text/html";
	        sendHttpHeaders();
		SambarAPI.puts(sreq, "<HTML><HEAD>\n");
		SambarAPI.puts(sreq, new StringBuffer("<TITLE>").append(this.status).append(" Servlet Error</TITLE>\n").toString());
		SambarAPI.puts(sreq, "</HEAD><BODY BGCOLOR=#FFFFFF>\n");
		SambarAPI.puts(sreq, "<TABLE BORDER=0 WIDTH=500 CELLPADDING=10 CELLSPACING=10>\n");
		SambarAPI.puts(sreq, "<TR><TD BGCOLOR=#990033 ALIGN=LEFT>\n");
		SambarAPI.puts(sreq, new StringBuffer("<FONT SIZE=5 COLOR=#FFFFFF><B>").append(this.status).toString());
		// sendHttpHeaders fills statusString only when it is null, so a phrase set earlier through
		// setStatus(int,String) is the one shown here. Both strings pass through escapeHtml.
		SambarAPI.puts(sreq, new StringBuffer(" ").append(escapeHtml(statusString)).append("</B></FONT>\n").toString());
		SambarAPI.puts(sreq, "</TR></TD><TR><TD><FONT SIZE=+1><BR>\n");
		SambarAPI.puts(sreq, escapeHtml(error));
		SambarAPI.puts(sreq, "</FONT><BR><BR>\n");
		SambarAPI.puts(sreq, "<A HREF=\"http://www.poweredby.example\">");
		SambarAPI.puts(sreq, "<FONT SIZE=2>Powered By Sambar</FONT></A>");
		SambarAPI.puts(sreq, "</TD></TR></TABLE></BODY></HTML>\n");
		// The flush is followed by closing the request handle, which ends the response.
		SambarAPI.flush(sreq);

		// and cleanup...
		SambarAPI.close(sreq);
	}
	
	private static String escapeHtml(String text)
	{
		// Null passes through unchanged. Five characters become entities, so "a<b & 'c'" gives
		// "a&lt;b &amp; &#39;c&#39;".
		if (text == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// Regular Sambar servlets should sendError(500);
	public void sendError(Throwable e)
	{
		// The text is toString, then ": ", then getMessage, so new IOException("x") gives
		// "java.io.IOException: x: x".
		sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString() + ": " + e.getMessage());
		return;
	}
	
	protected void sendHttpHeaders () {
		// Share as needed
		boolean chunked = false;
		boolean compressed = false;
		
		// The phrase is filled before the sentHeader check, so sendError can show it even when the
		// headers went out earlier.
		if (statusString == null) {
			statusString = getStatusString(status);
		}

		if (sentHeader) {
			return;
		}
		// Set before anything is written, so the setHeader calls below cannot cause a second
		// header block.
		sentHeader = true;

		// Status line
		String tmpStr = new StringBuffer("HTTP/1.1 ").append(status).append(" ").append(statusString).toString();
		SambarAPI.puts(sreq,new StringBuffer(tmpStr).append("\r\n").toString());

		// Content-type
		if (contentType == null) {
			tmpStr = "Content-Type: text/plain";
		} else {
			tmpStr = new StringBuffer("Content-Type: ").append(contentType).toString();
		}
		SambarAPI.puts(sreq,new StringBuffer(tmpStr).append("\r\n").toString());

		// Content length
		if (contentLength > 0) {
			tmpStr = new StringBuffer("Content-length: ").append(contentLength).toString();
			SambarAPI.puts(sreq, new StringBuffer(tmpStr).append("\r\n").toString());
			
			// Always do this
			SambarAPI.setKeepAlive(sreq);
			if (!containsHeader("Connection")) {
				setHeader("Connection", "Keep-Alive");
			}
			if (!containsHeader("Keep-Alive")) {
				setHeader("Keep-Alive", "timeout=180");
			}
		} else {
			// Use chunking if sambar supports it, since its required for KA
			if (status == HttpServletResponse.SC_OK && SambarAPI.canChunk(sreq) != 0) {
				chunked = true;
				
				// Always do this
				SambarAPI.setKeepAlive(sreq);
				if (!containsHeader("Connection")) {
					setHeader("Connection", "Keep-Alive");
				}
				if (!containsHeader("Keep-Alive")) {
					setHeader("Keep-Alive", "timeout=180");
				}
				
				setHeader("Transfer-Encoding", "chunked");
			} else if (!containsHeader("Connection")) {
				setHeader("Connection", "close");
			}
			
			// Use compression if sambar does it and if enabled on.
			if (status == HttpServletResponse.SC_OK && SambarAPI.canCompress(sreq) == 1) {
				compressed = true;
				setHeader("Content-Encoding", "gzip");
			}
		}

		// Date
		if (!containsHeader("Date")) {
			setDateHeader("Date", System.currentTimeMillis());
		}

		// Server
		if (!containsHeader("Server")) {
			setHeader("Server", "SAMBAR4.4/JavaEngine");
		}
		
		// MIME-version
		if (!containsHeader("MIME-version")) {
			setHeader("MIME-version", "1.0");
		}

		// Headers
		if (headersOut != null) {
			// Headers added above through setHeader sit in headersOut by now, so this loop writes
			// them along with the caller's own headers.
			for (Enumeration e = headersOut.keys() ; e.hasMoreElements() ;) {
				String headerName = (String)e.nextElement();
				tmpStr = new StringBuffer(headerName).append(": ").append(headersOut.get(headerName)).toString();
				SambarAPI.puts(sreq,new StringBuffer(tmpStr).append("\r\n").toString());
			}
		}

		// Cookies
		for (Enumeration e = cookiesOut.elements() ; e.hasMoreElements() ;) {
			Cookie tmpCookie = (Cookie)e.nextElement();
			tmpStr = new StringBuffer("Set-Cookie: ").append(SambarUtils.encodeCookie(tmpCookie)).toString();
			SambarAPI.puts(sreq,new StringBuffer(tmpStr).append("\r\n").toString());
		}

		// Finish headers
		SambarAPI.puts(sreq,"\r\n");
		SambarAPI.flush(sreq);

       		// Now setup functions
       		if (chunked) {
       			SambarAPI.setChunk(sreq);
   		}
       		if (compressed) {
       			SambarAPI.setCompress(sreq);
		}

		return;
	}

	public void sendRedirect(String location) throws IOException, IllegalArgumentException
	{
       		// A redirect needs a fresh status line, so it is refused once headers are out. The
       		// location is written exactly as given.
       		if (sentHeader) {
			throw new IllegalArgumentException("Response has already been sent.");
		}

		// URL encoding is done in the caller

	       	setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
       		setHeader("Location", location);
		sendHttpHeaders();
	}
	
	public void setAttribute(String name, Object attr) 
	{
		// The table is created on first use; a null value makes Hashtable.put throw
		// NullPointerException.
		if (attributes == null) {
			attributes = new Hashtable();
		}
		attributes.put(name, attr);
		return;
	}
	
	// The size is only stored... never support more than pipe buffering
	public void setBufferSize (int bufferSize) // HTTP/1.1
	{
		this.bufferSize = bufferSize;
	}
	
	public void setContentLength(int length) 
	{
		// Affects the response only if set before sendHttpHeaders runs.
		contentLength = length;
	}
	
	public void setContentType(String contentType) 
	{
		this.contentType = contentType;
	}
	
	public void setDateHeader (String name, long date)
	{
		addDateHeader(name, date);
	}
	
	public void setHeader (String name, String value)
	{
		addHeader(name, value);
	}
	
	public void setIntHeader (String name, int value)
	{
		addIntHeader(name, value);
	}
	
	public void setLocale (Locale locale) // HTTP/1.1
	{
		this.locale = locale;
	}
	
	// According to JSDK API
	public void setParameter(String name, String value) 
	{
		// params is filled first so that this value is not lost when the table is built. The put
		// then replaces any earlier entry, a Vector included, with a single String.
		getParameters();
		SambarAPI.setParameter(sreq, name, value);
		params.put(name, value);
	}
	
	public void setStatus(int status) 
	{
		setStatus(status, null);
	}

	public void setStatus(int status, String statusString) 
	{
		this.status = status;
		// A null phrase lets sendHttpHeaders fill in the standard one from getStatusString.
		this.statusString = statusString;
	}
}
