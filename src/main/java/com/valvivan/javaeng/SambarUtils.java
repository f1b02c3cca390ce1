/*
 * Static helpers for request and response header text. They pull the charset from a Content-Type
 * value, split a Cookie header into Cookie objects, build a Set-Cookie value, and resolve a
 * relative URL path against a base. Both parsers use unquote to strip one pair of surrounding
 * double quotes.
 */
package com.valvivan.javaeng;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.Cookie;

class SambarUtils {
	// The charset parameter of a content type
	public static String parseCharacterEncoding(String contentType)
	{
		// The search ignores case, and a value with no charset parameter yields ISO-8859-1. For
		// text/html; Charset="UTF-8"; q=1, the text after charset= is cut at the next semicolon,
		// trimmed and unquoted, giving UTF-8.
		int pos = contentType.toLowerCase().indexOf("charset=");
		if (pos == -1) {
			return "ISO-8859-1";
		}
		// 8 is the length of charset=.
		String charset = contentType.substring(pos + 8);
		pos = charset.indexOf(';');
		if (pos > -1) {
			charset = charset.substring(0, pos);
		}
		return unquote(charset.trim());
	}

	// Cookie: name=value; name2="value2" (RFC 2109 $attributes skipped)
	public static Cookie[] parseCookies(String header)
	{
		// A null or empty header gives null, while a header with no usable pairs gives an empty
		// array.
		if (header == null || header.length() == 0) {
			return null;
		}
		Vector cookies = new Vector(5);
		// Both semicolon and comma end a pair, and a piece with no = is skipped.
		StringTokenizer pairs = new StringTokenizer(header, ";,");
		while (pairs.hasMoreTokens()) {
			String pair = pairs.nextToken();
			int pos = pair.indexOf('=');
			if (pos == -1) {
				continue;
			}
			String name = pair.substring(0, pos).trim();
			// For $Version=1; a="x"; b=2 the result is the two cookies a=x and b=2.
			if (!name.startsWith("$")) {
				cookies.addElement(new Cookie(name, unquote(pair.substring(pos + 1).trim())));
			}
		}
		Cookie[] cookieArray = new Cookie[cookies.size()];
		cookies.copyInto(cookieArray);
		return cookieArray;
	}

	private static String unquote(String value)
	{
		// A lone quote is left as is, because both ends must be quotes and the length must be at
		// least 2.
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
			return value.substring(1, value.length() - 1);
		}
		return value;
	}

	// The value of a Set-Cookie header
	public static String encodeCookie(Cookie cookie)
	{
		StringBuffer sb = new StringBuffer(cookie.getName()).append('=').append(cookie.getValue());
		if (cookie.getDomain() != null) {
			sb.append("; Domain=").append(cookie.getDomain());
		}
		if (cookie.getPath() != null) {
			sb.append("; Path=").append(cookie.getPath());
		}
		// A negative max age writes no Expires, leaving a cookie that lasts only for the browser
		// session.
		if (cookie.getMaxAge() >= 0) {
			// A max age of 0 expires the cookie now
			long expires = (cookie.getMaxAge() == 0) ? 0 : System.currentTimeMillis() + cookie.getMaxAge() * 1000L;
			// The formatter is built per call, since SimpleDateFormat instances aren't safe to
			// share across threads. The US locale and GMT give English day and month names in the
			// GMT zone.
			DateFormat httpFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
			httpFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			sb.append("; Expires=").append(httpFormat.format(new Date(expires)));
		}
		if (cookie.getSecure()) {
			sb.append("; Secure");
		}
		return sb.toString();
	}

	// Resolves a relative path against the directory of base, keeping the path's query
	public static String catPath(String base, String path)
	{
		// The query is split off first so its slashes and dots aren't treated as path segments,
		// then appended unchanged at the end.
		String query = "";
		int pos = path.indexOf('?');
		if (pos > -1) {
			query = path.substring(pos);
			path = path.substring(0, pos);
		}
		// Everything after base's last slash is dropped, and a base with no slash contributes
		// nothing.
		path = base.substring(0, base.lastIndexOf('/') + 1) + path;

		Vector segments = new Vector();
		// Tokenizing on / also collapses empty segments from repeated slashes. Base
		// /app/dir/page.jsp with ../img/a.gif?x=1 gives segments app and dir, then .. drops dir,
		// yielding /app/img/a.gif?x=1.
		StringTokenizer st = new StringTokenizer(path, "/");
		while (st.hasMoreTokens()) {
			String segment = st.nextToken();
			if (segment.equals("..")) {
				// Never above the root
				if (segments.isEmpty()) {
					return null;
				}
				segments.removeElementAt(segments.size() - 1);
			} else if (!segment.equals(".")) {
				segments.addElement(segment);
			}
		}

		StringBuffer sb = new StringBuffer();
		for (Enumeration e = segments.elements(); e.hasMoreElements();) {
			sb.append('/').append(e.nextElement());
		}
		// An empty segment list still yields /, and a trailing slash on the joined path is kept.
		if (sb.length() == 0 || path.endsWith("/")) {
			sb.append('/');
		}
		return sb.append(query).toString();
	}
}
