/*
 * Abstract servlet that renders a full HTML page from parts its subclasses supply: a title, a body
 * and extra CSS. doGet stores the request in a thread-local field and calls the loadDefault hook.
 * It then joins getHead, getBody and getEnd and writes the result as gzip-compressed UTF-8. getReq
 * returns the stored request, so subclasses can read request attributes while loadDefault and
 * getBody run. The footer adds local server details and the shared style sheet, followed by the
 * subclass CSS.
 */
package com.philips.tasy.healthcheck.client.services;

import com.philips.tasy.healthcheck.commons.localinfo.IServerInfo;
import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <font style="font-family: Times New Roman, Times, serif;">
 * <p>
 * Base servlet that renders the health check HTML pages.
 * </p>
 * </font>
 */
public abstract class HtmlUtil extends HttpServlet {

	/** The request being rendered, kept per thread: one servlet instance serves every request. */
	private final transient ThreadLocal<HttpServletRequest> req = new ThreadLocal<>();

	/** Name for test. */
	protected static final String UUID_TEST = "1A5A6771-7DF9-4764-BA9A-79A587480766";

	/** Html type. */
	protected static final String TEXT_HTML = new StringBuilder("text/html;")
			.append("charset=").append(StandardCharsets.UTF_8.name()).toString();

	private static final long serialVersionUID = 1132478626623953533L;

	private static final String CONTENT_ENCODING = "Content-Encoding";

	private static final String GZIP = "gzip";

	private static final String GMT = "GMT";

	private static final String DIV = "</div>";

	private static final String FONT_WEIGHT_BOLD = "\tfont-weight: bold;";

	private static final String COLOR_NAVY = "\tcolor: navy;";

	private static final String NORMAL = "\t.normal;";

	private static final Logger LOG = Logger.getLogger(HtmlUtil.class.getName());

	/** Constructor. */
	public HtmlUtil() {
		super();
	}

	/**
	 * Render the page as gzip compressed HTML.
	 */
	protected final void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// Set the response message's MIME type
		resp.setContentType(TEXT_HTML);
		// The gzip header must be set before any output is written, and it matches the
		// GZIPOutputStream used below.
		resp.setHeader(CONTENT_ENCODING, GZIP);
		resp.setCharacterEncoding(StandardCharsets.UTF_8.name());

		// Write the response message, in an HTML page
		this.req.set(req);
		// Runs after the request is stored, so the hook can read it through getReq, and before
		// getBody, so the body sees the defaults.
		loadDefault();
		StringBuilder builder = new StringBuilder();
		builder.append(getHead());
		builder.append(getBody());
		builder.append(getEnd());
		// Closing the writer at the end of the try block finishes the gzip stream; a write failure
		// is only logged at FINE level, and the client keeps whatever was already sent.
		try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new GZIPOutputStream(
				resp.getOutputStream()), StandardCharsets.UTF_8), false);) {
			out.println(builder.toString());

		} catch (IOException e) {
			LOG.log(Level.FINE, e.getMessage(), e);
		}
	}

	/**
	 * Get current request.
	 * 
	 * @return request
	 */
	protected final HttpServletRequest getReq() {
		// Returns the request that doGet stored on this thread; before the first doGet on a thread
		// it returns null.
		return req.get();
	}
	
	/**
	 * Formats an exception as HTML: the escaped message, then each stack frame, each followed by a
	 * line break, all inside a left-aligned div.
	 */
	protected final String throwException(Exception e) {
		StringBuilder builder = new StringBuilder();
		builder.append("<div align=\"left\">");
		builder.append(escapeHtml(e.getMessage()));
		builder.append("</br>");
		for (StackTraceElement stackTraceElement : e.getStackTrace()) {
			builder.append(stackTraceElement);
			builder.append("</br>");
		}
		builder.append(DIV);
		return builder.toString();
	}

	/**
	 * Return the date and time formatter.
	 * 
	 * @return date and time formatter
	 */
	protected final DateFormat getDateFormatter() {
		// A new one per call: SimpleDateFormat is not thread safe and the pages render concurrently.
		final SimpleDateFormat dateFormatter = new SimpleDateFormat();
		// Dates use the default pattern of the default locale but are always shown in GMT.
		dateFormatter.setTimeZone(TimeZone.getTimeZone(GMT));
		return dateFormatter;
	}

	/**
	 * Uses the same mapping as the tester page: &, <, >, double quote and single quote become
	 * entities, and a null value becomes the text null.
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
	 * Hook called by doGet before rendering; subclasses override it to fill in missing request
	 * attributes.
	 */
	void loadDefault() {
		// Nothing to do.
	}

	/**
	 * Used twice by getHead, for the browser title and for the banner.
	 */
	abstract String getTitle();

	abstract String getBody();

	abstract String getCss();

	/**
	 * Build html tester code head.
	 * 
	 * @return head
	 */
	private String getHead() {
		// Opens the document, writes a head with a UTF-8 charset and the title, opens the body,
		// prints the banner, and opens a centred div that getEnd closes.
		StringBuilder builder = new StringBuilder();
		builder.append("<!DOCTYPE html>");
		builder.append("<html>");
		builder.append("<head>");
		builder.append(
				"<meta http-equiv='Content-Type' content='text/html; charset=")
				.append(StandardCharsets.UTF_8.name()).append("'>");
		builder.append("<title>");
		builder.append(getTitle());
		builder.append("</title>");
		builder.append("</head>");
		builder.append("<body>");
		builder.append("<hr>");
		builder.append("<div class=\"philips\">");
		builder.append(getTitle());
		builder.append(DIV);
		builder.append("<div align=\"center\">");
		builder.append("<hr>");
		return builder.toString();
	}

	/**
	 * Build html tester code end.
	 * 
	 * @return end
	 */
	private String getEnd() {
		// The footer shows the server name, host, port and version from IServerInfo, plus the
		// creation time formatted from serverInfo.currentTimeMillis.
		IServerInfo serverInfo = ServerInfoFactory.getInstance();
		StringBuilder builder = new StringBuilder();
		builder.append("<hr>");
		builder.append("<div class=\"normal center\">");
		builder.append("Server name: ");
		builder.append(serverInfo.getServerName());
		builder.append("<br>");
		builder.append("Listen address: ");
		builder.append(serverInfo.getHost());
		builder.append("<br>");
		builder.append("Listen port: ");
		builder.append(serverInfo.getPort());
		builder.append("<br>");
		builder.append("Tasy health check version: ");
		builder.append(serverInfo.getVersion());
		builder.append("<br>");
		builder.append("Page created: ");
		builder.append(getDateFormatter().format(serverInfo.currentTimeMillis()));
		// Closes the footer div; the DIV two lines below closes the centred div opened in getHead.
		builder.append(DIV);
		builder.append("<hr>");
		builder.append(DIV);
		builder.append("</body>");
		builder.append("<STYLE TYPE=\"text/css\">");
		builder.append(".philips {");
		builder.append(" \tfont-family: sans-serif;");
		builder.append("\tfont-size: 24pt;");
		builder.append(FONT_WEIGHT_BOLD);
		builder.append("\tcolor: #0063AB;");
		builder.append("\tbackground-color: #ffffff;");
		builder.append("\ttext-align: center;");
		builder.append("\twhite-space: normal;");
		builder.append("}");
		builder.append(".normal {");
		builder.append("\tfont-family: sans-serif;");
		builder.append("\tfont-size: 10pt;");
		builder.append("\tcolor: #0063AB;");
		builder.append("\tbackground-color: #ffffff;");
		builder.append("\ttext-align: left;");
		builder.append("\twhite-space: normal;");
		builder.append("}");
		builder.append(".title {");
		builder.append("\tfont-size: 12pt;");
		builder.append(FONT_WEIGHT_BOLD);
		builder.append("\ttext-align: center;");
		builder.append("\twidth: 10%;");
		builder.append("}");
		builder.append(".gridTitle {");
		builder.append("\tfont-size: 11pt;");
		builder.append(FONT_WEIGHT_BOLD);
		builder.append("\tcolor: #ffffff;");
		builder.append("\tbackground-color: #33ccff;");
		builder.append("\ttext-align: left;");
		builder.append("}");
		builder.append(".center {");
		builder.append("\twidth: 100%;");
		builder.append("}");
		builder.append(".okay {");
		builder.append(COLOR_NAVY);
		builder.append("\tbackground-color: #c0ffc0;");
		builder.append("}");
		builder.append(".notOkay {");
		builder.append(COLOR_NAVY);
		builder.append("\tbackground-color: #ff9090;");
		builder.append("}");
		builder.append(".warning {");
		builder.append(COLOR_NAVY);
		builder.append("\tbackground-color: #f1f796;");
		builder.append("}");
		builder.append(".item {");
		builder.append("\tpadding-left: 5em;");
		builder.append("}");
		builder.append("table {");
		builder.append(NORMAL);
		builder.append("\tborder-radius: 5px;");
		builder.append("\tborder: 1px solid #167F92;");
		builder.append("\toverflow: hidden;");
		builder.append("\twidth: 80%;");
		builder.append("}");
		builder.append("input[type=\"text\"] {");
		builder.append(NORMAL);
		builder.append("}");
		builder.append("input[type=\"submit\"] {");
		builder.append(NORMAL);
		builder.append("\tbackground: #d9eef7;");
		builder.append("\tborder: solid 1px #0076a3;");
		builder.append("}");
		builder.append("input[type=\"submit\"]:hover {");
		builder.append(NORMAL);
		builder.append("\tcolor: #0076a3;");
		builder.append("\tbackground-color: #33ccff;");
		builder.append("\tborder: none solid 1px #0076a3;");
		builder.append("\tbox-shadow: 0px 0px 1px #777;");
		builder.append("}");
		// Subclass rules come after the shared ones, so they win at equal specificity; for
		// example, the tester page's input[type="text"] width of 50% applies on top of the shared
		// text-input rule.
		builder.append(getCss());
		builder.append("</STYLE>");
		builder.append("</html>");
		return builder.toString();
	}
}
