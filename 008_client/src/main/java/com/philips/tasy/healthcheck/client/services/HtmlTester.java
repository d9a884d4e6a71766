/*
 * Serves a form page that lets a user fetch a JSON template from a server, fill it with
 * placeholder or JVM values, apply its config section to the local ConfigController, and post it
 * back to one of the configured hosts. Form values travel as request attributes. doPost copies the
 * posted fields into attributes with saveInfo, runs the one action whose submit button was posted,
 * and then calls doGet. doGet runs loadDefault to fill any attribute still null, then getBody to
 * render the attributes back into the form. Each action reports its outcome in the status
 * attribute, and any exception is written there too.
 */
package com.philips.tasy.healthcheck.client.services;

import com.philips.tasy.healthcheck.client.collector.jvm.JvmCollector;
import com.philips.tasy.healthcheck.client.template.ClientController;
import com.philips.tasy.healthcheck.client.template.ConfigController;
import com.philips.tasy.healthcheck.commons.template.MonitorConfig;
import com.philips.tasy.healthcheck.commons.template.MonitorItem;
import com.philips.tasy.healthcheck.commons.template.MonitorTemplate;
import com.philips.tasy.healthcheck.commons.template.MonitorTool;
import com.philips.tasy.healthcheck.commons.template.TemplateController;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.CommunicationException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

/**
 * <font style="font-family: Times New Roman, Times, serif;">
 * <p>
 * Servlet page for testing the communication with the server.
 * </p>
 * </font>
 */
public final class HtmlTester extends HtmlUtil {

	private static final long serialVersionUID = 1104375214444909803L;

	/** Set parameter relative URL */
	static final String URL = "test";

	/** Page title. */
	static final String TITLE = "Philips - " + "Comunication test";

	/**
	 * Used both to build full URLs in getURLs and as the visible text printed before each host
	 * input, so the user types only the host and an optional port.
	 */
	private static final String HTTPS = "https://";

	private static final String SERVER_CONFIG = "/philips-server/rest/client/config";

	private static final String SERVER_TEMPLATE = "/philips-server/rest/client/template";

	/**
	 * Names both the form field and the request attribute for the config host, so saveInfo can
	 * copy one into the other and getBody can render it back.
	 */
	private static final String URL_SERVER_CONFIG = "edt_urlServerConfig";

	private static final String BTN_SERVER_CONFIG = "btn_urlServerConfig";

	private static final String JSON_TEXT = "txt_json";

	private static final String BTN_FULFIL_JSON = "btn_fulfillJson";

	private static final String BTN_FULFIL_JMX_JSON = "btn_fulfillJmxJson";

	private static final String BTN_UPDATE_CONFIG_JSON = "btn_updateConfigByJson";

	/**
	 * Prefix for the indexed host fields: host i is stored under this name followed by i, for
	 * example edt_sendJsonServer0, matching entry i of getUrlsTemplate.
	 */
	private static final String URL_JSON_SERVER = "edt_sendJsonServer";

	/**
	 * Prefix for the indexed Send buttons: button i is this name followed by i, and sendJsonItems
	 * looks for it to pick the target host.
	 */
	private static final String BTN_JSON_SERVER = "btn_sendJsonServer";

	private static final String BTN_REFRESH = "btn_refresh";

	private static final String STATUS = "txt_status";

	/**
	 * Closes an id attribute and opens a name attribute, so every input gets the same string as
	 * its id and its name.
	 */
	private static final String NAME = "\" name=\"";

	private static final String NBSP_INPUT_TYPE_SUBMIT_ID = "&nbsp<input type=\"submit\" id=\"";

	private static final String ERROR = "Error.\n";

	private static final String DONE = "Done.";

	private static final Logger LOG = Logger.getLogger(HtmlTester.class.getName());

	@Override
	String getTitle() {
		return TITLE;
	}

	@Override
	void loadDefault() {
		// Fills only attributes that are still null, so values posted by the user and copied by
		// saveInfo survive the re-render, while a first GET or a refresh gets the defaults.
		HttpServletRequest req = getReq();
		if (req.getAttribute(URL_SERVER_CONFIG) == null) {
			StringBuilder builder = new StringBuilder();
			try {
				URL url = new URL(getUrlConfig());
				builder.append(url.getHost());
				// URL.getPort returns -1 when no port is given, so a host "srv" yields just "srv".
				if (url.getPort() > 0) {
					builder.append(":").append(url.getPort());
				}
			} catch (MalformedURLException e) {
				builder = new StringBuilder("localhost");
			}
			req.setAttribute(URL_SERVER_CONFIG, builder.toString());
		}
		if (req.getAttribute(JSON_TEXT) == null) {
			req.setAttribute(JSON_TEXT, "Template json...");
		}
		if (req.getAttribute(STATUS) == null) {
			req.setAttribute(STATUS, "Status...");
		}
		// Only the index-0 field is checked: if it is null, every indexed host field is recomputed
		// from the current host list.
		String jsonServer0 = new StringBuilder(URL_JSON_SERVER).append(0).toString();
		if (req.getAttribute(jsonServer0) == null) {
			String[] urlsTemplate = getUrlsTemplate();
			for (int i = 0; i < urlsTemplate.length; i++) {
				setHostUrl(req, urlsTemplate, i);
			}
		}
	}

	/**
	 * Stores the host and optional port of template URL i under the indexed attribute name, using
	 * the same host:port rule and localhost fallback as the config field.
	 */
	private void setHostUrl(HttpServletRequest req, String[] urlsTemplate, int i) {
		String jsonServerN = new StringBuilder(URL_JSON_SERVER).append(i).toString();
		try {
			URL url = new URL(urlsTemplate[i]);
			StringBuilder builder = new StringBuilder();
			builder.append(url.getHost());
			if (url.getPort() > 0) {
				builder.append(":");
				builder.append(url.getPort());
			}
			req.setAttribute(jsonServerN, builder.toString());
		} catch (MalformedURLException e) {
			req.setAttribute(jsonServerN, "localhost");
		}
	}

	@Override
	String getBody() {
		HttpServletRequest req = getReq();
		StringBuilder builder = new StringBuilder();

		builder.append("<div class=\"normal itemCenter\">");
		builder.append("<form id=\"formTest\" action=\"\" method=\"post\">");

		builder.append("<p>");
		builder.append("Get template from server");
		builder.append("<br>");
		builder.append(HTTPS);
		builder.append("<input type=\"text\" id=\"");
		builder.append(URL_SERVER_CONFIG);
		builder.append(NAME);
		builder.append(URL_SERVER_CONFIG);
		builder.append("\" value=\"");
		builder.append(escapeHtml(req.getAttribute(URL_SERVER_CONFIG)));
		builder.append("\"/>");
		builder.append(SERVER_CONFIG);
		builder.append(NBSP_INPUT_TYPE_SUBMIT_ID);
		builder.append(BTN_SERVER_CONFIG);
		builder.append(NAME);
		builder.append(BTN_SERVER_CONFIG);
		builder.append("\" value=\"Execute\" />");

		builder.append("<br>");
		builder.append("<textarea name=\"");
		builder.append(JSON_TEXT);
		builder.append("\" class=\"normal json\">");
		builder.append(escapeHtml(req.getAttribute(JSON_TEXT)));
		builder.append("</textarea>");
		builder.append("<input type=\"submit\" id=\"");
		builder.append(BTN_FULFIL_JSON);
		builder.append(NAME);
		builder.append(BTN_FULFIL_JSON);
		builder.append("\" value=\"Set dummy parameters\" />");
		builder.append(NBSP_INPUT_TYPE_SUBMIT_ID);
		builder.append(BTN_FULFIL_JMX_JSON);
		builder.append(NAME);
		builder.append(BTN_FULFIL_JMX_JSON);
		builder.append("\" value=\"Set Jmx Values\" />");
		builder.append(NBSP_INPUT_TYPE_SUBMIT_ID);
		builder.append(BTN_UPDATE_CONFIG_JSON);
		builder.append(NAME);
		builder.append(BTN_UPDATE_CONFIG_JSON);
		builder.append("\" value=\"Update config using json\" />");

		builder.append("<p>");
		builder.append("Send json to server");
		builder.append("<br>");
		// Emits one host field and one Send button per configured host, both suffixed with the
		// index i, so host i pairs with button i in sendJsonItems.
		for (int i = 0; i < getUrlsTemplate().length; i++) {
			builder.append(HTTPS);
			builder.append("<input type=\"text\" id=\"");
			builder.append(URL_JSON_SERVER);
			builder.append(i);
			builder.append(NAME);
			builder.append(URL_JSON_SERVER);
			builder.append(i);
			builder.append("\" value=\"");
			builder.append(escapeHtml(req.getAttribute(new StringBuilder(URL_JSON_SERVER).append(i).toString())));
			builder.append("\"/>");
			builder.append(SERVER_TEMPLATE);
			builder.append(NBSP_INPUT_TYPE_SUBMIT_ID);
			builder.append(BTN_JSON_SERVER);
			builder.append(i);
			builder.append(NAME);
			builder.append(BTN_JSON_SERVER);
			builder.append(i);
			builder.append("\" value=\"Send\" />");
			builder.append("<br>");
		}

		builder.append("<p>");
		builder.append("<input type=\"submit\" id=\"");
		builder.append(BTN_REFRESH);
		builder.append(NAME);
		builder.append(BTN_REFRESH);
		builder.append("\" value=\"Refresh\" />");

		builder.append("<p>");
		builder.append("Status");
		builder.append("<br>");
		builder.append("<textarea name=\"");
		builder.append(STATUS);
		builder.append("\" class=\"status\">");
		builder.append(escapeHtml(req.getAttribute(STATUS)));
		builder.append("</textarea>");

		builder.append("</form>");
		builder.append("</div>");
		return builder.toString();
	}

	@Override
	String getCss() {
		StringBuilder builder = new StringBuilder();
		builder.append(".itemCenter {");
		builder.append("\twidth: 50%;");
		builder.append("}");
		builder.append(".json {");
		builder.append("\theight: 300px;");
		builder.append("\twidth: 100%;");
		builder.append("}");
		builder.append(".status {");
		builder.append("\theight: 100px;");
		builder.append("\tcolor:red;");
		builder.append("\twidth: 100%;");
		builder.append("}");
		builder.append("input[type=\"text\"] {");
		builder.append("\twidth: 50%;");
		builder.append("}");
		return builder.toString();
	}

	/**
	 * Replaces the five HTML-special characters with entities and keeps every other character; for
	 * example a"<b becomes a&quot;&lt;b, and a null value becomes the text null through
	 * String.valueOf.
	 */
	private static String escapeHtml(Object value) {
		String text = String.valueOf(value);
		StringBuilder out = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&#39;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * @see HttpServlet#doPost(
	 *      javax.servlet.http.HttpServletRequest
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Runs first so the posted field values become attributes, and it sets the status to an
		// empty string so loadDefault does not put its placeholder back.
		saveInfo(req);
		try {
			// A form post carries only the name of the submit button that was clicked, so the
			// chain tests each button in turn; anything else, including the indexed Send buttons,
			// falls through to sendJsonItems.
			if (req.getParameter(BTN_SERVER_CONFIG) != null) {
				getConfigInfoFromServer(req);
			} else if (req.getParameter(BTN_FULFIL_JSON) != null) {
				fufillJson(req);
			} else if (req.getParameter(BTN_FULFIL_JMX_JSON) != null) {
				fufillJmxJson(req);
			} else if (req.getParameter(BTN_UPDATE_CONFIG_JSON) != null) {
				updateConfigByJson(req);
			} else if (req.getParameter(BTN_REFRESH) != null) {
				refreshHtml(req);
			} else {
				sendJsonItems(req);
			}
		} catch (Exception e) {
			// A failure in any action is shown in the status box as its message plus the full
			// stack trace, one frame per line, instead of as an error page.
			LOG.warning("Can not execute doPost.");
			LOG.log(Level.FINEST, e.getMessage(), e);
			StringBuilder builder = new StringBuilder();
			builder.append(ERROR);
			builder.append("Message: ");
			builder.append(e.getMessage());
			builder.append("\n");
			builder.append("\nStack:\n");
			for (StackTraceElement stackTraceElement : e.getStackTrace()) {
				builder.append(stackTraceElement.toString());
				builder.append("\n");
			}
			req.setAttribute(STATUS, builder.toString());
		}
		try {
			// Renders the page with whatever attributes the action left behind; a rendering
			// failure is only logged, because the response may already be partly written.
			doGet(req, resp);
		} catch (Exception e) {
			LOG.warning("Something gone wrong in the doGet processes.");
			LOG.log(Level.FINEST, e.getMessage(), e);
		}
	}

	private String getUrlConfig() {
		// Takes entry 0 of the host list, so the config field defaults to the first configured
		// host.
		return getURLs(SERVER_CONFIG)[0];
	}

	private String[] getUrlsTemplate() {
		return getURLs(SERVER_TEMPLATE);
	}

	/**
	 * Builds one URL per host from ConfigController in list order: the https prefix, the host,
	 * then the given path; hosts "a" and "b:8443" give two URLs, a first and b second.
	 */
	private String[] getURLs(String rest) {
		String[] servers = ConfigController.getInstance().getHosts();
		String[] urls = new String[servers.length];
		for (int i = 0; i < urls.length; i++) {
			StringBuilder builder = new StringBuilder();
			builder.append(HTTPS);
			builder.append(servers[i]);
			builder.append(rest);
			urls[i] = builder.toString();
		}
		return urls;
	}

	private void saveInfo(HttpServletRequest req) {
		// A field that is absent from the post becomes a null attribute here, which by servlet
		// rules removes it, so loadDefault refills it with its default.
		req.setAttribute(URL_SERVER_CONFIG, req.getParameter(URL_SERVER_CONFIG));
		req.setAttribute(JSON_TEXT, req.getParameter(JSON_TEXT));
		req.setAttribute(STATUS, "");
		for (int i = 0; i < getUrlsTemplate().length; i++) {
			String jsonServerN = new StringBuilder(URL_JSON_SERVER).append(i).toString();
			req.setAttribute(jsonServerN, req.getParameter(jsonServerN));
		}
	}

	/**
	 * Asks ClientController for a template from the host typed in the form, using UUID_TEST as the
	 * identifier. A null or blank answer is reported as an error. The answer goes into the JSON
	 * box as received, and a null answer removes the attribute so the placeholder text reappears.
	 */
	private void getConfigInfoFromServer(HttpServletRequest req)
			throws IOException, CommunicationException, ClassNotFoundException {
		StringBuilder builder = new StringBuilder();
		builder.append("Sending message to:\n");
		builder.append(req.getParameter(URL_SERVER_CONFIG));
		builder.append("\n");
		String json = ClientController.getInstance().getTemplateFromServer(UUID_TEST,
				req.getParameter(URL_SERVER_CONFIG));
		if ((json == null) || json.trim().isEmpty()) {
			builder.append(ERROR);
		} else {
			builder.append("Received json file.\n");
		}
		builder.append(DONE);
		req.setAttribute(JSON_TEXT, json);
		req.setAttribute(STATUS, builder.toString());
	}

	private void fufillJson(HttpServletRequest req) {
		StringBuilder builder = new StringBuilder();
		builder.append("Fulfill the json template...\n");
		String jsonFilled = fulfillDummyParameters(req.getParameter(JSON_TEXT));
		builder.append(DONE);
		req.setAttribute(JSON_TEXT, jsonFilled);
		req.setAttribute(STATUS, builder.toString());
	}

	/**
	 * Parses the JSON into a MonitorTemplate, then for each existing item of each tool adds an
	 * item with that item's key, the value dummy and a fixed number, and serialises the result
	 * with createJsonClient.
	 */
	private String fulfillDummyParameters(String json) {
		MonitorTemplate monitorTemplate = TemplateController.createMonitorTemplate(json);
		for (MonitorTool monitorTool : monitorTemplate.getTools()) {
			for (MonitorItem monitorItem : monitorTool.getItems()) {
				int timeDummy = 1313131313;
				monitorTool.addItem(monitorItem.getKey(), "dummy", timeDummy);
			}
		}
		return TemplateController.createJsonClient(monitorTemplate);
	}

	private void fufillJmxJson(HttpServletRequest req) {
		StringBuilder builder = new StringBuilder();
		builder.append("Fulfill the json template with jmx itens...\n");
		MonitorTemplate monitorTemplate = TemplateController.createMonitorTemplate(req.getParameter(JSON_TEXT));
		for (MonitorTool monitorTool : monitorTemplate.getTools()) {
			// Only the first tool whose name contains jvm, in any letter case, is loaded by
			// JvmCollector; the break stops the search, and all other tools are serialised
			// unchanged.
			if (monitorTool.getName().toLowerCase().contains("jvm")) {
				new JvmCollector().load(monitorTool, 0L, 0L);
				break;
			}
		}
		String jsonFilled = TemplateController.createJsonClient(monitorTemplate);
		builder.append(DONE);
		req.setAttribute(JSON_TEXT, jsonFilled);
		req.setAttribute(STATUS, builder.toString());
	}

	private void updateConfigByJson(HttpServletRequest req) throws IOException {
		StringBuilder builder = new StringBuilder();
		builder.append("Updating the configurations by json...\n");
		// Clears the host fields so that loadDefault rebuilds them from the host list set below,
		// rather than showing the posted ones.
		for (int i = 0; i < getUrlsTemplate().length; i++) {
			req.setAttribute(new StringBuilder(URL_JSON_SERVER).append(i).toString(), null);
		}
		req.setAttribute(URL_SERVER_CONFIG, null);
		req.setAttribute(URL_JSON_SERVER, null);
		// Copies every value of the template's config section into ConfigController; update() is
		// called only after all the setters have run.
		MonitorTemplate monitorTemplate = TemplateController.createMonitorTemplate(req.getParameter(JSON_TEXT));
		MonitorConfig monitorConfig = monitorTemplate.getConfig();
		ConfigController config = ConfigController.getInstance();
		config.setWaitTime(monitorConfig.getWaitTime());
		config.setOracleWaitTime(monitorConfig.getOracleWaitTime());
		config.setJvmWaitTime(monitorConfig.getJvmWaitTime());
		config.setLinuxWaitTime(monitorConfig.getLinuxWaitTime());
		config.setAppWaitTime(monitorConfig.getAppWaitTime());
		config.setTasyWaitTime(monitorConfig.getTasyWaitTime());
		config.setStartTime(monitorConfig.getStartTime());
		config.setEndTime(monitorConfig.getEndTime());
		config.setHosts(monitorConfig.getHosts());
		config.setThreadByTool(monitorConfig.isThreadByTool());
		config.setProductionOnly(monitorConfig.isProductionOnly());
		config.update();
		builder.append(DONE);
		req.setAttribute(STATUS, builder.toString());
	}

	private void refreshHtml(HttpServletRequest req) {
		// Removes every form attribute so that loadDefault fills the whole page with defaults
		// again, discarding what the user typed.
		req.setAttribute(URL_SERVER_CONFIG, null);
		for (int i = 0; i < getUrlsTemplate().length; i++) {
			req.setAttribute(new StringBuilder(URL_JSON_SERVER).append(i).toString(), null);
		}
		req.setAttribute(JSON_TEXT, null);
		req.setAttribute(URL_JSON_SERVER, null);
		req.setAttribute(STATUS, null);
	}

	private void sendJsonItems(HttpServletRequest req) throws IOException {
		// Finds the first index whose Send button was posted, parses the JSON box into a
		// MonitorTemplate, and sends it with UUID_TEST to the host typed in field i; if no button
		// matches, the status stays empty.
		ClientController clientController = ClientController.getInstance();
		for (int i = 0; i < getUrlsTemplate().length; i++) {
			String jsonServerN = new StringBuilder(URL_JSON_SERVER).append(i).toString();
			if (req.getParameter(new StringBuilder(BTN_JSON_SERVER).append(i).toString()) != null) {
				StringBuilder builder = new StringBuilder();
				builder.append("Send request to:\n");
				builder.append(req.getParameter(jsonServerN));
				Response.StatusType statusType = clientController.sendToServer(UUID_TEST,
						req.getParameter(jsonServerN),
						TemplateController.createMonitorTemplate(req.getParameter(JSON_TEXT)));
				builder.append("\nReceive response code: ");
				builder.append(statusType.getStatusCode());
				builder.append("\n");
				// The reply counts as success only when the returned status is the OK constant
				// itself, compared by reference; any other code, such as 500, appends the error
				// line.
				if (statusType == Response.Status.OK) {
					builder.append("Okay.\n");
				} else {
					builder.append(ERROR);
				}
				builder.append(DONE);
				req.setAttribute(STATUS, builder.toString());
				// Only one host is sent to per post.
				break;
			}
		}
	}
}
