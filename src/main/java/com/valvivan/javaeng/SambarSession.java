/*
 * Holds one HTTP session's attributes in a Hashtable, along with its id, creation and last-access
 * times, timeout and new flag. The fields id, lastAccessedTime, maxInactiveInterval and isNew are
 * package-visible, so other classes in the package can update them. The older Value-named methods
 * forward to the Attribute ones. invalidate unregisters the session from its SambarContext's
 * sessions table by id.
 */
package com.valvivan.javaeng;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

class SambarSession implements HttpSession {
	String id;
	private long creationTime;
	long lastAccessedTime;
	/**
	 * The timeout is in seconds, as HttpSession defines it, so 1800 is thirty minutes.
	 */
	int maxInactiveInterval = 1800;
	boolean isNew = true;
	private SambarContext scontext;
	/**
	 * Hashtable rejects null keys and null values, so a null name or value in setAttribute throws
	 * NullPointerException.
	 */
	private Hashtable attributes = new Hashtable();

	public SambarSession(String id, SambarContext scontext)
	{
		this.id = id;
		this.scontext = scontext;
		// Both times start at the same instant, so a fresh session's last access equals its
		// creation time.
		creationTime = lastAccessedTime = System.currentTimeMillis();
	}

	public Object getAttribute(String name)
	{
		return attributes.get(name);
	}

	public Enumeration getAttributeNames()
	{
		return attributes.keys();
	}

	public long getCreationTime()
	{
		return creationTime;
	}

	public String getId()
	{
		return id;
	}

	public long getLastAccessedTime()
	{
		return lastAccessedTime;
	}

	public int getMaxInactiveInterval()
	{
		return maxInactiveInterval;
	}

	// Deprecated in 2.2
	public HttpSessionContext getSessionContext()
	{
		return null;
	}

	public Object getValue(String name)
	{
		return getAttribute(name);
	}

	public String[] getValueNames()
	{
		// The array is sized from the table first, then filled in the Hashtable's key order, which
		// is unspecified.
		String[] names = new String[attributes.size()];
		int i = 0;
		for (Enumeration e = attributes.keys(); e.hasMoreElements();) {
			names[i++] = (String)e.nextElement();
		}
		return names;
	}

	public void invalidate()
	{
		// This only unregisters the session; its attributes stay in this object.
		scontext.sessions.remove(id);
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void putValue(String name, Object value)
	{
		setAttribute(name, value);
	}

	public void removeAttribute(String name)
	{
		attributes.remove(name);
	}

	public void removeValue(String name)
	{
		removeAttribute(name);
	}

	public void setAttribute(String name, Object value)
	{
		attributes.put(name, value);
	}

	// Negative never expires
	public void setMaxInactiveInterval(int interval)
	{
		maxInactiveInterval = interval;
	}
}
