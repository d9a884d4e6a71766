/*
 * Immutable holder pairing a name with an error text and a check label. Only code in the same
 * package can construct it, while its getters and toString are public.
 */
package com.philips.tasy.healthcheck.client.collector.oracle.daemon;

public final class JndiWithError {

	private final String	name;
	private final String	error;
	private final String	check;

	JndiWithError(final String name, final String error, final String check) {
		this.name = name;
		this.error = error;
		this.check = check;
	}

	public String getName() {
		return name;
	}

	public String getError() {
		return error;
	}

	public String getCheck() {
		return check;
	}

	@Override
	public String toString() {
		return "JndiWithError [name=" + name + ", error=" + error + ", check=" + check + "]";
	}

}
