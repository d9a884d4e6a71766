package com.philips.ucp.jdbc;

import com.philips.security.a.d;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

import oracle.ucp.jdbc.PoolDataSourceImpl;

/**
 * This is PhilipsPoolDataSourceImpl class which will be wrapper for oracle pool
 * datasource class
 */
public final class PhilipsPoolDataSourceImpl extends PoolDataSourceImpl {

	/**
	 * Fixed serial version keeps serialized instances compatible across builds of this class.
	 */
	private static final long serialVersionUID = -4331576561321854758L;

	/**
	 * Default constructor
	 */
	public PhilipsPoolDataSourceImpl() {
		super();
	}

	/**
	 * this method is overridden to pass the object created by the superclass
	 * through the security layer before returning it
	 */
	@Override
	public Object getObjectInstance(final Object refObject, final Name name, final Context context,
			final Hashtable hashtable) throws Exception {
		// The object built by the Oracle UCP factory logic is handed to d.a, and d.a's result is
		// returned in its place.
		return d.a(super.getObjectInstance(refObject, name, context, hashtable));
	}
}
