package com.qualara.ae.transform.sql.utils;

import com.qualara.ae.transform.sql.SqlPushBack;

/**
 * Helpers of the SQL push-back generators.
 */
public final class SqlUtils {

    private SqlUtils() {
    }

    /**
     * @return the database type the push-back's query runs in, or null when unknown
     */
    public static String getDBType(SqlPushBack pushBack) {
        return pushBack == null || pushBack.getDatabaseInfo() == null ? null : pushBack.getDatabaseInfo().getDbType();
    }
}
