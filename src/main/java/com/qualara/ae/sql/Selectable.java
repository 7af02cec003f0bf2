package com.qualara.ae.sql;

import com.qualara.ae.sql.context.SqlRenderContext;

/**
 * A piece of SQL that can stand in a SELECT list under a name (its alias): {@link #toSql} writes
 * it with "AS alias", {@link #toSqlWithoutAlias} without (for use inside other expressions).
 */
public interface Selectable extends Matchable {

    /**
     * Writes the expression alone, e.g. T0."age".
     */
    void toSqlWithoutAlias(SqlRenderContext context);

    /**
     * @return the name the selection has in the query's result
     */
    String getAlias();
}
