/*
 * Stand-in for the Oracle database's functions that the health check calls (no Oracle server can be
 * had). The H2 database of OracleServer runs in Oracle mode and binds these static methods as its
 * SQL functions (schema.sql): they do their work on the stand-in's own tables.
 */
package stubs.oracle;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

public final class OracleFunctions {

    private OracleFunctions() {
    }

    /**
     * tasy_database_uuid(): the identity of this database, derived from its name
     * (dual.ora_database_name), so it stays the same for as long as the database keeps its name.
     */
    public static String tasyDatabaseUuid(final Connection connection) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("select ora_database_name from dual");
                ResultSet resultSet = statement.executeQuery()) {
            final String name = resultSet.next() ? resultSet.getString(1) : "";
            return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString().toUpperCase();
        }
    }

    /**
     * tasy_inserir_uuid(ie_database, cd_estabelecimento): records the database type and the identity
     * of this database in the TASY_UUID row the application reads (ie_philips_api = 'S'), with the
     * CGC of the establishment's company; the row is made, with a new client UUID, when there is none.
     */
    public static void tasyInserirUuid(final Connection connection, final String ieDatabase,
            final int cdEstabelecimento) throws SQLException {
        final String databaseUuid = tasyDatabaseUuid(connection);
        String cgc = null;
        try (PreparedStatement statement = connection.prepareStatement("select e.cd_cgc from estabelecimento t "
                + "inner join empresa e on e.cd_empresa = t.cd_empresa where t.cd_estabelecimento = ?")) {
            statement.setInt(1, cdEstabelecimento);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    cgc = resultSet.getString(1);
                }
            }
        }
        final int updated;
        try (PreparedStatement statement = connection.prepareStatement("update TASY_UUID set ie_database = ?, "
                + "cd_tasy_database = ?, cd_cgc = coalesce(?, cd_cgc) where upper(ie_philips_api) = 'S'")) {
            statement.setString(1, ieDatabase);
            statement.setString(2, databaseUuid);
            statement.setString(3, cgc);
            updated = statement.executeUpdate();
        }
        if (updated == 0) {
            try (PreparedStatement statement = connection.prepareStatement("insert into TASY_UUID (cd_tasy_database, "
                    + "cd_client_uuid, cd_cgc, ie_database, ie_philips_api) values (?, ?, ?, ?, 'S')")) {
                statement.setString(1, databaseUuid);
                statement.setString(2, UUID.randomUUID().toString().toUpperCase());
                statement.setString(3, cgc);
                statement.setString(4, ieDatabase);
                statement.executeUpdate();
            }
        }
    }

    /**
     * wheb_seguranca.decrypt(value): the maker's password protection is not rebuilt and nothing is
     * decoded; the stand-in keeps its own sample passwords, so the value is handed back as it is.
     */
    public static String decrypt(final String value) {
        return value;
    }

    /**
     * dbms_utility.port_string: the operating system the database runs on, as architecture/name
     * and version.
     */
    public static String portString() {
        return System.getProperty("os.arch") + "/" + System.getProperty("os.name") + " " + System.getProperty("os.version");
    }

    /**
     * sys_context(namespace, parameter) for the USERENV parameters the health check reads: the
     * session's user is its schema, as in Oracle.
     */
    public static String sysContext(final Connection connection, final String namespace, final String parameter)
            throws SQLException {
        if ("USERENV".equalsIgnoreCase(namespace) && ("CURRENT_SCHEMA".equalsIgnoreCase(parameter)
                || "SESSION_USER".equalsIgnoreCase(parameter) || "CURRENT_USER".equalsIgnoreCase(parameter))) {
            return connection.getMetaData().getUserName();
        }
        // Every other parameter gives null in this stub. Oracle answers its other USERENV
        // parameters and raises an error for one it does not know.
        return null;
    }
}
