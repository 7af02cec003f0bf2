package com.qualara.utilities.io;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * File system helpers.
 */
public final class FileUtils {

    private static final Logger log = Logger.getLogger(FileUtils.class);

    private FileUtils() {
    }

    /**
     * Deletes the file or folder; a folder is deleted with everything in it. Symbolic links are
     * deleted, not followed. A null or missing file does nothing.
     *
     * @return true when nothing of it is left
     */
    public static boolean deleteFolder(File file) {
        if (file == null || !exists(file))
            return true;
        if (file.isDirectory() && !java.nio.file.Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children)
                    deleteFolder(child);
            }
        }
        boolean deleted = file.delete();
        if (!deleted && log.isDebugEnabled())
            log.debug("Cannot delete " + file); //$NON-NLS-1$
        return deleted || !exists(file);
    }

    private static boolean exists(File file) {
        return file.exists() || java.nio.file.Files.isSymbolicLink(file.toPath());
    }
}
