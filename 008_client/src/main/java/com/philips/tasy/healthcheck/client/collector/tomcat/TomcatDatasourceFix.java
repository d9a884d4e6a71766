/*
 * Rewrites selected attributes of datasource Resource elements in a Tomcat context XML file to the
 * values the validators expect. fix first copies the file to a timestamped backup. It then parses
 * the file, lets fixDatasource walk the Resource children of the first Context element, and writes
 * the document back over the same path. Each requested change is a "name@attribute" string;
 * getItemsToFix turns those matching a Resource's JNDI name into attribute/value pairs.
 */
package com.philips.tasy.healthcheck.client.collector.tomcat;

import com.philips.tasy.healthcheck.commons.localinfo.IServerInfo;
import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class TomcatDatasourceFix {
	private final IServerInfo serverInfo = ServerInfoFactory.getInstance();

	/**
	 * Path of the context file; it is read, backed up and overwritten in place.
	 */
	private final String context;

	private static final Logger LOG = Logger.getLogger(TomcatDatasourceFix.class.getName());

	TomcatDatasourceFix(String context) {
		this.context = context;
	}

	void fix(List<String> datasources) throws IOException {
		File contextFile = new File(context);
		// The backup path appends ".bkp." and the current time, e.g. "context.xml" becomes
		// "context.xml.bkp.<time>". The copy runs before the try, so a failed copy throws its own
		// IOException and the file is left untouched.
		File contextFileBkp = new File(new StringBuilder(context).append(".bkp").append(".").append(serverInfo.currentTime()).toString());

		FileUtils.copyFile(contextFile, contextFileBkp);

		// Any parse, edit or write failure, including a runtime exception from malformed input, is
		// logged and rethrown as IOException; the backup stays in place.
		try {
			// Get Document Builder
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities while parsing the context file
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			// Build Document
			Document doc = docBuilder.parse(context);

			fixDatasource(datasources, doc);

			// Write the changed document back to the context file
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

			DOMSource source = new DOMSource(doc);
			// Overwrites the original file; the backup made above then holds the only copy of the
			// previous content.
			StreamResult result = new StreamResult(new File(context));

			transformer.transform(source, result);

		} catch (Exception e) {
			LOG.warning(new StringBuilder("Can not edit file: ").append(context).toString());
			LOG.log(Level.FINEST, e.getMessage(), e);
			throw new IOException(new StringBuilder("Can not edit file: ").append(context).toString(), e);
		}
	}

	/**
	 * Only direct children of the first Context element are visited, so Resources nested deeper
	 * are not changed. The document must have a Context element and every Resource must have a
	 * name attribute; otherwise a NullPointerException reaches fix and becomes an IOException.
	 * setAttribute adds a missing attribute and replaces an existing one.
	 */
	private void fixDatasource(List<String> datasources, Document doc) {
		NodeList childNodes = doc.getElementsByTagName("Context").item(0).getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node item = childNodes.item(i);
			if (item instanceof Element && "Resource".equals(item.getNodeName())) {
				String jndi = item.getAttributes().getNamedItem("name").getTextContent();
				Map<String, String> itemsToFix = getItemsToFix(datasources, jndi);
				for (Map.Entry<String, String> fix : itemsToFix.entrySet()) {
					((Element) item).setAttribute(fix.getKey(), fix.getValue());
				}
			}
		}
	}

	/**
	 * Collects the attribute values to write for one Resource. Each entry is split on "@":
	 * "myDS@maxActive" gives the name "jdbc/myDS", which is compared to the JNDI name ignoring
	 * case, and the attribute "maxActive", which yields maxActive=-1. An entry without "@" throws
	 * ArrayIndexOutOfBoundsException, and text after a second "@" is ignored. Several entries for
	 * one Resource accumulate, and an unknown attribute adds nothing.
	 */
	private Map<String, String> getItemsToFix(List<String> datasources, String jndi) {
		Map<String, String> items = new HashMap<>();
		for (String datasource : datasources) {
			String[] split = datasource.split("@");
			String name = new StringBuilder("jdbc/").append(split[0]).toString();
			String item = split[1];

			if (jndi.equalsIgnoreCase(name)) {
				// Both lookups run, but each attribute name matches at most one constant, so each
				// entry adds at most one pair.
				getTomcatBasicDatasourceInfo(items, item);
				getTomcatPoolDatasourceInfo(items, item);
			}
		}

		return items;
	}

	/**
	 * Attribute names are matched case-sensitively. Values come from
	 * TomcatBasicDatasourceValidate, so maxActive, maxIdle and maxWait are set to -1.
	 */
	private void getTomcatBasicDatasourceInfo(Map<String, String> items, String item) {
		if (EnTomcatItem.DS_DRIVER_CLASS_NAME.getItem().equals(item)) {
			items.put(EnTomcatItem.DS_DRIVER_CLASS_NAME.getItem(), TomcatBasicDatasourceValidate.DRIVER_CLASS_NAME_02);
		}

		if (EnTomcatItem.DS_MAX_ACTIVE.getItem().equals(item)) {
			items.put(EnTomcatItem.DS_MAX_ACTIVE.getItem(), String.valueOf(TomcatBasicDatasourceValidate.MAX_ACTIVE));
		}

		if (EnTomcatItem.DS_MAX_IDLE.getItem().equals(item)) {
			items.put(EnTomcatItem.DS_MAX_IDLE.getItem(), String.valueOf(TomcatBasicDatasourceValidate.MAX_IDLE));
		}

		if (EnTomcatItem.DS_MAX_WAIT.getItem().equals(item)) {
			items.put(EnTomcatItem.DS_MAX_WAIT.getItem(), String.valueOf(TomcatBasicDatasourceValidate.MAX_WAIT));
		}
	}

	/**
	 * Values come from TomcatPoolDatasourceValidate constants, except validateConnectionOnBorrow,
	 * which is always set to "true".
	 */
	private void getTomcatPoolDatasourceInfo(Map<String, String> items, String item) {
		if (EnTomcatItem.DS_FACTORY_CLASS_NAME.getItem().equals(item)) {
			items.put(EnTomcatItem.DS_FACTORY_CLASS_NAME.getItem(), TomcatPoolDatasourceValidate.FACTORY_CLASS_NAME);
		}

		if (EnTomcatItem.DS_MAX_POOL_SIZE.getItem().equals(item)) {
			items.put(EnTomcatItem.DS_MAX_POOL_SIZE.getItem(), String.valueOf(TomcatPoolDatasourceValidate.MAX_POOL_SIZE));
		}

		if (EnTomcatItem.DS_MIN_POOL_SIZE.getItem().equals(item)) {
			items.put(EnTomcatItem.DS_MIN_POOL_SIZE.getItem(), String.valueOf(TomcatPoolDatasourceValidate.MIN_POOL_SIZE));
		}

		if (EnTomcatItem.DS_MAX_IDLE_TIME.getItem().equals(item)) {
			items.put(EnTomcatItem.DS_MAX_IDLE_TIME.getItem(), String.valueOf(TomcatPoolDatasourceValidate.MAX_IDLE_TIME));
		}

		if (EnTomcatItem.DS_INACTIVE_CONNECTION_TIMEOUT.getItem().equals(item)) {
			items.put(EnTomcatItem.DS_INACTIVE_CONNECTION_TIMEOUT.getItem(), String.valueOf(TomcatPoolDatasourceValidate.INACTIVE_CONNECTION_TIMEOUT));
		}

		if (EnTomcatItem.DS_CONNECTION_POOL_NAME.getItem().equals(item)) {
			items.put(EnTomcatItem.DS_CONNECTION_POOL_NAME.getItem(), TomcatPoolDatasourceValidate.CONNECTION_POOL_NAME);
		}

		if (EnTomcatItem.DS_VALIDATE_CONNECTION_ON_BORROW.getItem().equals(item)) {
			items.put(EnTomcatItem.DS_VALIDATE_CONNECTION_ON_BORROW.getItem(), String.valueOf(true));
		}

		if (EnTomcatItem.DS_SQL_FOR_VALIDATE_CONNECTION.getItem().equals(item)) {
			items.put(EnTomcatItem.DS_SQL_FOR_VALIDATE_CONNECTION.getItem(), TomcatPoolDatasourceValidate.SQL_FOR_VALIDATE_CONNECTION);
		}
	}

}
