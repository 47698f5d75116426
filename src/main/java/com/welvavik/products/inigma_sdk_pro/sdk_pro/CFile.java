/*
 * Reads and writes whole files in the app's private storage as byte arrays; it is used for the
 * saved license.
 */
package com.welvavik.products.inigma_sdk_pro.sdk_pro;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import android.app.Activity;
import android.content.Context;

/**
 * Private app files (the saved license). Failures are swallowed: Load then returns null.
 */
public class CFile
{
	/**
	 * Returns the whole file, or null when it is missing or cannot be read.
	 */
	static byte [] Load(Activity activity, String name)
	{
		try
		{
			InputStream in = activity.openFileInput(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Reads in 256-byte chunks until read returns -1; an existing empty file yields a
			// zero-length array, not null.
			byte [] buf = new byte[256];
			int n;
			
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			
			in.close();
			return out.toByteArray();
		}
		catch (Throwable e)
		{
			return null;
		}
	}
	
	/**
	 * null data removes the file.
	 */
	static void Save(Activity activity, String name, byte [] data)
	{
		try
		{
			if (data == null)
			{
				activity.deleteFile(name);
				return;
			}
			
			// MODE_PRIVATE replaces any earlier content instead of appending. Write failures are
			// silent, so callers cannot tell a failed save from a successful one.
			OutputStream out = activity.openFileOutput(name, Context.MODE_PRIVATE);
			out.write(data);
			out.close();
		}
		catch (Throwable e)
		{
		}
	}
}
