/*
 * Stand-in for the cluster's HDFS, whose name nodes (hdfs://namenode.example:8020 ...) are not
 * reachable here. Set fs.hdfs.impl to this class (and fs.defaultFS to hdfs:///) and every hdfs://
 * path, whatever its host, is the file of the same path under the local folder
 * fs.hdfs.local.root (relative to the working folder; default "hdfs"). Relative paths start at its
 * top.
 */
package com.qualara.ac.perf;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RawLocalFileSystem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Hadoop's local file system under a root folder, answering for hdfs:// paths.
 */
public class LocalHdfsFileSystem extends RawLocalFileSystem {
    private URI uri;
    private File root;

    @Override
    public void initialize(URI name, Configuration conf) throws IOException {
        try {
            uri = new URI("hdfs", name.getAuthority(), "/", null, null);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        root = new File(conf.get("fs.hdfs.local.root", "hdfs")).getAbsoluteFile();
        super.initialize(name, conf);
        setWorkingDirectory(new Path(uri));
    }

    /** The local file system's until initialized. */
    @Override
    public URI getUri() {
        return uri == null ? super.getUri() : uri;
    }

    @Override
    public String getScheme() {
        return "hdfs";
    }

    /** Any host's hdfs paths are this file system's. */
    @Override
    protected void checkPath(Path path) {
        String scheme = path.toUri().getScheme();
        if (scheme != null && !scheme.equals("hdfs"))
            super.checkPath(path);
    }

    @Override
    public File pathToFile(Path path) {
        checkPath(path);
        if (!path.isAbsolute())
            path = new Path(getWorkingDirectory(), path);
        return new File(root, path.toUri().getPath());
    }

    /** The status of the local file, under the hdfs path. */
    @Override
    public FileStatus getFileStatus(Path f) throws IOException {
        File file = pathToFile(f);
        if (!file.exists())
            throw new FileNotFoundException("File " + f + " does not exist");
        return new FileStatus(file.length(), file.isDirectory(), 1, getDefaultBlockSize(f), file.lastModified(),
                makeQualified(f));
    }

    @Override
    public FileStatus[] listStatus(Path f) throws IOException {
        return pathToFile(f).isFile() ? new FileStatus[] { getFileStatus(f) } : super.listStatus(f);
    }
}
