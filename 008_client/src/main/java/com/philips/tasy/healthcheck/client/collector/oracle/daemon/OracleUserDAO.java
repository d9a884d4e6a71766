/*
 * Reads identifying data for one Oracle schema through the data source named by the JNDI string
 * and packs it into an OracleUser. getOracleUser drives the flow. It reads the object id of a
 * fixed object from all_objects. Only when the schema owns all three UUID objects does it read the
 * UUID row and parse the database type. If that type is production but the stored database code
 * differs from the function result, it rewrites ie_database, re-reads the row, and then looks up
 * an establishment id. Every query helper borrows a prepared statement from the shared
 * DatabaseUtil singleton and closes it in a finally block.
 */
package com.philips.tasy.healthcheck.client.collector.oracle.daemon;

import com.philips.tasy.healthcheck.client.database.DatabaseUtil;
import com.philips.tasy.healthcheck.client.database.EnDatabaseType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each instance is bound to one JNDI name, SID and user, and builds its SQL texts once in the
 * constructor for reuse on every call.
 */
final class OracleUserDAO {

    private final String jndi;
    private final String sid;
    private final String userName;
    private final DatabaseUtil databaseUtil;
    /**
     * All statements are fixed SQL with no bind parameters, so each prepared statement is run as
     * is.
     */
    private final String selectObjectIdAllObjects;
    private final String selectExistsObjects;
    private final String selectTasyUUID;
    private final String selectEstablishmentID;
    private final String updateDatabaseIE;
    /**
     * Positions in the array that getTasyUuid returns; INDEX_TASY_UUID is that array's length (5),
     * not a position.
     */
    private static final int INDEX_CD_TASY_DATABASE = 0;
    private static final int INDEX_CD_CLIENT_UUID = 1;
    private static final int INDEX_CD_CGC = 2;
    private static final int INDEX_IE_DATABASE = 3;
    private static final int INDEX_VALID = 4;
    private static final int INDEX_TASY_UUID = 5;
    private static final Logger LOG = Logger.getLogger(OracleUserDAO.class.getName());

    OracleUserDAO(final String jndi, final String sid, final String userName) {

        super();

        LOG.fine(new StringBuilder("Create new instance: ").append(getClass().getName()).append(".").toString());

        selectObjectIdAllObjects = "select t1.object_id "
                + "from all_objects t1 "
                + "where upper(t1.owner) = 'TASY_VERSAO' "
                + "and upper(t1.object_name) = 'TASY_SEG'";

        LOG.finer(new StringBuilder("Object id all objects: ").append(selectObjectIdAllObjects).toString());

        // The HAVING clause yields a single row with valid = 1 only when all three named objects
        // are found, and no row at all otherwise, which isExistsObjects reads as false.
        selectExistsObjects = "select 1 valid "
                + "from USER_OBJECTS "
                + "where (user_objects.object_name = 'TASY_UUID' and user_objects.object_type = 'TABLE') "
                + "or (user_objects.object_name = 'GENERATE_UUID' and user_objects.object_type = 'FUNCTION') "
                + "or (user_objects.object_name = 'TASY_DATABASE_UUID' and user_objects.object_type = 'FUNCTION') "
                + "having count(*) = 3";

        LOG.finer(new StringBuilder("Exists objects command: ").append(selectExistsObjects).toString());

        // The valid column is 'S' when the stored database code equals the function result,
        // ignoring case; only the first row flagged 'S' in ie_philips_api is ever read.
        selectTasyUUID = "select cd_tasy_database, cd_client_uuid, upper(cd_cgc) as cd_cgc, upper(ie_database) as ie_database, "
                + "(case when upper(tasy_database_uuid()) = upper(cd_tasy_database) then 'S' else 'N' end) as valid "
                + "from TASY_UUID "
                + "where upper(ie_philips_api) = 'S'";

        LOG.finer(new StringBuilder("TasyUuid command: ").append(selectTasyUUID).toString());

        // distinct over first_value ordered by cd_estabelecimento collapses the join to one row
        // holding the smallest establishment code that has a matching company row.
        selectEstablishmentID = "select distinct first_value(cd_estabelecimento) over (order by estabelecimento.cd_estabelecimento) as cd_estabelecimento "
                + "from ESTABELECIMENTO "
                + "inner join EMPRESA on empresa.cd_empresa=estabelecimento.cd_empresa";

        LOG.finer(new StringBuilder("Establshment id command: ").append(selectEstablishmentID).toString());

        // Matches the same rows as selectTasyUUID, so the re-read that follows this update sees
        // the new ie_database value.
        updateDatabaseIE = "update TASY_UUID "
                + "set ie_database = 'E' "
                + "where upper(ie_philips_api) = 'S'";

        LOG.finer(new StringBuilder("Update database command: ").append(updateDatabaseIE).toString());

        this.jndi = jndi;
        this.sid = sid;
        this.userName = userName;
        this.databaseUtil = DatabaseUtil.getInstance();

    }

    /**
     * Joins SID and user with a hyphen, then lower-cases the whole key, e.g. ("ORCL", "App") gives
     * "orcl-app".
     */
    static String getId(final String sid, final String userName) {
        return new StringBuilder(sid).append('-').append(userName).toString().toLowerCase();
    }

    /**
     * A schema without the UUID objects yields empty strings, HOMOLOGATION and establishment 0.
     * Failures in the object id query, the existence check, the UUID read or the update propagate
     * to the caller.
     */
    OracleUser getOracleUser() throws Exception {

        final long objectId = getObjectID(this.jndi);
        String uuidDatabase = "";
        String uuid = "";
        String cgc = "";
        EnDatabaseType databaseType = EnDatabaseType.HOMOLOGATION;
        int establhisment = 0;

        if (isExistsObjects(this.jndi)) {

            String[] tasyUuid = this.getTasyUuid(this.jndi);

            uuidDatabase = tasyUuid[INDEX_CD_TASY_DATABASE];
            uuid = tasyUuid[INDEX_CD_CLIENT_UUID];
            cgc = tasyUuid[INDEX_CD_CGC];

            try {
                // An unrecognised or empty code, such as the "" left when no row matched, falls
                // back to HOMOLOGATION instead of failing the whole lookup.
                databaseType = EnDatabaseType.getType(tasyUuid[INDEX_IE_DATABASE]);
            } catch (Exception e) {
                LOG.warning(new StringBuilder("Can not load database type from charactere: ").append(tasyUuid[INDEX_IE_DATABASE]).append(". Defined with: ").append(EnDatabaseType.HOMOLOGATION.toString()).toString());
                LOG.log(Level.FINEST, e.getMessage(), e);
                databaseType = EnDatabaseType.HOMOLOGATION;
            }

            // equalsIgnoreCase is called on the literal, so a null column value gives false
            // instead of throwing.
            final boolean valid = "S".equalsIgnoreCase(tasyUuid[INDEX_VALID]);

            // Only a production type with a mismatched code triggers the update. The row is read
            // again because the update changes ie_database, and the returned type must reflect the
            // stored value.
            if (EnDatabaseType.PRODUCTION == databaseType && !valid) {

                this.setDatabaseTypeToProblem(this.jndi);
                tasyUuid = this.getTasyUuid(this.jndi);

                uuidDatabase = tasyUuid[INDEX_CD_TASY_DATABASE];
                uuid = tasyUuid[INDEX_CD_CLIENT_UUID];
                cgc = tasyUuid[INDEX_CD_CGC];

                try {
                    databaseType = EnDatabaseType.getType(tasyUuid[INDEX_IE_DATABASE]);
                } catch (Exception e) {
                    LOG.warning(new StringBuilder("Can not load database type from charactere: ").append(tasyUuid[INDEX_IE_DATABASE]).append(". Defined with: ").append(EnDatabaseType.HOMOLOGATION.toString()).toString());
                    LOG.log(Level.FINEST, e.getMessage(), e);
                    databaseType = EnDatabaseType.HOMOLOGATION;
                }

            }

            // Unlike the other lookups, a failed establishment query is logged and replaced by 0,
            // so the user is still returned.
            try {
                establhisment = this.getEstablhisment(this.jndi);
            } catch (Exception e) {
                LOG.warning(new StringBuilder("Can not load establishment id from: ").append(this.jndi).toString());
                LOG.log(Level.FINEST, e.getMessage(), e);
                establhisment = 0;
            }
        }

        return new OracleUser(sid, userName, objectId, uuidDatabase, uuid, cgc, databaseType, establhisment);

    }

    /**
     * Returns 0 when the object is not found.
     */
    private long getObjectID(final String jndi)
            throws Exception {

        final PreparedStatement prepareStatement = this.databaseUtil.getPrepareStatement(jndi, this.selectObjectIdAllObjects);
        long objectId = 0;

        try {

            // Closing the statement in the finally block also closes this ResultSet under JDBC
            // rules.
            final ResultSet resultSet = prepareStatement.executeQuery();

            if (resultSet.next()) {
                objectId = resultSet.getLong("OBJECT_ID");
            }

        } finally {
            this.databaseUtil.close(prepareStatement);
        }

        return objectId;

    }

    private boolean isExistsObjects(final String jndi)
            throws Exception {

        final PreparedStatement prepareStatement = this.databaseUtil.getPrepareStatement(jndi, this.selectExistsObjects);
        boolean valid = false;

        try {

            final ResultSet resultSet = prepareStatement.executeQuery();
            if (resultSet.next()) {
                // JDBC getBoolean maps the numeric 1 to true.
                valid = resultSet.getBoolean("VALID");
            }

        } finally {
            this.databaseUtil.close(prepareStatement);
        }

        return valid;

    }

    private String[] getTasyUuid(final String jndi)
            throws Exception {

        final PreparedStatement prepareStatement = this.databaseUtil.getPrepareStatement(jndi, this.selectTasyUUID);
        // Pre-filling with "" makes a missing row produce empty strings, though a matched row may
        // still carry nulls from its columns.
        final String[] tasyUuid = new String[INDEX_TASY_UUID];
        Arrays.fill(tasyUuid, "");

        try {

            final ResultSet resultSet = prepareStatement.executeQuery();

            if (resultSet.next()) {
                tasyUuid[INDEX_CD_TASY_DATABASE] = resultSet.getString("cd_tasy_database");
                tasyUuid[INDEX_CD_CLIENT_UUID] = resultSet.getString("cd_client_uuid");
                tasyUuid[INDEX_CD_CGC] = resultSet.getString("cd_cgc");
                tasyUuid[INDEX_IE_DATABASE] = resultSet.getString("ie_database");
                tasyUuid[INDEX_VALID] = resultSet.getString("valid");
            }

        } finally {
            this.databaseUtil.close(prepareStatement);
        }

        return tasyUuid;

    }

    /**
     * Sets ie_database to 'E' on every row flagged 'S' in ie_philips_api; the affected row count
     * is ignored.
     */
    private void setDatabaseTypeToProblem(final String jndi)
            throws Exception {

        final PreparedStatement prepareStatement = this.databaseUtil.getPrepareStatement(jndi, this.updateDatabaseIE);

        try {
            prepareStatement.executeUpdate();
        } finally {
            this.databaseUtil.close(prepareStatement);
        }

    }

    /**
     * Returns 0 when no row comes back; getInt also gives 0 for an SQL NULL.
     */
    private int getEstablhisment(final String jndi)
            throws Exception {

        final PreparedStatement prepareStatement = this.databaseUtil.getPrepareStatement(jndi, this.selectEstablishmentID);
        int establishmentId = 0;

        try {

            final ResultSet resultSet = prepareStatement.executeQuery();
            if (resultSet.next()) {
                establishmentId = resultSet.getInt("cd_estabelecimento");
            }

        } finally {
            this.databaseUtil.close(prepareStatement);
        }

        return establishmentId;
    }

}
