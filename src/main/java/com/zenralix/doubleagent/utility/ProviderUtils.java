package com.zenralix.doubleagent.utility;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.zenralix.doubleagent.config.LBELog;

/**
 * Calls into the engine's providers. A provider that is missing or fails gives null instead of
 * an exception, so callers treat it as "no answer".
 */
public class ProviderUtils
{
	public static ContentProviderClient acquireClient(Context context, String authority)
	{
		try
		{
			return context.getContentResolver().acquireContentProviderClient(authority);
		}
		catch(Exception e)
		{
			LBELog.error("acquire provider " + authority, e);
			return null;
		}
	}

	public static Bundle call(Context context, Uri uri, String method, String arg, Bundle extras)
	{
		try
		{
			return context.getContentResolver().call(uri, method, arg, extras);
		}
		catch(Exception e)
		{
			LBELog.error("provider call " + method, e);
			return null;
		}
	}
}
