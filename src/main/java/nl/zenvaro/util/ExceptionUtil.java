/*
 * Renders a throwable's full printed stack trace, causes included, into a string.
 */
package nl.zenvaro.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil
{
	public static String describe(Throwable throwable)
	{
		StringWriter lStringWriter = new StringWriter();
		throwable.printStackTrace(new PrintWriter(lStringWriter));
		return lStringWriter.toString();
	}
}
