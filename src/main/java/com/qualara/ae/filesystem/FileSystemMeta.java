package com.qualara.ae.filesystem;

import com.qualara.utilities.path.Path;

import java.util.Map;

/**
 * What the file system knows about one path: name, size, time of the last change, whether it is a
 * folder, and file system specific attributes.
 */
public interface FileSystemMeta {

    /**
     * @return the last part of the path
     */
    String getName();

    /**
     * @return the length of a file in bytes; 0 for a folder
     */
    long getSize();

    /**
     * @return the bytes of all files under a folder (of a file: its length)
     */
    long getFolderSize();

    /**
     * @return the time of the last change, in milliseconds since 1970
     */
    long getLastModified();

    /**
     * @return whether the path is a folder
     */
    boolean isDir();

    /**
     * @return file system specific attributes, e.g. "dfs.block.size"
     */
    Map<String, String> getAttributes();

    /**
     * @return the absolute path as the file system resolves it
     */
    Path getCanonicalPath();
}
