/*
 * Stand-in for the outside mdbtools JDBC driver, which no registry serves. It takes the
 * jdbc:mdbtools:<file> URLs that JSuitcase opens and hands them on to UCanAccess, which reads
 * the Access file.
 */
package mdbtools.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class Driver implements java.sql.Driver
{
	private static final String prefix="jdbc:mdbtools:";

	static
	{
		try
		{
			DriverManager.registerDriver(new Driver());
		}
		catch(SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url,Properties info) throws SQLException
	{
		if(!acceptsURL(url)) return null;
		return DriverManager.getConnection("jdbc:ucanaccess://"+url.substring(prefix.length()),info);
	}

	public boolean acceptsURL(String url)
	{
		return url!=null && url.startsWith(prefix);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url,Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return 0;
	}

	public int getMinorVersion()
	{
		return 1;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
