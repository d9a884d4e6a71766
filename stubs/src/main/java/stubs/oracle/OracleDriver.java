/*
 * Stand-in for the Oracle JDBC driver's view of the Oracle database stand-in (OracleServer): the
 * URL jdbc:oracle-standin:<H2 address> opens the H2 database in Oracle mode and adds the two things
 * the Oracle driver does that H2 does not: named binds (":name", bound by position) and the label
 * "USER" for the user pseudo-column (H2 labels it CURRENT_USER). It also gives the database's OS,
 * dbms_utility.port_string, the parentheses H2 needs to call a function.
 */
package stubs.oracle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public final class OracleDriver implements Driver {

    public static final String PREFIX = "jdbc:oracle-standin:";

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(final String url, final Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        final Connection connection = new org.h2.Driver().connect(
                "jdbc:h2:" + url.substring(PREFIX.length()) + OracleServer.SETTINGS, info);
        return wrap(Connection.class, connection, url);
    }

    @Override
    public boolean acceptsURL(final String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(final String url, final Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        // This is fixed at 1, while the Oracle driver reports its own release number.
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Replaces each named bind (":name" outside quotes) by "?"; binds are set by position, in order.
     */
    static String positionalBinds(final String sql) {
        final StringBuilder builder = new StringBuilder(sql.length());
        char quote = 0;
        for (int i = 0; i < sql.length(); i++) {
            final char c = sql.charAt(i);
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == ':' && i + 1 < sql.length() && Character.isLetter(sql.charAt(i + 1))
                    && (i == 0 || !Character.isLetterOrDigit(sql.charAt(i - 1)))) {
                builder.append('?');
                i++;
                while (i + 1 < sql.length() && (Character.isLetterOrDigit(sql.charAt(i + 1)) || sql.charAt(i + 1) == '_')) {
                    i++;
                }
                continue;
            }
            builder.append(c);
        }
        return builder.toString();
    }

    private static <T> T wrap(final Class<T> type, final T target, final String url) {
        final InvocationHandler handler = (proxy, method, args) -> invoke(target, method, args, url);
        return type.cast(Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] {type}, handler));
    }

    private static Object invoke(final Object target, final Method method, final Object[] args, final String url)
            throws Throwable {
        final String name = method.getName();
        if (target instanceof DatabaseMetaData && "getURL".equals(name)) {
            return url;
        }
        if (target instanceof ResultSet && args != null && args.length > 0 && args[0] instanceof String
                && "USER".equalsIgnoreCase((String) args[0]) && !hasLabel((ResultSet) target, "USER")) {
            args[0] = "CURRENT_USER";
        }
        if ((target instanceof Connection || target instanceof Statement) && args != null && args.length > 0
                && args[0] instanceof String && (name.startsWith("prepare") || name.startsWith("execute")
                        || "addBatch".equals(name))) {
            args[0] = positionalBinds((String) args[0]).replace("dbms_utility.port_string", "dbms_utility.port_string()");
        }
        final Object result;
        try {
            result = method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        final Class<?> type = method.getReturnType();
        if (result != null && type.isInterface() && (type == ResultSet.class || type == DatabaseMetaData.class
                || Statement.class.isAssignableFrom(type))) {
            return wrap(cast(type), result, url);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Class<Object> cast(final Class<?> type) {
        return (Class<Object>) type;
    }

    private static boolean hasLabel(final ResultSet resultSet, final String label) throws SQLException {
        for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
            if (label.equalsIgnoreCase(resultSet.getMetaData().getColumnLabel(i))) {
                return true;
            }
        }
        return false;
    }
}
