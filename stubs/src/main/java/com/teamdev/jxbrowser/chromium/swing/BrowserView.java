/*
 * Stand-in for the embedded browser (com.teamdev.jxbrowser), a renderer no public registry
 * serves. Written from what this program calls; it renders nothing: a page's image is blank.
 */
package com.teamdev.jxbrowser.chromium.swing;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.swing.internal.LightWeightWidget;

import java.awt.Container;

/**
 * A view of a browser; its one child is the widget the page is drawn into.
 */
public class BrowserView extends Container {
    private static final long serialVersionUID = 1L;

    public BrowserView(Browser browser) {
        add(new LightWeightWidget(browser));
    }
}
