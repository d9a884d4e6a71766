/*
 * Orders OracleUser objects by their ids, using the natural compareTo ordering of the id type. A
 * null first user or id throws NullPointerException. It is Serializable so that sorted collections
 * holding it can be serialized.
 */
package com.philips.tasy.healthcheck.client.collector.oracle.daemon;

import java.io.Serializable;
import java.util.Comparator;

final class OracleComparator implements Comparator<OracleUser>, Serializable {
	private static final long	serialVersionUID	= -1035249571758995749L;

	@Override
	public int compare(final OracleUser o1, final OracleUser o2) {
		return o1.getId().compareTo(o2.getId());
	}

}
