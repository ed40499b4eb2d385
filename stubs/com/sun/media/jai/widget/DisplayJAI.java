/*
 * Stand-in for JAI's com.sun.media.jai.widget.DisplayJAI: a panel that shows the image it is set to,
 * drawn by Java 2D.
 */
package com.sun.media.jai.widget;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;

import javax.swing.JPanel;

public class DisplayJAI extends JPanel {
	private static final long serialVersionUID = 1L;
	protected RenderedImage source;

	public void set(RenderedImage image) {
		source = image;
		repaint();
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (source != null)
			((Graphics2D) g).drawRenderedImage(source, new AffineTransform());
	}
}
