package com.qualara.utilities.env;

import com.qualara.utilities.functional.Tuple2;

import java.io.File;

/**
 * Helpers for the environment of child processes.
 */
public final class EnvUtils {

    /** Name of the executable search path variable. */
    public static final String PATH = "PATH"; //$NON-NLS-1$

    private EnvUtils() {
    }

    /**
     * The PATH entry that puts folder first in the executable search path of a child process: the
     * result is ("PATH", folder + File.pathSeparator + this process's PATH), or ("PATH", folder)
     * when this process has no PATH. Example: "/opt/py/bin" with PATH "/usr/bin" gives
     * ("PATH", "/opt/py/bin:/usr/bin").
     *
     * @return null when folder is null or empty
     */
    public static Tuple2<String, String> resolvePath(String folder) {
        if (folder == null || folder.trim().isEmpty())
            return null;
        String current = System.getenv(PATH);
        String value = current == null || current.isEmpty() ? folder : folder + File.pathSeparator + current;
        return new Tuple2<String, String>(PATH, value);
    }
}
