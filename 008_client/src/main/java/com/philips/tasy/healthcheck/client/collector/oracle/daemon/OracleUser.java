package com.philips.tasy.healthcheck.client.collector.oracle.daemon;

import com.philips.tasy.healthcheck.client.database.EnDatabaseType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Oracle user inside of database, this is the base of information to select all
 * users that has to do some control.
 */
public final class OracleUser {

	/** The sid of the database name. */
	private final String sid;

	/** The username for the database user. */
	private final String userName;

	/** The object id. */
	private final long objectId;

	/** The unique id for this user in the client machine. */
	private final String id;

	/** The uuid of the database. */
	private final String uuidDatabase;

	/** The uuid of the user. */
	private final String uuid;

	/** The CGC of the client. */
	private final String cgc;

	/** The database type of operation. */
	private EnDatabaseType databaseType;

	/** The establishment. */
	private final int establhisment;

	/** Is Tasy version database. */
	private final boolean isTasyVersao;

	/** The jndis. */
	private final List<String> jndis;

	/** The child Oracle users. */
	private final List<OracleUser> oracleUsers;

	/**
	 * Instantiates a new oracle user.
	 *
	 * @param sid the sid
	 * @param userName the username
	 * @param objectId the object id
	 * @param uuidDatabase the uuid database
	 * @param uuid the uuid
	 * @param cgc the CGC
	 * @param databaseType the database type
	 * @param establhisment the establishment id inside of database.
	 */
	OracleUser(String sid, String userName, long objectId,
			String uuidDatabase, String uuid, String cgc,
			EnDatabaseType databaseType, int establhisment) {
		this.sid = sid;
		this.userName = userName;
		this.objectId = objectId;
		this.uuidDatabase = uuidDatabase;
		this.uuid = uuid;
		this.cgc = cgc;
		this.databaseType = databaseType;
		this.establhisment = establhisment;

		// Identity comes from sid and userName alone, the same pair used by equals and hashCode.
		id = OracleUserDAO.getId(sid, userName);

		// Any user name containing "versao", in any case, is treated as a versao user.
		isTasyVersao = userName.toLowerCase().contains("versao");

		jndis = new ArrayList<String>();
		oracleUsers = new ArrayList<OracleUser>();
	}

	/**
	 * Add jndi to this user.
	 *
	 * @param jndi the jndi name
	 */
	void add(String jndi) {
		jndis.add(jndi);
		// Sorting on every insert keeps getJndis in alphabetical order; duplicates are kept.
		Collections.sort(jndis); // Sort the list of jndi
	}

	/**
	 * Add a subclass of this same Oracle user. (Child)
	 *
	 * @param oracleUser the oracle user
	 */
	void addChild(OracleUser oracleUser) {
		oracleUsers.add(oracleUser);
	}

	/**
	 * Update the production flag to point correctly for Oracle Users objects.
	 */
	void updateProduction() {
		// Only versao users get promoted: they become PRODUCTION if any child is PRODUCTION, and
		// are never demoted.
		if (isVersao()) {
			for (OracleUser oracleUser : oracleUsers) {
				if (EnDatabaseType.PRODUCTION == oracleUser.getDatabaseType()) {
					databaseType = EnDatabaseType.PRODUCTION;
					break;
				}
			}
		}
	}

	/**
	 * Get the name of database.
	 *
	 * @return the sid
	 */
	public String getSid() {
		return sid;
	}

	/**
	 * Get the user name.
	 *
	 * @return the user name
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * Get the object id of this user.
	 *
	 * @return the object id
	 */
	public long getObjectId() {
		return objectId;
	}

	/**
	 * Get the uuid of the database for this user.
	 *
	 * @return the uuid of database
	 */
	public String getUuidDatabase() {
		return uuidDatabase;
	}

	/**
	 * Get the uuid of user.
	 *
	 * @return the uuid of user
	 */
	public String getUuid() {
		return uuid;
	}

	/**
	 * Get the cgc.
	 *
	 * @return the CGC
	 */
	public String getCgc() {
		return cgc;
	}

	/**
	 * Get the database type of user.
	 *
	 * @return the database type
	 */
	public EnDatabaseType getDatabaseType() {
		return databaseType;
	}

	/**
	 * Gets the establhisment.
	 * 
	 * @return the establhisment id
	 */
	public int getEstablhisment() {
		return establhisment;
	}

	/**
	 * Get the database and user name pair id.
	 *
	 * @return the id for this user that is unique inside of this client machine
	 */
	public String getId() {
		return id;
	}

	/**
	 * Check if the user is representing a TASY VERSÃO.
	 *
	 * @return true, if evaluation is true
	 */
	public boolean isVersao() {
		return isTasyVersao;
	}

	/**
	 * Get the list of jndi that points to this same assigned user.
	 *
	 * @return the all jndis the points to this Oracle User
	 */
	public List<String> getJndis() {
		// Read-only view; it reflects later additions through add.
		return Collections.unmodifiableList(jndis);
	}

	/**
	 * Gets the list of all children attached to this Oracle User assigned that
	 * are share this same information.
	 *
	 * @return the OracleUser list for this same user
	 */
	public List<OracleUser> getOracleUsers() {
		// The children list is returned as is, so callers can change it.
		return oracleUsers;
	}

	/**
	 * Gets the flag to validate if is valid and will be sent to production environment.
	 * 
	 * @return true, if is valid for production
	 */
	public boolean isValidForProduction() {
		return isValid() // Must be valid
				&& EnDatabaseType.PRODUCTION == databaseType; // Must be
																// production
	}

	/**
	 * Checks if is valid.
	 * 
	 * @return the boolean
	 */
	public boolean isValid() {
		// Valid needs a non-empty uuid and a positive object id; 0 or a negative id is invalid.
		return uuid != null && !uuid.isEmpty() && objectId > 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Uses only sid and userName, matching equals, so users with different uuids or types
		// still count as the same entry.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((sid == null) ? 0 : sid.hashCode());
		result = prime * result
				+ ((userName == null) ? 0 : userName.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		OracleUser other = (OracleUser) obj;
		if (sid == null) {
			if (other.sid != null) {
				return false;
			}
		} else if (!sid.equals(other.sid)) {
			return false;
		}
		if (userName == null) {
			if (other.userName != null) {
				return false;
			}
		} else if (!userName.equals(other.userName)) {
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "DBUser [dbName=" + sid + ", dbUser=" + userName + "]";
	}
}
