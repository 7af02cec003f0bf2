package com.qualara.ae.sql.api;

import com.qualara.ae.helpers.db.SqlQuirks;
import com.qualara.ae.sql.Selectable;
import com.qualara.ae.sql.condition.Condition;
import com.qualara.ae.sql.context.SqlRenderContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A generated SELECT query: the selections, the tables (FROM, named T0, T1 ... in order) and the
 * conditions (WHERE, joined with AND). Queries nest: a query can read another one's result as a
 * table ({@link #addTableLike}); a selection of the inner query selected again in the outer one
 * is written as a reference to the inner result column (T0."alias").
 * <p>
 * {@link #render(String)} writes the query for a database type: the SQL text, with "?" for each
 * value, and the values as parameters in that order.
 */
public class SqlQuery {

    private final List<Selectable> selections = new ArrayList<Selectable>();
    private final List<Table> tables = new ArrayList<Table>();
    private final List<Condition> conditions = new ArrayList<Condition>();

    /**
     * @return the alias of the table at the index: T0, T1 ...
     */
    public static String tableAlias(int index) {
        return "T" + index; //$NON-NLS-1$
    }

    /**
     * Adds a table to the FROM list.
     *
     * @return the table
     */
    public Table addTable(Table table) {
        if (table == null) {
            throw new IllegalArgumentException("No table"); //$NON-NLS-1$
        }
        tables.add(table);
        return table;
    }

    /**
     * Adds the result of the query as a table to the FROM list.
     *
     * @return the table
     */
    public Table addTableLike(SqlQuery query) {
        return addTable(Table.of(query));
    }

    /**
     * @return the tables in FROM order (read only)
     */
    public List<Table> getAllTables() {
        return Collections.unmodifiableList(tables);
    }

    /**
     * @return the position of the table (by identity) in the FROM list, or -1
     */
    public int indexOfTable(Table table) {
        for (int i = 0; i < tables.size(); i++) {
            if (tables.get(i) == table) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the position of the first sub query table that selects the selection (by
     *         identity), or -1
     */
    public int indexOfTableExposing(Selectable selection) {
        for (int i = 0; i < tables.size(); i++) {
            SqlQuery inner = tables.get(i).getQuery();
            if (inner != null) {
                for (Selectable s : inner.selections) {
                    if (s == selection) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    public void addSelection(Selectable selection) {
        if (selection == null) {
            throw new IllegalArgumentException("No selection"); //$NON-NLS-1$
        }
        selections.add(selection);
    }

    public void addSelections(Collection<? extends Selectable> more) {
        for (Selectable s : more) {
            addSelection(s);
        }
    }

    /**
     * @return the selections in SELECT order (read only)
     */
    public List<Selectable> getSelection() {
        return Collections.unmodifiableList(selections);
    }

    /**
     * @return the selection whose alias is the name (compared exactly first, then ignoring case),
     *         or null
     */
    public Selectable getSelection(String name) {
        if (name == null) {
            return null;
        }
        for (Selectable s : selections) {
            if (name.equals(s.getAlias())) {
                return s;
            }
        }
        for (Selectable s : selections) {
            if (name.equalsIgnoreCase(s.getAlias())) {
                return s;
            }
        }
        return null;
    }

    /**
     * Replaces a selection (by identity) in place.
     *
     * @return whether it was found
     */
    public boolean updateSelection(Selectable old, Selectable replacement) {
        for (int i = 0; i < selections.size(); i++) {
            if (selections.get(i) == old) {
                selections.set(i, replacement);
                return true;
            }
        }
        return false;
    }

    public void addCondition(Condition condition) {
        if (condition == null) {
            throw new IllegalArgumentException("No condition"); //$NON-NLS-1$
        }
        conditions.add(condition);
    }

    /**
     * @return a new query with the same selections, tables and conditions (the pieces are shared,
     *         the lists are not)
     */
    public SqlQuery copy() {
        SqlQuery copy = new SqlQuery();
        copy.selections.addAll(selections);
        copy.tables.addAll(tables);
        copy.conditions.addAll(conditions);
        return copy;
    }

    /**
     * Writes the query into the context.
     */
    public void toSql(SqlRenderContext context) {
        if (tables.isEmpty()) {
            throw new IllegalStateException("A query needs a table"); //$NON-NLS-1$
        }
        context.enterQuery(this);
        try {
            context.append("SELECT "); //$NON-NLS-1$
            if (selections.isEmpty()) {
                context.append("*"); //$NON-NLS-1$
            }
            for (int i = 0; i < selections.size(); i++) {
                if (i > 0) {
                    context.append(", "); //$NON-NLS-1$
                }
                writeSelection(selections.get(i), context);
            }
            context.append(" FROM "); //$NON-NLS-1$
            for (int i = 0; i < tables.size(); i++) {
                if (i > 0) {
                    context.append(", "); //$NON-NLS-1$
                }
                tables.get(i).toSql(context);
                context.append(" ").append(tableAlias(i)); //$NON-NLS-1$
            }
            for (int i = 0; i < conditions.size(); i++) {
                context.append(i == 0 ? " WHERE " : " AND "); //$NON-NLS-1$ //$NON-NLS-2$
                conditions.get(i).toSql(context);
            }
        } finally {
            context.exitQuery();
        }
    }

    /**
     * @return the query written for the database type: SQL text and parameters
     */
    public SqlRenderContext render(String dbType) {
        SqlRenderContext context = new SqlRenderContext(dbType);
        toSql(context);
        return context;
    }

    private void writeSelection(Selectable selection, SqlRenderContext context) {
        boolean ownColumn = selection instanceof Column && indexOfTable(((Column) selection).getTable()) >= 0;
        if (!ownColumn) {
            int index = indexOfTableExposing(selection);
            if (index >= 0) {
                String name = SqlQuirks.quoteName(context.getDbType(), selection.getAlias());
                context.append(tableAlias(index)).append(".").append(name).append(" AS ").append(name); //$NON-NLS-1$ //$NON-NLS-2$
                return;
            }
        }
        selection.toSql(context);
    }

    @Override
    public String toString() {
        return render(null).getSql();
    }
}
