/*
 * Gives sequential and seekable reads over one entry of a zip archive. Open finds the entry and
 * opens its stream; Read copies chunks through a 4096-byte array to a native address via memcpy
 * and advances m_pos; Seek moves forward by skipping and moves back by reopening the stream and
 * skipping from zero, recording backward-seek statistics. Read, Seek and Size() use the stream or
 * entry that Open sets, so Open must succeed first, and Close then drops the stream and buffer.
 */
package com.unity3d.player;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class ApkFile
{
	private InputStream  m_stream;
	private ZipFile      m_apk;
	private ZipEntry     m_entry;
	private byte[]       m_buffer;
	/**
	 * Offset within the uncompressed entry of the next byte Read returns.
	 */
	private long         m_pos;
	private String		m_name;
	/**
	 * Backward-seek statistics: count, summed distance and largest distance, updated only by Seek.
	 */
	private int seek_count = 0;
	private long seek_total = 0;
	private long seek_max = 0;	
	
	ApkFile (ZipFile apk) 
	{
		m_apk    = apk;
		// Allocated only here and nulled by Close, so an instance serves a single Open and Close.
		m_buffer = new byte [4096];
		m_pos    = 0;
	}

	private boolean Open (String fileName)
	{
		try
		{
			// Returns false for a missing entry or a failed stream, leaving m_name unset.
			m_entry  = m_apk.getEntry(fileName);
			if (m_entry == null)
				return false;
			m_stream = m_apk.getInputStream(m_entry);
		}
		catch (Exception ex)
		{
			Log.v(Integer.toHexString(this.hashCode()), "Open(" + fileName + ")>Error creating zip stream: " + ex);
			return false;
		}
		m_name = fileName;
		return true;
	}
	
	private boolean Close ()
	{
		try
		{
			m_stream.close();
		}
		catch (IOException ex)
		{
			Log.v(Integer.toHexString(this.hashCode()), "Close>Error closing stream: " + ex);
		}
		
		m_name=null;
		m_stream=null;
		m_buffer=null;
		System.gc();
    
		return true;
	}

	/**
	 * Copies up to bufferSize bytes in chunks of at most 4096: for 10000 requested, reads ask for
	 * 4096, 4096 and 1808, each written at the address plus the bytes already copied. The end of
	 * the entry or a read error stops early, so the result can be short.
	 */
	private int Read (int bufferAddress, int bufferSize)
	{
		int bytesRead;
		int bytesTotal = 0;
		while (bufferSize > 0)
		{
			bytesRead = m_buffer.length;
			if (bufferSize < m_buffer.length)
				bytesRead = bufferSize;
			try
			{
				bytesRead = m_stream.read (m_buffer, 0, bytesRead);
				if (bytesRead < 0)
					break;
				memcpy (m_buffer, bufferAddress+bytesTotal, bytesRead);
				bytesTotal += bytesRead;
				bufferSize -= bytesRead;
			}
			catch (Exception ex)
			{
				Log.v(Integer.toHexString(this.hashCode()), "Read>Error reading: " + ex);
				break;
			}
		}
		m_pos += bytesTotal;
		return bytesTotal;
	}

	private boolean Seek (long pos)
	{
		long seek_dist;
		// The entry stream cannot rewind, so a backward move reopens it and skips from zero; going
		// from 5000 to 1000 records a distance of 4000 and then skips 1000.
		if (pos < m_pos)
		{
			seek_dist = m_pos - pos;
			if(seek_dist > seek_max) seek_max = seek_dist;

			seek_count++;
			seek_total+=seek_dist;

			// Rewinding from the end of the entry is not logged as a warning.
			if (m_pos!=Size())
				Log.v(m_name, "Performance warning! Reads are not linear! @ " + m_pos + " -> Resetting stream and skipping " + pos + " bytes...");

			try {
			m_stream.close();
			m_stream = null;
			System.gc();
			m_stream = m_apk.getInputStream(m_entry);
			} catch (IOException ex) {
				Log.v(Integer.toHexString(this.hashCode()), "Seek>Error re-opening stream: " + ex);
				return false;
			}
			m_pos = 0;
		}
		long todo = pos - m_pos;

		try {
			long skipped;
			while(todo!=0)
			{
				skipped=m_stream.skip(todo);
				todo-=skipped;
			}	
		} catch (Exception ex) {
				Log.v(Integer.toHexString(this.hashCode()), "Seek>Error skipping " + (pos-m_pos) + " bytes: " + ex);
				return false;
		}

		m_pos = pos;
		return true;
	}

	private long Tell ()
	{
		return m_pos;
	}

	private long Size ()
	{
		return m_entry.getSize();
	}

	/**
	 * Gives -1 when the entry is absent or the lookup fails.
	 */
	private static long Size (ZipFile apk, String fileName)
	{
		long size = -1;
		try
		{
			ZipEntry entry = apk.getEntry(fileName);
			if (entry != null)
				size = entry.getSize();
		}
		catch (Exception ex)
		{
			Log.v(Integer.toHexString(apk.hashCode()), "Size(" + fileName + ")>Error fetching zip entry: " + ex);
		}
		return size;
	}

	/**
	 * Read uses this to hand each filled chunk to the native buffer at ptr.
	 */
	private native void memcpy(byte[] buf, int ptr, int size);
}
