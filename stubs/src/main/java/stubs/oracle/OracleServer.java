/*
 * Stand-in for the Oracle database server the health check reads (no Oracle server can be had): an
 * H2 database in Oracle mode, served over TCP on loopback. On first start it makes the database in
 * the given folder from schema.sql (tables, views, sample rows, users and the functions of
 * OracleFunctions); then it serves it until it is stopped (Ctrl-C or a kill).
 *
 * Usage: OracleServer <port> <folder> <sys password>
 * Clients use jdbc:oracle-standin:tcp://127.0.0.1:<port>/tasy (OracleDriver) as SYS, TASY or TASY_VERSAO.
 */
package stubs.oracle;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.h2.tools.Server;

public final class OracleServer {

    /** The settings every connection to the stand-in gives after the database's address. */
    public static final String SETTINGS = ";MODE=Oracle;NON_KEYWORDS=VALUE,USER";

    private OracleServer() {
    }

    public static void main(final String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("Usage: OracleServer <port> <folder> <sys password>");
            System.exit(2);
        }
        // only loopback: the TCP server binds to this address alone
        System.setProperty("h2.bindAddress", "127.0.0.1");
        final File folder = new File(args[1]).getAbsoluteFile();
        // the override lets a later start replay the schema's wheb_seguranca.decrypt alias (admin only)
        final Connection keeper = open("jdbc:h2:" + new File(folder, "tasy").getPath() + SETTINGS
                + ";BUILTIN_ALIAS_OVERRIDE=TRUE", args[2]);
        final Server server = Server.createTcpServer("-tcpPort", args[0], "-baseDir", folder.getPath()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop();
            try {
                keeper.close();
            } catch (SQLException e) {
                System.err.println("Closing the database: " + e.getMessage());
            }
        }));
        System.out.println("Oracle stand-in serving " + OracleDriver.PREFIX + "tcp://127.0.0.1:" + server.getPort() + "/tasy");
    }

    /**
     * Opens the database as SYS at the URL (an embedded one, or the TCP one of a running server),
     * making it from schema.sql when it is new, and returns the connection.
     */
    public static Connection open(final String url, final String sysPassword) throws SQLException {
        final Connection connection = DriverManager.getConnection(url, "SYS", sysPassword);
        try (ResultSet tables = connection.getMetaData().getTables(null, "PUBLIC", "TASY_UUID", null)) {
            if (!tables.next()) {
                connection.createStatement().execute("runscript from 'classpath:/stubs/oracle/schema.sql'");
            }
        }
        return connection;
    }
}
