package com.qualara.ae.filesystem;

import java.util.Collection;

/**
 * Registry of file system providers by name (e.g. "mapreduce" for the provider jobs use), so that
 * more than one file system can be reached at a time.
 */
public interface NamedFileSystemProvider {

    /**
     * Registers the provider under the name, replacing an earlier one.
     */
    void registerFileSystem(String name, FileSystemProvider provider);

    /**
     * @return the provider registered under the name, or null
     */
    FileSystemProvider byName(String name);

    /**
     * @return the registered names
     */
    Collection<String> getAvailableNames();
}
