package com.philips.tasy.agent.client.configscreen;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.commons.io.input.Tailer;
import org.apache.commons.io.input.TailerListenerAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Appends every line a tailer reads to a text area. Only one tailer is followed at a time: a new
 * one stops the one before and clears the area; init(null) stops the current one.
 */
public class TextAreaTailer extends TailerListenerAdapter {
	private static final Logger LOGGER = LoggerFactory.getLogger(TextAreaTailer.class);

	private final JTextArea textArea;
	private Tailer current;

	public TextAreaTailer(JTextArea textArea) {
		this.textArea = textArea;
	}

	@Override
	public synchronized void init(Tailer tailer) {
		if (current != null) {
			current.stop();
		}
		current = tailer;
		if (tailer != null) {
			// The clear is queued on the event thread ahead of any line the new tailer queues,
			// since invokeLater keeps order.
			SwingUtilities.invokeLater(() -> textArea.setText(""));
		}
	}

	@Override
	public void handle(String line) {
		// Called on the tailer's thread, so the append is handed to the event thread.
		SwingUtilities.invokeLater(() -> textArea.append(line + System.lineSeparator()));
	}

	@Override
	public void fileNotFound() {
		LOGGER.warn("Log file not found");
	}

	@Override
	public void handle(Exception ex) {
		LOGGER.warn("Exception reading log file", ex);
	}
}
