/*
 * Stand-in for the maker's data access helper used on Tomcat (the real library can't be had).
 * It holds only the members the health check calls. The maker's password protection is not
 * rebuilt: no data source password is treated as encrypted, and connections are opened plainly
 * from the data source or from URL, user and password.
 */
package com.philips.dao;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

public final class DAOUtilTomcat {

    private DAOUtilTomcat() {
    }

    /**
     * No data source is seen as holding an encrypted password.
     */
    public static boolean isEncryptedPassword(final DataSource dataSource) {
        return false;
    }

    public static Connection getConnection(final DataSource dataSource) throws SQLException {
        return dataSource.getConnection();
    }

    /**
     * Opens the connection from URL, user and password; the session details (program, machine, OS
     * user) are not passed to the driver.
     */
    public static Connection getConnection(final String url, final String user, final char[] pass,
            final String program, final String machine, final String osUser) throws SQLException {
        final Properties properties = new Properties();
        properties.put("user", user);
        properties.put("password", pass == null ? "" : new String(pass));
        return DriverManager.getConnection(url, properties);
    }
}
