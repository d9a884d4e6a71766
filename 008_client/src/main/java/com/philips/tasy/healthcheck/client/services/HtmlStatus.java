/*
 * Renders a health page in two parts. A banner shows whether the pinged server is online, with its
 * ping and pong times, and a table follows with one row per health event and a row per step.
 * Events are read from HealthManager's map: a fixed set of client events comes first in a set
 * order, then every event whose description contains the Oracle monitor's description. getLine
 * recurses through steps, and setType picks each row's classes from its state.
 */
package com.philips.tasy.healthcheck.client.services;

import com.philips.tasy.healthcheck.client.collector.EnEvent;
import com.philips.tasy.healthcheck.client.collector.oracle.daemon.EnOracleDaemonEvent;
import com.philips.tasy.healthcheck.client.template.ClientController;
import com.philips.tasy.healthcheck.client.template.PingStatus;
import com.philips.tasy.healthcheck.commons.health.HealthManager;
import com.philips.tasy.healthcheck.commons.health.HealthStatus;
import com.philips.tasy.healthcheck.commons.health.IHealthEvent;

import java.util.Map;

/**
 * Handle the status in HTML.
 * 
 */
public final class HtmlStatus extends HtmlUtil {

	/**
	 * Serial (non-Javadoc).
	 */
	private static final long serialVersionUID = -5428824759858431457L;

	/**
	 * Url for this HTML.
	 */
	static final String URL = "status";

	/**
	 * Title for this HTML.
	 */
	static final String TITLE = "Philips - Process health status";

	/**
	 * HEADER PROCESS.
	 */
	private static final String PROCESS = "PROCESS";

	/**
	 * HEADER STATUS.
	 */
	private static final String STATUS = "STATUS";

	/**
	 * HEADER MESSAGE.
	 */
	private static final String MESSAGE = "MESSAGE";

	/**
	 * HEADER START.
	 */
	private static final String START = "START";

	/**
	 * HEADER END.
	 */
	private static final String END = "END";

	/**
	 * B STEP B.
	 */
	private static final String B_STEP_B = "<b>Step:</b>";

	/**
	 * TABLE DATA.
	 */
	private static final String TD = "</td>";

	@Override
	String getTitle() {
		return TITLE;
	}

	@Override
	String getBody() {
		final PingStatus pingStatus = ClientController.getInstance().getPingStatus();

		final StringBuilder builder = new StringBuilder();
		// The okay or notOkay banner class follows the same online flag as the Online or Offline
		// text.
		if (pingStatus.isOnline()) {
			builder.append("<div class=\"status normal okay\">");
		} else {
			builder.append("<div class=\"status normal notOkay\">");
		}

		builder.append("Server: ");
		builder.append(pingStatus.getHost());
		if (pingStatus.isOnline()) {
			builder.append(" Online");
		} else {
			builder.append(" Offline");
		}

		builder.append(" Ping: ");
		//Convert milliseconds to seconds
		final int convertToSeconds = 1000;
		// Ping and pong are divided by 1000 as floats, so 1500 shows as 1.5.
		builder.append(pingStatus.getPing() / (float) convertToSeconds);
		builder.append(" Pong: ");
		builder.append(pingStatus.getPong() / (float) convertToSeconds);
		builder.append("</div>");

		builder.append("<hr>");
		final Map<IHealthEvent, HealthStatus> events = HealthManager.getInstance().getEvents();
		builder.append("<table>");
		builder.append(getLine(PROCESS, STATUS, MESSAGE, START, END));
		// Map.get returns null for an event never recorded, and getLine turns null into an empty
		// string, so such events simply have no row.
		builder.append(getLine(events.get(EnEvent.GET_UUID), false));
		builder.append(getLine(events.get(EnEvent.GET_TEMPLATE), false));
		builder.append(getLine(events.get(EnEvent.UPDATE_CONFIG), false));
		builder.append(getLine(events.get(EnEvent.PRODUCTION_ONLY), false));
		builder.append(getLine(events.get(EnEvent.IGNORE_PRODUCTION_ONLY), false));
		builder.append(getLine(events.get(EnEvent.RESEND_UUID), false));
		builder.append(getLine(events.get(EnEvent.SEND_COLLECT_SINGLE_REQUEST), false));
		builder.append(getLine(events.get(EnEvent.COLLECT_SINGLE_REQUEST), false));
		builder.append(getLine(events.get(EnEvent.SEND_COLLECT_MULTI_REQUEST), false));
		builder.append(getLine(events.get(EnEvent.COLLECT_MULTI_REQUEST), false));
		builder.append(getLine(events.get(EnEvent.SEND_TEMPLATE), false));

		// A substring match on the description picks up every Oracle monitor event, whatever its
		// full description; these rows follow the map's iteration order.
		for (final Map.Entry<IHealthEvent, HealthStatus> entrySet : events.entrySet()) {
			if (entrySet.getKey().getEventDescr().contains(EnOracleDaemonEvent.ORACLE_MONITOR.getEventDescr())) {
				builder.append(getLine(events.get(entrySet.getKey()), false));
			}
		}
		builder.append("</table>");

		return builder.toString();
	}

	@Override
	String getCss() {
		final StringBuilder builder = new StringBuilder();
		builder.append(".status {");
		builder.append("	width: 50%;");
		builder.append("	word-spacing: 2em;");
		builder.append("	word-spacing: 2em;");
		builder.append("	text-align: center;");
		builder.append("}");
		return builder.toString();
	}

	/**
	 * Return line with the health.
	 * 
	 * @param healthStatus
	 * @param isStep
	 * @return {@link String}
	 */
	private String getLine(final HealthStatus healthStatus, final boolean isStep) {
		// Writes one row for the status, then one row per step with isStep true, recursively, so
		// steps of steps also show as steps beneath their parent. A null status yields an empty
		// string.
		final StringBuilder builder = new StringBuilder();
		if (healthStatus != null) {
			setType(healthStatus, isStep, builder);
			builder.append(escapeHtml(String.valueOf(healthStatus.getEvent())));
			builder.append(TD).append("<td>");
			builder.append(healthStatus.getState());
			builder.append(TD).append("<td>");
			// A null message gives an empty cell instead of the text "null".
			builder.append(healthStatus.getMessage() == null ? "" : escapeHtml(String.valueOf(healthStatus.getMessage())));
			builder.append(TD).append("<td>");
			// Start and end times use the date formatter from the base class.
			builder.append(getDateFormatter().format(healthStatus.getStartTime()));
			builder.append(TD).append("<td>");
			builder.append(getDateFormatter().format(healthStatus.getEndTime()));
			builder.append(TD).append("</tr>");

			for (final HealthStatus step : healthStatus.getSteps()) {
				builder.append(getLine(step, true));
			}
		}
		return builder.toString();
	}

	/**
	 * Set the type in the line.
	 * 
	 * @param healthStatus
	 * @param isStep
	 * @param builder
	 */
	private void setType(final HealthStatus healthStatus, final boolean isStep, final StringBuilder builder) {
		// OKAY selects the okay classes, FAIL the notOkay classes, and every other state the
		// warning classes. Step rows also get an item cell class and a bold Step: label before the
		// event name.
		switch (healthStatus.getState()) {
		case OKAY:
			builder.append("<tr class=\"normal okay\">");
			if (isStep) {
				builder.append("<td class=\"normal okay item\">").append(B_STEP_B);
			} else {
				builder.append("<td>");
			}
			break;
		case FAIL:
			builder.append("<tr class=\"normal notOkay\">");
			if (isStep) {
				builder.append("<td class=\"normal notOkay item\">").append(B_STEP_B);
			} else {
				builder.append("<td>");
			}
			break;
		default:
			builder.append("<tr class=\"normal warning\">");
			if (isStep) {
				builder.append("<td class=\"normal warning item\">").append(B_STEP_B);
			} else {
				builder.append("<td>");
			}
			break;
		}
	}

	/**
	 * Return line of headers.
	 * 
	 * @param event
	 * @param status
	 * @param message
	 * @param start
	 * @param end
	 * @return {@link String}
	 */
	private String getLine(final String event, final String status, final String message, final String start, final String end) {
		// The header labels are written as given, without escaping, in a row of class gridTitle.
		final StringBuilder builder = new StringBuilder();
		builder.append("<tr class=\"normal gridTitle\">");

		builder.append("<td>");
		builder.append(event);
		builder.append(TD).append("<td>");
		builder.append(status);
		builder.append(TD).append("<td>");
		builder.append(message);
		builder.append(TD).append("<td>");
		builder.append(start);
		builder.append(TD).append("<td>");
		builder.append(end);
		builder.append(TD).append("</tr>");
		return builder.toString();
	}

	/**
	 * Escape the HTML special characters of a text.
	 * 
	 * @param text
	 * @return {@link String}
	 */
	private static String escapeHtml(final String text) {
		// The same entity replacement as the other pages. A null text throws NullPointerException,
		// which is why getLine checks the message for null first.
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
}
