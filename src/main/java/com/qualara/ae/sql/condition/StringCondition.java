package com.qualara.ae.sql.condition;

import com.qualara.ae.sql.context.SqlRenderContext;

/**
 * A condition given as SQL text, written as it is (given SQL stays as it was given).
 */
public class StringCondition implements Condition {

    private final String sql;

    public StringCondition(String sql) {
        this.sql = sql == null ? "" : sql; //$NON-NLS-1$
    }

    @Override
    public void toSql(SqlRenderContext context) {
        context.append(sql);
    }
}
