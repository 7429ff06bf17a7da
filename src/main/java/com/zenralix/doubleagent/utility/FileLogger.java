/*
 * Appends timestamped lines to one file per tag under a "parallel_log" directory on external
 * storage and mirrors each line to logcat. The static block creates the directory once when the
 * class loads and swallows any failure.
 */
package com.zenralix.doubleagent.utility;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger
{

	private static final boolean ENABLED = true;
	private static File LOG_DIR = new File(Environment.getExternalStorageDirectory(), "parallel_log");

	static
	{
		try
		{
			if (!LOG_DIR.exists())
			{
				LOG_DIR.mkdirs();
			}
		}
		catch (Exception ignored)
		{
		}
	}

	/**
	 * Synchronized so that concurrent callers cannot interleave lines; each call opens the tag's
	 * file in append mode and closes it in finally, and an IOException drops the line, though
	 * logcat has already received it.
	 */
	public static synchronized void writeLog(String tag, String str)
	{
		if (!ENABLED)
			return;
		try
		{
			long t = System.currentTimeMillis();
			// The pattern has month, day, hours, minutes and zone offset, with no year or seconds.
			SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mmZ");
			String log = format.format(new Date(t)) + " " + str;
			Log.d("Log2File", log);
			FileWriter writer = new FileWriter(new File(LOG_DIR, tag), true);
			try
			{
				writer.write(log);
				writer.write("\n");
			}
			finally
			{
				writer.close();
			}
		}
		catch (IOException e)
		{
			// nothing to do
		}
	}

}
