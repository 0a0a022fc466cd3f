package nl.zenvaro.util;

public class IOUtil
{
	/**
	 * Always returns null, so callers can clear their reference in one assignment.
	 */
	public static Object close(AutoCloseable closeable)
	{
		try
		{
			if (null != closeable)
				closeable.close();
		}
		catch (Exception lException)
		{
			// closed quietly: the caller is done with it
		}
		return null;
	}
}
