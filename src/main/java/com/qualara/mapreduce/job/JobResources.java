/*
 * Lists the path folders, class path files and shared files a job needs.
 */
package com.qualara.mapreduce.job;

import java.util.Collection;

public interface JobResources
{
    public Collection<String> getPathFolders();

    public Collection<String> getClassPathFiles();

    public Collection<String> getSharedFiles();
}
