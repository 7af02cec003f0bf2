/*
 * Stand-in for the native component-framework engine (com.qualara.ae.componentframework) behind
 * the legacy components, which is not part of this code base and no registry serves. Written
 * from what this program calls.
 */
package com.qualara.ae.componentframework.wrapper.impl;

import java.io.File;
import java.net.URISyntaxException;

/**
 * Where the hosting engine is installed: its extension folder (the components' parameter
 * declarations and the R extension, bin/pasw.rstats) and the application folder of a distributed
 * run. The extension folder is the system property componentframework.ext.folder or, by default,
 * stubs/componentframework-ext in the code base the classes were loaded from; the stand-in has
 * no application folder unless componentframework.app.folder names one.
 */
public final class ComponentFrameworkHostingApplication {
    public static final String EXT_FOLDER_PROPERTY = "componentframework.ext.folder";
    public static final String APP_FOLDER_PROPERTY = "componentframework.app.folder";

    private ComponentFrameworkHostingApplication() {
    }

    /**
     * @return the extension folder, or null when there is none
     */
    public static String getExtFolder() {
        String folder = System.getProperty(EXT_FOLDER_PROPERTY);
        if (folder != null) {
            return folder;
        }
        try {
            // target/classes (or a jar in target) of the code base: the folder is beside target.
            File code = new File(ComponentFrameworkHostingApplication.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI());
            File ext = new File(code.getParentFile().getParentFile(), "stubs" + File.separator + "componentframework-ext");
            return ext.isDirectory() ? ext.getAbsolutePath() : null;
        } catch (URISyntaxException | RuntimeException e) {
            return null;
        }
    }

    /**
     * @return the application folder of a distributed run, or null
     */
    public static String getAppFolder() {
        return System.getProperty(APP_FOLDER_PROPERTY);
    }
}
