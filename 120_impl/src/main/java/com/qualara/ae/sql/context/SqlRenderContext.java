package com.qualara.ae.sql.context;

import com.qualara.ae.sql.api.SqlQuery;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * Collects a query as it is written for one database type: the SQL text, the values of its
 * parameters (one per "?", in order) and the queries being written (innermost last), through
 * which columns find their table aliases.
 */
public class SqlRenderContext {

    private final String dbType;
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> parameters = new ArrayList<Object>();
    private final Deque<SqlQuery> queries = new ArrayDeque<SqlQuery>();

    /**
     * @param dbType the database type, e.g. "postgresql" (null: generic SQL)
     */
    public SqlRenderContext(String dbType) {
        this.dbType = dbType;
    }

    public String getDbType() {
        return dbType;
    }

    /**
     * Appends SQL text.
     *
     * @return this context
     */
    public SqlRenderContext append(String text) {
        sql.append(text);
        return this;
    }

    /**
     * Appends a "?" for the value and keeps the value as the next parameter.
     *
     * @return this context
     */
    public SqlRenderContext appendParameter(Object value) {
        sql.append('?');
        parameters.add(value);
        return this;
    }

    /**
     * @return the SQL text written so far
     */
    public String getSql() {
        return sql.toString();
    }

    /**
     * @return the parameter values, in the order of their "?" (read only)
     */
    public List<Object> getParameters() {
        return Collections.unmodifiableList(parameters);
    }

    /**
     * Marks the start of writing a query (nested queries nest).
     */
    public void enterQuery(SqlQuery query) {
        queries.addLast(query);
    }

    /**
     * Marks the end of writing the innermost query.
     */
    public void exitQuery() {
        queries.pollLast();
    }

    /**
     * @return the innermost query being written, or null
     */
    public SqlQuery getCurrentQuery() {
        return queries.peekLast();
    }
}
