/*
 * Describes data at a file-system path under a branch: its size comes from summing file lengths
 * down the folder tree. Its reader settings and attributes are mutable and handed out as the live
 * objects, and equality uses only path and branch.
 */
package com.qualara.ae.sharedobjectmodel.locations;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Data in a file or in the files of a folder. Equal locations name the same path and branch.
 */
public class FileLocInfo implements LocInfo {

    private final String path;
    private final String branch;
    private final Properties readProps = new Properties();
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();

    public FileLocInfo(String path, String branch) {
        this.path = path;
        this.branch = branch;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String getBranch() {
        return branch;
    }

    /**
     * The bytes of the file, or of the files of the folder (not counting hidden ones).
     */
    @Override
    public long getSize() {
        // A leading "file:" is dropped, so "file:/data/in" is measured as "/data/in".
        return size(new File(path.startsWith("file:") ? path.substring(5) : path));
    }

    private static long size(File f) {
        // A missing path is no directory, and File.length gives 0 for it.
        if (!f.isDirectory())
            return f.length();
        long sum = 0;
        // listFiles returns null when the folder cannot be read, which counts as empty.
        File[] files = f.listFiles();
        for (File c : files == null ? new File[0] : files)
            if (!c.getName().startsWith(".") && !c.getName().startsWith("_"))
                sum += size(c);
        return sum;
    }

    @Override
    public Properties getReadProps() {
        return readProps;
    }

    @Override
    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * A repeated name replaces the value but keeps its first place in the order.
     */
    @Override
    public void addAttribute(String name, String value) {
        attributes.put(name, value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FileLocInfo && path.equals(((FileLocInfo) o).path)
                && String.valueOf(branch).equals(String.valueOf(((FileLocInfo) o).branch));
    }

    @Override
    public int hashCode() {
        return path.hashCode() * 31 + String.valueOf(branch).hashCode();
    }

    @Override
    public String toString() {
        // CacheData.makeKey strips this " (branch)" suffix when it ignores branches.
        return path + (branch == null ? "" : " (" + branch + ")");
    }
}
