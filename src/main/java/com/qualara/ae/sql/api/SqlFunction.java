package com.qualara.ae.sql.api;

import com.qualara.ae.helpers.db.SqlQuirks;
import com.qualara.ae.sql.Matchable;
import com.qualara.ae.sql.Selectable;
import com.qualara.ae.sql.context.SqlRenderContext;

/**
 * A call of an SQL function selected under an alias: NAME(arg, ...) AS "alias". Arguments that
 * are selections are written without their aliases. Written in a query that reads it through a
 * sub query that selects it, the call refers to the sub query's result column instead
 * (T0."alias"). Functions with a syntax of their own (window functions ...) override
 * {@link #toSql}.
 */
public class SqlFunction implements Selectable {

    private final String name;
    private final String alias;
    private final Matchable[] args;

    /**
     * @param name the SQL function's name, e.g. "UPPER"
     * @param alias the name of the result
     * @param args the arguments
     */
    public SqlFunction(String name, String alias, Matchable[] args) {
        this.name = name;
        this.alias = alias;
        this.args = args == null ? new Matchable[0] : args.clone();
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public void toSqlWithoutAlias(SqlRenderContext context) {
        SqlQuery current = context.getCurrentQuery();
        int index = current == null ? -1 : current.indexOfTableExposing(this);
        if (index >= 0) {
            context.append(SqlQuery.tableAlias(index)).append(".").append(SqlQuirks.quoteName(context.getDbType(), alias)); //$NON-NLS-1$
            return;
        }
        context.append(name).append("("); //$NON-NLS-1$
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                context.append(", "); //$NON-NLS-1$
            }
            if (args[i] instanceof Selectable) {
                ((Selectable) args[i]).toSqlWithoutAlias(context);
            } else {
                args[i].toSql(context);
            }
        }
        context.append(")"); //$NON-NLS-1$
    }

    @Override
    public void toSql(SqlRenderContext context) {
        toSqlWithoutAlias(context);
        if (alias != null) {
            context.append(" AS ").append(SqlQuirks.quoteName(context.getDbType(), alias)); //$NON-NLS-1$
        }
    }
}
