/*
 * Builds an HTML health-check page for every Oracle user that OracleController reports, and lets
 * the operator apply selected fixes with sysdba credentials. A GET renders, for each user, a
 * status block and a table of actual versus expected settings, grants and lock counts, with a
 * checkbox on each failing fixable row; the checkbox name is the user id, '@', and the item name.
 * A POST copies the credentials into request attributes. When the fix button was pressed, it maps
 * the checked names back to OracleFix calls for each user, then renders the page again. Results
 * survive between requests in two static fields, a restart flag and an accumulated message, which
 * are shown at the top of the page.
 */
package com.philips.tasy.healthcheck.client.services;

import com.philips.tasy.healthcheck.client.collector.oracle.daemon.EnOracleItem;
import com.philips.tasy.healthcheck.client.collector.oracle.daemon.EnUserSystemPrivilege;
import com.philips.tasy.healthcheck.client.collector.oracle.daemon.EnUserSystemPrivilegeTasyVersao;
import com.philips.tasy.healthcheck.client.collector.oracle.daemon.EnUserTablePrivilege;
import com.philips.tasy.healthcheck.client.collector.oracle.daemon.EnUserTablePrivilegeTasyVersao;
import com.philips.tasy.healthcheck.client.collector.oracle.daemon.JndiWithError;
import com.philips.tasy.healthcheck.client.collector.oracle.daemon.OracleController;
import com.philips.tasy.healthcheck.client.collector.oracle.daemon.OracleFix;
import com.philips.tasy.healthcheck.client.collector.oracle.daemon.OracleInfo;
import com.philips.tasy.healthcheck.client.collector.oracle.daemon.OracleUser;
import com.philips.tasy.healthcheck.client.collector.oracle.daemon.OracleValidate;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class HtmlOracleMonitor extends HtmlUtil {

	private static final long serialVersionUID = -4315192838140731254L;

	/** The data source whose lines are being rendered, kept per request thread. */
	private static final ThreadLocal<String> dsName = new ThreadLocal<String>();

	/**
	 * The URL used to call the class
	 */
	static final String URL = "oracle";

	/**
	 * The title of the page
	 */
	static final String TITLE = "Philips - Oracle database health check";

	/**
	 * Static, so once a fix sets it, every later render on any request shows the restart notice;
	 * nothing in this class sets it back to false.
	 */
	private static boolean isNeedRestart = false;

	/**
	 * Fix messages joined by newlines in setMessage and shown with each newline turned into a
	 * paragraph tag; static and never cleared by this class, so messages from earlier posts stay
	 * on the page.
	 */
	private static String internalMessage = null;

	/**
	 * Used both as the request parameter name and as the attribute name for the sysdba user field;
	 * loadDefault falls back to DEFAULT_USER when the attribute is missing.
	 */
	private static final String EDT_USER = "edt_user";
	private static final String DEFAULT_USER = "sys";
	private static final String EDT_PASS = "edt_pass";

	private static final String ITEM = "Item";
	private static final String ACTUAL = "Actual";
	private static final String EXPECTED = "Expected";
	private static final String FIX = "Fix";

	private static final String TABLE_TITLE = "Table";
	private static final String GRANT_REQUIRED = "Grant required";
	private static final String WAS_IT_FOUND = "Was it found?";

	private static final String LOCKS = "Locks";
	private static final String FOUND = "Found";

	private static final String K = " k";
	private static final String MB = " mb";

	private static final String NEW_LINE = "\n";

	private static final String STS_OKAY = "Okay!";

	private static final String STS_NOT_OKAY = "Not Okay!";

	/**
	 * getBody swaps OLD_CHAR for NEW_CHAR in a user id only for the displayed title; NEW_CHAR is
	 * also the separator in checkbox names, so an id db1 and an item name X give the name db1@X.
	 */
	private static final char OLD_CHAR = '-';
	private static final char NEW_CHAR = '@';

	private static final String OKAY = "okay";

	private static final String NOT_OKAY = "notOkay";

	private static final String JNDI = "Jndi";
	private static final String ERROR = "Error";
	private static final String CHECK = "Check";

	private static final String ORACLE_USER = "Sysdba user";
	private static final String ORACLE_PASS = "Sysdba pass";
	private static final String BTN_FIX = "btn_fix";

	/**
	 * Value that a checked checkbox is expected to send; any other value, or none, counts as not
	 * chosen when the post is read.
	 */
	private static final String ON = "on";

	private static final String RUNNING_UNDER = "Running under: ";
	private static final String DATABASE_VERSION = "Database version: ";
	private static final String DATABASE_UUID = "Database uuid: ";
	private static final String TASY_VERSION = "Tasy version: ";
	private static final String SUCCESS_MSG = "Success! All changes have been activated.</br>The Oracle and your application server must be restarted for the changes to take effect.";
	private static final String SESSIONS_ACTIVE = "Sessions active: ";
	private static final String SESSIONS_INACTIVE = "Sessions inactive: ";
	private static final String SESSIONS_SNIPED = "Sessions sniped: ";

	private static final String BR = "<br>";
	private static final String HR = "<hr>";

	private static final String DIV_END = "</div>";

	private static final String P = "<p>";

	private static final String TABLE = "<table>";
	private static final String TABLE_END = "</table>";

	private static final String TD = "<td>";
	private static final String TD_END = "</td>";
	private static final String TR = "<tr>";
	private static final String TR_END = "</tr>";

	private static final String CHECKED = "\" checked/>";

	private static final String NAME = "\" name=\"";

	private static final String EMSP = "&emsp;";

	private static final String TD_CLASS_COL1 = "<td class=\"col1\">";

	private static final String TD_CLASS_COL2 = "<td class=\"col2\">";

	private final static Logger LOG = Logger.getLogger(HtmlOracleMonitor.class.getName());

	@Override
	String getTitle() {
		return TITLE;
	}

	@Override
	void loadDefault() {

		HttpServletRequest req = getReq();

		if (req.getAttribute(EDT_USER) == null) {
			req.setAttribute(EDT_USER, DEFAULT_USER);
		}

		if (req.getAttribute(EDT_PASS) == null) {
			req.setAttribute(EDT_PASS, "");
		}

	}

	@Override
	String getBody() {

		// The whole form goes into one StringBuilder; if any step throws, the partial markup is
		// dropped and only the result of throwException is returned, so one failing database call
		// replaces the whole page.
		HttpServletRequest req = getReq();

		StringBuilder builder = new StringBuilder();

		try {

			builder.append("<form id=\"formOracle\" action=\"\" method=\"post\">");

			// The success notice depends on the static flag, so it appears on every render after
			// any successful fix, not just on the post that caused it.
			if (isNeedRestart) {
				builder.append(BR);
				builder.append("<div class=\"okay\">").append(SUCCESS_MSG).append(DIV_END);
				builder.append(BR);
			}

			if (internalMessage != null) {
				builder.append("<div class=\"normal itemCenter warning\">");
				// Multi-line messages from setMessage become paragraphs, e.g. "A\nB" renders as
				// "A<p>B".
				builder.append(internalMessage.replaceAll(NEW_LINE, P));
				builder.append(DIV_END);
				builder.append(BR);
			}

			// drawLine starts false so the horizontal rule goes between user blocks and never
			// before the first one.
			boolean drawLine = false;

			OracleController oracleController = OracleController.getInstance();

			List<OracleUser> user = oracleController.getOracleUsers();

			for (OracleUser oracleUser : user) {

				if (drawLine) {
					builder.append(HR);
				}

				drawLine = true;

				// The displayed id has '-' swapped for '@' only here; checkbox names use the raw
				// id through dsName.
				builder.append("<div class=\"normal title\">").append(oracleUser.getDatabaseType()).append(BR).append(oracleUser.getId().replace(OLD_CHAR, NEW_CHAR)).append(DIV_END);
				builder.append("<div class=\"normal itemCenter\">").append("JNDIs:").append(DIV_END);

				builder.append("<div class=\"normal itemCenter item\">");

				for (String jndi : oracleUser.getJndis()) {
					builder.append(jndi).append(BR);
				}
				
				builder.append(DIV_END);
							

				OracleInfo oracleInfo = oracleController.getOracleInfo(oracleUser.getId());

				// The validation is derived from the info just fetched; loadOracleInfo fetches the
				// same pair again through the same calls when fixing, instead of reusing these
				// objects.
				OracleValidate oracleValidate = oracleController.getOracleValidate(oracleInfo);

				if (oracleInfo.isOkay()) {
					builder.append("<div class=\"normal okay title\">").append(STS_OKAY).append(DIV_END);
				} else {
					builder.append(getError(oracleInfo));
				}
				
				// dsName must be set before the table is built because getLine reads it to prefix
				// checkbox names; it is cleared right after, so the JNDI table below, rendered on
				// the same thread, gets unprefixed names.
				setDsName(oracleUser.getId());

				// Users flagged as versao get only the grant tables for that kind; other users
				// also get parameter rows and lock counts.
				if (oracleInfo.isVersao()) {
					builder.append(bodyVersaoUser(oracleInfo));
				} else {
					builder.append(bodyMainUser(oracleUser, oracleInfo, oracleValidate));
				}
				
				setDsName(null);

				builder.append("<div class=\"normal itemCenter\">");
				builder.append(RUNNING_UNDER).append(oracleInfo.getOs()).append(BR);
				builder.append(DATABASE_VERSION).append(oracleInfo.getVersion()).append(BR);

				// UUID, Tasy version and session counts are printed only for non-versao users.
				if (!oracleInfo.isVersao()) {
					builder.append(DATABASE_UUID).append(oracleInfo.getUuId()).append(BR);
					builder.append(TASY_VERSION).append(oracleInfo.getTasyVersion()).append(BR);
					builder.append(SESSIONS_ACTIVE).append(oracleInfo.getSessionsActive()).append(EMSP).append(EMSP).append(EMSP);
					builder.append(SESSIONS_INACTIVE).append(oracleInfo.getSessionsInactive()).append(EMSP).append(EMSP).append(EMSP);
					builder.append(SESSIONS_SNIPED).append(oracleInfo.getSessionsSniped());
				}

				builder.append(DIV_END);

			}

			// getJndiWithProblems adds nothing when no JNDI reports an error.
			builder.append(getJndiWithProblems());

			builder.append(BR);

			builder.append(TABLE);

			// USER
			builder.append(TR);
			builder.append(TD_CLASS_COL1).append(ORACLE_USER).append(TD_END);
			// The user value is echoed back through escapeHtml, so quotes or angle brackets in it
			// stay inside the value attribute.
			builder.append(TD_CLASS_COL2).append("<input type=\"text\" id=\"").append(EDT_USER).append(NAME).append(EDT_USER).append("\" value=\"").append(escapeHtml(req.getAttribute(EDT_USER)))
					.append("\"/>");

			// PASS
			builder.append(TR);
			builder.append(TD_CLASS_COL1).append(ORACLE_PASS).append(TD_END);
			// The password box is always rendered empty, so the password has to be typed again for
			// every post.
			builder.append(TD_CLASS_COL2).append("<input type=\"password\" id=\"").append(EDT_PASS).append(NAME).append(EDT_PASS).append("\" value=\"\"/>");

			// BUTTON
			builder.append(TR);
			builder.append(TD_CLASS_COL1).append("").append(TD_END);
			// doPost checks only that the btn_fix name is present in the post, not its value,
			// before running fixes.
			builder.append(TD_CLASS_COL2).append("<input type=\"submit\" id=\"").append(BTN_FIX).append(NAME).append(BTN_FIX).append("\" value=\"Fix items\" />");

			builder.append(TABLE_END);

			builder.append("</form>");

		} catch (Exception e) {
			builder = new StringBuilder();
			builder.append(throwException(e));
		}

		return builder.toString();
	}

	/**
	 * Escapes a value for use inside an HTML attribute; null is rendered as "null".
	 */
	private static String escapeHtml(Object value) {
		// A null attribute turns into the text null here; no other value is special-cased.
		String text = String.valueOf(value);
		StringBuilder escaped = new StringBuilder(text.length());
		// Each character is copied or replaced by its entity, e.g. O'Neil<1> becomes
		// O&#39;Neil&lt;1&gt;.
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				escaped.append("&amp;");
				break;
			case '<':
				escaped.append("&lt;");
				break;
			case '>':
				escaped.append("&gt;");
				break;
			case '"':
				escaped.append("&quot;");
				break;
			case '\'':
				escaped.append("&#39;");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	@Override
	String getCss() {

		// Width rules for the centered blocks, tables and the submit button, concatenated without
		// newlines; the tabs only space the text.
		StringBuilder builder = new StringBuilder();

		builder.append(".itemCenter {");
		builder.append("\twidth: 50%;");
		builder.append("}");

		builder.append("table {");
		builder.append("\twidth: 50%;");
		builder.append("}");

		builder.append("input[type=\"submit\"] {");
		builder.append("\tfont-size: 18pt;");
		builder.append("\twidth: 25%;");
		builder.append("}");

		return builder.toString();
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		// saveInfo runs first so the credentials are available as attributes both to
		// loadOracleInfo and to the rendering that follows.
		saveInfo(req);

		// Fixes run only when the fix button's name is in the post; a post without it just
		// re-renders with the submitted credentials.
		if (req.getParameter(BTN_FIX) != null) {

			List<OracleUser> user = OracleController.getInstance().getOracleUsers();

			for (OracleUser oracleUser : user) {
				loadOracleInfo(req, oracleUser);
			}
		}

		try {
			// Rendering failures here are logged at warning level, with the stack trace only at
			// FINEST, and are not rethrown.
			this.doGet(req, resp);
		} catch (Exception e) {
			LOG.warning("Something gone wrong in the doGet processes.");
			LOG.log(Level.FINEST, e.getMessage(), e);
		}
	}

	private void loadOracleInfo(HttpServletRequest req, OracleUser oracleUser) {

		OracleController oracleController = OracleController.getInstance();

		OracleInfo oracleInfo = oracleController.getOracleInfo(oracleUser.getId());

		OracleValidate oracleValidate = oracleController.getOracleValidate(oracleInfo);

		// The fix is prepared from the validation result and the sysdba credentials held in
		// request attributes; the password attribute has to be non-null here because it is
		// converted to a char array.
		OracleFix oracleFix = oracleController.getFix(oracleUser, oracleValidate, (String) req.getAttribute(EDT_USER), ((String) req.getAttribute(EDT_PASS)).toCharArray());

		// Each check builds the name id@item, mirroring the checkbox names that getLine produced
		// while dsName held this id.
		setOracleItemsToFix(req, oracleUser, oracleFix);

		// Table and system privileges are matched the same way, using the table name or the
		// privilege text as the item part, which is the field getLine received for those rows.
		for (EnUserTablePrivilege privilege : EnUserTablePrivilege.values()) {
			if (ON.equals(req.getParameter(new StringBuilder(oracleUser.getId()).append(NEW_CHAR).append(privilege.getTableName()).toString()))) {
				oracleFix.addUserTablePrivilege(privilege);
			}
		}

		for (EnUserSystemPrivilege privilege : EnUserSystemPrivilege.values()) {
			if (ON.equals(req.getParameter(new StringBuilder(oracleUser.getId()).append(NEW_CHAR).append(privilege.getPrivilege()).toString()))) {
				oracleFix.addUserSystemPrivilege(privilege);
			}
		}

		// A user with no item chosen has nothing to fix, and does not make a failed post a success.
		boolean chosen = false;
		// chosen ends true if any parameter that starts with this user's id and '@' has the value
		// on, covering parameter items and both privilege kinds in one pass; e.g. db1@X=on sets it
		// for db1, while only db2@X=on leaves db1 unchosen.
		for (Object name : req.getParameterMap().keySet()) {
			chosen = chosen || (name.toString().startsWith(oracleUser.getId() + NEW_CHAR) && ON.equals(req.getParameter(name.toString())));
		}

		// execute sits on the left of &&, so it is called for every user even when nothing was
		// chosen; only a true result together with at least one choice raises the restart flag.
		if (oracleFix.execute() && chosen) {
			setToRestart();
		}

		// The fix message is appended whether execute succeeded or not; an empty message adds
		// nothing.
		setMessage(oracleFix.getMessage());
	}

	private void setOracleItemsToFix(HttpServletRequest req, OracleUser oracleUser, OracleFix oracleFix) {
				
		// One check per EnOracleItem parameter row, each calling the matching OracleFix setter
		// when its checkbox came back on; this list has to stay in line with the fixable rows that
		// bodyMainUser renders.
		if (ON.equals(req.getParameter(new StringBuilder(oracleUser.getId()).append(NEW_CHAR).append(EnOracleItem.CURSOR_SHARING.getItem()).toString())))
			oracleFix.setCursorSharing();

		if (ON.equals(req.getParameter(new StringBuilder(oracleUser.getId()).append(NEW_CHAR).append(EnOracleItem.DB_BLOCK_SIZE.getItem()).toString())))
			oracleFix.setDbBlockSize();

		if (ON.equals(req.getParameter(new StringBuilder(oracleUser.getId()).append(NEW_CHAR).append(EnOracleItem.JAVA_POOL_SIZE.getItem()).toString())))
			oracleFix.setJavaPoolSize();

		if (ON.equals(req.getParameter(new StringBuilder(oracleUser.getId()).append(NEW_CHAR).append(EnOracleItem.JOB_QUEUE_PROCESSES.getItem()).toString())))
			oracleFix.setJobQueueProcesses();

		if (ON.equals(req.getParameter(new StringBuilder(oracleUser.getId()).append(NEW_CHAR).append(EnOracleItem.NLS_CHARACTERSET.getItem()).toString())))
			oracleFix.setNlsCharacterset();

		if (ON.equals(req.getParameter(new StringBuilder(oracleUser.getId()).append(NEW_CHAR).append(EnOracleItem.NLS_NCHAR_CHARACTERSET.getItem()).toString())))
			oracleFix.setNlsNcharCharacterset();

		if (ON.equals(req.getParameter(new StringBuilder(oracleUser.getId()).append(NEW_CHAR).append(EnOracleItem.NLS_SESSION_DATE_LANGUAGE.getItem()).toString())))
			oracleFix.setNlsSessionDateLanguage();

		if (ON.equals(req.getParameter(new StringBuilder(oracleUser.getId()).append(NEW_CHAR).append(EnOracleItem.NLS_SESSION_LANGUAGE.getItem()).toString())))
			oracleFix.setNlsSessionLanguage();

		if (ON.equals(req.getParameter(new StringBuilder(oracleUser.getId()).append(NEW_CHAR).append(EnOracleItem.OPEN_CURSORS.getItem()).toString())))
			oracleFix.setOpenCursors();

		if (ON.equals(req.getParameter(new StringBuilder(oracleUser.getId()).append(NEW_CHAR).append(EnOracleItem.OPTIMIZER_INDEX_CACHING.getItem()).toString())))
			oracleFix.setOptimizerIndexCaching();

		if (ON.equals(req.getParameter(new StringBuilder(oracleUser.getId()).append(NEW_CHAR).append(EnOracleItem.OPTIMIZER_INDEX_COST_ADJ.getItem()).toString())))
			oracleFix.setOptimizerIndexCostAdj();

		if (ON.equals(req.getParameter(new StringBuilder(oracleUser.getId()).append(NEW_CHAR).append(EnOracleItem.OPTIMIZER_MODE.getItem()).toString())))
			oracleFix.setOptimizerMode();

		if (ON.equals(req.getParameter(new StringBuilder(oracleUser.getId()).append(NEW_CHAR).append(EnOracleItem.PROCESSES.getItem()).toString())))
			oracleFix.setProcesses();

		if (ON.equals(req.getParameter(new StringBuilder(oracleUser.getId()).append(NEW_CHAR).append(EnOracleItem.SESSIONS.getItem()).toString())))
			oracleFix.setSessions();

		if (ON.equals(req.getParameter(new StringBuilder(oracleUser.getId()).append(NEW_CHAR).append(EnOracleItem.RECYCLEBIN.getItem()).toString())))
			oracleFix.setRecyclebin();

		if (ON.equals(req.getParameter(new StringBuilder(oracleUser.getId()).append(NEW_CHAR).append(EnOracleItem.FILE_SYSTEM_IO.getItem()).toString())))
			oracleFix.setFileSystemIO();

		if (ON.equals(req.getParameter(new StringBuilder(oracleUser.getId()).append(NEW_CHAR).append(EnOracleItem.USE_LARGE_PAGES.getItem()).toString())))
			oracleFix.setUseLargePages();
		
		if (ON.equals(req.getParameter(new StringBuilder(oracleUser.getId()).append(NEW_CHAR).append(EnOracleItem.SEC_CASE_SENSITIVE_LOGON.getItem()).toString())))
			oracleFix.setSecCaseSensitiveLogon();

	}

	private static void setDsName(String name) {
		dsName.set(name);
	}
	
	private void saveInfo(HttpServletRequest req) {
		// Parameters overwrite the attributes, so a post without a user field stores null, which
		// loadDefault treats as missing.
		req.setAttribute(EDT_USER, req.getParameter(EDT_USER));
		req.setAttribute(EDT_PASS, req.getParameter(EDT_PASS));
	}

	private static void setToRestart() {
		isNeedRestart = true;
	}

	private static void setMessage(String message) {

		// Empty messages are ignored; otherwise the new text goes after a newline, e.g. existing
		// "A" plus "B" gives "A\nB", and a first message is stored alone.
		if (!message.isEmpty()) {

			StringBuilder builder = new StringBuilder();
			
			if (internalMessage != null) {
				builder.append(internalMessage).append(NEW_LINE);
			}
			
			internalMessage = null;
			internalMessage = builder.append(message).toString();
			
		}

	}

	private Object bodyMainUser(OracleUser oracleUser, OracleInfo oracleInfo, OracleValidate oracleValidate) {

		// Each row passes the item name, the actual value, the expected value and the validation
		// result; fixCol true puts a checkbox only in failing rows.
		StringBuilder builder = new StringBuilder();

		builder.append(TABLE);

		builder.append(getTitle(ITEM, ACTUAL, EXPECTED, FIX));

		builder.append(getLine(EnOracleItem.CURSOR_SHARING.getItem(), oracleInfo.getCursorSharing(), oracleValidate.getCursorSharing(), oracleValidate.isCursorSharing(), true));

		int kilo = 1024;

		// Sizes are divided by 1024 once for kilobytes and twice for megabytes before the suffix
		// is added, e.g. a block size of 8192 is shown as 8192 / 1024 = 8 kilobytes.
		builder.append(getLine(EnOracleItem.DB_BLOCK_SIZE.getItem(), (oracleInfo.getDbBlockSize() / kilo) + K, oracleValidate.getDbBlockSize(), oracleValidate.isDbBlockSize(), true));

		builder.append(getLine(EnOracleItem.JAVA_POOL_SIZE.getItem(), (oracleInfo.getJavaPoolSize() / kilo / kilo) + MB, oracleValidate.getJavaPoolSize(), oracleValidate.isJavaPoolSize(), true));

		builder.append(
				getLine(EnOracleItem.JOB_QUEUE_PROCESSES.getItem(), String.valueOf(oracleInfo.getJobQueueProcesses()), oracleValidate.getJobQueueProcesses(), oracleValidate.isJobQueueProcesses(), true));

		builder.append(
				getLine(EnOracleItem.NLS_CHARACTERSET.getItem(), oracleInfo.getNlsCharacterset(), oracleValidate.getNlsCharacterset(), oracleValidate.isNlsCharacterset(), true));

		builder.append(getLine(EnOracleItem.NLS_NCHAR_CHARACTERSET.getItem(), oracleInfo.getNlsNcharCharacterset(), oracleValidate.getNlsNcharCharacterset(),
				oracleValidate.isNlsNcharCharacterset(), true));

		builder.append(getLine(EnOracleItem.NLS_SESSION_DATE_LANGUAGE.getItem(), oracleInfo.getNlsSessionDateLanguage(), oracleValidate.getNlsSessionDateLanguage(),
				oracleValidate.isNlsSessionDateLanguage(), true));

		builder.append(getLine(EnOracleItem.NLS_SESSION_LANGUAGE.getItem(), oracleInfo.getNlsSessionLanguage(), oracleValidate.getNlsSessionLanguage(),
				oracleValidate.isNlsSessionLanguage(), true));

		builder.append(getLine(EnOracleItem.OPEN_CURSORS.getItem(), String.valueOf(oracleInfo.getOpenCursors()), oracleValidate.getOpenCursors(), oracleValidate.isOpenCursors(), true));

		builder.append(getLine(EnOracleItem.OPTIMIZER_INDEX_CACHING.getItem(), String.valueOf(oracleInfo.getOptimizerIndexCaching()), oracleValidate.getOptimizerIndexCaching(),
				oracleValidate.isOptimizerIndexCaching(), true));

		builder.append(getLine(EnOracleItem.OPTIMIZER_INDEX_COST_ADJ.getItem(), String.valueOf(oracleInfo.getOptimizerIndexCostAdj()), oracleValidate.getOptimizerIndexCostAdj(),
				oracleValidate.isOptimizerIndexCostAdj(), true));

		builder.append(
				getLine(EnOracleItem.OPTIMIZER_MODE.getItem(), oracleInfo.getOptimizerMode(), oracleValidate.getOptimizerMode(), oracleValidate.isOptimizerMode(), true));

		builder.append(getLine(EnOracleItem.PROCESSES.getItem(), String.valueOf(oracleInfo.getProcesses()), oracleValidate.getProcesses(), oracleValidate.isProcesses(), true));

		builder.append(getLine(EnOracleItem.SESSIONS.getItem(), String.valueOf(oracleInfo.getSessions()), oracleValidate.getSessions(), oracleValidate.isSessions(), true));

		builder.append(getLine(EnOracleItem.RECYCLEBIN.getItem(), oracleInfo.getRecyclebin(), oracleValidate.getRecyclebin(), oracleValidate.isRecyclebin(), true));

		builder.append(getLine(EnOracleItem.FILE_SYSTEM_IO.getItem(), oracleInfo.getFileSystemIO(), oracleValidate.getFileSystemIO(), oracleValidate.isFileSystemIO(), true));

		builder.append(getLine(EnOracleItem.USE_LARGE_PAGES.getItem(), oracleInfo.getUseLargePages(), oracleValidate.getUseLargePages(), oracleValidate.isUseLargePages(), true));
		
		// The expected column here is the literal false, whatever OracleValidate holds; the row
		// status still comes from OracleValidate.
		builder.append(getLine(EnOracleItem.SEC_CASE_SENSITIVE_LOGON.getItem(), String.valueOf(oracleInfo.isSecCaseSensitiveLogon()), String.valueOf(false), oracleValidate.isSecCaseSensitiveLogon(), true));
		
		builder.append(getTitle(TABLE_TITLE, GRANT_REQUIRED, WAS_IT_FOUND, FIX));

		// In grant rows the columns change meaning: the second holds the required privilege and
		// the third whether it was found, as the title row above states.
		for (EnUserTablePrivilege enUserTablePrivilege : EnUserTablePrivilege.values()) {
			builder.append(getLine(enUserTablePrivilege.getTableName(), enUserTablePrivilege.getPrivilege(), String.valueOf(oracleInfo.getUserTablePriv(enUserTablePrivilege)),
					oracleInfo.getUserTablePriv(enUserTablePrivilege), true));
		}

		builder.append(getTitle(GRANT_REQUIRED, WAS_IT_FOUND, "", FIX));

		// CONNECT is listed before the system privileges and has an empty expected column.
		builder.append(getLine(EnOracleItem.CONNECT.getItem(), String.valueOf(oracleInfo.isConnect()), "", oracleInfo.isConnect(), true));

		for (EnUserSystemPrivilege enUserSystemPrivilege : EnUserSystemPrivilege.values()) {
			builder.append(getLine(enUserSystemPrivilege.getPrivilege(), String.valueOf(oracleInfo.getUserSystemPriv(enUserSystemPrivilege)), "", oracleInfo.getUserSystemPriv(enUserSystemPrivilege),
					true));
		}
		
		builder.append(getTitle(LOCKS, FOUND, "", FIX));

		// Lock counts are the lines in the returned text minus one: "h\nr1\nr2" splits into three
		// pieces and counts 2, and an empty string splits into one piece and counts 0. A row is
		// okay only when the info was read successfully and the count is zero. fixCol is false, so
		// lock rows get a link to the endpoint named by the url argument but never a checkbox.
		builder.append(getLineWithLink(EnOracleItem.LOCK_LIBRARY_CACHE.getItem(), String.valueOf(oracleInfo.getLockLibraryCache().split(NEW_LINE).length - 1), "", (oracleInfo.isOkay() && oracleInfo.getLockLibraryCache().split(NEW_LINE).length - 1 < 1), oracleUser.getId(), "lock_library_cache", false));

		builder.append(getLineWithLink(EnOracleItem.LOCK_APPLICATIONS.getItem(), String.valueOf(oracleInfo.getLockApp().split(NEW_LINE).length - 1), "", (oracleInfo.isOkay() && oracleInfo.getLockApp().split(NEW_LINE).length - 1 < 1), oracleUser.getId(), "lock_app", false));
		
		builder.append(getLineWithLink(EnOracleItem.LOCK_OBJECT.getItem(), String.valueOf(oracleInfo.getLockObj().split(NEW_LINE).length - 1), "", (oracleInfo.isOkay() && oracleInfo.getLockObj().split(NEW_LINE).length - 1 < 1), oracleUser.getId(), "lock_obj", false));
		
		builder.append(getLineWithLink(EnOracleItem.LOCK_LONG_RUNNING_OBJECT.getItem(), String.valueOf(oracleInfo.getLockLongRunningObj().split(NEW_LINE).length - 1), "", (oracleInfo.isOkay() && oracleInfo.getLockLongRunningObj().split(NEW_LINE).length - 1 < 1), oracleUser.getId(), "lock_long_running_obj", false));

		builder.append(TABLE_END);
		
		return builder.toString();

	}

	private Object bodyVersaoUser(OracleInfo oracleInfo) {
		
		// Same layout as the grant sections of bodyMainUser, but with the TasyVersao privilege
		// sets and without parameter or lock rows.
		StringBuilder builder = new StringBuilder();

		builder.append(TABLE);

		builder.append(getTitle(TABLE_TITLE, GRANT_REQUIRED, WAS_IT_FOUND, FIX));

		for (EnUserTablePrivilegeTasyVersao enUserTablePrivilege : EnUserTablePrivilegeTasyVersao.values()) {
			builder.append(getLine(enUserTablePrivilege.getTableName(), enUserTablePrivilege.getPrivilege(), String.valueOf(oracleInfo.getUserTablePrivTasyVersao(enUserTablePrivilege)),
					oracleInfo.getUserTablePrivTasyVersao(enUserTablePrivilege), true));
		}

		builder.append(getTitle(GRANT_REQUIRED, WAS_IT_FOUND, "", FIX));

		builder.append(getLine(EnOracleItem.CONNECT.getItem(), String.valueOf(oracleInfo.isConnect()), "", oracleInfo.isConnect(), true));

		for (EnUserSystemPrivilegeTasyVersao enUserSystemPrivilege : EnUserSystemPrivilegeTasyVersao.values()) {
			builder.append(getLine(enUserSystemPrivilege.getPrivilege(), String.valueOf(oracleInfo.getUserSystemPrivTasyVersao(enUserSystemPrivilege)), "", oracleInfo.getUserSystemPrivTasyVersao(enUserSystemPrivilege),
					true));
		}

		builder.append(TABLE_END);
				
		return builder.toString();
	}

	private String getJndiWithProblems() throws SQLException {

		// Every row passes false for both status and fixCol, so each row is marked notOkay and
		// none gets a checkbox; the third column holds the check text.
		StringBuilder builder = new StringBuilder();

		List<JndiWithError> jndis = OracleController.getInstance().getJndiWithError();

		if (!jndis.isEmpty()) {

			builder.append(HR);
			builder.append("<div class=\"normal title\">");
			builder.append("Jndi with problems");
			builder.append(BR);
			builder.append(DIV_END);

			builder.append(TABLE);

			builder.append(getTitle(JNDI, ERROR, CHECK, FIX));

			for (JndiWithError jndi : jndis) {
				builder.append(getLine(jndi.getName(), jndi.getError(), jndi.getCheck(), false, false));
			}

			builder.append(TABLE_END);

		}

		return builder.toString();
	}

	private String getError(OracleInfo oracleInfo) {
		StringBuilder builder = new StringBuilder();

		// The info's error text keeps its line breaks as br tags and is followed by a link to the
		// status page, which opens in a new tab.
		builder.append("<div class=\"normal notOkay title\">").append(STS_NOT_OKAY).append(DIV_END);
		builder.append(P);
		builder.append("<div class=\"normal itemCenter notOkay\">").append(oracleInfo.getError().replaceAll(NEW_LINE, BR)).append(DIV_END);

		// failed to retrieve all informations
		builder.append("<div class=\"itemCenter notOkay\">");
		builder.append("<a href=\"");

		StringBuilder requestURL = new StringBuilder(getReq().getRequestURL().toString());
		// The last "oracle" in the request URL is replaced by HtmlStatus.URL, so a URL ending in
		// /app/oracle ends in /app/ plus that value; if the URL lacks "oracle", lastIndexOf gives
		// -1, replace throws, and getBody's catch renders the error output instead.
		requestURL.replace(requestURL.lastIndexOf(URL), requestURL.length(), HtmlStatus.URL);
		builder.append(requestURL.toString());

		builder.append("\" target=\"_blank\">").append(HtmlStatus.TITLE).append("</a>");

		builder.append(DIV_END);

		builder.append(BR);
		return builder.toString();
	}

	private String getTitle(String field, String actual, String expected, String fix) {

		// Header row; all four cells are upper-cased, and an empty string gives an empty cell.
		StringBuilder builder = new StringBuilder();

		builder.append("<tr class=\"normal gridTitle\">");
		builder.append(TD).append(field.toUpperCase()).append(TD_END);

		builder.append(TD).append(actual.toUpperCase()).append(TD_END);
		builder.append(TD).append(expected.toUpperCase()).append(TD_END);
		builder.append(TD).append(fix.toUpperCase()).append(TD_END);

		builder.append(TR_END);

		return builder.toString();
	}

	private String getLine(String field, String actual, String expected, boolean status, boolean fixCol) {

		// status picks the row class okay or notOkay. Field, actual and expected are upper-cased
		// only for display, while the checkbox name keeps the field's original case so it matches
		// the names loadOracleInfo looks up.
		String classLine = status ? OKAY : NOT_OKAY;

		StringBuilder builder = new StringBuilder();

		builder.append("<tr class=\"normal ").append(classLine).append("\">");
		builder.append(TD).append(field.toUpperCase()).append(TD_END);

		builder.append(TD).append(actual.toUpperCase()).append(TD_END);
		builder.append(TD).append(expected.toUpperCase()).append(TD_END);

		builder.append(TD);
		if (fixCol && !status) {

			String fieldName = field;
			
			// dsName is null outside the per-user block in getBody; there the checkbox name is the
			// bare field.
			if (dsName.get() != null) {
				fieldName = new StringBuilder(dsName.get()).append(NEW_CHAR).append(field).toString();
			}
			
			builder.append("<input type=\"checkbox\" id=\"").append(fieldName).append(NAME).append(fieldName);

			HttpServletRequest req = getReq();

			// A box is pre-checked when its parameter is absent, as on a first GET, or when it was
			// sent as on; any other value renders it unchecked.
			if (req.getParameter(fieldName) == null) {
				builder.append(CHECKED);
			} else if (ON.equals(req.getParameter(fieldName))) {
				builder.append(CHECKED);
			} else {
				builder.append("\"/>");
			}

		}
		builder.append(TD_END);

		builder.append(TR_END);

		return builder.toString();
	}
	
	private String getLineWithLink(String field, String actual, String expected, boolean status, String databaseId, String url, boolean fixCol) {

		// The field cell links to rest/oracle_monitor/<databaseId>/<url>, made by replacing the
		// last "oracle" in the request URL; e.g. /app/oracle with id db1 and url lock_app becomes
		// /app/rest/oracle_monitor/db1/lock_app, and a URL without "oracle" makes replace throw.
		StringBuilder requestURL = new StringBuilder(getReq().getRequestURL().toString());
		requestURL.replace(requestURL.lastIndexOf(HtmlOracleMonitor.URL), requestURL.length(), new StringBuilder("rest/oracle_monitor/").append(databaseId).append("/").append(url).toString() );
		
		String classLine = status ? OKAY : NOT_OKAY;

		StringBuilder builder = new StringBuilder();

		builder.append("<tr class=\"normal ").append(classLine).append("\">");
		
		builder.append(TD).append("<a href=\"").append(requestURL.toString()).append("\" target=\"_blank\">").append(field.toUpperCase()).append("</a>").append(TD_END);

		builder.append(TD).append(actual.toUpperCase()).append(TD_END);
		builder.append(TD).append(expected.toUpperCase()).append(TD_END);

		builder.append(TD);
		// Unlike getLine, the checkbox name here gets no dsName prefix; the callers in
		// bodyMainUser pass fixCol false, so this block does not run for them.
		if (fixCol && !status) {

			String fieldName = field;
			
			builder.append("<input type=\"checkbox\" id=\"").append(fieldName).append(NAME).append(fieldName);

			HttpServletRequest req = getReq();

			if (req.getParameter(fieldName) == null) {
				builder.append(CHECKED);
			} else if (ON.equals(req.getParameter(fieldName))) {
				builder.append(CHECKED);
			} else {
				builder.append("\"/>");
			}

		}
		builder.append(TD_END);

		builder.append(TR_END);

		return builder.toString();
	}

}
