/*
 * Shows and edits the process configuration held by the ConfigController singleton, as an HTML
 * form page. A post goes through doPost: saveInfo copies every form parameter into a request
 * attribute of the same name, then updateConfig or refreshHtml may clear those attributes, and
 * doGet renders the page. loadDefault fills only the attributes that are still null from the
 * stored config, so the attributes act as the shared state between handling the post and drawing
 * the form. getBody turns the attributes into input fields, and getCss supplies the page style.
 */
package com.philips.tasy.healthcheck.client.services;

import com.philips.tasy.healthcheck.client.template.ConfigController;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HTML page to edit the process configuration.
 */
public final class HtmlConfig extends HtmlUtil { 

	/** 
	 * Serial Version UID. 
	 */
	private static final long serialVersionUID = -2919545576123806115L;

	/**
	 * Address of the configuration page.
	 */
	static final String URL = "config";

	/** 
	 * Title of the Html page. 
	 */
	static final String TITLE = "Philips - Process configuration";

	/** 
	 * Input identifiers and names. 
	 */
	private static final String WAIT_TIME = "edt_wait_time";

	/** 
	 * Input identifiers and names. 
	 */
	private static final String START_TIME = "edt_start_time";

	/** 
	 * Input identifiers and names. 
	 */
	private static final String END_TIME = "edt_end_time";

	/** 
	 * Input identifiers and names. 
	 */
	private static final String HOSTS = "edt_hosts";

	/** 
	 * Input identifiers and names. 
	 */
	private static final String ORACLE_WAIT_TIME = "edt_oracle_wait_time";

	/** 
	 * Input identifiers and names. 
	 */
	private static final String JVM_WAIT_TIME = "edt_jvm_wait_time";

	/** 
	 * Input identifiers and names. 
	 */
	private static final String LINUX_WAIT_TIME = "edt_linux_wait_time";

	/** 
	 * Input identifiers and names. 
	 */
	private static final String APP_WAIT_TIME = "edt_app_wait_time";

	/** 
	 * Input identifiers and names. 
	 */
	private static final String TASY_WAIT_TIME = "edt_tasy_wait_time";

	/** 
	 * Input identifiers and names. 
	 */
	private static final String THREAD_BY_TOOL = "edt_thread_by_tool";

	/** 
	 * Input identifiers and names. 
	 */
	private static final String PRODUCTION_ONLY = "edt_producion_only";

	/** 
	 * Input identifiers and names. 
	 */
	private static final String BTN_UPDATE_CONFIG = "btn_updateConfig";
	
	/** 
	 * Input identifiers and names. 
	 */
	private static final String BTN_REFRESH = "btn_refresh";

	/** 
	 * Request attribute with the reason an update failed. 
	 */
	private static final String ERROR = "txt_error";

	/** 
	 * HTML fragment. 
	 */
	private static final String TD_CLASS_COL1 = "<td class=\"col1\">";

	/** 
	 * HTML fragment. 
	 */
	private static final String TD = "</td>";

	/** 
	 * HTML fragment. 
	 */
	private static final String TD_CLASS_COL2 = "<td class=\"col2\">";

	/** 
	 * HTML fragment. 
	 */
	private static final String INPUT_TYPE_TEXT_ID = "<input type=\"text\" id=\"";

	/** 
	 * HTML fragment. 
	 */
	private static final String NAME = "\" name=\"";

	/** 
	 * HTML fragment. 
	 */
	private static final String VALUE = "\" value=\"";

	/** 
	 * HTML fragment. 
	 */
	private static final String TR = "</tr>";

	/** 
	 * Logger of the class.
	 */
	private static final Logger LOG = Logger.getLogger(HtmlConfig.class.getName());

	@Override
	String getTitle() {
		return TITLE;
	}
	
	@Override
	void loadDefault() {
		ConfigController config = ConfigController.getInstance();
		HttpServletRequest req = getReq();
		
		if (req.getAttribute(WAIT_TIME) == null) {
			req.setAttribute(WAIT_TIME, config.getWaitTime());
		}
		if (req.getAttribute(ORACLE_WAIT_TIME) == null) {
			req.setAttribute(ORACLE_WAIT_TIME, config.getOracleWaitTime());
		}
		if (req.getAttribute(JVM_WAIT_TIME) == null) {
			req.setAttribute(JVM_WAIT_TIME, config.getJvmWaitTime());
		}
		if (req.getAttribute(LINUX_WAIT_TIME) == null) {
			req.setAttribute(LINUX_WAIT_TIME, config.getLinuxWaitTime());
		}
		if (req.getAttribute(APP_WAIT_TIME) == null) {
			req.setAttribute(APP_WAIT_TIME, config.getAppWaitTime());
		}
		if (req.getAttribute(TASY_WAIT_TIME) == null) {
			req.setAttribute(TASY_WAIT_TIME, config.getTasyWaitTime());
		}
		
		if (req.getAttribute(START_TIME) == null) {
			req.setAttribute(START_TIME, config.getStartTime());
		}
		if (req.getAttribute(END_TIME) == null) {
			req.setAttribute(END_TIME, config.getEndTime());
		}

		// Joins the hosts with commas and removes the trailing one. For example, hosts a and b
		// give "a,b," and then "a,b". With no hosts, lastIndexOf returns -1, nothing is deleted
		// and the field is empty.
		if (req.getAttribute(HOSTS) == null) {
			StringBuilder builder = new StringBuilder();
			for (String host : config.getHosts()) {
				builder.append(host).append(",");
			}
			int lastIndexOf = builder.lastIndexOf(",");
			if (lastIndexOf >= 0) {
				builder.delete(lastIndexOf, lastIndexOf + 1);
			}
			
			req.setAttribute(HOSTS, builder.toString());
		}

		if (req.getAttribute(THREAD_BY_TOOL) == null) {
			// The checkbox state is kept as "on" or null, the same values a browser posts for a
			// checked or unchecked box without a value attribute. updateConfig compares against
			// "on".
			req.setAttribute(THREAD_BY_TOOL, config.isThreadByTool() ? "on" : null);
		}

		if (req.getAttribute(PRODUCTION_ONLY) == null) {
			req.setAttribute(PRODUCTION_ONLY, config.isProductionOnly() ? "on" : null);
		}
	}
	
	@Override
	String getBody() {
		HttpServletRequest req = getReq();
		StringBuilder builder = new StringBuilder();

		builder.append("<div class=\"normal itemCenter\">");
		builder.append("<form id=\"formTest\" action=\"\" method=\"post\">");
		builder.append("<table>");
		builder.append("<tr>");
		builder.append(TD_CLASS_COL1).append("Wait time (sec)").append(TD);
		builder.append(TD_CLASS_COL2);
		builder.append(INPUT_TYPE_TEXT_ID).append(WAIT_TIME).append(NAME).append(WAIT_TIME).append(VALUE)
			.append(escapeHtml(req.getAttribute(WAIT_TIME))).append("\"/>");
		builder.append(TD);
		builder.append(TR);
		builder.append("<tr>");
		builder.append(TD_CLASS_COL1).append("Oracle wait time (sec)").append(TD);
		builder.append(TD_CLASS_COL2);
		builder.append(INPUT_TYPE_TEXT_ID).append(ORACLE_WAIT_TIME).append(NAME).append(ORACLE_WAIT_TIME).append(VALUE)
			.append(escapeHtml(req.getAttribute(ORACLE_WAIT_TIME))).append("\"/>");
		builder.append("<tr>");
		builder.append(TD_CLASS_COL1).append("Jvm wait time (sec)").append(TD);
		builder.append(TD_CLASS_COL2);
		builder.append(INPUT_TYPE_TEXT_ID).append(JVM_WAIT_TIME).append(NAME).append(JVM_WAIT_TIME).append(VALUE)
			.append(escapeHtml(req.getAttribute(JVM_WAIT_TIME))).append("\"/>");
		builder.append("<tr>");
		builder.append(TD_CLASS_COL1).append("Linux wait time (sec)").append(TD);
		builder.append(TD_CLASS_COL2);
		builder.append(INPUT_TYPE_TEXT_ID).append(LINUX_WAIT_TIME).append(NAME).append(LINUX_WAIT_TIME).append(VALUE)
			.append(escapeHtml(req.getAttribute(LINUX_WAIT_TIME))).append("\"/>");
		builder.append("<tr>");
		builder.append(TD_CLASS_COL1).append("Application wait time (sec)").append(TD);
		builder.append(TD_CLASS_COL2);
		builder.append(INPUT_TYPE_TEXT_ID).append(APP_WAIT_TIME).append(NAME).append(APP_WAIT_TIME).append(VALUE)
			.append(escapeHtml(req.getAttribute(APP_WAIT_TIME))).append("\"/>");
		builder.append("<tr>");
		builder.append(TD_CLASS_COL1).append("Tasy wait time (sec)").append(TD);
		builder.append(TD_CLASS_COL2);
		builder.append(INPUT_TYPE_TEXT_ID).append(TASY_WAIT_TIME).append(NAME).append(TASY_WAIT_TIME).append(VALUE)
			.append(escapeHtml(req.getAttribute(TASY_WAIT_TIME))).append("\"/>");
		builder.append(TD);
		builder.append(TR);
		
		builder.append("<tr>");
		builder.append(TD_CLASS_COL1).append("Start time (sec)").append(TD);
		builder.append(TD_CLASS_COL2);
		builder.append(INPUT_TYPE_TEXT_ID).append(START_TIME).append(NAME).append(START_TIME).append(VALUE)
			.append(escapeHtml(req.getAttribute(START_TIME))).append("\"/>");
		builder.append(TD);
		builder.append(TR);
		
		builder.append("<tr>");
		builder.append(TD_CLASS_COL1).append("End time (sec)").append(TD);
		builder.append(TD_CLASS_COL2);
		builder.append(INPUT_TYPE_TEXT_ID).append(END_TIME).append(NAME).append(END_TIME).append(VALUE)
			.append(escapeHtml(req.getAttribute(END_TIME))).append("\"/>");
		builder.append(TD);
		builder.append(TR);
		
		builder.append("<tr>");
		builder.append(TD_CLASS_COL1).append("Hosts").append(TD);
		builder.append(TD_CLASS_COL2);
		builder.append(INPUT_TYPE_TEXT_ID).append(HOSTS).append(NAME).append(HOSTS).append(VALUE)
			.append(escapeHtml(req.getAttribute(HOSTS))).append("\"/>");
		builder.append(TD);
		builder.append(TR);

		builder.append("<tr>");
		builder.append(TD_CLASS_COL1).append("Thread by tool").append(TD);
		builder.append(TD_CLASS_COL2);
		builder.append("<input type=\"checkbox\" id=\"").append(THREAD_BY_TOOL).append(NAME).append(THREAD_BY_TOOL);
		// The checked state is read from the stored config, not from the request attribute. After
		// a failed update the box therefore shows the saved setting, not the posted one.
		if (ConfigController.getInstance().isThreadByTool()) {
			builder.append("\" checked/>");
		} else {
			builder.append("\"/>");
		}
		builder.append(TD);
		builder.append(TR);
		
		builder.append("<tr>");
		builder.append(TD_CLASS_COL1).append("Production only").append(TD);
		builder.append(TD_CLASS_COL2);
		builder.append("<input type=\"checkbox\" id=\"").append(PRODUCTION_ONLY).append(NAME).append(PRODUCTION_ONLY);
		if (ConfigController.getInstance().isProductionOnly()) {
			builder.append("\" checked/>");
		} else {
			builder.append("\"/>");
		}
		builder.append(TD);
		builder.append(TR);
		
		builder.append("<tr>");
		builder.append(TD_CLASS_COL1).append(TD);
		builder.append(TD_CLASS_COL2);
		// Both buttons submit the same form. Only the name of the clicked submit button is posted,
		// and doPost uses that name to choose the action.
		builder.append("<input type=\"submit\" id=\"").append(BTN_UPDATE_CONFIG).append(NAME).append(BTN_UPDATE_CONFIG)
			.append("\" value=\"Update config\" />").append("&nbsp");
		builder.append("<input type=\"submit\" id=\"").append(BTN_REFRESH).append(NAME).append(BTN_REFRESH)
			.append("\" value=\"Refresh\" />");
		builder.append(TD);
		builder.append(TR);
		builder.append("</table>");
		// The error paragraph appears only when doPost stored a reason after a failed update. The
		// reason is escaped like the field values.
		if (req.getAttribute(ERROR) != null) {
			builder.append("<p class=\"notOkay\">").append(escapeHtml(req.getAttribute(ERROR))).append("</p>");
		}
		builder.append("</form>");
		builder.append("</div>");

		return builder.toString();
	}

	/**
	 * Escape a value to be written inside an HTML attribute.
	 * 
	 * @param value
	 *            Value to be escaped.
	 * 
	 * @return The escaped text.
	 */
	private static String escapeHtml(final Object value) {
		// The ampersand is replaced first so that the entities added by the later replacements are
		// not escaped a second time. For example, a<"b" becomes a&lt;&quot;b&quot;. A null value
		// becomes the text "null".
		return String.valueOf(value).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
			.replace(">", "&gt;");
	}

	@Override
	String getCss() {
		// The rules are appended without line breaks; the tabs and spaces only pad the text inside
		// each rule.
		StringBuilder builder = new StringBuilder();

		builder.append(".itemCenter {");
		builder.append("\twidth: 50%;");
		builder.append("}");

		builder.append(".col1 {");
		builder.append(" width: 20%;");
		builder.append("\ttext-align: right;");
		builder.append("}");

		builder.append(".col2 {");
		builder.append("\ttext-align: left;");
		builder.append("}");

		builder.append("table {");
		builder.append("\twidth: 100%;");
		builder.append("}");

		builder.append("input[type=\"text\"] {");
		builder.append("\twidth: 95%;");
		builder.append("}");
		
		return builder.toString();
	}

	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
		// saveInfo runs before the branch. The posted values are then available as attributes both
		// for updateConfig to parse and for redisplay when the update fails.
		saveInfo(req);
		try {
			// If neither button name was posted, nothing changes and the form is drawn again with
			// the posted values.
			if (req.getParameter(BTN_UPDATE_CONFIG) != null) {
				updateConfig(req);
			} else
			if (req.getParameter(BTN_REFRESH) != null) {
				refreshHtml(req);
			}
		} catch (Exception e) {
			// The form is shown again with the posted values and the reason, e.g. a wait time
			// that is not a number; the config stays as it was.
			LOG.warning("Can not update the config.");
			// The attributes saved by saveInfo are left in place on failure, so the form shows the
			// posted values next to the reason. For example, a wait time of "abc" yields the
			// NumberFormatException message.
			LOG.log(Level.FINEST, e.getMessage(), e);
			req.setAttribute(ERROR, new StringBuilder("Can not update the config: ").append(e.getMessage()).toString());
		}
		try {
			// The page is rendered on every path. A failure while rendering is logged and not
			// rethrown.
			doGet(req, resp);
		} catch (Exception e) {
			LOG.warning("Something gone wrong in the doGet processes.");
			LOG.log(Level.FINEST, e.getMessage(), e);
		}
	}
	
	/**
	 * Save the form values in the request.
	 * 
	 * @param req
	 *            HttpServletRequest.
	 */
	private void saveInfo(final HttpServletRequest req) {
		// A parameter that was not posted, such as an unchecked checkbox, is stored as null.
		// loadDefault later treats that null as not set and replaces it with the config value.
		req.setAttribute(WAIT_TIME, req.getParameter(WAIT_TIME));
		req.setAttribute(HOSTS, req.getParameter(HOSTS));
		req.setAttribute(ORACLE_WAIT_TIME, req.getParameter(ORACLE_WAIT_TIME));
		req.setAttribute(JVM_WAIT_TIME, req.getParameter(JVM_WAIT_TIME));
		req.setAttribute(LINUX_WAIT_TIME, req.getParameter(LINUX_WAIT_TIME));
		req.setAttribute(APP_WAIT_TIME, req.getParameter(APP_WAIT_TIME));
		req.setAttribute(TASY_WAIT_TIME, req.getParameter(TASY_WAIT_TIME));
		req.setAttribute(START_TIME, req.getParameter(START_TIME));
		req.setAttribute(END_TIME, req.getParameter(END_TIME));
		req.setAttribute(THREAD_BY_TOOL, req.getParameter(THREAD_BY_TOOL));
		req.setAttribute(PRODUCTION_ONLY, req.getParameter(PRODUCTION_ONLY));
	}

	/**
	 * Update the configuration with the values of the request.
	 * 
	 * @param req
	 *            HttpServletRequest.
	 * 
	 * @throws IOException
	 *             Exception to be handled.
	 */
	private void updateConfig(final HttpServletRequest req) throws IOException {
		// Every value is parsed before anything is written to the config. A bad number makes
		// getInt throw, which leaves the config and the posted attributes unchanged. A missing
		// hosts parameter makes the split throw, also before the config changes.
		String hostsList     = (String) req.getAttribute(HOSTS);
		int waitTime         = getInt(req, WAIT_TIME);
		int startTime        = getInt(req, START_TIME);
		int endTime          = getInt(req, END_TIME);
		int oracleWaitTime   = getInt(req, ORACLE_WAIT_TIME);
		int jvmWaitTime      = getInt(req, JVM_WAIT_TIME);
		int linuxWaitTime    = getInt(req, LINUX_WAIT_TIME);
		int appWaitTime      = getInt(req, APP_WAIT_TIME);
		int tasyWaitTime     = getInt(req, TASY_WAIT_TIME);
		boolean threadByTool = "on".equalsIgnoreCase((String) req.getAttribute(THREAD_BY_TOOL));
		boolean productionOnly = "on".equalsIgnoreCase((String) req.getAttribute(PRODUCTION_ONLY));
		
		// The split keeps spaces and drops trailing empty parts. For example, "a, b" gives "a" and
		// " b", "a,,b" keeps an empty middle element, "a,b," gives two elements, and an empty
		// field gives one empty element.
		String[] hosts = hostsList.split(",");
		
		// The attributes are cleared only after parsing succeeds. loadDefault then fills the
		// redrawn form from the config as it was just saved.
		req.setAttribute(WAIT_TIME, null);
		req.setAttribute(HOSTS, null);
		req.setAttribute(ORACLE_WAIT_TIME, null);
		req.setAttribute(JVM_WAIT_TIME, null);
		req.setAttribute(LINUX_WAIT_TIME, null);
		req.setAttribute(APP_WAIT_TIME, null);
		req.setAttribute(TASY_WAIT_TIME, null);
		req.setAttribute(START_TIME, null);
		req.setAttribute(END_TIME, null);
		req.setAttribute(THREAD_BY_TOOL, null);
		req.setAttribute(PRODUCTION_ONLY, null);

		ConfigController config = ConfigController.getInstance();
		config.setWaitTime(waitTime);
		config.setHosts(hosts);
		config.setOracleWaitTime(oracleWaitTime);
		config.setJvmWaitTime(jvmWaitTime);
		config.setLinuxWaitTime(linuxWaitTime);
		config.setAppWaitTime(appWaitTime);
		config.setTasyWaitTime(tasyWaitTime);
		config.setStartTime(startTime);
		config.setEndTime(endTime);
		config.setThreadByTool(threadByTool);
		config.setProductionOnly(productionOnly);
		
		// update runs after all the setters. An exception it throws reaches doPost and is shown as
		// the error, although the setters have already been applied and the attributes cleared.
		config.update();
	}
	
	/**
	 * Refresh the HTML page.
	 * 
	 * @param req
	 *            HttpServletRequest
	 */
	private void refreshHtml(final HttpServletRequest req) {
		// Clearing every attribute makes loadDefault reload all fields from the current config and
		// discard whatever was typed.
		req.setAttribute(WAIT_TIME, null);
		req.setAttribute(HOSTS, null);
		req.setAttribute(ORACLE_WAIT_TIME, null);
		req.setAttribute(JVM_WAIT_TIME, null);
		req.setAttribute(LINUX_WAIT_TIME, null);
		req.setAttribute(APP_WAIT_TIME, null);
		req.setAttribute(TASY_WAIT_TIME, null);
		req.setAttribute(START_TIME, null);
		req.setAttribute(END_TIME, null);
		req.setAttribute(THREAD_BY_TOOL, null);
		req.setAttribute(PRODUCTION_ONLY, null);
	}

	/**
	 * Get the int from the request attribute.
	 * 
	 * @param req
	 *            HttpServletRequest
	 * 
	 * @param key
	 *            Key of the attribute.
	 * 
	 * @return The integer value.
	 */
	private int getInt(final HttpServletRequest req, final String key) {
		// A null, non-string or blank value gives 0. Otherwise the untrimmed text is parsed, so "
		// 5" passes the blank check but Integer.parseInt throws NumberFormatException, which
		// doPost reports as the error.
		Object attribute = req.getAttribute(key);
		if (attribute != null && attribute instanceof String && !((String) attribute).trim().isEmpty()) {
			return Integer.parseInt((String) attribute);
		} else {
			return 0;
		}
	}
}
