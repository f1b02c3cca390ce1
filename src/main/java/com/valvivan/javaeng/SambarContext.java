/*
 * Serves each server request handle by wrapping it in a SambarConnection, finding the servlet
 * named by its "/servlet/NAME" path and running it. A 404 follows when no servlet class matches,
 * and an error response follows when anything throws. loadServlet keeps one initialized instance
 * per class name in the servlets table, shared by every request and by the request dispatchers
 * this context returns. Sessions get random hex ids here and are checked for idle expiry each time
 * one is looked up. Context attributes live in a Hashtable, while several other context queries
 * answer with null, an empty enumeration or a fixed value.
 */
package com.valvivan.javaeng;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

public class SambarContext implements ServletContext {
	Vector emptyVector = new Vector(0);
	Hashtable sessions = new Hashtable();
	private Hashtable servlets = new Hashtable();
	private Hashtable attributes = new Hashtable();
	private SecureRandom random = new SecureRandom();

	// Called by the server for each servlet request
	public void service(long sreq)
	{
		SambarConnection conn = new SambarConnection(sreq, this);
		try {
			// loadServlet gives null for paths outside "/servlet/", unknown classes and classes
			// that are not servlets, so all three end in the 404 below.
			Servlet servlet = loadServlet(conn.getServletPath());
			if (servlet == null) {
				conn.sendError(HttpServletResponse.SC_NOT_FOUND);
			} else {
				// The connection is passed as both request and response, so the servlet reads and
				// writes through the same object.
				servlet.service(conn, conn);
			}
		} catch (Throwable e) {
			conn.sendError(e);
		}
		// Flush the writer, and answer even if the servlet wrote nothing
		conn.close();
		conn.sendHttpHeaders();
	}

	// "/servlet/NAME" names the servlet class NAME; each is created once
	private synchronized Servlet loadServlet(String path) throws Exception
	{
		if (path == null || !path.startsWith("/servlet/")) {
			return null;
		}
		// 9 is the length of "/servlet/"; "/servlet/a.B/x" gives end 12 and name "a.B", while
		// "/servlet/a.B" has no further slash and the name takes the rest.
		int end = path.indexOf('/', 9);
		final String name = path.substring(9, (end == -1) ? path.length() : end);
		Servlet servlet = (Servlet)servlets.get(name);
		if (servlet != null) {
			return servlet;
		}
		try {
			// Only a servlet class is initialized and created
			Class type = Class.forName(name, false, SambarContext.class.getClassLoader());
			if (!Servlet.class.isAssignableFrom(type)) {
				return null;
			}
			servlet = (Servlet)type.newInstance();
		} catch (ClassNotFoundException e) {
			return null;
		}
		// init runs before the instance is cached, so a servlet whose init throws is not stored
		// and is tried again on the next request.
		servlet.init(new ServletConfig() {
			public String getInitParameter(String param)
			{
				return null;
			}

			public Enumeration getInitParameterNames()
			{
				return emptyVector.elements();
			}

			public ServletContext getServletContext()
			{
				return SambarContext.this;
			}

			public String getServletName()
			{
				return name;
			}
		});
		servlets.put(name, servlet);
		return servlet;
	}

	SambarSession createSession(SambarConnection conn)
	{
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuffer id = new StringBuffer(32);
		for (int i = 0; i < bytes.length; i++) {
			// OR-ing 0x100 forces three hex digits and substring(1) keeps the last two, so the
			// byte 0x0a becomes "0a" rather than "a" and every id has 32 characters.
			id.append(Integer.toHexString((bytes[i] & 0xff) | 0x100).substring(1));
		}
		SambarSession session = new SambarSession(id.toString(), this);
		sessions.put(session.id, session);

		// The client sends the id back
		Cookie cookie = new Cookie("JAVAENGID", session.id);
		// Path "/" makes the client send the cookie back for every path on the server.
		cookie.setPath("/");
		conn.addCookie(cookie);
		return session;
	}

	SambarSession getSession(String id)
	{
		SambarSession session = (SambarSession)sessions.get(id);
		if (session == null) {
			return null;
		}
		long now = System.currentTimeMillis();
		// A negative interval never expires; the seconds are multiplied as a long, so an interval
		// of 1 expires once more than 1000 ms pass after the last access.
		if (session.maxInactiveInterval >= 0 && now - session.lastAccessedTime > session.maxInactiveInterval * 1000L) {
			sessions.remove(id);
			return null;
		}
		// Only a successful lookup touches the session, which is what makes isNew false on the
		// client's next request.
		session.lastAccessedTime = now;
		session.isNew = false;
		return session;
	}

	public Object getAttribute(String name)
	{
		return attributes.get(name);
	}

	public Enumeration getAttributeNames()
	{
		return attributes.keys();
	}

	public ServletContext getContext(String uripath)
	{
		return this;
	}

	public String getInitParameter(String name)
	{
		return null;
	}

	public Enumeration getInitParameterNames()
	{
		return emptyVector.elements();
	}

	public int getMajorVersion()
	{
		return 2;
	}

	public String getMimeType(String file)
	{
		return URLConnection.guessContentTypeFromName(file);
	}

	public int getMinorVersion()
	{
		return 2;
	}

	public RequestDispatcher getNamedDispatcher(String name)
	{
		return getRequestDispatcher("/servlet/" + name);
	}

	// No request to ask the server with
	public String getRealPath(String path)
	{
		return null;
	}

	// Sambar maps URIs itself, so dispatching stays in the engine
	public RequestDispatcher getRequestDispatcher(String path)
	{
		// Only the first '?' splits; the query is kept aside and applied when the dispatcher is
		// used.
		int pos = path.indexOf('?');
		final String query = (pos == -1) ? null : path.substring(pos + 1);
		Servlet target = null;
		try {
			target = loadServlet((pos == -1) ? path : path.substring(0, pos));
		} catch (Exception e) {
			// Load failures are logged and reported as no dispatcher rather than thrown.
			log("Cannot load " + path, e);
		}
		if (target == null) {
			return null;
		}
		final Servlet servlet = target;
		return new RequestDispatcher() {
			public void forward(ServletRequest req, ServletResponse res) throws ServletException, IOException
			{
				// forward does exactly what include does, so output the caller wrote earlier stays
				// in the response.
				include(req, res);
			}

			public void include(ServletRequest req, ServletResponse res) throws ServletException, IOException
			{
				if (query != null) {
					// parseQueryString gives String arrays and only the first value of each name
					// is set; the cast requires the request to be the engine's SambarConnection.
					Hashtable queryParams = HttpUtils.parseQueryString(query);
					for (Enumeration e = queryParams.keys(); e.hasMoreElements();) {
						String name = (String)e.nextElement();
						((SambarConnection)req).setParameter(name, ((String[])queryParams.get(name))[0]);
					}
				}
				servlet.service(req, res);
			}
		};
	}

	public URL getResource(String path)
	{
		return null;
	}

	public InputStream getResourceAsStream(String path)
	{
		return null;
	}

	public String getServerInfo()
	{
		return "SAMBAR4.4/JavaEngine";
	}

	// Deprecated in 2.2
	public Servlet getServlet(String name)
	{
		return null;
	}

	public Enumeration getServletNames()
	{
		return emptyVector.elements();
	}

	public Enumeration getServlets()
	{
		return emptyVector.elements();
	}

	public void log(Exception e, String msg)
	{
		log(msg, e);
	}

	public void log(String msg)
	{
		System.err.println(msg);
	}

	public void log(String msg, Throwable e)
	{
		log(msg + ": " + e);
	}

	public void removeAttribute(String name)
	{
		attributes.remove(name);
	}

	public void setAttribute(String name, Object value)
	{
		attributes.put(name, value);
	}
}
