/*
 * Stand-in for the embedded browser (com.teamdev.jxbrowser), a renderer no public registry
 * serves. Written from what this program calls; it renders nothing: a page's image is blank.
 */
package com.teamdev.jxbrowser.chromium;

public class BrowserPreferences {
    private static String[] chromiumSwitches = new String[0];

    private BrowserPreferences() {
    }

    public static void setChromiumSwitches(String[] switches) {
        chromiumSwitches = switches.clone();
    }

    public static String[] getChromiumSwitches() {
        return chromiumSwitches.clone();
    }
}
