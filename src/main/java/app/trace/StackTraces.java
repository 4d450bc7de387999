package app.trace;

public abstract class StackTraces
{
	/**
	 * One array serves all callers; with zero length, nobody can change its contents.
	 */
	private static final StackTraceElement[] emptyTrace = new StackTraceElement[0];
	
	/**
	 * Returns a shared zero-length stack trace array.
	 *
	 * @return A zero size stack trace array
	 */
	public static final StackTraceElement[] getEmptyTrace()
	{
		return emptyTrace;
	}
}
