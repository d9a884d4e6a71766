/*
 * Supplies getValue for the HistoricCollectorThread base class, which is built with the configured
 * JVM wait time. Keys starting with jmx["java.lang are read from the platform MBean server, and
 * any other key is read as a system property. getItemJmx splits the key into an object name and an
 * attribute path, and getStringValue turns the attribute into text. Every failure ends as an empty
 * string rather than an exception.
 */
package com.philips.tasy.healthcheck.client.collector.jvm.daemon;

import com.philips.tasy.healthcheck.client.collector.HistoricCollectorThread;
import com.philips.tasy.healthcheck.client.template.ConfigController;

import java.lang.management.ManagementFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeDataSupport;

/**
 * Thread responsible for collect all the item related to Jvm.
 * 
 */
final class JvmDaemonThread extends HistoricCollectorThread {

	private static final Logger LOG = Logger.getLogger(JvmDaemonThread.class.getName());

	/**
	 * Create instance and execute a work at a time defined on {@link ConfigController#getJvmWaitTime()}.
	 */
	JvmDaemonThread() {
		super(JvmDaemonThread.class.getSimpleName(), ConfigController.getInstance().getJvmWaitTime());
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected String getValue(String key) {
		String value;

		try {
			LOG.finest(new StringBuilder("get value from key: ").append(key).toString());

			if (key.startsWith("jmx[\"java.lang")) {
				value = getItemJmx(key);
			} else {
				value = System.getProperty(key);

				// A missing property becomes an empty string, the same value an unreadable key
				// gets.
				if (value == null) {
					value = "";
				}
			}
		} catch (Exception e) {
			LOG.warning(new StringBuilder("Can not read the key: ").append(key).toString());
			LOG.log(Level.FINEST, e.getMessage(), e);

			// Errors from either path are logged and give an empty string. This includes a
			// ClassCastException when an attribute with a dot is not composite.
			value = "";
		}

		LOG.finest(new StringBuilder("add key ").append(key).append(" value ").append(value).toString());

		return value;
	}

	/**
	 * Get informations from "jmx" informations in key.
	 * 
	 * @param key
	 *            key from JMX to find the item.
	 * @return Object of the JMX or empty if can not find some value.
	 * @throws AttributeNotFoundException
	 * @throws InstanceNotFoundException
	 * @throws MalformedObjectNameException
	 * @throws MBeanException
	 * @throws ReflectionException
	 */
	private String getItemJmx(String key) throws AttributeNotFoundException, InstanceNotFoundException,
			MalformedObjectNameException, MBeanException, ReflectionException {
		Object object;
		String value = "";
		String[] splitAttribute;
		CompositeDataSupport items;
		MBeanServer server;
		final int itemNameLevel = 3;
		// The pattern matches a run of one or more quote marks, so
		// jmx["java.lang:type=Memory"[HeapMemoryUsage.used] splits into jmx[,
		// java.lang:type=Memory and [HeapMemoryUsage.used].
		final String[] splitKey = key.split("\"*\"");

		// Any part count other than three returns the empty string.
		if (splitKey.length == itemNameLevel) {
			String objName = splitKey[1];
			// Dropping the first and last characters turns [HeapMemoryUsage.used] into
			// HeapMemoryUsage.used.
			String attribute = splitKey[2].substring(1, splitKey[2].length() - 1);

			try {
				server = ManagementFactory.getPlatformMBeanServer();
				splitAttribute = attribute.split("\\.");

				// With no dot the attribute is read directly. With one dot a composite attribute
				// is read, here HeapMemoryUsage, and its item used is taken. More dots give an
				// empty value.
				if (splitAttribute.length == 1) {
					object = server.getAttribute(new ObjectName(objName), attribute);
				} else if (splitAttribute.length == 2) {
					items = (CompositeDataSupport) server.getAttribute(new ObjectName(objName), splitAttribute[0]);
					object = items.get(splitAttribute[1]);
				} else {
					object = "";
				}

				value = getStringValue(object);
			} catch (InstanceNotFoundException e) {
				// An unregistered object name is logged here and leaves the value empty, while
				// other JMX exceptions reach getValue.
				LOG.warning("Can not load the attibuto from Jvm to get the info.");
				LOG.log(Level.FINEST, e.getMessage(), e);
			}
		}

		return value;
	}

	/**
	 * Get a string from an object.
	 * 
	 * @param withValue
	 *            value to be converted.
	 * @return String value.
	 */
	private String getStringValue(Object withValue) {
		String value;

		if (withValue instanceof String) {
			value = withValue.toString();
		} else if (withValue instanceof String[]) {
			StringBuilder builder = new StringBuilder();

			for (String string : (String[]) withValue) {
				builder.append(string);
				builder.append(",");
			}

			// Drops the trailing comma, so {"a","b"} becomes a,b.
			builder.deleteCharAt(builder.lastIndexOf(","));

			value = builder.toString();
		} else if (withValue instanceof Integer) {
			value = ((Integer) withValue).toString();
		} else if (withValue instanceof Long) {
			value = ((Long) withValue).toString();
		} else if (withValue instanceof long[]) {
			StringBuilder builder = new StringBuilder();

			for (long number : (long[]) withValue) {
				builder.append(number);
				builder.append(",");
			}

			builder.deleteCharAt(builder.lastIndexOf(","));

			value = builder.toString();
		} else if (withValue instanceof Boolean) {
			value = ((Boolean) withValue).toString();
		} else {
			// Other types use their own string form, and null becomes the text null.
			value = String.valueOf(withValue);
		}

		return value;
	}
}
