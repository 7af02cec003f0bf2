package com.qualara.ae.transform.sql.utils;

import com.qualara.ae.asl.compiler.terms.Apply;
import com.qualara.ae.asl.compiler.terms.BinaryOp;
import com.qualara.ae.asl.compiler.terms.Conditional;
import com.qualara.ae.asl.compiler.terms.FieldAccess;
import com.qualara.ae.asl.compiler.terms.Literal;
import com.qualara.ae.asl.compiler.terms.Name;
import com.qualara.ae.asl.compiler.terms.Term;
import com.qualara.ae.asl.compiler.terms.UnaryOp;
import com.qualara.ae.asl.compiler.types.BoolType;
import com.qualara.ae.asl.compiler.types.CharType;
import com.qualara.ae.asl.compiler.types.DateType;
import com.qualara.ae.asl.compiler.types.IntType;
import com.qualara.ae.asl.compiler.types.RealType;
import com.qualara.ae.asl.compiler.types.StringType;
import com.qualara.ae.asl.compiler.types.TimeType;
import com.qualara.ae.asl.compiler.types.TimestampType;
import com.qualara.ae.asl.compiler.types.Type;
import com.qualara.ae.helpers.db.SqlQuirks;
import com.qualara.ae.sql.Matchable;
import com.qualara.ae.sql.Selectable;
import com.qualara.ae.sql.api.Column;
import com.qualara.ae.sql.api.SqlQuery;
import com.qualara.ae.sql.context.SqlRenderContext;
import com.qualara.ae.sql.function.exception.SqlFunctionException;
import com.qualara.ae.transform.sql.SqlMessages;
import com.qualara.ae.transform.sql.SqlPushBack;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Storage;
import com.qualara.utilities.i18n.LocMsg;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

/**
 * Helpers of the SQL push-back generators.
 */
public final class SqlUtils {

    private SqlUtils() {
    }

    /**
     * @return the database type the push-back's query runs in, or null when unknown
     */
    public static String getDBType(SqlPushBack pushBack) {
        return pushBack == null || pushBack.getDatabaseInfo() == null ? null : pushBack.getDatabaseInfo().getDbType();
    }

    /**
     * Translates an ASL expression over the fields of a record into an SQL expression over the
     * selections of the query, for a new selection of that query. What translates:
     * <ul>
     * <li>r.name: the query's selection of that name (its column, e.g. T0.region, or the
     * expression of a field computed before, in parentheses);</li>
     * <li>literals (numbers, text, true/false, date/time/timestamp/char '...'): parameters, whose
     * values are kept in the returned text as {@link SqlRenderContext#parameterText parameter
     * texts} and written as "?" when the query is rendered, never as SQL text;</li>
     * <li>==, !=, &lt;, &lt;=, &gt;, &gt;=, and, or, not: the same in SQL (SQL's NULL follows
     * ASL's missing values: false and missing is false, true or missing is true);</li>
     * <li>+, -, * and unary -; / always divides as real numbers (1.0 * a / b); % is MOD (on
     * NUMERIC in PostgreSQL when an operand is not whole); a zero divisor gives a missing value;
     * + of strings joins them (|| or CONCAT, as the database has it);</li>
     * <li>if c then a else b: CASE WHEN c THEN a ELSE b END (a missing condition takes the else
     * branch in both); isNull(x): x IS NULL.</li>
     * </ul>
     * Anything else (the runtime functions random and isUserMissing, other definitions, records,
     * tuples, functions) cannot be computed by the database.
     *
     * @param expression the expression; its record's fields are read as "r.name" whatever the
     *        record's name (the parameter of the lambda around it)
     * @param query the query whose selections the fields are; the result is written for it (T0
     *        ... are its tables)
     * @param dbType the database type (null: generic SQL)
     * @param dataModels the data models of the query's result; the storages of their fields tell
     *        whole from real numbers and text where the expression's types were not inferred
     * @return the SQL text of the expression
     * @throws SqlFunctionException when the expression, or a field it reads, cannot be written as
     *         SQL for the query
     */
    public static String aslExpToSqlExp(Term expression, SqlQuery query, String dbType, Collection<DataModel> dataModels)
            throws SqlFunctionException {
        if (expression == null) {
            throw failure("no ASL expression: the field's definition is not of the form" //$NON-NLS-1$
                    + " fn $runtime -> fn r -> (x, expression)"); //$NON-NLS-1$
        }
        if (query == null) {
            throw failure("no query to compute the expression in"); //$NON-NLS-1$
        }
        Translator translator = new Translator(query, dbType,
                dataModels == null ? Collections.<DataModel>emptyList() : dataModels);
        Matchable sql = translator.translate(expression);
        TextContext context = new TextContext(dbType);
        context.enterQuery(query);
        try {
            sql.toSql(context);
        } finally {
            context.exitQuery();
        }
        return context.getSql();
    }

    private static SqlFunctionException failure(String reason) {
        return new SqlFunctionException(new LocMsg(SqlMessages.CONVVERT_FAILURE, reason));
    }

    private static SqlFunctionException failure(Term at, String reason) {
        return failure("line " + at.getLine() + ", column " + at.getColumn() + ": " + reason); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Builds the SQL pieces of an ASL expression.
     */
    private static final class Translator {
        private final SqlQuery query;
        private final String db;
        private final Collection<DataModel> dataModels;

        Translator(SqlQuery query, String dbType, Collection<DataModel> dataModels) {
            this.query = query;
            this.db = dbType == null ? "" : dbType.trim().toLowerCase(Locale.ROOT); //$NON-NLS-1$
            this.dataModels = dataModels;
        }

        Matchable translate(Term term) throws SqlFunctionException {
            if (term instanceof Literal) {
                return new Parameter(value((Literal) term));
            }
            if (term instanceof FieldAccess) {
                return field((FieldAccess) term);
            }
            if (term instanceof BinaryOp) {
                return binary((BinaryOp) term);
            }
            if (term instanceof UnaryOp) {
                UnaryOp u = (UnaryOp) term;
                Matchable operand = translate(u.getOperand());
                return u.getOperator() == UnaryOp.Operator.NOT ? new Pieces("(NOT ", operand, ")") //$NON-NLS-1$ //$NON-NLS-2$
                        : new Pieces("(- ", operand, ")"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (term instanceof Conditional) {
                Conditional c = (Conditional) term;
                return new Pieces("(CASE WHEN ", translate(c.getCondition()), " THEN ", translate(c.getWhenTrue()), //$NON-NLS-1$ //$NON-NLS-2$
                        " ELSE ", translate(c.getWhenFalse()), " END)"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (term instanceof Apply) {
                Apply a = (Apply) term;
                if (a.getFunction() instanceof Name && "isNull".equals(((Name) a.getFunction()).getName())) { //$NON-NLS-1$
                    return new Pieces("(", translate(a.getArgument()), " IS NULL)"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                String name = a.getFunction() instanceof Name ? ((Name) a.getFunction()).getName() : "a computed function"; //$NON-NLS-1$
                throw failure(term, "the function " + name + " cannot be computed by the database"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (term instanceof Name) {
                throw failure(term, "the name " + ((Name) term).getName() //$NON-NLS-1$
                        + " cannot be computed by the database; only fields of the record (r.name) can"); //$NON-NLS-1$
            }
            throw failure(term, "a " + term.getClass().getSimpleName() + " cannot be computed by the database"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        private Object value(Literal literal) throws SqlFunctionException {
            Object v = literal.getValue();
            if (v == null || v instanceof Long || v instanceof Double || v instanceof String || v instanceof Boolean
                    || v instanceof LocalDate || v instanceof LocalTime || v instanceof LocalDateTime) {
                return v;
            }
            throw failure(literal, "the value " + v + " cannot be a parameter of the database"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        private Matchable field(FieldAccess access) throws SqlFunctionException {
            if (!(access.getRecord() instanceof Name)) {
                throw failure(access, "only fields of the record (r.name) can be read by the database, not ." //$NON-NLS-1$
                        + access.getField() + " of a computed record"); //$NON-NLS-1$
            }
            Selectable selection = query.getSelection(access.getField());
            if (selection == null) {
                throw new SqlFunctionException(new LocMsg(SqlMessages.UNKNOWN_COLUMN, access.getField()));
            }
            return new FieldRef(selection);
        }

        private Matchable binary(BinaryOp op) throws SqlFunctionException {
            Matchable l = translate(op.getLeft());
            Matchable r = translate(op.getRight());
            switch (op.getOperator()) {
            case OR:
                return new Pieces("(", l, " OR ", r, ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            case AND:
                return new Pieces("(", l, " AND ", r, ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            case EQ:
                return new Pieces("(", l, " = ", r, ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            case NE:
                return new Pieces("(", l, " <> ", r, ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            case LT:
                return new Pieces("(", l, " < ", r, ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            case LE:
                return new Pieces("(", l, " <= ", r, ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            case GT:
                return new Pieces("(", l, " > ", r, ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            case GE:
                return new Pieces("(", l, " >= ", r, ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            case ADD:
                if (isText(kind(op.getLeft())) || isText(kind(op.getRight()))) {
                    if (db.equals("mysql") || db.equals("mariadb") || db.equals("hive")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        return new Pieces("CONCAT(", l, ", ", r, ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    }
                    return new Pieces("(", l, db.equals("sqlserver") ? " + " : " || ", r, ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                }
                return new Pieces("(", l, " + ", r, ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            case SUBTRACT:
                return new Pieces("(", l, " - ", r, ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            case MULTIPLY:
                return new Pieces("(", l, " * ", r, ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            case DIVIDE:
                return new Pieces("(1.0 * ", l, " / NULLIF(", r, ", 0))"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            default: // MODULO
                boolean whole = kind(op.getLeft()) == IntType.get() && kind(op.getRight()) == IntType.get();
                if (db.equals("sqlserver")) { //$NON-NLS-1$
                    return new Pieces("(", l, " % NULLIF(", r, ", 0))"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
                if (!whole && db.equals("postgresql")) { //$NON-NLS-1$
                    return new Pieces("MOD(CAST(", l, " AS NUMERIC), CAST(NULLIF(", r, ", 0) AS NUMERIC))"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
                return new Pieces("MOD(", l, ", NULLIF(", r, ", 0))"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
        }

        private static boolean isText(Type t) {
            return t == StringType.get() || t == CharType.get();
        }

        /**
         * @return the basic type of the term's values: the type inferred for it when it was
         *         checked, else worked out from its parts and the data models' storages; null when
         *         not known (e.g. number)
         */
        private Type kind(Term term) {
            Type t = term.getType() == null ? null : term.getType().resolve();
            if (t == IntType.get() || t == RealType.get() || t == StringType.get() || t == CharType.get()
                    || t == BoolType.get() || t == DateType.get() || t == TimeType.get() || t == TimestampType.get()) {
                return t;
            }
            if (term instanceof Literal) {
                Object v = ((Literal) term).getValue();
                return v instanceof Long ? IntType.get() : v instanceof Double ? RealType.get()
                        : v instanceof String ? StringType.get() : null;
            }
            if (term instanceof FieldAccess) {
                return storageKind(((FieldAccess) term).getField());
            }
            if (term instanceof UnaryOp) {
                UnaryOp u = (UnaryOp) term;
                return u.getOperator() == UnaryOp.Operator.NOT ? BoolType.get() : kind(u.getOperand());
            }
            if (term instanceof Conditional) {
                Type a = kind(((Conditional) term).getWhenTrue());
                return a != null && a == kind(((Conditional) term).getWhenFalse()) ? a : null;
            }
            if (term instanceof BinaryOp) {
                BinaryOp op = (BinaryOp) term;
                if (op.getOperator().isLogical() || op.getOperator().isComparison()) {
                    return BoolType.get();
                }
                Type l = kind(op.getLeft());
                Type r = kind(op.getRight());
                if (op.getOperator() == BinaryOp.Operator.ADD && (isText(l) || isText(r))) {
                    return StringType.get();
                }
                if (op.getOperator() == BinaryOp.Operator.DIVIDE || l == RealType.get() || r == RealType.get()) {
                    return RealType.get();
                }
                return l == IntType.get() && r == IntType.get() ? IntType.get() : null;
            }
            return null;
        }

        private Type storageKind(String fieldName) {
            for (DataModel dm : dataModels) {
                Field f = dm == null || dm.getFields() == null ? null : dm.getFields().getField(fieldName);
                if (f != null) {
                    Storage s = f.getStorage();
                    return s == Storage.INT ? IntType.get() : s == Storage.REAL ? RealType.get()
                            : s == Storage.STRING ? StringType.get() : s == Storage.DATE ? DateType.get()
                            : s == Storage.TIME ? TimeType.get() : s == Storage.TIMESTAMP ? TimestampType.get() : null;
                }
            }
            return null;
        }
    }

    /**
     * SQL text and pieces written in order.
     */
    private static final class Pieces implements Matchable {
        private final Object[] parts;

        Pieces(Object... parts) {
            this.parts = parts;
        }

        @Override
        public void toSql(SqlRenderContext context) {
            for (Object part : parts) {
                if (part instanceof Matchable) {
                    ((Matchable) part).toSql(context);
                } else {
                    context.append((String) part);
                }
            }
        }
    }

    /**
     * A value, written as a parameter.
     */
    private static final class Parameter implements Matchable {
        private final Object value;

        Parameter(Object value) {
            this.value = value;
        }

        @Override
        public void toSql(SqlRenderContext context) {
            context.appendParameter(value);
        }
    }

    /**
     * A selection of the query used inside an expression: its column, the result column of the
     * sub query that selects it, or its own expression in parentheses.
     */
    private static final class FieldRef implements Matchable {
        private final Selectable selection;

        FieldRef(Selectable selection) {
            this.selection = selection;
        }

        @Override
        public void toSql(SqlRenderContext context) {
            SqlQuery current = context.getCurrentQuery();
            boolean ownColumn = selection instanceof Column && current.indexOfTable(((Column) selection).getTable()) >= 0;
            if (!ownColumn) {
                int index = current.indexOfTableExposing(selection);
                if (index >= 0) {
                    context.append(SqlQuery.tableAlias(index)).append(".") //$NON-NLS-1$
                            .append(SqlQuirks.quoteName(context.getDbType(), selection.getAlias()));
                    return;
                }
            }
            if (selection instanceof Column) {
                selection.toSqlWithoutAlias(context);
            } else {
                context.append("("); //$NON-NLS-1$
                selection.toSqlWithoutAlias(context);
                context.append(")"); //$NON-NLS-1$
            }
        }
    }

    /**
     * Writes SQL as a string that keeps its values: each parameter goes in as its parameter text,
     * and parameter texts already in the SQL appended stay as they are.
     */
    private static final class TextContext extends SqlRenderContext {
        private final StringBuilder text = new StringBuilder();

        TextContext(String dbType) {
            super(dbType);
        }

        @Override
        public SqlRenderContext append(String more) {
            text.append(more);
            return this;
        }

        @Override
        public SqlRenderContext appendParameter(Object value) {
            text.append(SqlRenderContext.parameterText(value));
            return this;
        }

        @Override
        public String getSql() {
            return text.toString();
        }
    }
}
