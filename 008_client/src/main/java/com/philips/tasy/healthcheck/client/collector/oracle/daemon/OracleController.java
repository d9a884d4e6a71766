package com.philips.tasy.healthcheck.client.collector.oracle.daemon;

import com.philips.tasy.healthcheck.client.database.DatabaseUtil;
import com.philips.tasy.healthcheck.client.database.EnDatabaseType;
import com.philips.tasy.healthcheck.client.database.EnTasyTasyVersao;
import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;

/**
 * Controls the access to the oracle databases.
 */
public final class OracleController {

    /** The single instance, lazily created. */
    private static volatile OracleController oracleController;

    /** Select to check the user privileges. */
    static final String SELECT_VPARAMETRE = "select 1 as value from v$parameter";

    /** Select to check the user privileges. */
    static final String SELECT_USER_TAB_PRIVS = "select 1 as value from user_tab_privs";

    /** Select to check the user privileges. */
    static final String SELECT_USER_SYS_PRIVS = "select 1 as value from user_sys_privs";

    private final Map<String, OracleUser> oracleUsers;
    
    private final List<OracleUser> tasyVersaoUsers;
    
    private final OracleComparator oracleComparator;
    
    private final DatabaseUtil databaseUtil;
    
    private OracleUser oracleUserProd;
    
    /** Select to get the dabase and the user name. */
    private static final String SELECT_USER = "select ora_database_name, user from dual";
    
    /** Procedure call to record the database type and the number of the Establishment.  */
    private static final String EXEC_TASY_INSERIR_UUID = "{call tasy_inserir_uuid(?, ?)}";
    
    /** Simple query to check that the connection works. */
    private static final String SELECT_DUAL = "select 1 from dual";
    
    /** The name of the database is to started by philips/ for the application server WEBLOGIC. */
    private static final String PHILIPS = "philips/";
    
    private static final Logger LOG = Logger.getLogger(OracleController.class.getName());
    
	private OracleController() {
		LOG.fine(new StringBuilder("Create new instance: ").append(getClass().getName()).append(".").toString());
        oracleUsers = new HashMap<>();
        tasyVersaoUsers = new ArrayList<>();
        oracleComparator = new OracleComparator();
        databaseUtil = DatabaseUtil.getInstance();
        oracleUserProd = null;
    }
	
	/**
	 * Gets the only instance of the class.
	 * @return The instance.
	 */
	public static OracleController getInstance(){
		// The field is volatile, so the unsynchronized first check never sees a partly built
		// instance.
		if (oracleController == null) {
			synchronized (OracleController.class) {
				if(oracleController == null){
					oracleController = new OracleController();
				}
			}
		}
		return oracleController;
	}
	
	/**
	 * Clears the cached database users and discards the instance.
	 */
	public static synchronized void close() {
		if(oracleController != null){
			oracleController.innerClose();
		}
		// Set to null even when no instance exists, so the next getInstance builds a fresh
		// controller with empty caches.
		oracleController = null;
	}

	/**
	 * List of users from the oracle databases.
	 * @return A list of OracleUser
	 */
	public List<OracleUser> getOracleUsers(){
		LOG.finest("Get oracle users.");
		// Returns a sorted copy, so callers can change the list without touching the cache.
		List<OracleUser> list = new ArrayList<>(createMapUser().values());
		Collections.sort(list, oracleComparator);
		return list; 
	}
	
	/**
	 * Execute a query to know if there are errors.
	 *  
	 * @return List of JNDIs with some problems.
	 * @throws SQLException
	 */
	public List<JndiWithError> getJndiWithError() throws SQLException{
		List<JndiWithError> jndisError = new ArrayList<>();
		// Only JNDIs that did not resolve to any user are probed. Mapped ones already answered the
		// user query.
		List<String> jndis = findJndiNotListed(getOracleUsers());

		for (String name : jndis) {
			String error = null;
			Statement statement = null;

			try{
				statement = DatabaseUtil.getInstance().getStatement(name);
				execute(statement, SELECT_DUAL);
			} catch (Exception e) {
				LOG.warning(new StringBuilder("Can not execute: ").append(SELECT_DUAL).toString());
				LOG.log(Level.FINEST, e.getMessage(), e);
				error = e.getMessage();
			}finally{
				if(statement != null){
					statement.close();
				}
			}
			
			// Only JNDIs whose probe failed are reported. A JNDI that answers "select 1 from dual"
			// is dropped.
			if(error != null){
				String check = OracleValidate.validadeJndi(error);
				jndisError.add(new JndiWithError(name, error, check));
			}
		}
		
		return jndisError;
	}
	
	/**
	 * Loads the information from the oracle database.
	 * 
	 * @param database Name of database
	 * @return OracleInfo with database information.
	 */
	public OracleInfo getOracleInfo(String database){
		return OracleDaemonThreadController.getInstance().getOracleInfo(database);
	}
	
	/**
	 * Get the oracle user.
	 * 
	 * @param keyName Name to identify
	 * @return oracleUser
	 */
	public OracleUser getOracleUser(String keyName){
		// Loads the users on first use. Returns null for an unknown key.
		return createMapUser().get(keyName);
	}
	
	/**
	 * List of users for tasy_versao database. 
	 * @return A list of OracleUser
	 */
	public List<OracleUser> getTasyVersaoList(){
		createMapUser();
		// This is a read-only view of the live list, so a later clear() empties what the caller
		// holds.
		return Collections.unmodifiableList(tasyVersaoUsers);
	}
	
	/**
	 * Verify if database is validate as production.
	 * 
	 * @return True if production.
	 */
	public boolean isProduction() {
		return getProductionOracleUser().getDatabaseType() == EnDatabaseType.PRODUCTION;
	}
	
	/**
	 * Record the database type to the data used by the application server.
	 * @param keyName Name to identify the oracle user
	 * @param databaseType (Production, Homologation, etc.)
	 * @throws Exception Any SQLException, NamingException ...
	 */
	public void setDatabaseType(String keyName, EnDatabaseType databaseType) throws Exception {
		OracleUser oracleUser = createMapUser().get(keyName);
		// Uses the first JNDI of the user. An unknown keyName gives a null user here.
		PreparedStatement prepareStatement = databaseUtil.getPrepareStatement(oracleUser.getJndis().get(0), EXEC_TASY_INSERIR_UUID);
		prepareStatement.setString(1, databaseType.getType());
		prepareStatement.setInt(2, oracleUser.getEstablhisment());
		
		try{
			prepareStatement.execute();
			
			// forces an update
			clear();
		}finally{
			databaseUtil.close(prepareStatement);
		}
	}
	
	/**
	 * Gets the oracle user production from tasy_versao database.
	 * @return Oracle user.
	 */
	public OracleUser getProductionOracleUserTasyVersao(){
		for (OracleUser oracleUser : getTasyVersaoList()) {
			if(EnDatabaseType.PRODUCTION == oracleUser.getDatabaseType()){
				return oracleUser;
			}
		}
		return null;
	}
	
	/**
	 * Gets the owner of the production base.
	 * @return Oracle user.
	 */
	public OracleUser getProductionOracleUser() {
		
		// The result is cached until clear(). The lookup order is: the production child of the
		// production tasy_versao user, then a TASY JNDI marked production, then any TASY JNDI.
		if(oracleUserProd == null){
			createMapUser();
			
			LOG.info("Tried to get production database based on tasy_versao.");
			oracleUserProd = getProductionFromTasyVersao();
			
			if(oracleUserProd == null){
				LOG.info(getLogDatabaseTasyUser("Not found! Tried again but looking every jndi named ", 
										" and marked with production."));
				oracleUserProd = getTasyUser(true);
			}
			
			if(oracleUserProd == null){
				LOG.info(getLogDatabaseTasyUser("Not found again! Tried the last time looking every jndi named ",
						" (probably the the configuration is using parameters: ignore production only)."));
				oracleUserProd = getTasyUser(false);
			}
			
			if(oracleUserProd == null){
				LOG.warning(getLogJndiListDatabase());
				// Placeholder typed HOMOLOGATION, so isProduction() returns false instead of
				// failing on null. Because it is cached, the search is not repeated until clear()
				// runs.
				oracleUserProd = new OracleUser("","", 0L, "", "", "", EnDatabaseType.HOMOLOGATION, 0);
			}
		}
		return oracleUserProd;
	}
	
	/**
	 * A validation controller for oracle database.
	 * 
	 * @param oracleInfo Objects with the database information.
	 * @return The new instance of validate.
	 */
	public OracleValidate getOracleValidate(OracleInfo oracleInfo){
		return new OracleValidate(oracleInfo);
	}
	
	/**
	 * Controll to fix some problems.
	 * 
	 * @param oracleUser Information about oracleUser.
	 * @param oracleValidate The validate controll.
	 * @param sysdbaUser The sysdba user name.
	 * @param sysdbaPass The sysdba password.
	 * @return A new fix instance.
	 */
	public OracleFix getFix(OracleUser oracleUser, OracleValidate oracleValidate, 
								String sysdbaUser, char[] sysdbaPass){
		return new OracleFix(oracleUser, oracleValidate, sysdbaUser, sysdbaPass);
	}
	
	/**
	 * Tells to controller create the database list again.
	 */
	synchronized void clear(){
		oracleUsers.clear();
        tasyVersaoUsers.clear();
        oracleUserProd = null;
	}
	
	private void innerClose(){
		clear();
	}
	
	private synchronized Map<String, OracleUser> createMapUser(){
		// Reloads only while the map is empty, so if no JNDI produced a user, every later call
		// runs the whole load again. Any exception is logged and swallowed, which can leave the
		// map and the tasy_versao list partly filled. The whole method holds the lock, so no
		// caller sees the map while another thread is still filling it.
		if(oracleUsers.isEmpty()){
			synchronized(this){
				if(oracleUsers.isEmpty()){
					try {
						loadOracleUsers();
						loadTasyVersao();
						loadTasy();
						// Must run after loadTasy, because each tasy_versao user decides its
						// production state from the children attached there.
						updateTasyVersaoProdution();
					} catch (Exception e) {
						Logger.getLogger(OracleController.class.getName()).log(Level.SEVERE, null, e);
					}
				}
			}
		}
		
		return oracleUsers;
	}
	
	private void loadOracleUsers() throws NamingException, SQLException{
		oracleUsers.clear();
		
		for (String jndi : databaseUtil.getJNDIs()) {
			// The same '@' to '/' rewrite is done in findJndiNotListed. Both sides must keep the
			// same form, or removeAll there will not match the names stored here.
			jndi = jndi.replace('@', '/');
			
			try {
				String[] nameAndUser = getNameAndUser(jndi);
				String sid = nameAndUser[0];
				String userName = nameAndUser[1];
				
				// A query with no row gives nulls, so that JNDI is skipped silently instead of
				// being stored under a null key.
				if(sid != null && userName != null){
					String id = OracleUserDAO.getId(sid, userName);
					// Several JNDIs can reach the same database and user. They share one
					// OracleUser keyed by the sid/user id, and every JNDI name is added to it.
					if(!oracleUsers.containsKey(id)){
						OracleUser oracleUser = new OracleUserDAO(jndi, sid, userName).getOracleUser();
						oracleUsers.put(id, oracleUser);
					}
					oracleUsers.get(id).add(jndi);
				}
            } catch (Exception e) {
            	LOG.warning(new StringBuilder("Can not read the jndi: ").append(jndi).append(".").toString());
            	LOG.log(Level.FINEST, e.getMessage(), e);
            }
		}
	}
	
	private String[] getNameAndUser(String jndi) throws Exception {
		PreparedStatement prepareStatement = databaseUtil.getPrepareStatement(jndi, SELECT_USER);
		String dbName = null;
		String dbUser = null;
		try{
			ResultSet resultSet = prepareStatement.executeQuery();
			// Only the first row is read. dual yields one row.
			if (resultSet.next()) {
				dbName = resultSet.getString("ORA_DATABASE_NAME");
				dbUser = resultSet.getString("USER");
			}
		}finally{
			databaseUtil.close(prepareStatement);
		}
		return new String[]{dbName, dbUser};
	}
	
	private void loadTasyVersao(){
		for (OracleUser oracleUser : oracleUsers.values()) {
			if(oracleUser.isVersao()){
				tasyVersaoUsers.add(oracleUser);
			}
		}
		// Sorted so that getProductionOracleUserTasyVersao returns the first production entry in
		// comparator order.
		Collections.sort(tasyVersaoUsers, oracleComparator);
	}
	
	private void loadTasy(){
		for (OracleUser tasy : oracleUsers.values()) {
			for (OracleUser tasyVersao : tasyVersaoUsers) {
				// Attaches each non-versao user to every tasy_versao user with the same object id.
				// A tasy user can therefore be a child of more than one versao user.
				if(!tasy.isVersao() && tasy.getObjectId() == tasyVersao.getObjectId()){
					tasyVersao.addChild(tasy);
				}
			}
		}
	}
	
	private void updateTasyVersaoProdution(){
		for (OracleUser tasyVersao : tasyVersaoUsers) {
			tasyVersao.updateProduction();
		}
	}
	
	private OracleUser getProductionFromTasyVersao() {
		OracleUser tasyVersao = getProductionOracleUserTasyVersao();
		if(tasyVersao != null){
			for (OracleUser tasy : tasyVersao.getOracleUsers()) {
				if(EnDatabaseType.PRODUCTION == tasy.getDatabaseType()){
					return tasy;
				}
			}
		}
		return null;
	}
	
	private OracleUser getTasyUser(boolean productionOnly) {
		for (OracleUser oracleUser : oracleUsers.values()) {
			// With productionOnly false, the type is ignored and the first TASY user found in
			// HashMap order is returned.
			if((productionOnly && EnDatabaseType.PRODUCTION == oracleUser.getDatabaseType()) || !productionOnly){
				String tasy = EnTasyTasyVersao.TASY.getBase();
				String philipsTasy = new StringBuilder(PHILIPS).append(EnTasyTasyVersao.TASY.getBase()).toString();
				// Matches the plain base name and the "philips/" prefixed form, since WebLogic
				// names the datasource with that prefix.
				if(oracleUser.getJndis().contains(tasy) || oracleUser.getJndis().contains(philipsTasy)) {
					return oracleUser;
				}
			}
		}
		return null;
	}
	
	private List<String> findJndiNotListed(List<OracleUser> users){
		List<String> jndis = new ArrayList<>();
		
		try {
			for (String jndi : DatabaseUtil.getInstance().getJNDIs()) {
				jndis.add(jndi.replace('@', '/'));
			}
			
			List<String> listed = new ArrayList<>();
			
			for (OracleUser oracleUser : users) {
				for (String jndi : oracleUser.getJndis()) {
					listed.add(jndi);
				}
			}
			
			// removeAll drops every occurrence, so duplicate configured names are removed
			// together.
			jndis.removeAll(listed);
			
		} catch (NamingException e) {
			LOG.warning("Please! Check the database configurations."); 
			LOG.log(Level.FINEST, e.getMessage(), e);
		}
		
		return jndis;
	}
	
	private void execute(Statement statement, String command) throws SQLException{
		ResultSet executeQuery = null;

		try{
			// The result set is closed at once. Only success or an exception matters here.
			executeQuery = statement.executeQuery(command);
		}finally{
			if(executeQuery != null){
				executeQuery.close();
			}
		}
	}
	
	private String getLogDatabaseTasyUser(String starMsg, String endMsg){
		StringBuilder builder = new StringBuilder(starMsg);
		if(ServerInfoFactory.getInstance().isWeblogic()){
			builder.append(PHILIPS);
		}
		builder.append(EnTasyTasyVersao.TASY.getBase());
		builder.append(endMsg);
		return builder.toString();
	}
	
	private String getLogJndiListDatabase(){
		StringBuilder builder = new StringBuilder("Can not find the database named ");
		if(ServerInfoFactory.getInstance().isWeblogic()){
			builder.append(PHILIPS);
		}
		builder.append(EnTasyTasyVersao.TASY.getBase());
		builder.append(". Please, look at the database configuration on application server, especially the JNDI.\n");
		
		for (OracleUser oracleUser : oracleUsers.values()) {
			builder.append("Database: ").append(oracleUser.getId()).append(", jndi(s):\n");
			for (String jndi : oracleUser.getJndis()) {
				builder.append("     ").append(jndi).append("\n");
			}
		}
		return builder.toString();
		
	}
}
