/*
 * Draws a hint string inside an empty text field, in the field's disabled text color and at its
 * insets, so the hint sits where typed text would start.
 */
package com.philips.tasy.agent.client.configscreen;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JTextField;

/**
 * A text field that paints a hint while it is empty.
 */
public class PlaceholderTextField extends JTextField {

	private String placeholder;

	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (placeholder == null || placeholder.isEmpty() || !getText().isEmpty()) {
			return;
		}
		// Paints on a copy of the graphics so the antialias hint and color do not carry over to
		// later painting; the copy is disposed in finally.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2.setColor(getDisabledTextColor());
			Insets insets = getInsets();
			g2.drawString(placeholder, insets.left,
					insets.top + g2.getFontMetrics().getAscent());
		} finally {
			g2.dispose();
		}
	}
}
