/*
 * Wraps android.util.Log behind a fixed tag prefix. Each logging method builds the tag with
 * buildTag, returns early when Log.isLoggable rejects that tag at the method's level, and only
 * then builds the message. Warnings and errors go through SentryLogcatAdapter instead of Log
 * directly.
 */
package app.log2;

import android.os.Build;
import android.util.Log;

import io.sentry.android.core.SentryLogcatAdapter;

public abstract class Logger
{
	private static String truncateTag(String prefix, String tag)
	{
		var fullTag = prefix + tag;
		// Below Android O, tags are cut to the platform's older 23-character limit; with the
		// 9-character prefix, a 20-character tag keeps only its first 14 characters.
		return fullTag.length() > 23 ? fullTag.substring(0, 23) : fullTag;
	}
	
	public static void debug(
			String tag,
			String format,
			Object arg)
	{
		String fullTag = buildTag(tag);
		if (!Log.isLoggable(fullTag, Log.DEBUG))
		{
			return;
		}
		
		Log.d(fullTag, String.format(format, arg));
	}
	
	public static void debugArgs(
			String tag,
			String format,
			Object... args)
	{
		String fullTag = buildTag(tag);
		if (!Log.isLoggable(fullTag, Log.DEBUG))
		{
			return;
		}
		
		Log.d(fullTag, String.format(format, args));
	}
	
	public static void error(String tag, String format, Throwable e)
	{
		String fullTag = buildTag(tag);
		if (!Log.isLoggable(fullTag, Log.ERROR))
		{
			return;
		}
		
		// The format string is passed as the message without formatting, together with the
		// throwable.
		SentryLogcatAdapter.e(fullTag, format, e);
	}
	
	private static String buildTag(String tag)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			return truncateTag("TRuntime.", tag);
		}
		else
		{
			return "TRuntime." + tag;
		}
	}
	
	public static void info(String tag, String format, Object arg)
	{
		String fullTag = buildTag(tag);
		if (!Log.isLoggable(fullTag, Log.INFO))
		{
			return;
		}
		
		Log.i(fullTag, String.format(format, arg));
	}
	
	public static void warn(String tag, String format, Object arg)
	{
		String fullTag = buildTag(tag);
		if (!Log.isLoggable(fullTag, Log.WARN))
		{
			return;
		}
		
		SentryLogcatAdapter.w(fullTag, String.format(format, arg));
	}
}
