/*
 * Checked exception that carries a dialog title beside its detail text, which is stored as the
 * exception message; constructors without a title use the "Configuration check" title.
 */
package com.philips.tasy.agent.client.configscreen;

public class IncorrectConfigurationException extends Exception {
	
	protected static final String DEFAULT_CONFIG_EXCEPTION_TITLE = "Configuration check";
	private final String title;

	public IncorrectConfigurationException(String detail) {
		this(DEFAULT_CONFIG_EXCEPTION_TITLE, detail);
	}

	public IncorrectConfigurationException(String detail, Throwable cause) {
		this(DEFAULT_CONFIG_EXCEPTION_TITLE, detail, cause);
	}

	/**
	 * Takes the title first and the detail second, whereas the one-string constructor takes only
	 * the detail.
	 */
	public IncorrectConfigurationException(String title, String detail) {
		super(detail);
		this.title = title;
	}

	public IncorrectConfigurationException(String title, String detail, Throwable cause) {
		super(detail, cause);
		this.title = title;
	}

	public String getDetail() {
		return getMessage();
	}

	public String getTitle() {
		return title;
	}
}
