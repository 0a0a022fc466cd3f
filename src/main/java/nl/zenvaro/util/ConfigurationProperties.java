/*
 * Loads the classpath resource named after the application plus .properties when constructed, and
 * answers key lookups from it, with null for absent keys.
 */
package nl.zenvaro.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Properties;

public class ConfigurationProperties
{
	private Properties iProperties = new Properties();

	public ConfigurationProperties(String applicationname)
	{
		String lName = applicationname + ".properties";
		try (InputStream lInputStream = ConfigurationProperties.class.getResourceAsStream("/" + lName))
		{
			// A missing resource fails with a NullPointerException naming the file, and a read
			// error becomes an IllegalStateException.
			iProperties.load(Objects.requireNonNull(lInputStream, lName));
		}
		catch (IOException lException)
		{
			throw new IllegalStateException(lName, lException);
		}
	}

	public String get(String key)
	{
		return iProperties.getProperty(key);
	}
}
