/*
 * Swing panel that reads, writes and compares a proxy setting against a ConfigScreenModel. The
 * combo box decides which fields can be edited: only the custom proxy type enables host, port,
 * user and password, and the listener added in the constructor keeps them in step. Both
 * writeToConfig and isModified build their value through mapProxy, so saving and change detection
 * apply the same trimming and empty-to-null rules. writeToConfig refuses a custom proxy when any
 * of the four values is missing.
 */
package com.philips.tasy.agent.client.configscreen;

import com.google.common.base.Strings;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.philips.tasy.agent.client.core.configuration.ProxyConfiguration;
import com.philips.tasy.agent.client.core.configuration.ProxyConfigurationType;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.Objects;
import java.util.Optional;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The Proxy tab: edits the proxy type and, for a custom proxy, its host, port, user and password.
 */
public class ProxyPanel implements ConfigScreenView {
	private JComboBox<ProxyConfigurationType> typeCB;
	private JTextField hostTb;
	private JTextField portTb;
	private JTextField userTb;
	private JPasswordField passwordTb;
	private JPanel root;

	/**
	 * Create a proxy configuration panel
	 */
	public ProxyPanel() {
		// The components must exist before the listener is attached; the first updateFieldsState
		// sets the enabled state for whatever type the combo box starts with.
		setupUi();
		typeCB.addActionListener(e -> updateFieldsState());
		updateFieldsState();
	}

	/**
	 * A null selection goes through orDefault, so callers get the type that orDefault picks for
	 * null.
	 */
	private ProxyConfigurationType getType() {
		return ProxyConfigurationType.orDefault((ProxyConfigurationType) typeCB.getSelectedItem());
	}

	private void updateFieldsState() {
		boolean custom = getType() == ProxyConfigurationType.CUSTOM_PROXY;
		hostTb.setEnabled(custom);
		portTb.setEnabled(custom);
		userTb.setEnabled(custom);
		passwordTb.setEnabled(custom);
	}

	/**
	 * Map the fields into a proxy configuration; empty fields are null
	 */
	private ProxyConfiguration mapProxy() {
		// Host and port are trimmed before the empty check, so "  " becomes null; user and
		// password are not trimmed, so spaces there are kept as values.
		return ProxyConfiguration.from(getType(),
				Strings.emptyToNull(hostTb.getText().trim()),
				Strings.emptyToNull(portTb.getText().trim()),
				Strings.emptyToNull(userTb.getText()),
				Strings.emptyToNull(new String(passwordTb.getPassword())));
	}

	@Override
	public void readFromConfig(ConfigScreenModel config) {
		// With no saved proxy every text field is cleared and the type falls back to
		// orDefault(null).
		Optional<ProxyConfiguration> proxy = Optional.ofNullable(config.getProxy());
		typeCB.setSelectedItem(ProxyConfigurationType.orDefault(proxy.map(ProxyConfiguration::type)
				.orElse(null)));
		hostTb.setText(proxy.map(ProxyConfiguration::host).orElse(""));
		portTb.setText(proxy.map(ProxyConfiguration::port).orElse(""));
		userTb.setText(proxy.map(ProxyConfiguration::user).orElse(""));
		passwordTb.setText(proxy.map(ProxyConfiguration::pass).orElse(""));
		// Refreshes the enabled state for the type just read, whether or not selecting it fired
		// the listener.
		updateFieldsState();
	}

	@Override
	public void writeToConfig(ConfigScreenModel config) throws IncorrectConfigurationException {
		ProxyConfiguration proxy = mapProxy();
		// A custom proxy needs all of host, port, user and password.
		if (proxy.type() == ProxyConfigurationType.CUSTOM_PROXY && proxy.anyNullOrEmpty()) {
			// Throwing here leaves the model untouched, so it keeps its previous proxy.
			throw new IncorrectConfigurationException("Invalid proxy config",
					"A custom proxy needs host, port, user and password. Please fill them.");
		}
		config.setProxy(proxy);
	}

	@Override
	public boolean isModified(ConfigScreenModel config) {
		// A missing saved proxy is compared as an all-null configuration, so a panel read from an
		// empty model and left untouched reports no change.
		ProxyConfiguration saved = Optional.ofNullable(config.getProxy())
				.orElseGet(() -> ProxyConfiguration.from(null, null, null, null, null));
		ProxyConfiguration edited = mapProxy();
		// ProxyConfiguration.equals leaves the type out, so the type is compared on its own.
		return ProxyConfigurationType.orDefault(saved.type()) != edited.type()
				|| !Objects.equals(saved, edited);
	}

	private void setupUi() {
		root = new JPanel();
		// Five rows by two columns with 8-pixel margins; the -1 gaps leave the spacing to the
		// layout's defaults.
		root.setLayout(new GridLayoutManager(5, 2, new Insets(8, 8, 8, 8), -1, -1));
		// Offers every ProxyConfigurationType value, and the first one becomes the initial
		// selection.
		typeCB = new JComboBox<>(ProxyConfigurationType.values());
		hostTb = new JTextField();
		portTb = new JTextField();
		userTb = new JTextField();
		passwordTb = new JPasswordField();
		addRow(0, "Proxy:", typeCB);
		addRow(1, "Host:", hostTb);
		addRow(2, "Port:", portTb);
		addRow(3, "User:", userTb);
		addRow(4, "Password:", passwordTb);
	}

	/**
	 * Puts a fixed-size label in column 0 and the field in column 1, where the field may grow
	 * sideways from a preferred width of 250; setLabelFor ties the label to its field.
	 */
	private void addRow(int row, String text, JComponent field) {
		final JLabel label = new JLabel();
		label.setText(text);
		root.add(label, new GridConstraints(row, 0, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		root.add(field, new GridConstraints(row, 1, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW,
				GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(250, -1), null, 0, false));
		label.setLabelFor(field);
	}

	/** @noinspection ALL */
	public JComponent $$$getRootComponent$$$() {
		// Returns the root panel, for embedding in the config screen and for tests that search its
		// child components.
		return root;
	}
}
