/*
 * Sends servlet response output through SambarAPI on the native handle sreq. Before each write it
 * asks the SambarConnection to send the HTTP headers, so no body byte goes out ahead of them.
 */
package com.valvivan.javaeng;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

class SambarOutputStream extends ServletOutputStream {
	private long sreq;
	private SambarConnection conn;

	public SambarOutputStream(long sreq, SambarConnection conn)
	{
		this.sreq = sreq;
		this.conn = conn;
	}

	public void write(int b) throws IOException
	{
		// Wrapping the byte routes it through the bulk write, so header sending stays on one path.
		write(new byte[] { (byte)b }, 0, 1);
	}

	public void write(byte[] buf, int off, int len) throws IOException
	{
		// Headers go before the first byte
		conn.sendHttpHeaders();
		SambarAPI.write(sreq, buf, off, len);
	}

	public void flush()
	{
		SambarAPI.flush(sreq);
	}

	public void close()
	{
		flush();
	}
}
