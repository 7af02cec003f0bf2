/*
 * Stand-in for the embedded browser (com.teamdev.jxbrowser), a renderer no public registry
 * serves. Written from what this program calls; it renders nothing: a page's image is blank.
 */
package com.teamdev.jxbrowser.chromium.swing.internal;

import com.teamdev.jxbrowser.chromium.Browser;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * The component a lightweight view draws the page into: a white image of the browser's size.
 */
public class LightWeightWidget extends Component {
    private static final long serialVersionUID = 1L;
    private final Browser browser;

    public LightWeightWidget(Browser browser) {
        this.browser = browser;
    }

    public Image getImage() {
        BufferedImage image = new BufferedImage(browser.getWidth(), browser.getHeight(), BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, browser.getWidth(), browser.getHeight());
        g.dispose();
        return image;
    }
}
