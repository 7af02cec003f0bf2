package com.qualara.ae.sql.condition;

import com.qualara.ae.sql.Selectable;
import com.qualara.ae.sql.context.SqlRenderContext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Compares a selection with a value: "T0.city = ?" with the value as the parameter. A null value
 * gives "IS NULL" (operator "=") or "IS NOT NULL" (operator "&lt;&gt;").
 */
public class ValueCondition implements Condition {

    private static final Set<String> OPERATORS = new HashSet<String>(Arrays.asList("=", "<>", "<", "<=", ">", ">=", "LIKE")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$

    private final Selectable left;
    private final String operator;
    private final Object value;

    /**
     * @param operator one of =, &lt;&gt;, &lt;, &lt;=, &gt;, &gt;=, LIKE
     */
    public ValueCondition(Selectable left, String operator, Object value) {
        String op = operator == null ? "" : operator.trim().toUpperCase(java.util.Locale.ROOT); //$NON-NLS-1$
        if (left == null || !OPERATORS.contains(op)) {
            throw new IllegalArgumentException("Bad condition: " + left + " " + operator); //$NON-NLS-1$ //$NON-NLS-2$
        }
        this.left = left;
        this.operator = op;
        this.value = value;
    }

    @Override
    public void toSql(SqlRenderContext context) {
        context.append("("); //$NON-NLS-1$
        left.toSqlWithoutAlias(context);
        if (value == null && ("=".equals(operator) || "<>".equals(operator))) { //$NON-NLS-1$ //$NON-NLS-2$
            context.append("=".equals(operator) ? " IS NULL" : " IS NOT NULL"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        } else {
            context.append(" ").append(operator).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
            context.appendParameter(value);
        }
        context.append(")"); //$NON-NLS-1$
    }
}
