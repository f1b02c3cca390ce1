/*
 * Passes servlet request-body reads to SambarAPI.read, using the native request handle sreq stored
 * at construction. The single-byte read goes through the bulk read.
 */
package com.valvivan.javaeng;

import java.io.IOException;

import javax.servlet.ServletInputStream;

class SambarInputStream extends ServletInputStream {
	private long sreq;

	public SambarInputStream(long sreq, SambarConnection conn)
	{
		this.sreq = sreq;
	}

	public int read() throws IOException
	{
		byte[] b = new byte[1];
		// Masking with 0xff maps the byte to 0..255, so a 0xFF byte isn't mistaken for -1. Any
		// count other than 1 is reported as end of stream.
		return (read(b, 0, 1) == 1) ? (b[0] & 0xff) : -1;
	}

	public int read(byte[] buf, int off, int len) throws IOException
	{
		return SambarAPI.read(sreq, buf, off, len);
	}
}
