package com.qualara.ae.hcatalogcommon;

import com.qualara.ae.filesystem.FileSystemAuth;
import com.qualara.ae.hadoopcommon.ConfigUtils;
import com.qualara.ae.hadoopcommon.HdfsAuthenticator;

import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;

/**
 * Hands the HCatalog components and the metastore service the credentials of their settings and
 * the {@link FileSystemAuth} that runs Hive work as a user, for the authentication the Hadoop
 * settings ask for (see {@link HdfsAuthenticator}).
 */
public final class HCatalogAuthenticator {

    /** Settings naming the account and its credential (a password, keytab or ticket). */
    public static final String USERNAME = "hdfs.user"; //$NON-NLS-1$
    public static final String PASSWORD = "hdfs.password"; //$NON-NLS-1$

    private static final HCatalogAuthenticator INSTANCE = new HCatalogAuthenticator();

    /**
     * An account name and its credential; either may be null.
     */
    public static final class UsernameToken {
        private final String username;
        private final String password;

        UsernameToken(String username, String password) {
            this.username = username;
            this.password = password;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }
    }

    private HCatalogAuthenticator() {
    }

    public static HCatalogAuthenticator getInstance() {
        return INSTANCE;
    }

    /**
     * @param configuration the component's settings, or null
     * @return the account and credential the settings name
     */
    public UsernameToken getUsernameToken(Properties configuration) {
        if (configuration == null) {
            return new UsernameToken(null, null);
        }
        return new UsernameToken(configuration.getProperty(USERNAME), configuration.getProperty(PASSWORD));
    }

    /**
     * @param configuration the component's settings, or null: its text settings override the
     *            engine's Hadoop configuration
     */
    public FileSystemAuth getFileSystemAuthenticator(Properties configuration) {
        Configuration conf = ConfigUtils.buildConfiguration();
        if (configuration != null) {
            for (Map.Entry<Object, Object> entry : configuration.entrySet()) {
                if (entry.getKey() instanceof String && entry.getValue() instanceof String) {
                    conf.set((String) entry.getKey(), (String) entry.getValue());
                }
            }
        }
        return getFileSystemAuthenticator(conf);
    }

    public FileSystemAuth getFileSystemAuthenticator(Configuration configuration) {
        return HdfsAuthenticator.getInstance().getFileSystemAuthenticator(configuration);
    }
}
