/*
 * Lends objects and takes them back; borrowing may throw SQLException.
 */
package nl.zenvaro.util.pool;

import java.sql.SQLException;

public interface ObjectPool
{
	Object borrowObject() throws SQLException;

	void returnObject(Object object);
}
