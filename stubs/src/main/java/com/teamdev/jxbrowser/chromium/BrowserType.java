/*
 * Stand-in for the embedded browser (com.teamdev.jxbrowser), a renderer no public registry
 * serves. Written from what this program calls; it renders nothing: a page's image is blank.
 */
package com.teamdev.jxbrowser.chromium;

public enum BrowserType {
    LIGHTWEIGHT
}
