/*
 * Builds the configuration window and acts as the composite view over its four tab panels,
 * forwarding every read, write, modification check and dispose to each panel in getPanels order.
 * The constructor lays out the panels, loads a model from the given configuration and pushes it
 * into them. On OK the panels are compared with the stored configuration; if any differs, they
 * write into the model, which is mapped and stored. A validation failure instead shows a warning
 * and keeps the window open, and closing the window behaves like Cancel.
 */
package com.philips.tasy.agent.client.configscreen;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.philips.tasy.agent.client.core.server.ConfigurationProvider;
import com.philips.tasy.agent.client.core.server.TasyAgentConfiguration;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public final class ConfigScreen extends JFrame implements ConfigScreenView {
	
	private final ConfigScreenModel model;
	
	private JPanel contentPane;
	private JButton buttonOK;
	private JButton buttonCancel;
	private LogConfigurePanel logConfigPanel;
	private LogViewPanel logViewPanel;

	private ModulesPanel modulesPanel;

	private ProxyPanel proxyPanel;
	
	/**
	 * Create Config Screen
	 * @param tasyAgentConfiguration server configuration
	 */
	public ConfigScreen(TasyAgentConfiguration tasyAgentConfiguration) {
		// Must come first: it creates the panels and contentPane, and the readFromConfig call
		// below loops over those panel fields.
		setupUi();
		setTitle("Tasy Agent - Configuration and module installation");
		setContentPane(contentPane);
		getRootPane().setDefaultButton(buttonOK);
		model = new ConfigScreenModel(tasyAgentConfiguration);
		readFromConfig(model);

		buttonOK.addActionListener(e -> onOK());
		buttonCancel.addActionListener(e -> onCancel());
		// The default close action is disabled and replaced by the listener below, so the window's
		// close button goes through onCancel and dispose, which runs every panel's dispose hook.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				onCancel();
			}
		});
		setPreferredSize(new Dimension(640, 480));
	}

	private void onOK() {
		// Compares the panels with the currently stored configuration, not with the one passed to
		// the constructor; when no panel reports a change, the window just closes and nothing is
		// written.
		if (isModified(new ConfigScreenModel(ConfigurationProvider.getConfig()))) {
			try {
				// Panels write in getPanels order and the first one that throws stops the loop, so
				// earlier panels may already have written into the model.
				writeToConfig(model);
			} catch (IncorrectConfigurationException ex) {
				JOptionPane.showMessageDialog(this,
						ex.getDetail(),
						ex.getTitle(),
						JOptionPane.WARNING_MESSAGE);
				// Returns without disposing so the user can correct the values.
				return;
			}
			ConfigurationProvider.storeConfiguration(model.map());
		}
		dispose();
	}

	private void onCancel() {
		dispose();
	}

	/**
	 * This order fixes the order of every forwarded call, including which panel's validation error
	 * is reported first on OK.
	 */
	public List<ConfigScreenView> getPanels() {
		return Arrays.asList(modulesPanel, logViewPanel, logConfigPanel, proxyPanel);
	}
	
	@Override
	public void dispose() {
		// Each panel's dispose hook runs before the frame itself is released.
		for (ConfigScreenView panel : getPanels()) {
			panel.dispose();
		}
		super.dispose();
	}

	@Override
	public void readFromConfig(ConfigScreenModel config) {
		for (ConfigScreenView panel : getPanels()) {
			panel.readFromConfig(config);
		}
	}

	@Override
	public void writeToConfig(ConfigScreenModel config) throws IncorrectConfigurationException {
		for (ConfigScreenView panel : getPanels()) {
			panel.writeToConfig(config);
		}
	}

	@Override
	public boolean isModified(ConfigScreenModel data) {
		return getPanels().stream().anyMatch(panel -> panel.isModified(data));
	}

	private void createUIComponents() {
		// On each call, gives the modules panel a snapshot of what all panels currently show: a
		// fresh model filled by writeToConfig, or, when any panel fails validation, the screen's
		// model field as it is at that moment.
		Supplier<ConfigScreenModel> modelSupplier = () -> {
			try {
				ConfigScreenModel model = new ConfigScreenModel();
				writeToConfig(model);
				return model;
			} catch (IncorrectConfigurationException e) {
				return this.model;
			}
		};

		modulesPanel = new ModulesPanel(modelSupplier);
	}
	
	private void setupUi() {
		// Runs before the layout because modulesPanel must exist when the first tab is filled.
		createUIComponents();
		contentPane = new JPanel();
		contentPane.setLayout(new BorderLayout(0, 0));
		final JPanel panel1 = new JPanel();
		panel1.setLayout(new BorderLayout(0, 0));
		contentPane.add(panel1, BorderLayout.CENTER);
		final JPanel panel2 = new JPanel();
		panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 8, 8, 8), -1, -1));
		panel1.add(panel2, BorderLayout.SOUTH);
		final JPanel panel3 = new JPanel();
		// One row and two columns of equal width, so OK and Cancel get the same size.
		panel3.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, true, false));
		panel2.add(panel3, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
				GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK
				| GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK
				| GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		buttonOK = new JButton();
		buttonOK.setText("OK");
		panel3.add(buttonOK, new GridConstraints(0, 0, 1, 1,
				GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		buttonCancel = new JButton();
		buttonCancel.setText("Cancel");
		panel3.add(buttonCancel, new GridConstraints(0, 1, 1, 1,
				GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		// The spacer in column 0 wants to grow, so it takes the spare width and pushes the button
		// panel in column 1 to the right.
		final Spacer spacer1 = new Spacer();
		panel2.add(spacer1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
				GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW,
				1, null, null, null, 0, false));
		final JPanel panel4 = new JPanel();
		panel4.setLayout(new GridLayoutManager(1, 1, new Insets(8, 8, 8, 8), -1, -1));
		panel1.add(panel4, BorderLayout.CENTER);
		final JTabbedPane tabbedPane1 = new JTabbedPane();
		panel4.add(tabbedPane1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
				GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK
				| GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK
				| GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(200, 200), null, 0
				, false));
		final JPanel panel5 = new JPanel();
		panel5.setLayout(new BorderLayout(0, 0));
		tabbedPane1.addTab("Main properties", panel5);
		panel5.add(modulesPanel.$$$getRootComponent$$$(), BorderLayout.CENTER);
		final JPanel panel6 = new JPanel();
		panel6.setLayout(new BorderLayout(0, 0));
		tabbedPane1.addTab("Logging configuration", panel6);
		logConfigPanel = new LogConfigurePanel();
		panel6.add(logConfigPanel.$$$getRootComponent$$$(), BorderLayout.CENTER);

		final JPanel panel7 = new JPanel();
		panel7.setLayout(new BorderLayout(0, 0));
		tabbedPane1.addTab("Log stream", panel7);
		logViewPanel = new LogViewPanel();
		panel7.add(logViewPanel.$$$getRootComponent$$$(), BorderLayout.CENTER);

		final JPanel panel8 = new JPanel();
		panel8.setLayout(new GridLayoutManager(1, 1, new Insets(5, 5, 0, 0), -1, -1));
		tabbedPane1.addTab("Proxy", panel8);
		proxyPanel = new ProxyPanel();
		// Anchored top-left without fill, so the proxy form keeps its preferred size instead of
		// stretching over the tab.
		panel8.add(proxyPanel.$$$getRootComponent$$$(), new GridConstraints(0, 0, 1, 1,
				GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
				null, null, null, 0, false));
	}

	/** @noinspection ALL */
	public JComponent $$$getRootComponent$$$() {
		return contentPane;
	}

}
