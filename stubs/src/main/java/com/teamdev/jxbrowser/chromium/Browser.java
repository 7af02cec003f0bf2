/*
 * Stand-in for the embedded browser (com.teamdev.jxbrowser), a renderer no public registry
 * serves. Written from what this program calls; it renders nothing: a page's image is blank.
 */
package com.teamdev.jxbrowser.chromium;

/**
 * Keeps the page it is given and its size; it runs no script.
 */
public class Browser {
    private final BrowserType type;
    private int width = 1;
    private int height = 1;
    private String html = "";
    private boolean disposed;

    public Browser(BrowserType type) {
        this.type = type;
    }

    public BrowserType getType() {
        return type;
    }

    public void setSize(int width, int height) {
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void loadHTML(String html) {
        this.html = html;
    }

    public String getHTML() {
        return html;
    }

    /**
     * Runs the callback, which loads the page; loading ends at once.
     */
    public static void invokeAndWaitFinishLoadingMainFrame(Browser browser, Callback<Browser> callback) {
        callback.invoke(browser);
    }

    public void executeJavaScript(String script) {
    }

    public void dispose() {
        disposed = true;
    }

    public boolean isDisposed() {
        return disposed;
    }
}
