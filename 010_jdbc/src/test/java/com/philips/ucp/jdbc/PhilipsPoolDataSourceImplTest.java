package com.philips.ucp.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

import oracle.ucp.jdbc.PoolDataSource;

import org.junit.jupiter.api.Test;

import stubs.oracle.OracleServer;

class PhilipsPoolDataSourceImplTest {

    /** A Tomcat resource with this factory gives a UCP pool that connects with the resource's settings. */
    @Test
    void resourceBecomesWorkingPool() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive when its last connection closes.
        try (Connection sys = OracleServer.open("jdbc:h2:mem:ucp;DB_CLOSE_DELAY=-1" + OracleServer.SETTINGS, "sys")) {
            final Reference reference = new Reference(PoolDataSource.class.getName(), PhilipsPoolDataSourceImpl.class.getName(), null);
            // The pool opens its connections through this class, whose static block registers it
            // with DriverManager.
            reference.add(new StringRefAddr("connectionFactoryClassName", "stubs.oracle.OracleDriver"));
            reference.add(new StringRefAddr("url", "jdbc:oracle-standin:mem:ucp"));
            reference.add(new StringRefAddr("user", "TASY"));
            reference.add(new StringRefAddr("password", "tasy"));
            reference.add(new StringRefAddr("connectionPoolName", "ucpTest"));
            // The setting is given as the string "3" and must come back as the int 3.
            reference.add(new StringRefAddr("maxPoolSize", "3"));

            final Object object = new PhilipsPoolDataSourceImpl().getObjectInstance(reference, null, null, null);

            assertTrue(object instanceof PoolDataSource);
            assertEquals(3, ((PoolDataSource) object).getMaxPoolSize());
            try (Connection connection = ((DataSource) object).getConnection();
                    ResultSet resultSet = connection.createStatement().executeQuery("select ora_database_name, user from dual")) {
                assertTrue(resultSet.next());
                assertEquals("TASY", resultSet.getString("USER"));
            }
        }
    }
}
