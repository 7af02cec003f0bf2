package com.qualara.ae.sql.api;

import com.qualara.ae.helpers.db.SqlQuirks;
import com.qualara.ae.sql.Selectable;
import com.qualara.ae.sql.context.SqlRenderContext;

/**
 * A column of one of a query's tables, selected under an alias: T0."name" AS "alias". Written
 * in a query that does not hold the table itself but reads it through a sub query that selects
 * this column, it refers to the sub query's result column instead (T0."alias").
 */
public class Column implements Selectable {

    private final Table table;
    private final String name;
    private final String alias;

    public Column(Table table, String name, String alias) {
        if (table == null || name == null) {
            throw new IllegalArgumentException("A column needs a table and a name"); //$NON-NLS-1$
        }
        this.table = table;
        this.name = name;
        this.alias = alias == null ? name : alias;
    }

    public Table getTable() {
        return table;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public void toSqlWithoutAlias(SqlRenderContext context) {
        SqlQuery current = context.getCurrentQuery();
        String dbType = context.getDbType();
        if (current != null) {
            int index = current.indexOfTable(table);
            if (index >= 0) {
                context.append(SqlQuery.tableAlias(index)).append(".").append(SqlQuirks.quoteName(dbType, name)); //$NON-NLS-1$
                return;
            }
            index = current.indexOfTableExposing(this);
            if (index >= 0) {
                context.append(SqlQuery.tableAlias(index)).append(".").append(SqlQuirks.quoteName(dbType, alias)); //$NON-NLS-1$
                return;
            }
        }
        context.append(SqlQuirks.quoteName(dbType, name));
    }

    @Override
    public void toSql(SqlRenderContext context) {
        toSqlWithoutAlias(context);
        context.append(" AS ").append(SqlQuirks.quoteName(context.getDbType(), alias)); //$NON-NLS-1$
    }

    @Override
    public String toString() {
        return table + "." + name + " AS " + alias; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
