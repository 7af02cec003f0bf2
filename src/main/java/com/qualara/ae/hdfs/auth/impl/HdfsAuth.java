package com.qualara.ae.hdfs.auth.impl;

import com.qualara.ae.filesystem.FileSystemAuth;
import com.qualara.ae.hadoopcommon.ConfigUtils;
import com.qualara.ae.hadoopcommon.HdfsAuthenticator;
import com.qualara.ae.security.User;

/**
 * Runs file system work as a user of the Hadoop file system, the way the engine's Hadoop
 * settings (simple or Kerberos authentication) say.
 */
public class HdfsAuth implements FileSystemAuth {

    private final FileSystemAuth auth = HdfsAuthenticator.getInstance().getFileSystemAuthenticator(ConfigUtils.buildConfiguration());

    public <T> T auth(User user, Callback<T> callback) {
        return auth.auth(user, callback);
    }

    public <T> T auth(String username, String password, Callback<T> callback) {
        return auth.auth(username, password, callback);
    }

    public <T> T nonImpersonatedAuth(User user, Callback<T> callback) {
        return auth.nonImpersonatedAuth(user, callback);
    }

    public <T> T nonImpersonatedAuth(String username, String password, Callback<T> callback) {
        return auth.nonImpersonatedAuth(username, password, callback);
    }
}
