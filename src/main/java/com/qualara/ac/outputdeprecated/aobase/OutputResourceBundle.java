/*
 * Holds the name of the output component's default resource bundle as a constant; its private
 * constructor keeps it from being instantiated.
 */
package com.qualara.ac.outputdeprecated.aobase;

/**
 * Names the output component's resource bundle.
 */
public class OutputResourceBundle {
    private static final String DEFAULT_BUNDLE = "com.qualara.ac.outputdeprecated.resources.OutputMessages";

    private OutputResourceBundle() {
    }

    public static String getDefaultResourceBundleName() {
        return DEFAULT_BUNDLE;
    }
}
