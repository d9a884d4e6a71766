package com.philips.tasy.healthcheck.client.database;

import com.philips.dao.DAOUtilTomcat;
import com.philips.tasy.healthcheck.commons.localinfo.IServerInfo;
import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.event.EventContext;
import javax.sql.DataSource;

/**
 * <p>This class get information about the databases.</p>
 * <p>Use the singleton patterns.</p>
 */
public final class DatabaseUtil {
  /**
   * Joins a WebLogic JNDI subcontext name to an entry name in the list from getJNDIs, for example
   * "jdbc@name".
   */
  public static final char WEBLOGIC_SEPARATOR = '@';
  private final Map<String, Boolean> databaseObjects;
  private static volatile DatabaseUtil databaseUtil;
  private final String jdbcList;
  private final String selectClientUUID;
  private final String selectDatabaseUUID;
  private final String selectDatabaseValid;
  private final String updateDatabaseIE;
  /**
   * Query timeout in seconds, set on every statement this class hands out.
   */
  private static final int SQL_TIMOUT = 30;
  private static final String JDBC = "jdbc";
  private static final String PHILIPS = "philips";
  private static final Logger LOG = Logger.getLogger(DatabaseUtil.class.getName());

  private DatabaseUtil() {
    StringBuilder builder = new StringBuilder("Create new instance: ").
        append(getClass().getName()).append(".");
    
    // Tasy client UUID table and columns
    selectClientUUID = "select cd_client_uuid from TASY_UUID where upper(ie_database) in ('P','E') and upper(ie_philips_api) = 'S'";
    LOG.finer(new StringBuilder("Client uuid command: ").append(selectClientUUID).toString());

    // Tasy database UUID table and columns
    selectDatabaseUUID = "select cd_tasy_database from TASY_UUID";
    LOG.finer(new StringBuilder("Database uuid command: ").append(selectDatabaseUUID).toString());
    
    // Tasy database valid 
    selectDatabaseValid  = "select (case when upper(tasy_database_uuid()) = upper(cd_tasy_database) then 1 else 0 end) as valid, upper(ie_database) as ie_database from TASY_UUID where upper(ie_philips_api) = 'S'";
    LOG.finer(new StringBuilder("Database valid command: ").append(selectDatabaseValid).toString());

    // update table to set as "E" problem validate 
    updateDatabaseIE = "update TASY_UUID set ie_database = 'E' where upper(ie_database) = 'P' and upper(cd_tasy_database) != upper(tasy_database_uuid())";
    LOG.finer(new StringBuilder("Update database command: ").append(updateDatabaseIE).toString());

    // WebLogic looks names up from the root context, so the prefix stays empty; Tomcat needs the
    // java:/comp/env/jdbc/ prefix.
    if (ServerInfoFactory.getInstance().isWeblogic()) {
      jdbcList = "";
      builder.append(" Load using Weblogic config.");
    }
    else {
      jdbcList = "java:/comp/env/jdbc/";
      builder.append(" Load using Tomcat config.");
    }
    LOG.fine(builder.toString());
    this.databaseObjects = new HashMap<String, Boolean>();
  }

  /**
   * Get the instance of {@link DatabaseUtil} with singleton pattern.
   *  
   * @return {@link DatabaseUtil} instance.
   */
  public static synchronized DatabaseUtil getInstance() {
    // The method is already synchronized, so the inner block and second null check add no further
    // protection.
    if (databaseUtil == null) {
      synchronized (DatabaseUtil.class) {
        if (databaseUtil == null) {
          databaseUtil = new DatabaseUtil();
        }
      }
    }
    return databaseUtil;
  }
  /**
   * Close the instance {@link DatabaseUtil} with singleton pattern and clear it.
   */
  public static synchronized void close() {
    if (databaseUtil != null) {
      databaseUtil.innerClose();
    }
    // Cleared even when no instance existed, so the next getInstance call builds a new one.
    databaseUtil = null;
  }
  /**
   * Get the list of jndi's.
   *  
   * @return {@link List} with all jndi.
   * 
   * @throws NamingException Thrown in the exception of jndi in the problems.
   */
  public List<String> getJNDIs() throws NamingException {
    List<String> dbs = new ArrayList<String>();
    Context context = null;
    try {
      context = new InitialContext();
      if (ServerInfoFactory.getInstance().isWeblogic()) {
        dbs = getWeblogicList(context);
      }
      else {
        dbs = getTomcatList(context);
      }
    } finally {
      if (context != null) {
        context.close();
      }
    }
    // The names are sorted so callers get a stable order whatever order the naming context lists
    // them in.
    Collections.sort(dbs);
    return dbs;
  }
  /**
   * Get the jndi header.
   *  
   * @return {@link String} with jndi header.
   */
  public String getJdbcString() {
    return jdbcList;
  }
  /**
   * Get the {@link Statement}.
   *  
   * @param jndi jndi to {@link Connection}.
   * 
   * @return {@link Statement}.
   * 
   * @throws Exception Thrown in some exception from sql or jndi in the problems.
   */
  public Statement getStatement(String jndi) throws Exception {
    Context context = null;
    try {
      context = new InitialContext();
      StringBuilder builder = new StringBuilder(jdbcList);
      IServerInfo serverInfo = ServerInfoFactory.getInstance();
      // On WebLogic a name without "philips/" is taken to live under the philips subcontext, so
      // the prefix is added; a name that already holds it is used as given.
      if (serverInfo.isWeblogic() && !jndi.contains(new StringBuilder(PHILIPS).append("/").toString())) {
        builder.append(new StringBuilder(PHILIPS).append("/").toString());
      }
      builder.append(jndi);
      DataSource ds = (DataSource) context.lookup(builder.toString());
      Statement createStatement;
      // On Tomcat a ConnectByTasyVersao data source comes first, then an encrypted-password one,
      // and only then a plain getConnection.
      if(serverInfo.isTomcat() && ConnectByTasyVersao.isConnectByTasyVersao(ds)) {
        createStatement = new ConnectByTasyVersao(ds).getConnection().createStatement();
      }
      else if (serverInfo.isTomcat() && DAOUtilTomcat.isEncryptedPassword(ds)) {
        createStatement = DAOUtilTomcat.getConnection(ds).createStatement();
      }
      else {
        createStatement = ds.getConnection().createStatement();
      }
      // The statement owns a live connection; callers must release both through close(Statement).
      createStatement.setQueryTimeout(SQL_TIMOUT);
      return createStatement;
    } finally {
      if (context != null) {
        // Closing the naming context does not close the connection behind the returned statement.
        context.close();
      }
    }
  }
  /**
   * Get the {@link PreparedStatement}.
   *  
   * @param jndi jndi to {@link Connection}.
   * @param sqlCommand the command to {@link PreparedStatement}.
   * 
   * @return {@link PreparedStatement}.
   * 
   * @throws Exception Thrown in some exception from sql or jndi in the problems.
   */
  public PreparedStatement getPrepareStatement(String jndi, String sqlCommand) throws Exception {
    Context context = null;
    try {
      context = new InitialContext();
      StringBuilder builder = new StringBuilder(jdbcList);
      IServerInfo serverInfo = ServerInfoFactory.getInstance();
      if (serverInfo.isWeblogic() && !jndi.contains(new StringBuilder(PHILIPS).append("/").toString())) {
        builder.append(new StringBuilder(PHILIPS).append("/").toString());
      }
      builder.append(jndi);
      DataSource ds = (DataSource) context.lookup(builder.toString());
      PreparedStatement prepareStatement;
      Connection connection;
      if(serverInfo.isTomcat() && ConnectByTasyVersao.isConnectByTasyVersao(ds)) {
        connection = new ConnectByTasyVersao(ds).getConnection();
      }
      else if (serverInfo.isTomcat() && DAOUtilTomcat.isEncryptedPassword(ds)) {
        connection = DAOUtilTomcat.getConnection(ds);
      }
      else {
        connection = ds.getConnection();
      }
      try {
        prepareStatement = connection.prepareStatement(sqlCommand);
        // Same timeout as getStatement; callers must likewise free the connection with
        // close(Statement).
        prepareStatement.setQueryTimeout(SQL_TIMOUT);
      } catch (SQLException e) {
        // No statement is handed out, so its connection is released here.
        connection.close();
        throw e;
      }
      return prepareStatement;
    } finally {
      if (context != null) {
        context.close();
      }
    }
  }

  /**
   * Execute a command with the given sysdba credentials,
   * on the database url of the data source found by the jndi.
   * 
   * @param jndi jndi to the data source.
   * @param sysdbaUser the sysdba user.
   * @param sysdbaPass the sysdba password.
   * @param sqlCommand the command to execute.
   * 
   * @throws Exception Thrown in some exception from sql or jndi in the problems.
   */
  public void executeCommandAsSysdba(String jndi, String sysdbaUser, char sysdbaPass[], String sqlCommand) throws Exception {
    Context context = null;
    Connection connection = null;
    PreparedStatement prepareStatement = null;
    try {
      context = new InitialContext();
      StringBuilder builder = new StringBuilder(jdbcList);
      IServerInfo serverInfo = ServerInfoFactory.getInstance();
      if (serverInfo.isWeblogic() && !jndi.contains(new StringBuilder(PHILIPS).append("/").toString())) {
        builder.append(new StringBuilder(PHILIPS).append("/").toString());
      }
      builder.append(jndi);
      DataSource ds = (DataSource) context.lookup(builder.toString());
      String databaseUrl;
      Connection connectionTemp = null;
      try {
        // This connection is opened only to read the JDBC URL and is closed right away, before the
        // sysdba login.
        connectionTemp = ds.getConnection();
        databaseUrl = connectionTemp.getMetaData().getURL();
      }
      finally{
        if (connectionTemp != null) {
          connectionTemp.close();
        }
      }
      // Uses the data source's URL with the given sysdba credentials instead of the pooled
      // account.
      connection = ConnectByTasyVersao.getConnection(databaseUrl, sysdbaUser, sysdbaPass, true);
      prepareStatement = connection.prepareStatement(sqlCommand);
      prepareStatement.execute();
    }
    finally{
      if(prepareStatement != null){
        prepareStatement.close();
      }
      if (connection != null) {
        connection.close();
      }
      if(context != null){
        context.close();
      }
    }
  }
  
  /**
   * It is used to close the {@link Statement}.</br> 
   * With the {@link Statement} will also close a connection.
   * 
   * @param statement {@link Statement}.
   */
  public void close(Statement statement) {
    if (statement != null) {
      try {
        // The connection is fetched first, because once the statement is closed getConnection may
        // throw.
        Connection connection = statement.getConnection();
        statement.close();
        connection.close();
      } catch (SQLException e) {
        LOG.log(Level.SEVERE, e.getMessage(), e);
      }
    }
  }
  
  private List<String> getWeblogicList(Context context) throws NamingException {
    List<String> dbs = new ArrayList<String>();
    NamingEnumeration<NameClassPair> rootListName = null;
    NamingEnumeration<NameClassPair> internalListName = null;
    try {
      // Lists the root context: data sources are added by bare name, and only the philips and jdbc
      // subcontexts are entered one level deep.
      rootListName = context.list("");
      while (rootListName.hasMore()) {
        NameClassPair next = rootListName.next();
        Object lookup = context.lookup(next.getName());
        if (lookup instanceof DataSource) {
          dbs.add(next.getName());
        }
        else if (lookup instanceof EventContext) {
          if (PHILIPS.equals(next.getName()) || JDBC.equals(next.getName())) {
            internalListName = ((EventContext)lookup).list("");
            while (internalListName.hasMore()) {
              dbs.add(new StringBuilder(next.getName()).append(
                  WEBLOGIC_SEPARATOR).append(internalListName.next().getName()).toString());
            }
          }
        }
      }
    } finally {
      // Only the last inner enumeration is still open here; earlier ones were read until hasMore
      // returned false.
      if (internalListName != null) {
        internalListName.close();
      }
      if (rootListName != null) {
        rootListName.close();
      }
    }
    return dbs;
  }

  private List<String> getTomcatList(Context context) throws NamingException {
    List<String> dbs = new ArrayList<String>();
    NamingEnumeration<NameClassPair> listName = null;
    try {
      // Lists names under java:/comp/env/jdbc/ only, so entries come back without that prefix.
      listName = context.list(jdbcList);
      while (listName.hasMore()) {
        dbs.add(listName.next().getName());
      }
    } finally {
      if (listName != null) {
        listName.close();
      }
    }
    return dbs;
  }
  
  private void innerClose() {
    // Only clears the cached map; connections handed out earlier stay open.
    this.databaseObjects.clear();
  }

}
