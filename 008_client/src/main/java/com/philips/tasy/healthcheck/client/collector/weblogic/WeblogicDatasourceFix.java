/*
 * Builds one Python script for the WebLogic scripting tool. The script connects to the admin
 * server, opens an edit session and appends commands for each datasource and item in the map. It
 * then activates the changes and disconnects, and the whole text goes to WeblogicFix.runScript.
 * Each item produces its own cd into the datasource's tree, so items can come in any order. User,
 * password and datasource names pass through WeblogicFix.escapeScript before entering the script.
 */
package com.philips.tasy.healthcheck.client.collector.weblogic;

import com.philips.tasy.healthcheck.commons.localinfo.IServerInfo;
import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Sets the chosen datasource items to the values WeblogicDatasourceValidate expects, through one
 * WLST edit session run the same way as WeblogicFix runs its own: a script in a new temp file that
 * only its owner can read, run with wlst.sh and deleted afterwards because it holds the credentials.
 */
final class WeblogicDatasourceFix {

	private final IServerInfo serverInfo = ServerInfoFactory.getInstance();

	private final String user;
	private final String pass;
	private final String wlst;

	private static final String NEW_LINE = "\n";
	private static final String JDBC_SYSTEM_RESOURCES = "cd('/JDBCSystemResources/";
	private static final String JDBC_RESOURCE = "/JDBCResource/";

	private static final Logger LOG = Logger.getLogger(WeblogicDatasourceFix.class.getName());

	WeblogicDatasourceFix(String user, String pass) {
		this.user = user;
		this.pass = pass;
		// The tool path is derived from the WebLogic home by going two levels up and into
		// oracle_common/common/bin.
		this.wlst = new StringBuilder(serverInfo.getWeblogicHome()).append("/../../oracle_common/common/bin/wlst.sh").toString();
	}

	/**
	 * The map holds, for each datasource name, the items to fix. Runs only on Linux, like the other
	 * WLST edits.
	 */
	void fix(Map<String, List<EnWeblogicItem>> datasources) throws IOException {
		// On other systems the method only logs and returns, so no script is built or run.
		if (!serverInfo.isLinux()) {
			LOG.warning("The datasources can only be fixed on Linux.");
			return;
		}

		final StringBuilder builder = new StringBuilder();
		// Credentials go through WeblogicFix.escapeScript before entering the quoted arguments,
		// and the t3 URL is built from the admin host and port of the server info.
		builder.append("connect('").append(WeblogicFix.escapeScript(user)).append("','").append(WeblogicFix.escapeScript(pass)).append("','t3://").append(serverInfo.getAdminHost()).append(":").append(serverInfo.getAdminPort()).append("')").append(NEW_LINE);
		builder.append("edit()").append(NEW_LINE);
		// All item commands go between startEdit here and the activate after the loop, so they are
		// applied together in one activation.
		builder.append("startEdit()").append(NEW_LINE);

		for (Map.Entry<String, List<EnWeblogicItem>> entry : datasources.entrySet()) {
			// The escaped name builds the script paths, while the raw key is passed along for the
			// "_VERSAO" test.
			final String name = WeblogicFix.escapeScript(entry.getKey());
			for (EnWeblogicItem item : entry.getValue()) {
				fixItem(builder, entry.getKey(), name, item);
			}
		}

		builder.append("activate()").append(NEW_LINE);
		builder.append("disconnect()").append(NEW_LINE);
		builder.append("exit()").append(NEW_LINE);

		// An empty map still produces and runs a script that only connects, opens an edit and
		// activates nothing.
		WeblogicFix.runScript(wlst, "tasy-healthcheck_weblogic-datasource", builder.toString());
	}

	/**
	 * Pool items are set by their attribute name on JDBCConnectionPoolParams; the read timeout is a
	 * driver property, created when missing; JNDI names are added when missing, extra names stay.
	 */
	private void fixItem(final StringBuilder builder, final String datasource, final String name, final EnWeblogicItem item) {
		// For a datasource named ds1 this is "cd('/JDBCSystemResources/ds1/JDBCResource/ds1". It
		// is left unclosed so each case appends the rest of its path and "')".
		final String resource = new StringBuilder(JDBC_SYSTEM_RESOURCES).append(name).append(JDBC_RESOURCE).append(name).toString();

		switch (item) {
		case DS_INITIAL_CAPACITY:
			setPoolItem(builder, resource, name, item, String.valueOf(WeblogicDatasourceValidate.INITIAL_CAPACITY));
			break;
		case DS_MAXIMUM_CAPACITY:
			setPoolItem(builder, resource, name, item, String.valueOf(WeblogicDatasourceValidate.MAX_CAPACITY));
			break;
		case DS_MINIMUM_CAPACITY:
			setPoolItem(builder, resource, name, item, String.valueOf(WeblogicDatasourceValidate.MIN_CAPACITY));
			break;
		case DS_STATEMENT_CACHE_TYPE:
			// The cache type is a text value, so it is wrapped in quotes; the numeric values go in
			// bare.
			setPoolItem(builder, resource, name, item, new StringBuilder("'").append(WeblogicDatasourceValidate.STATEMENT_CACHE_TYPE).append("'").toString());
			break;
		case DS_STATEMENT_CACHE_SIZE:
			setPoolItem(builder, resource, name, item, String.valueOf(WeblogicDatasourceValidate.STATEMENT_CACHE_SIZE));
			break;
		case DS_INATIVE_CONNECTION_TIMEOUT:
			setPoolItem(builder, resource, name, item, String.valueOf(WeblogicDatasourceValidate.INATIVE_CONNECTION_TIMEOUT_SECONDS));
			break;
		case DS_MAXIMUM_WAITING_CONNECTION:
			setPoolItem(builder, resource, name, item, String.valueOf(WeblogicDatasourceValidate.HIGHEST_NUM_WAITERS));
			break;
		case DS_CONNECTION_RESERVE_TIMEOUT:
			setPoolItem(builder, resource, name, item, String.valueOf(WeblogicDatasourceValidate.CONNECTION_RESERVE_TIMEOUT_SECONDS));
			break;
		case DS_STATEMENT_TIMEOUT:
			setPoolItem(builder, resource, name, item, String.valueOf(WeblogicDatasourceValidate.STATEMENT_TIMEOUT));
			break;
		case DS_ORACLE_JDBC_READTIMEOUT:
			// Moves into the driver properties of the datasource, whose bean path repeats the name
			// at each level.
			builder.append(resource).append("/JDBCDriverParams/").append(name).append("/Properties/").append(name).append("')").append(NEW_LINE);
			builder.append("p = cmo.lookupProperty('").append(item.getItem()).append("')").append(NEW_LINE);
			// cmo is the bean at the current path. A missing property is created, so the value can
			// be set either way.
			builder.append("if p is None: p = cmo.createProperty('").append(item.getItem()).append("')").append(NEW_LINE);
			builder.append("p.setValue('").append(WeblogicDatasourceValidate.ORACLE_JDBC_READ_TIMEOUT).append("')").append(NEW_LINE);
			break;
		case DS_JNDI:
			builder.append(resource).append("/JDBCDataSourceParams/").append(name).append("')").append(NEW_LINE);
			// Same rule as WeblogicDatasourceValidate.isJndis: a "_VERSAO" user needs only its own name.
			if (datasource.contains("_VERSAO")) {
				addJndi(builder, WeblogicDatasourceValidate.JNDI_TASY_VERSAO);
			} else {
				addJndi(builder, WeblogicDatasourceValidate.JNDI_TASY);
				addJndi(builder, WeblogicDatasourceValidate.JNDI_WTASY);
			}
			break;
		default:
			// Other items are logged and skipped, and the rest of the script is still built and
			// run.
			LOG.warning(new StringBuilder("Not a datasource item: ").append(item.getItem()).toString());
			break;
		}
	}

	private void setPoolItem(final StringBuilder builder, final String resource, final String name, final EnWeblogicItem item, final String value) {
		builder.append(resource).append("/JDBCConnectionPoolParams/").append(name).append("')").append(NEW_LINE);
		// Example: DS_MAXIMUM_CAPACITY writes set('MaxCapacity', v), with v the validator's
		// MAX_CAPACITY value.
		builder.append("set('").append(item.getItem()).append("', ").append(value).append(")").append(NEW_LINE);
	}

	private void addJndi(final StringBuilder builder, final String jndi) {
		// The membership test makes a second run add nothing, and names already present but not
		// listed here stay.
		builder.append("if '").append(jndi).append("' not in list(cmo.getJNDINames()): cmo.addJNDIName('").append(jndi).append("')").append(NEW_LINE);
	}
}
