/*
 * Panel that renders a table item once into an image and paints it.
 */
package com.qualara.java_client.ui.interactive;

import com.qualara.java_client.core.documents.output.lighttable.JsonTableItem;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class JsonTablePanel extends JPanel {
	private BufferedImage image;
	public JsonTablePanel(JsonTableItem tableItem) {
		super.setLayout(new BorderLayout());
		// A render failure is printed and leaves image null.
		try {
			image = tableItem.render();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// nothing to draw if rendering the table failed
		if (image == null) {
			return;
		}
		// The image is centred horizontally only when the panel is wider. For example, a 500-wide
		// panel with a 300-wide image draws at x = 100.
		int x = 0;
		if (this.getWidth() > image.getWidth()) {
			x = (this.getWidth() - image.getWidth())/2;
		}
		g.drawImage(image, x, 0, null);
	}
}
