package com.qualara.ae.hcatalogmetastore.authorization;

import com.qualara.ae.security.User;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.api.Table;

/**
 * Decides which tables the metadata service shows a user. Without Hive authorization
 * (hive.security.authorization.enabled) every table is shown; with it, a user sees the tables
 * the user owns.
 */
public class HiveAuthorizer {

    private final HiveConf hiveConf;
    private final User user;

    public HiveAuthorizer(HiveConf hiveConf, User user) {
        this.hiveConf = hiveConf;
        this.user = user;
    }

    public boolean authorize(Table table) {
        if (!hiveConf.getBoolVar(HiveConf.ConfVars.HIVE_AUTHORIZATION_ENABLED)) {
            return true;
        }
        return user != null && user.getName() != null && user.getName().equals(table.getOwner());
    }
}
