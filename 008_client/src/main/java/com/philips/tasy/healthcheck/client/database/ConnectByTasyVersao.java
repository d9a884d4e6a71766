package com.philips.tasy.healthcheck.client.database;

import com.philips.dao.DAOUtilTomcat;
import com.philips.security.EncryptDatabase;
import com.philips.tasy.healthcheck.commons.localinfo.IServerInfo;
import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.tomcat.dbcp.dbcp.BasicDataSource;

/**
 * Check the db connection using the tasy version. If the tasy version is turn
 * on, try to decrypt the password.
 */
final class ConnectByTasyVersao {

	/* Connection data */
	private String userTasyVersao;
	private String userTasy;
	private String databaseUrl;
	private char[] passTasyVersao;

	/* Constants */
	private static final String TASY_VERSAO = "TASY_VERSAO";
	private static final String SEPARATOR = "/";
	
	/* Properties */
	private static final String PASS = "password";
	private static final String USER = "user";
	private static final String USER_NAME = "user.name";
	private static final String SESSION_PROGRAM = "v$session.program";
	private static final String SESSION_OSUSER = "v$session.osuser";
	private static final String SESSION_MACHINE = "v$session.machine";
	private static final String TASY_SESSION_PROGRAM = "Tasy JAVA";
	private static final String INTERNAL_LOGON = "internal_logon";
	private static final String SYSDBA = "sysdba";
	
	/* Sql */
	private static final String SQL_GET_PASS = "select ds_senha from tasy_seg where upper(nm_user) = :nm_user"; //$NON-NLS-1$
	private static final String SQL_DECRYPT = "select wheb_seguranca.decrypt(:ds_senha) from dual"; //$NON-NLS-1$
	
	/* LOG */
	private static final Logger LOG = Logger.getLogger(ConnectByTasyVersao.class.getName());
	
	/**
	 * New instance of {@link ConnectByTasyVersao}.
	 */
	ConnectByTasyVersao(final DataSource dataSource) {
		
		LOG.fine(new StringBuilder("Create new instance: ").append(getClass().getName()).append(".").toString());
		
		try {
			this.databaseUrl = (String)dataSource.getClass().getMethod("getUrl").invoke(dataSource);
			
			this.userTasyVersao = TASY_VERSAO;
			this.passTasyVersao = ((String)dataSource.getClass().getMethod("getPassword").invoke(dataSource)).toCharArray();
			
			// The username is expected as "<versao user>/<target user>". The first part is the
			// login used to read the password, and the second is the account to connect as.
			String[] users = ((String)dataSource.getClass().getMethod("getUsername").invoke(dataSource)).split(SEPARATOR);
			
			if (users.length > 0) {
				// split always returns at least one element, so this check cannot rule out a name
				// with no "/". users[1] then throws, and the catch clears the URL and password.
				this.userTasyVersao = users[0].toUpperCase();
				this.userTasy = users[1].toUpperCase();
			}
		} catch (Exception e) {
			this.databaseUrl = "";
			this.passTasyVersao = "".toCharArray();

			LOG.warning("Fail to get database url name from tasy_versao connection. Please, check the context.xml.");
			LOG.log(Level.FINEST, e.getMessage(), e);
		}
		
	}

	/**
	 * is Connect by tasy version.
	 */
	static boolean isConnectByTasyVersao(DataSource ds) {

		String username = "";

		if (ds != null && ds instanceof BasicDataSource ) {
			BasicDataSource dbcpDataSource = (BasicDataSource) ds;
			username = dbcpDataSource.getUsername();
		}
		
		// The getClass().getClass() calls make both sides java.lang.Class, so this test is true
		// for any non-null data source and reflection always runs.
		if ( ds != null && BasicDataSource.class.getClass().equals(ds.getClass().getClass())) { 
			
			try {
				username = (String) ds.getClass().getMethod("getUsername").invoke(ds);
			} catch (Exception e) {
				LOG.warning("Fail to get database user name from tasy_versao connection. Please, check the context.xml.");
				LOG.log(Level.FINEST, e.getMessage(), e);
			}
		}
		
		// Both conditions are needed: the name must contain TASY_VERSAO, ignoring case, and must
		// have a "/" separating a second user.
		boolean isVersao = (username != null && username.toUpperCase().contains(TASY_VERSAO) && username.split(SEPARATOR).length > 1);
		
		/* Is or not using tasy_versao to connect in database. */
		LOG.fine(new StringBuilder("Using tasy_verao to connect in database: ").append(isVersao).append(".").toString());
		
		return isVersao;
	}

	/**
	 * Get the connection.
	 */
	Connection getConnection() throws Exception {

		/* Is tasy version? */
		if (this.userTasy != null) {

			char[] pass = getPassTasyVersao();

			// A failed lookup, a missing row or a null stored password throws in getPassTasyVersao.
			if (pass != null) {
				// An encrypted password goes through DAOUtilTomcat. Any other password is sent as
				// plain properties.
				if (EncryptDatabase.isEncryptedPassword(pass)) {
					return DAOUtilTomcat.getConnection(databaseUrl, userTasy, pass, TASY_SESSION_PROGRAM, ServerInfoFactory.getInstance().getHost(), System.getProperty(USER_NAME));
				} else {
					return getConnection(databaseUrl, userTasy, pass, false);
				}
			} else {
				throw new SQLException("Password user not found. Please, check the database configurations.");
			}
		} else {
			throw new SQLException("Database user not found. Please, check the database configurations.");
		}
	}

	/**
	 * Open a connection.
	 * 
	 * @param url
	 *            the database url
	 * @param user
	 *            the user
	 * @param password
	 *            the password
	 * @param sysdba
	 *            connect as sysdba
	 * @return the connection
	 */
	static Connection getConnection(final String url, final String user, final char[] password, final boolean sysdba) throws SQLException {

		final StringBuilder builder = new StringBuilder("Connect using:");
		Properties prop = new Properties();

		prop.put(USER, user);
		builder.append("\n-").append(USER).append(": ").append(user);

		// The password is turned into a String for the driver properties. It is not added to the
		// logged summary, while the user, program, OS user and machine are.
		prop.put(PASS, new String(password));
		prop.put(SESSION_PROGRAM, TASY_SESSION_PROGRAM);
		builder.append("\n-").append(SESSION_PROGRAM).append(": ").append(TASY_SESSION_PROGRAM);

		final String userName = System.getProperty(USER_NAME);
		prop.put(SESSION_OSUSER, userName);
		builder.append("\n-").append(SESSION_OSUSER).append(": ").append(userName);

		final IServerInfo instance = ServerInfoFactory.getInstance();
		prop.put(SESSION_MACHINE, instance.getHost());
		builder.append("\n-").append(SESSION_MACHINE).append(": ").append(instance.getHost());

		// With sysdba true the login asks for SYSDBA through internal_logon. Every call in this
		// class passes false.
		if (sysdba) {
			prop.put(INTERNAL_LOGON, SYSDBA);
		}
		
		LOG.config(builder.toString());
		
		return DriverManager.getConnection(url, prop);
	}

	/**
	 * Get the pass of user that are define in {@link ConnectByTasyVersao#userTasy}
	 * 
	 * @return the password
	 * @throws SQLException if it cannot be read
	 */
	private char[] getPassTasyVersao() throws SQLException {

		/* Open connection */
		Connection connection = null;
		char[] pass = "".toCharArray();

		try {

			connection = getConnectionToDatabase();

			/* Get pass of TASY version */
			pass = getDBPass(connection);

			/* Decrypt the pass for all oracle version. */
			final int defaultSizeOracleCript = 15;
			// Only values longer than 15 characters that the local check does not treat as
			// encrypted go to the database for decryption. Shorter values are used as they are.
			if (pass != null && pass.length > defaultSizeOracleCript && !EncryptDatabase.isEncryptedPassword(pass)) {

				/* get pass decrypted */
				pass = getDBPassCrypto(connection, pass);

			}

		} catch (Exception e) {

			LOG.warning("Cannot login to database.");
			LOG.log(Level.FINEST, e.getMessage(), e);
			throw new SQLException("Cannot read the password of the user " + this.userTasy + ".", e);

		} finally {
			// The lookup connection is always closed, including after a failure. It is only used
			// to fetch the target password.
			if (connection != null) {
				connection.close();
			}

		}

		return pass;
	}

	/**
	 * Get Connection to database.
	 * 
	 * @return the connection of the tasy version user
	 * @throws Exception
	 */
	private Connection getConnectionToDatabase() throws Exception {
		
		Connection connection;
		
		if (EncryptDatabase.isEncryptedPassword(this.passTasyVersao)) {
			connection = DAOUtilTomcat.getConnection(this.databaseUrl, this.userTasyVersao, this.passTasyVersao, TASY_SESSION_PROGRAM, ServerInfoFactory.getInstance().getHost(), System.getProperty(USER_NAME));
		} else {
			connection = getConnection(this.databaseUrl, this.userTasyVersao, this.passTasyVersao, false);
		}
		
		return connection;
	}

	/**
	 * Get pass of user in {@link ConnectByTasyVersao#userTasy}
	 * @return the stored password
	 */
	private char[] getDBPass(Connection connection) throws SQLException {
		
		PreparedStatement preparedStatement = null;

		int index = 1;
		
		try {
			preparedStatement = connection.prepareStatement(SQL_GET_PASS);
			preparedStatement.setString(index++, this.userTasy);
			final ResultSet resultSet = preparedStatement.executeQuery();

			/* Get the pass */
			resultSet.next();
			return resultSet.getString(1).toCharArray();
		} finally {
			if (preparedStatement != null) {
				preparedStatement.close();
			}
		}
	}
	
	/**
	 * Get pass decrypted
	 * @return the decrypted password
	 */
	private char[] getDBPassCrypto (Connection connection, char[] pass) throws SQLException {
		
		PreparedStatement preparedStatement = null;
		
		int index = 1;
		
		try {
			preparedStatement = connection.prepareStatement(SQL_DECRYPT);
			preparedStatement.setString(index++, new String(pass));
			final ResultSet resultSet = preparedStatement.executeQuery();

			/* Get the pass */
			resultSet.next();
			return resultSet.getString(1).toCharArray();
		} finally {
			if (preparedStatement != null) {
				preparedStatement.close();
			}
		}
	}
	
	
}
