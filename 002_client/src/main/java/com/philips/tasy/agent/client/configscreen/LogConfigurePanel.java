/*
 * Lets the user edit logger levels as text, one name=LEVEL line per logger, parsed with
 * java.util.Properties. readFromConfig renders the model's set into the text area, writeToConfig
 * validates every line and then stores the parsed set in the model, and isModified parses the text
 * and compares it with the model's set. Because Properties does the parsing, a logger named twice
 * keeps its last value and comment lines are ignored.
 */
package com.philips.tasy.agent.client.configscreen;

import ch.qos.logback.classic.Level;

import com.google.common.collect.Sets;
import com.philips.tasy.agent.client.core.server.LogEntryConfig;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class LogConfigurePanel implements ConfigScreenView {
	private JTextArea logLevelConfiguration;
	private JPanel root;
	
	/**
	 * Create a Log configuration panel
	 */
	public LogConfigurePanel() {
		setupUi();
	}
	
	/**
	 * Map text component into a log configuration list, skipping entries with invalid levels
	 * @return a set of log configuration
	 * @throws IllegalArgumentException when the text can't be read
	 */
	private Set<LogEntryConfig> mapLogEntry() {
		Properties p = new Properties();
		try {
			p.load(new StringReader(logLevelConfiguration.getText()));
			// Each property becomes a LogEntryConfig. Level.toLevel matches names
			// case-insensitively and returns the null default for unknown ones, which are then
			// filtered out. Level.toString gives the canonical name, so com.example=warn yields
			// level WARN, while com.example=loud is dropped.
			return p.stringPropertyNames().stream().map(name -> new LogEntryConfig().setName(name))
					.map(config -> {
						Optional<String> level =
								Optional.ofNullable(Level.toLevel(p.getProperty(config.getName()), null))
										.map(Level::toString);
						return config.setLevel(level.orElse(null));
					}).filter(config -> config.getLevel() != null)
					.collect(Collectors.toSet());
		} catch (IOException e) {
			// The checked IOException is rethrown unchecked, so writeToConfig and isModified can
			// call this without declaring it.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Validate the loglevels configurations
	 * @throws IncorrectConfigurationException when a log level is incorrect
	 */
	public void validateLogModel() throws IncorrectConfigurationException {
		Properties p = new Properties();
		try {
			p.load(new StringReader(logLevelConfiguration.getText()));
			Map<String, String> invalids = new HashMap<>();
			// Collects every invalid line rather than stopping at the first, so the message can
			// list them all.
			for (String logName : p.stringPropertyNames()) {
				Level level = Level.toLevel(p.getProperty(logName), null);
				if (level == null) {
					invalids.put(logName, p.getProperty(logName));
				}
			}
			if (!invalids.isEmpty()) {
				throw new IncorrectConfigurationException("Invalid log entry config",
						buildInvalidEntryMsg(invalids));
			}
		} catch (IOException e) {
			throw new IncorrectConfigurationException("Unable to verify log configuration", e);
		}
	}
	
	private String buildInvalidEntryMsg(Map<String, String> invalids) {
		StringBuilder message = new StringBuilder(128);
		message.append("We detected invalid log levels configuration for ");
		// Chooses wording by count: with two bad lines, the text reads "for 2 entries:", lists
		// each as a name with its value, then ends with "Please fix them."
		if (invalids.size() != 1) {
			message.append(invalids.size()).append(" entries: \n");
		} else {
			message.append("one entry: ").append(System.lineSeparator());
		}
		// Entries come from a HashMap, so their order in the message is unspecified.
		invalids.forEach((name, value) -> message.append(name).append(" with value ")
				.append(value).append(System.lineSeparator()));
		message.append(System.lineSeparator()).append("Please fix ");
		if (invalids.size() == 1) {
			message.append("it.");
		} else {
			message.append("them.");
		}
		return message.toString();
	}

	@Override
	public void readFromConfig(ConfigScreenModel configuration) {
		StringBuilder builder = new StringBuilder();
		configuration.getLogConfigurations().forEach(e -> builder.append(e.getName()).append('=')
				.append(e.getLevel()).append(System.lineSeparator()));
		logLevelConfiguration.setText(builder.toString());
	}

	@Override
	public void writeToConfig(ConfigScreenModel config)
			throws IncorrectConfigurationException {
		// Validation must run first because mapLogEntry silently drops lines with unknown levels;
		// without it, bad entries would vanish instead of being reported.
		validateLogModel();
		config.setLogConfigurations(mapLogEntry());
	}

	@Override
	public boolean isModified(ConfigScreenModel config) {
		// Equal when the symmetric difference is empty, which depends on LogEntryConfig equality;
		// the order of lines in the text does not matter.
		return !Sets
				.symmetricDifference(config.getLogConfigurations(), mapLogEntry()).isEmpty();
	}

	
	private void setupUi() {
		root = new JPanel();
		root.setLayout(new BorderLayout(0, 0));
		final JScrollPane scrollPane1 = new JScrollPane();
		scrollPane1.putClientProperty("html.disable", Boolean.FALSE);
		root.add(scrollPane1, BorderLayout.CENTER);
		logLevelConfiguration = new JTextArea();
		scrollPane1.setViewportView(logLevelConfiguration);
		final JLabel label1 = new JLabel();
		label1.setPreferredSize(new Dimension(350, 34));
		label1.setText("<html><body>\n"
				+ "Format: <i style=\"color:blue\"> log.name=LEVEL</i><br>\n"
				+ "Valid levels: <i style=\"color:blue\"> DEBUG, INFO, WARN, ERROR</i>\n"
				+ "</body></html>");
		root.add(label1, BorderLayout.SOUTH);
	}

	/** @noinspection ALL */
	public JComponent $$$getRootComponent$$$() {
		return root;
	}
}
