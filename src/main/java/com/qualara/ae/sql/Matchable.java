package com.qualara.ae.sql;

import com.qualara.ae.sql.context.SqlRenderContext;

/**
 * A piece of a generated SQL query: a column, a function call, a condition ... It writes itself
 * into the render context; values it holds go in as parameters ("?"), never as SQL text.
 */
public interface Matchable {

    /**
     * Writes this piece as SQL into the context.
     */
    void toSql(SqlRenderContext context);
}
