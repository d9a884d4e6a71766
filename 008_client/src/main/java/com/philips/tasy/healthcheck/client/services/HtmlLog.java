/*
 * Serves a page that shows and controls a log capture: a form with a level drop-down, a filter
 * box, Start, Refresh and Clear buttons, and a text area of captured log text. Form state travels
 * in request attributes. doPost copies the posted fields into attributes, may start a capture
 * through LogController, appends LogController's current log stream to the posted text, then
 * renders through doGet. loadDefault fills any attribute still unset. The selected level lives in
 * a static field, so all instances and requests share it, and the drop-down shows whichever level
 * loadDefault or Start set last.
 */
package com.philips.tasy.healthcheck.client.services;

import com.philips.tasy.healthcheck.client.log.LogController;
import com.philips.tasy.healthcheck.commons.localinfo.ServerInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.StringUtils;

/**
 * Handle the log HTML.
 * 
 */
public final class HtmlLog extends HtmlUtil {

	/**
	 * Serial (non-Javadoc).
	 */
	private static final long serialVersionUID = 678588744354138587L;
	/**
	 * Level selected.
	 */
	private static Level levelSelect;
	/**
	 * Url for this HTML.
	 */
	static final String URL = "log";
	/**
	 * Title for this HTML.
	 */
	static final String TITLE = "Philips - Log";
	/**
	 * Combo filter level.
	 */
	private static final String LEVEL = "cmb_level";
	/**
	 * Filter text.
	 */
	private static final String EDT_FILTER = "edt_filter";
	/**
	 * Button Start.
	 */
	private static final String BTN_START = "btn_start";
	/**
	 * Btn refresh.
	 */
	private static final String BTN_REFRESH = "btn_refresh";
	/**
	 * Btn clear.
	 */
	private static final String BTN_CLEAR = "btn_clear";
	/**
	 * Text area with the log.
	 */
	private static final String TXT_LOG = "txt_log";
	private static final String NAME = "\" name=\"";
	private static final String OPTION_VALUE = "<option value=\"";
	/**
	 * Closes the value attribute, marks the option selected and closes the opening option tag.
	 */
	private static final String SELECTED_SELECTED = "\"selected=\"selected\">";
	private static final String OPTION = "</option>";
	/**
	 * Starts a submit button after a non-breaking space; callers append its id, then NAME, its
	 * name and its value.
	 */
	private static final String NBSP_INPUT_TYPE_SUBMIT_ID = "&nbsp<input type=\"submit\" id=\"";
	/**
	 * LOG.
	 */
	private static final Logger LOG = Logger.getLogger(HtmlLog.class.getName());

	@Override
	String getTitle() {
		return TITLE;
	}

	/**
	 * Only attributes that are still null are filled, so posted values copied by saveInfo survive.
	 * An unset level is taken from LogController and also written to the shared levelSelect, which
	 * getBody reads.
	 */
	@Override
	void loadDefault() {
		final HttpServletRequest req = getReq();
		if (req.getAttribute(LEVEL) == null) {
			final Level logLevel = LogController.getInstance().getLogLevel();
			req.setAttribute(LEVEL, logLevel);
			HtmlLog.setLevelSelect(logLevel);
		}
		if (req.getAttribute(EDT_FILTER) == null) {
			req.setAttribute(EDT_FILTER, ServerInfo.getDefaultFilter());
		}
		if (req.getAttribute(TXT_LOG) == null) {
			req.setAttribute(TXT_LOG, "");
		}
	}

	@Override
	String getBody() {
		final HttpServletRequest req = getReq();
		final StringBuilder builder = new StringBuilder();
		builder.append("<form id=\"formTest\" action=\"\" method=\"post\">");
		// The nine java.util.logging levels are listed from OFF to ALL, and only the one identical
		// (==) to levelSelect is marked selected. No option is marked if levelSelect is null.
		builder.append("<select id=\"").append(HtmlLog.LEVEL).append(NAME).append(HtmlLog.LEVEL).append("\">");
		if (Level.OFF == HtmlLog.levelSelect) {
			builder.append(HtmlLog.OPTION_VALUE).append(Level.OFF).append(HtmlLog.SELECTED_SELECTED).append(Level.OFF).append(HtmlLog.OPTION);
		} else {
			builder.append(HtmlLog.OPTION_VALUE).append(Level.OFF).append("\">").append(Level.OFF).append(HtmlLog.OPTION);
		}
		if (Level.SEVERE == HtmlLog.levelSelect) {
			builder.append(HtmlLog.OPTION_VALUE).append(Level.SEVERE).append(HtmlLog.SELECTED_SELECTED).append(Level.SEVERE).append(HtmlLog.OPTION);
		} else {
			builder.append(HtmlLog.OPTION_VALUE).append(Level.SEVERE).append("\">").append(Level.SEVERE).append(HtmlLog.OPTION);
		}
		if (Level.WARNING == HtmlLog.levelSelect) {
			builder.append(HtmlLog.OPTION_VALUE).append(Level.WARNING).append(HtmlLog.SELECTED_SELECTED).append(Level.WARNING).append(HtmlLog.OPTION);
		} else {
			builder.append(HtmlLog.OPTION_VALUE).append(Level.WARNING).append("\">").append(Level.WARNING).append(HtmlLog.OPTION);
		}
		if (Level.INFO == HtmlLog.levelSelect) {
			builder.append(HtmlLog.OPTION_VALUE).append(Level.INFO).append(HtmlLog.SELECTED_SELECTED).append(Level.INFO).append(HtmlLog.OPTION);
		} else {
			builder.append(HtmlLog.OPTION_VALUE).append(Level.INFO).append("\">").append(Level.INFO).append(HtmlLog.OPTION);
		}
		if (Level.CONFIG == HtmlLog.levelSelect) {
			builder.append(HtmlLog.OPTION_VALUE).append(Level.CONFIG).append(HtmlLog.SELECTED_SELECTED).append(Level.CONFIG).append(HtmlLog.OPTION);
		} else {
			builder.append(HtmlLog.OPTION_VALUE).append(Level.CONFIG).append("\">").append(Level.CONFIG).append(HtmlLog.OPTION);
		}
		if (Level.FINE == HtmlLog.levelSelect) {
			builder.append(HtmlLog.OPTION_VALUE).append(Level.FINE).append(HtmlLog.SELECTED_SELECTED).append(Level.FINE).append(HtmlLog.OPTION);
		} else {
			builder.append(HtmlLog.OPTION_VALUE).append(Level.FINE).append("\">").append(Level.FINE).append(HtmlLog.OPTION);
		}
		if (Level.FINER == HtmlLog.levelSelect) {
			builder.append(HtmlLog.OPTION_VALUE).append(Level.FINER).append(HtmlLog.SELECTED_SELECTED).append(Level.FINER).append(HtmlLog.OPTION);
		} else {
			builder.append(HtmlLog.OPTION_VALUE).append(Level.FINER).append("\">").append(Level.FINER).append(HtmlLog.OPTION);
		}
		if (Level.FINEST == HtmlLog.levelSelect) {
			builder.append(HtmlLog.OPTION_VALUE).append(Level.FINEST).append(HtmlLog.SELECTED_SELECTED).append(Level.FINEST).append(HtmlLog.OPTION);
		} else {
			builder.append(HtmlLog.OPTION_VALUE).append(Level.FINEST).append("\">").append(Level.FINEST).append(HtmlLog.OPTION);
		}
		if (Level.ALL == HtmlLog.levelSelect) {
			builder.append(HtmlLog.OPTION_VALUE).append(Level.ALL).append(HtmlLog.SELECTED_SELECTED).append(Level.ALL).append(HtmlLog.OPTION);
		} else {
			builder.append(HtmlLog.OPTION_VALUE).append(Level.ALL).append("\">").append(Level.ALL).append(HtmlLog.OPTION);
		}
		builder.append("</select>");

		// String.valueOf renders a null attribute as the text "null". Escaping keeps quotes in the
		// filter from ending the value attribute.
		builder.append("&nbsp<input type=\"text\" id=\"").append(HtmlLog.EDT_FILTER).append(NAME).append(HtmlLog.EDT_FILTER).append("\" value=\"").append(escapeHtml(String.valueOf(req.getAttribute(HtmlLog.EDT_FILTER)))).append("\"/>");

		builder.append(HtmlLog.NBSP_INPUT_TYPE_SUBMIT_ID).append(HtmlLog.BTN_START).append(NAME).append(HtmlLog.BTN_START).append("\" value=\"");
		builder.append("Start").append("\" />");

		builder.append(HtmlLog.NBSP_INPUT_TYPE_SUBMIT_ID).append(HtmlLog.BTN_REFRESH).append(NAME).append(HtmlLog.BTN_REFRESH).append("\" value=\"");
		builder.append("Refresh").append("\" />");

		builder.append(HtmlLog.NBSP_INPUT_TYPE_SUBMIT_ID).append(HtmlLog.BTN_CLEAR).append(NAME).append(HtmlLog.BTN_CLEAR).append("\" value=\"");
		builder.append("Clear log").append("\" />");

		builder.append("<textarea name=\"").append(HtmlLog.TXT_LOG).append("\" class=\"status\">");
		builder.append(escapeHtml(String.valueOf(req.getAttribute(HtmlLog.TXT_LOG))));
		builder.append("</textarea>");
		builder.append("</form>");
		return builder.toString();
	}

	@Override
	String getCss() {
		// The status class gives the text area a fixed 500px height with its own vertical scroll
		// and no resize handle.
		final StringBuilder builder = new StringBuilder();
		builder.append(".status {");
		builder.append("	height: 500px;");
		builder.append("	width: 100%;");
		builder.append("	overflow-y: scroll;");
		builder.append("	resize: none;");
		builder.append("}");
		return builder.toString();
	}

	/**
	 * Order matters. saveInfo runs first so the posted text is in the attribute that refresh
	 * reads, and refresh then appends the new log stream to it. Clear runs after refresh, so it
	 * discards both old and new text and leaves a null attribute that loadDefault treats as unset.
	 */
	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		saveInfo(req);

		if (req.getParameter(HtmlLog.BTN_START) != null) {
			String filter = req.getParameter(HtmlLog.EDT_FILTER);
			// A missing or blank filter falls back to ServerInfo's default, so Start never passes
			// an empty filter.
			if (filter == null || filter.trim().isEmpty()) {
				filter = ServerInfo.getDefaultFilter();
			}
			// getLevel also sets the shared levelSelect. An unknown level name makes Level.parse
			// throw IllegalArgumentException here, before startLog and outside the try below.
			LogController.getInstance().startLog(getLevel(req), filter);
		}

		refresh(req);
		if (req.getParameter(HtmlLog.BTN_CLEAR) != null) {
			req.setAttribute(HtmlLog.TXT_LOG, null);
		}
		// Exceptions from rendering are logged, with detail only at FINEST, and are not rethrown
		// to the container.
		try {
			doGet(req, resp);
		} catch (final Exception e) {
			LOG.warning("Something gone wrong in the doGet processes.");
			LOG.log(Level.FINEST, e.getMessage(), e);
		}
	}

	/**
	 * Set the level selected.
	 * 
	 * @param parameter
	 */
	private static void setLevelSelect(final Level parameter) {
		HtmlLog.levelSelect = parameter;
	}

	/**
	 * Escape the HTML special characters of a text.
	 * 
	 * @param text
	 * @return {@link String}
	 */
	private static String escapeHtml(final String text) {
		// Each of the five HTML-special characters becomes an entity, and every other character is
		// kept. For example a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A null text throws
		// NullPointerException.
		final StringBuilder escaped = new StringBuilder(text.length());
		for (final char character : text.toCharArray()) {
			switch (character) {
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
				escaped.append(character);
				break;
			}
		}
		return escaped.toString();
	}

	/**
	 * Save state between request.
	 * 
	 * @param req
	 */
	private void saveInfo(final HttpServletRequest req) {
		// Every posted field is copied into the attribute of the same name; a field missing from
		// the post becomes a null attribute.
		req.setAttribute(HtmlLog.LEVEL, req.getParameter(HtmlLog.LEVEL));
		req.setAttribute(HtmlLog.EDT_FILTER, req.getParameter(HtmlLog.EDT_FILTER));
		req.setAttribute(HtmlLog.TXT_LOG, req.getParameter(HtmlLog.TXT_LOG));
	}

	/**
	 * Refresh the txt_log area with the new log.
	 * 
	 * @param req
	 */
	private void refresh(final HttpServletRequest req) {
		try {
			String log = (String) req.getAttribute(HtmlLog.TXT_LOG);
			if (log == null) {
				log = "";
			} else {
				// The posted text is turned back into ISO-8859-1 bytes and decoded as UTF-8. For
				// example, é sent as bytes C3 A9 but read as Ã© is turned back into é.
				log = new String(StringUtils.getBytesIso8859_1(log), StandardCharsets.UTF_8.name());
			}
			final StringBuilder builder = new StringBuilder(log);
			// LogController's current stream is appended after the posted text, so each Refresh
			// grows the area instead of replacing it.
			builder.append(LogController.getInstance().getLogStream());
			req.setAttribute(HtmlLog.TXT_LOG, builder.toString());
		} catch (final Exception e) {
			LOG.warning("Can not add log in the area.");
			LOG.log(Level.FINEST, e.getMessage(), e);
			final StringBuilder builder = new StringBuilder("Error:");
			builder.append(e.getMessage());
			builder.append("\nStack:\n");
			for (final StackTraceElement stack : e.getStackTrace()) {
				builder.append(stack);
				builder.append("\n");
			}
			req.setAttribute(HtmlLog.TXT_LOG, builder.toString());
		}
	}

	/**
	 * Returns the log level.
	 * 
	 * @param req
	 * @return {@link Level}
	 */
	private Level getLevel(final HttpServletRequest req) {
		// Worked out locally, so a concurrent post can't change the level returned.
		Level level = Level.OFF;
		final String parameter = req.getParameter(HtmlLog.LEVEL);
		if (parameter != null) {
			// Level.parse accepts a level name such as WARNING or an integer value; an absent
			// parameter keeps OFF.
			level = Level.parse(parameter);
		}
		HtmlLog.setLevelSelect(level);
		return level;
	}
}
