package app.log2;

import android.os.Build;
import android.util.Log;

import io.sentry.android.core.SentryLogcatAdapter;

public abstract class Logger
{
	/**
	 * Joins both parts and keeps at most the first 23 characters.
	 */
	private static String truncateTag(String tag1, String tag2)
	{
		var tag = tag1 + tag2;
		return tag.length() > 23 ? tag.substring(0, 23) : tag;
	}
	
	public static void debug(
			String tag,
			String format,
			Object arg)
	{
		// Every tag gets the "TRuntime." prefix, so isLoggable is checked against the full tag.
		String tag2 = buildTag(tag);
		// Returning early means String.format runs only when the level is enabled.
		if (!Log.isLoggable(tag2, Log.DEBUG))
		{
			return;
		}
		
		Log.d(tag2, String.format(format, arg));
	}
	
	public static void debugArgs(
			String tag,
			String format,
			Object... args)
	{
		String tag2 = buildTag(tag);
		if (!Log.isLoggable(tag2, Log.DEBUG))
		{
			return;
		}
		
		Log.d(tag2, String.format(format, args));
	}
	
	public static void error(String tag, String format, Throwable e)
	{
		String tag2 = buildTag(tag);
		if (!Log.isLoggable(tag2, Log.ERROR))
		{
			return;
		}
		
		// The format string is passed as the message without formatting, along with the throwable.
		SentryLogcatAdapter.e(tag2, format, e);
	}
	
	private static String buildTag(String tag2)
	{
		// Before Android O, Log.isLoggable rejects tags longer than 23 characters, so the tag is
		// cut to that length.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			return truncateTag("TRuntime.", tag2);
		}
		else
		{
			return "TRuntime." + tag2;
		}
	}
	
	public static void info(String tag, String format, Object arg)
	{
		String tag2 = buildTag(tag);
		if (!Log.isLoggable(tag2, Log.INFO))
		{
			return;
		}
		
		Log.i(tag2, String.format(format, arg));
	}
	
	public static void warn(String tag, String format, Object arg)
	{
		String tag2 = buildTag(tag);
		if (!Log.isLoggable(tag2, Log.WARN))
		{
			return;
		}
		
		SentryLogcatAdapter.w(tag2, String.format(format, arg));
	}
}
