/*
 * Answers each request by the job its path info names, printing what the request, response,
 * session or context returned so that JavaEngineTest can compare whole bodies. The jobs that need
 * the byte stream, a redirect, a forward or no output run in service, and text() is handed the
 * writer up front for the rest. OtherServlet is the dispatch target and prints the parameter,
 * context attribute and servlet name it sees.
 */
package com.valvivan.javaeng;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

// The tests' servlet, and the README's example: the path info names the job
public class TestServlet extends HttpServlet {
	protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		// A path info is required; without one, job is null and equals throws, which
		// SambarContext.service answers with an error.
		String job = req.getPathInfo();
		if (job.equals("/utf8")) {
			res.setContentType("text/html; charset=UTF-8");
			res.getWriter().print("\u00e9\u20ac");
		} else if (job.equals("/echo")) {
			InputStream in = req.getInputStream();
			// Copies the body byte for byte through the streams, never touching the writer.
			OutputStream out = res.getOutputStream();
			for (int c; (c = in.read()) != -1;) {
				out.write(c);
			}
		} else if (job.equals("/throw")) {
			throw new ServletException("boom");
		} else if (job.equals("/error")) {
			res.sendError(404, "<b>gone</b> & done");
		} else if (job.equals("/redirect")) {
			res.sendRedirect("/moved");
			try {
				// The test's "refused" body depends on a second redirect throwing
				// IllegalArgumentException.
				res.sendRedirect("/again");
			} catch (IllegalArgumentException e) {
				res.getWriter().print("refused");
			}
		} else if (job.equals("/forward")) {
			// OtherServlet reads this from the shared context.
			getServletContext().setAttribute("by", "TestServlet");
			req.getRequestDispatcher("../com.valvivan.javaeng.OtherServlet?from=forward").forward(req, res);
		} else if (!job.equals("/nothing")) {
			text(job, req, res, res.getWriter());
		}
	}

	private void text(String job, HttpServletRequest req, HttpServletResponse res, PrintWriter out) throws ServletException, IOException
	{
		if (job.equals("/hello")) {
			out.print("Hello, " + req.getParameter("name"));
		} else if (job.equals("/request")) {
			out.print(req.getMethod() + " " + req.getRequestURI() + " " + req.getServletPath() + " " + req.getPathInfo()
				+ " " + req.getQueryString() + " " + req.getHeader("X-Name") + " " + req.getIntHeader("X-Number"));
			// getParameterValues returns null when "a" is missing, so this job needs at least one
			// "a".
			String[] values = req.getParameterValues("a");
			for (int i = 0; i < values.length; i++) {
				out.print(" " + values[i]);
			}
		} else if (job.equals("/headers")) {
			res.setHeader("X-Custom", "v\r\nw");
			// The lower-case name checks that the lookup ignores case.
			String body = "contains=" + res.containsHeader("x-custom");
			if (req.getParameter("length") != null) {
				// A length is set only with ?length, so the tests see both a Content-length answer
				// and a chunked one.
				res.setContentLength(body.length());
			}
			out.print(body);
		} else if (job.equals("/attributes")) {
			req.setAttribute("x", "1");
			out.print(req.getAttribute("x") + " ");
			req.removeAttribute("x");
			out.print(req.getAttribute("x") + " " + req.getAttribute("isSambarUser") + " " + req.getAttribute("isSambarAdmin"));
		} else if (job.equals("/include")) {
			// A path naming no servlet prints as "null".
			out.print(req.getRequestDispatcher("../../../x") + " ");
			req.getRequestDispatcher("../com.valvivan.javaeng.OtherServlet?from=include").include(req, res);
			out.print(" after");
		} else if (job.equals("/cookies")) {
			Cookie[] cookies = req.getCookies();
			for (int i = 0; i < cookies.length; i++) {
				out.print(cookies[i].getName() + "=" + cookies[i].getValue() + ";");
			}
			Cookie cookie = new Cookie("out", "v");
			// A max age of 0 asks the client to delete the cookie.
			cookie.setMaxAge(0);
			res.addCookie(cookie);
		} else if (job.equals("/session")) {
			// Only "set" may create a session; otherwise getSession(false) returns an existing one
			// or null.
			HttpSession session = (req.getParameter("set") != null) ? req.getSession() : req.getSession(false);
			if (session == null) {
				out.print("none");
				return;
			}
			if (req.getParameter("set") != null) {
				session.setAttribute("v", req.getParameter("set"));
				// "max" must come with "set", since parseInt fails on null.
				session.setMaxInactiveInterval(Integer.parseInt(req.getParameter("max")));
			}
			out.print(session.isNew() + " " + session.getAttribute("v") + " " + req.isRequestedSessionIdFromCookie()
				+ " " + req.isRequestedSessionIdFromUrl() + " " + req.isRequestedSessionIdValid()
				+ " " + res.encodeURL("/s?a=1") + " " + res.encodeRedirectURL("http://other.example/s"));
			// Invalidated after printing, so this body still shows the value.
			if (req.getParameter("invalidate") != null) {
				session.invalidate();
			}
		} else if (job.equals("/date")) {
			try {
				out.print(req.getDateHeader("If-Modified-Since"));
			} catch (IllegalArgumentException e) {
				out.print("malformed");
			}
		}
	}
}

/**
 * Reached only through the dispatcher, which loads it by the name
 * com.valvivan.javaeng.OtherServlet.
 */
class OtherServlet extends HttpServlet {
	protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		res.getWriter().print("from=" + req.getParameter("from") + " by=" + getServletContext().getAttribute("by")
			+ " name=" + getServletConfig().getServletName());
	}
}
