package com.qualara.ae.transform.sql;

import com.qualara.ae.helpers.db.SqlQuirks;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The database a push-back runs in: its type (which SQL it speaks), JDBC URL and account.
 */
public class DatabaseInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String dbType;
    private final String url;
    private final String user;
    private final String password;

    /**
     * @param dbType the database type (e.g. "postgresql"); null: taken from the URL
     */
    public DatabaseInfo(String dbType, String url, String user, String password) {
        this.url = url;
        this.dbType = dbType != null && !dbType.isEmpty() ? dbType : SqlQuirks.dbTypeOfUrl(url);
        this.user = user;
        this.password = password;
    }

    public String getDbType() {
        return dbType;
    }

    /**
     * @return a new connection; the caller closes it
     */
    public Connection connect() throws SQLException {
        return user == null ? DriverManager.getConnection(url) : DriverManager.getConnection(url, user, password);
    }

    @Override
    public String toString() {
        return dbType + " " + url + (user == null ? "" : " as " + user); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
