/*
 * Shows the files found in the client logs folder and, when one is selected, follows it with an
 * Apache Commons IO Tailer. Each Tailer runs on its own thread and reports to a single
 * TextAreaTailer bound to the content area. stop and dispose call init(null) on that shared
 * listener.
 */
package com.philips.tasy.agent.client.configscreen;

import com.google.common.base.Strings;
import com.philips.tasy.agent.client.core.server.ClientPaths;

import java.awt.BorderLayout;
import java.io.File;
import java.util.Optional;

import javax.swing.AbstractListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

import org.apache.commons.io.input.Tailer;

public class LogViewPanel implements ConfigScreenView {
	/**
	 * Shared by every Tailer this panel starts; the Tailer constructor passes itself to the
	 * listener's init.
	 */
	private final TextAreaTailer logTailler;
	private JList<String> logFiles;
	private JTextArea logContent;
	private JPanel root;
	
	/**
	 * Create a panel that displays logs
	 */
	public LogViewPanel() {
		setupUi();
		logTailler = new TextAreaTailer(logContent);
		logFiles.addListSelectionListener(e -> {
			// Skips the intermediate events of a selection still in progress, so one selection
			// starts one tailer.
			if (e.getValueIsAdjusting()) {
				return;
			}
			// getSelectedValue is null when the selection is cleared.
			if (!Strings.isNullOrEmpty(logFiles.getSelectedValue())) {
				startTailerFor(logFiles.getSelectedValue());
			}
		});
		loadLogFiles();
	}

	private File getLogFile(String logName) {
		return new File(ClientPaths.logsFolder(), logName);
	}

	private void startTailerFor(String file) {
		Tailer tailer = new Tailer(getLogFile(file), logTailler);
		// Each selection starts another thread; threads started for earlier selections are not
		// touched here.
		new Thread(tailer).start();
	}

	/**
	 * Load log file names in the file list component
	 */
	private void loadLogFiles() {
		// listFiles returns null when the folder is missing or cannot be read, which gives an
		// empty list. The array is read once, so files created later are not shown.
		File[] files = Optional.ofNullable(ClientPaths.logsFolder().listFiles())
				.orElseGet(() -> new File[0]);
		ListModel<String> model = new AbstractListModel<String>() {
			@Override
			public int getSize() {
				return files.length;
			}

			@Override
			public String getElementAt(int index) {
				return files[index].getName();
			}
		};
		logFiles.setModel(model);
	}
	
	/**
	 * Stop the file reader
	 */
	public void stop() {
		logTailler.init(null);
	}

	
	@Override
	public void dispose() {
		stop();		
	}
	
	private void setupUi() {
		root = new JPanel();
		root.setLayout(new BorderLayout(0, 0));
		final JSplitPane splitPane1 = new JSplitPane();
		splitPane1.setDividerLocation(280);
		// Disabled so the divider stays at 280 pixels.
		splitPane1.setEnabled(false);
		root.add(splitPane1, BorderLayout.CENTER);
		final JScrollPane scrollPane1 = new JScrollPane();
		splitPane1.setLeftComponent(scrollPane1);
		logFiles = new JList<>();
		logFiles.setEnabled(true);
		logFiles.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		logFiles.putClientProperty("List.isFileList", Boolean.TRUE);
		scrollPane1.setViewportView(logFiles);
		final JScrollPane scrollPane2 = new JScrollPane();
		splitPane1.setRightComponent(scrollPane2);
		logContent = new JTextArea();
		scrollPane2.setViewportView(logContent);
	}

	/** @noinspection ALL */
	public JComponent $$$getRootComponent$$$() {
		return root;
	}

}
