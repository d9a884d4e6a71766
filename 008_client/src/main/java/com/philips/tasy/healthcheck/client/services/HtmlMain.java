/*
 * Builds the landing page: a list of links, each opening in a new window, to the status, Oracle,
 * Tomcat, WebLogic and log pages, taken from each page's URL and TITLE constants.
 */
package com.philips.tasy.healthcheck.client.services;

/**
 * Handle the main HTML.
 * 
 */
public final class HtmlMain extends HtmlUtil {

	/**
	 * Serial (non-Javadoc).
	 */
	private static final long serialVersionUID = 367044368282846058L;

	/**
	 * Url for this HTML.
	 */
	static final String URL = "";

	/**
	 * Title for this HTML.
	 */
	static final String TITLE = "Philips - Welcome";

	@Override
	String getTitle() {
		return TITLE;
	}

	@Override
	String getBody() {
		final StringBuilder builder = new StringBuilder();

		builder.append(createLink(HtmlStatus.URL, HtmlStatus.TITLE));
		builder.append(createLink(HtmlOracleMonitor.URL, HtmlOracleMonitor.TITLE));
		builder.append(createLink(HtmlTomcatMonitor.URL, HtmlTomcatMonitor.TITLE));
		builder.append(createLink(HtmlWeblogicMonitor.URL, HtmlWeblogicMonitor.TITLE));
		builder.append(createLink(HtmlLog.URL, HtmlLog.TITLE));
		return builder.toString();
	}

	@Override
	String getCss() {
		return "";
	}

	/**
	 * Create a link to the pages.
	 * 
	 * @param url
	 * @param title
	 * @return {@link String}
	 */
	private String createLink(final String url, final String title) {
		final StringBuilder builder = new StringBuilder();
		final StringBuilder requestURL = new StringBuilder(getReq().getRequestURL().toString());
		if ('/' != requestURL.toString().toCharArray()[requestURL.length() - 1]) {
			requestURL.append('/');
		}
		requestURL.append(url);

		builder.append("<br>");
		builder.append("<a href=\"");
		// The URL comes from the request and sits inside a double-quoted href, so it is escaped.
		builder.append(escapeHtml(requestURL.toString()));
		builder.append("\" target=\"_blank\">");
		builder.append(title);
		builder.append("</a>");
		builder.append("<br>");
		return builder.toString();
	}

	/**
	 * Escape the HTML special characters of a text.
	 * 
	 * @param text
	 * @return {@link String}
	 */
	private static String escapeHtml(final String text) {
		// The same five-character entity replacement as the other pages; a null text throws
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
}
