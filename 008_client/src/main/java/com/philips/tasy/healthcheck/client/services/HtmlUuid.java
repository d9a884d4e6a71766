/*
 * Renders an HTML form that lists every Oracle user not flagged as a version user, one table row
 * each, and acts on the buttons in that form when it is posted. getBody rebuilds the lists of
 * button names it offers, and doPost reacts only to parameters whose names are in those lists. A
 * clicked button either marks the database as production and sends its UUID, or only resends the
 * UUID. Names whose send succeeded are kept in fixed and resended, so later rows show "Done". Both
 * methods are synchronized because these lists are instance state.
 */
package com.philips.tasy.healthcheck.client.services;

import com.philips.tasy.healthcheck.client.collector.oracle.daemon.OracleController;
import com.philips.tasy.healthcheck.client.collector.oracle.daemon.OracleUser;
import com.philips.tasy.healthcheck.client.database.EnDatabaseType;
import com.philips.tasy.healthcheck.client.template.ClientController;
import com.philips.tasy.healthcheck.client.template.ConfigController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

public final class HtmlUuid extends HtmlUtil {

	private static final long serialVersionUID = 4901945223456484163L;

	final static String URL = "uuid";
	final static String TITLE = "Philips - UUID list";

	/**
	 * A button name is one of these prefixes plus the user id, so id "abc" gives "btn_fix_abc";
	 * the action methods strip the prefix again to get the key.
	 */
	private static final String BTN_FIX = "btn_fix_";
	private static final String BTN_SEND = "btn_send_";

	/**
	 * Button names offered by the latest getBody call; doPost ignores any parameter not listed
	 * here.
	 */
	private final List<String> fixItems = new ArrayList<String>();
	private final List<String> resendItems = new ArrayList<String>();
	/**
	 * Names whose send succeeded; never cleared, so those rows keep showing "Done" while this
	 * servlet instance lives.
	 */
	private final List<String> fixed = new ArrayList<String>();
	private final List<String> resended = new ArrayList<String>();
	private static final String TD = "</td>";

	private final static Logger LOG = Logger.getLogger(HtmlUuid.class.getName());

	@Override
	String getTitle() {
		return TITLE;
	}

	/**
	 * Synchronized with doPost: the button lists are shared by every request of this one servlet.
	 */
	@Override
	synchronized String getBody() {
		StringBuilder builder = new StringBuilder();
		builder.append("<form id=\"formUuid\" action=\"\" method=\"post\">");
		builder.append("<table>");
		builder.append(getTitle("Name", "Uuid database", "Uuid", "CGC", "TYPE",
				"FIX"));
		// Emptied first so the lists hold only the buttons of this render, refilled by getLine.
		this.fixItems.clear();
		this.resendItems.clear();

		for (OracleUser oracleUser : OracleController.getInstance()
				.getOracleUsers()) {
			// Version users get no row and no button.
			if (!oracleUser.isVersao()) {
				builder.append(getLine(oracleUser.getId(),
						oracleUser.getUuidDatabase(), oracleUser.getUuid(),
						oracleUser.getCgc(), oracleUser.getDatabaseType()
								.toString(), oracleUser.isValidForProduction()));
			}
		}

		builder.append("</table>");
		builder.append("</form>");
		return builder.toString();
	}

	@Override
	String getCss() {
		return "";
	}

	@Override
	protected synchronized void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		try {
			// Only the clicked submit button's name arrives as a parameter, so normally one of the
			// two loops acts.
			for (String fixName : this.fixItems) {
				if (req.getParameter(fixName) != null) {
					this.setProductionSendUuid(fixName);
				}
			}
			for (String sendName : this.resendItems) {
				if (req.getParameter(sendName) != null) {
					this.sendUuid(sendName);
				}
			}

			this.doGet(req, resp);
		} catch (Exception e) {
			// An exception from any button stops the remaining buttons from being processed.
			LOG.warning("Something gone wrong in the doGet processes.");
			LOG.log(Level.FINEST, e.getMessage(), e);
			// The user gets the error instead of an empty page.
			throw new ServletException(e);
		}

	}

	/**
	 * If user clicks on a fix button, mark the user's database as production
	 * and send its UUID to the first configured host
	 * 
	 * @param fixName name of the clicked fix button
	 * @throws ServletException if updating or sending fails
	 */
	private void setProductionSendUuid(String fixName) throws ServletException {
		/*
		 * User key, taken from the button name
		 */
		String keyName = fixName.replace(BTN_FIX, "");

		try {
			OracleController oracleController = OracleController.getInstance();

			// The type is changed before the send, so a failed send leaves the database marked as
			// production while the row is not recorded as done.
			oracleController
					.setDatabaseType(keyName, EnDatabaseType.PRODUCTION);

			OracleUser oracleUser = oracleController.getOracleUser(keyName);

			// Only the first configured host receives the UUID; checkSent throws unless the answer
			// is 2xx, so the name below is recorded only after a successful send.
			checkSent(ClientController
					.getInstance()
					.sendUuid(
							ConfigController.getInstance().getHosts()[0],
							oracleUser.getUuid(),
							oracleUser.getUuidDatabase(), oracleUser.getCgc()));

			// The contains check keeps repeated clicks from adding duplicates.
			if (!this.fixed.contains(fixName)) {
				this.fixed.add(fixName);
			}

		} catch (Exception e) {
			throw new ServletException(e);
		}

	}

	/**
	 * Resends the UUID without touching the database type; the key is the button name with
	 * BTN_SEND removed.
	 */
	private void sendUuid(String sendName) throws ServletException {
		String keyName = sendName.replace(BTN_SEND, "");

		try {
			OracleUser oracleUser = OracleController.getInstance()
					.getOracleUser(
							keyName);

			checkSent(ClientController
					.getInstance()
					.sendUuid(
							ConfigController.getInstance().getHosts()[0],
							oracleUser.getUuid(),
							oracleUser.getUuidDatabase(), oracleUser.getCgc()));

			// Recorded only after checkSent passed, like the fix path.
			if (!this.resended.contains(sendName)) {
				this.resended.add(sendName);
			}

		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	/**
	 * A send the server did not accept is a failure, not a done item.
	 */
	private static void checkSent(Response.StatusType status) throws IOException {
		// A 500 answer, for example, throws "The uuid was not sent, the server answered 500
		// Internal Server Error", which the callers wrap in a ServletException.
		if (status.getFamily() != Response.Status.Family.SUCCESSFUL) {
			throw new IOException(new StringBuilder("The uuid was not sent, the server answered ")
					.append(status.getStatusCode()).append(" ").append(status.getReasonPhrase()).toString());
		}
	}

	/**
	 * Builds one data row whose CSS class depends on status: true gives "normal okay" and a Resend
	 * button, false gives "normal notOkay" and a Fix button.
	 */
	private Object getLine(String id, String cdTasyDatabase,
			String cdClientUuid, String cdCgc, String ieDatabase, boolean status) {

		final String normal = "normal";

		String classLine = status ? "okay" : "notOkay";

		StringBuilder builder = new StringBuilder();
		builder.append("<tr class=\"");
		builder.append(normal);
		builder.append(" ");
		builder.append(classLine);
		builder.append("\">");

		builder.append("<td>");
		builder.append(id.toUpperCase());
		builder.append(TD);

		builder.append("<td>");
		builder.append(cdTasyDatabase.toUpperCase());
		builder.append(TD);

		builder.append("<td>");
		builder.append(cdClientUuid.toUpperCase());
		builder.append(TD);
		builder.append("<td>");
		builder.append(cdCgc.toUpperCase());
		builder.append(TD);
		builder.append("<td>");
		builder.append(ieDatabase.toUpperCase());
		builder.append(TD);
		builder.append("<td>");

		String fixName = new StringBuilder(BTN_FIX).append(id).toString();
		String sendName = new StringBuilder(BTN_SEND).append(id).toString();
		// "Done" wins over either button once either action succeeded for this id; such rows are
		// not registered in fixItems or resendItems, so a later post naming them is ignored.
		if (this.fixed.contains(fixName) || this.resended.contains(sendName)) {
			builder.append("Done");
		} else if (!status) {
			this.fixItems.add(fixName);
			builder.append("<input type=\"submit\" id=\"");
			builder.append(fixName);
			builder.append("\" name=\"");
			builder.append(fixName).append("\" value=\"Fix item\" />");
		} else {
			this.resendItems.add(sendName);
			builder.append("<input type=\"submit\" id=\"");
			builder.append(sendName);
			builder.append("\" name=\"");
			builder.append(sendName).append("\" value=\"Resend\" />");
		}
		builder.append(TD);
		builder.append("</tr>");
		return builder.toString();
	}

	/**
	 * Header row with the same six columns as getLine, upper-cased the same way.
	 */
	private String getTitle(String id, String cdTasyDatabase,
			String cdClientUuid, String cdCgc, String ieDatabase, String fix) {
		StringBuilder builder = new StringBuilder();
		builder.append("<tr class=\"normal gridTitle\">");

		builder.append("<td>");
		builder.append(id.toUpperCase());
		builder.append(TD);

		builder.append("<td>");
		builder.append(cdTasyDatabase.toUpperCase());
		builder.append(TD);

		builder.append("<td>");
		builder.append(cdClientUuid.toUpperCase());
		builder.append(TD);
		builder.append("<td>");
		builder.append(cdCgc.toUpperCase());
		builder.append(TD);
		builder.append("<td>");
		builder.append(ieDatabase.toUpperCase());
		builder.append(TD);
		builder.append("<td>");
		builder.append(fix.toUpperCase());
		builder.append(TD);
		builder.append("</tr>");
		return builder.toString();
	}

}
