package com.qualara.ae.sql.api;

import com.qualara.ae.helpers.db.SqlQuirks;
import com.qualara.ae.sql.context.SqlRenderContext;

/**
 * An entry of a query's FROM list: a database table, a sub query, or SQL text given by the user
 * (which stays as given). A query names its tables T0, T1 ... in the order it holds them.
 */
public class Table {

    private final String name;
    private final SqlQuery query;
    private final String sql;

    private Table(String name, SqlQuery query, String sql) {
        this.name = name;
        this.query = query;
        this.sql = sql;
    }

    /**
     * @param qualifiedName the table's name, optionally with its schema: "sales" or "public.sales"
     */
    public static Table named(String qualifiedName) {
        if (qualifiedName == null || qualifiedName.trim().isEmpty()) {
            throw new IllegalArgumentException("A table needs a name"); //$NON-NLS-1$
        }
        return new Table(qualifiedName.trim(), null, null);
    }

    /**
     * @return the table of a sub query's result
     */
    public static Table of(SqlQuery query) {
        if (query == null) {
            throw new IllegalArgumentException("A sub query table needs a query"); //$NON-NLS-1$
        }
        return new Table(null, query, null);
    }

    /**
     * @return the table of the result of SQL text given by the user, used as it is
     */
    public static Table ofSql(String sql) {
        if (sql == null || sql.trim().isEmpty()) {
            throw new IllegalArgumentException("A SQL table needs SQL text"); //$NON-NLS-1$
        }
        return new Table(null, null, sql.trim());
    }

    /**
     * @return the sub query, null for a database table or SQL text
     */
    public SqlQuery getQuery() {
        return query;
    }

    /**
     * Writes the FROM entry without its alias.
     */
    public void toSql(SqlRenderContext context) {
        if (name != null) {
            String[] parts = name.split("\\."); //$NON-NLS-1$
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                    context.append("."); //$NON-NLS-1$
                }
                context.append(SqlQuirks.quoteName(context.getDbType(), parts[i]));
            }
        } else if (query != null) {
            context.append("("); //$NON-NLS-1$
            query.toSql(context);
            context.append(")"); //$NON-NLS-1$
        } else {
            context.append("(").append(sql).append(")"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    @Override
    public String toString() {
        return name != null ? name : query != null ? "(" + query + ")" : "(" + sql + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }
}
