/*
 * Keeps one JDBC connection pool per configuration name, built on the first request from that
 * name's properties file and reused afterwards. Each pool lends its most recently returned idle
 * connection, or opens a new one with autocommit off when none is idle. On return a connection is
 * rolled back before it becomes idle again, and one that cannot roll back is closed instead.
 */
package nl.zenvaro.util.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.IOUtil;

public class JdbcConnectionPoolFactory
{
	/**
	 * Guarded by the synchronized getConnectionPool; a name whose properties fail to load is never
	 * stored, so the next call tries again.
	 */
	private static Map<String, ObjectPool> iPools = new HashMap<String, ObjectPool>();

	public static synchronized ObjectPool getConnectionPool(String name)
	{
		ObjectPool lPool = iPools.get(name);
		if (null == lPool)
		{
			lPool = new JdbcConnectionPool(new ConfigurationProperties(name));
			iPools.put(name, lPool);
		}
		return lPool;
	}

	private static class JdbcConnectionPool implements ObjectPool
	{
		private Deque<Connection> iIdle = new ArrayDeque<Connection>();

		private String iUrl;

		private String iUser;

		private String iPassword;

		JdbcConnectionPool(ConfigurationProperties properties)
		{
			// Keys are prefixed with this factory's class name, for example
			// nl.zenvaro.util.pool.JdbcConnectionPoolFactory.url.
			String lPrefix = JdbcConnectionPoolFactory.class.getName();
			iUrl = properties.get(lPrefix + ".url");
			iUser = properties.get(lPrefix + ".user");
			iPassword = properties.get(lPrefix + ".password");
		}

		public Object borrowObject() throws SQLException
		{
			synchronized (iIdle)
			{
				if (!iIdle.isEmpty())
				{
					return iIdle.pop();
				}
			}
			// The connection is opened outside the lock, so other threads can borrow and return
			// meanwhile.
			Connection lConnection = DriverManager.getConnection(iUrl, iUser, iPassword);
			// With autocommit off, borrowers must commit their work themselves, for example
			// through JdbcUtil.commit.
			lConnection.setAutoCommit(false);
			return lConnection;
		}

		public void returnObject(Object object)
		{
			if (null == object)
			{
				return;
			}
			Connection lConnection = (Connection)object;
			try
			{
				// what the borrower left uncommitted is never committed by the next one
				lConnection.rollback();
				synchronized (iIdle)
				{
					iIdle.push(lConnection);
				}
			}
			catch (SQLException lException)
			{
				// a connection that cannot roll back is not lent again
				IOUtil.close(lConnection);
			}
		}
	}
}
