package com.qualara.ae.sql.expr;

import com.qualara.ae.helpers.db.SqlQuirks;
import com.qualara.ae.sql.Selectable;
import com.qualara.ae.sql.context.SqlRenderContext;

/**
 * A selection computed by an SQL expression (already translated to SQL text), e.g.
 * "CASE WHEN T0.age &lt; 18 THEN 'minor' ELSE 'adult' END".
 */
public abstract class Expr implements Selectable {

    /**
     * @return the expression's SQL text
     */
    public abstract String getExpr();

    @Override
    public void toSqlWithoutAlias(SqlRenderContext context) {
        context.append(getExpr());
    }

    @Override
    public void toSql(SqlRenderContext context) {
        toSqlWithoutAlias(context);
        context.append(" AS ").append(SqlQuirks.quoteName(context.getDbType(), getAlias())); //$NON-NLS-1$
    }
}
