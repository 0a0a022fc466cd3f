/*
 * Small JDBC helpers for a single-value query, a parameterised statement and a commit. Each closes
 * the statements and result sets it opens but leaves the connection to the caller.
 */
package nl.zenvaro.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class JdbcUtil
{
	public static Object query(Connection connection, String sql) throws SQLException
	{
		try (Statement lStatement = connection.createStatement(); ResultSet lResultSet = lStatement.executeQuery(sql))
		{
			// Only the first column of the first row is returned, and an empty result gives null.
			return lResultSet.next() ? lResultSet.getObject(1) : null;
		}
	}

	public static void execute(Connection connection, String sql, Object[] values) throws SQLException
	{
		try (PreparedStatement lStatement = connection.prepareStatement(sql))
		{
			for (int i = 0; i < values.length; i++)
			{
				// JDBC parameters are one-based, so values[0] binds to the first placeholder.
				lStatement.setObject(i + 1, values[i]);
			}
			lStatement.execute();
		}
	}

	public static void commit(Connection connection) throws SQLException
	{
		connection.commit();
	}
}
