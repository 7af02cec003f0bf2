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
 * <p>
 * A piece of SQL that is kept as a string before it is written (e.g. an expression translated
 * from ASL) holds its values as {@link #parameterText parameter texts}; {@link #append} turns
 * each of them back into a "?" and its value, so values never become SQL text.
 */
public class SqlRenderContext {

    /** Starts and ends a parameter text; no SQL contains it (databases reject it in text). */
    private static final char MARK = '\u0000';
    /** Escapes MARK and itself inside a parameter text. */
    private static final char ESCAPE = '\u0001';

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
     * Appends SQL text; each {@link #parameterText parameter text} in it is written as a "?" and
     * its value kept as the next parameter.
     *
     * @return this context
     */
    public SqlRenderContext append(String text) {
        if (text == null || text.indexOf(MARK) < 0) {
            sql.append(text);
            return this;
        }
        int i = 0;
        while (i < text.length()) {
            int start = text.indexOf(MARK, i);
            if (start < 0) {
                sql.append(text, i, text.length());
                break;
            }
            sql.append(text, i, start);
            int end = text.indexOf(MARK, start + 1);
            if (end < 0 || end == start + 1) {
                throw new IllegalArgumentException("Broken parameter text in SQL: " + text); //$NON-NLS-1$
            }
            appendParameter(parseParameter(text.charAt(start + 1), unescape(text.substring(start + 2, end))));
            i = end + 1;
        }
        return this;
    }

    /**
     * The text standing for a value inside SQL kept as a string: {@link #append} writes it as a
     * "?" with the value as the parameter. Values: null, String, Boolean, Integer, Long, Double,
     * BigDecimal, LocalDate, LocalTime, LocalDateTime, java.sql.Date, Time and Timestamp.
     *
     * @throws IllegalArgumentException for a value of another type
     */
    public static String parameterText(Object value) {
        char tag;
        String payload;
        if (value == null) {
            tag = 'N';
            payload = ""; //$NON-NLS-1$
        } else if (value instanceof String) {
            tag = 'S';
            payload = (String) value;
        } else if (value instanceof Boolean) {
            tag = 'B';
            payload = value.toString();
        } else if (value instanceof Integer) {
            tag = 'I';
            payload = value.toString();
        } else if (value instanceof Long) {
            tag = 'L';
            payload = value.toString();
        } else if (value instanceof Double) {
            tag = 'F';
            payload = Long.toString(Double.doubleToRawLongBits(((Double) value).doubleValue()));
        } else if (value instanceof java.math.BigDecimal) {
            tag = 'M';
            payload = value.toString();
        } else if (value instanceof java.time.LocalDate) {
            tag = 'd';
            payload = value.toString();
        } else if (value instanceof java.time.LocalTime) {
            tag = 't';
            payload = value.toString();
        } else if (value instanceof java.time.LocalDateTime) {
            tag = 'T';
            payload = value.toString();
        } else if (value instanceof java.sql.Timestamp) {
            tag = 'Z';
            payload = ((java.sql.Timestamp) value).getTime() + ":" + ((java.sql.Timestamp) value).getNanos(); //$NON-NLS-1$
        } else if (value instanceof java.sql.Date) {
            tag = 'D';
            payload = Long.toString(((java.sql.Date) value).getTime());
        } else if (value instanceof java.sql.Time) {
            tag = 'H';
            payload = Long.toString(((java.sql.Time) value).getTime());
        } else {
            throw new IllegalArgumentException("No parameter text for a " + value.getClass().getName()); //$NON-NLS-1$
        }
        StringBuilder sb = new StringBuilder().append(MARK).append(tag);
        for (int i = 0; i < payload.length(); i++) {
            char c = payload.charAt(i);
            if (c == MARK || c == ESCAPE) {
                sb.append(ESCAPE).append(c == MARK ? '0' : '1');
            } else {
                sb.append(c);
            }
        }
        return sb.append(MARK).toString();
    }

    private static String unescape(String payload) {
        StringBuilder sb = new StringBuilder(payload.length());
        for (int i = 0; i < payload.length(); i++) {
            char c = payload.charAt(i);
            if (c == ESCAPE && i + 1 < payload.length()) {
                sb.append(payload.charAt(++i) == '0' ? MARK : ESCAPE);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static Object parseParameter(char tag, String payload) {
        switch (tag) {
        case 'N':
            return null;
        case 'S':
            return payload;
        case 'B':
            return Boolean.valueOf(payload);
        case 'I':
            return Integer.valueOf(payload);
        case 'L':
            return Long.valueOf(payload);
        case 'F':
            return Double.valueOf(Double.longBitsToDouble(Long.parseLong(payload)));
        case 'M':
            return new java.math.BigDecimal(payload);
        case 'd':
            return java.time.LocalDate.parse(payload);
        case 't':
            return java.time.LocalTime.parse(payload);
        case 'T':
            return java.time.LocalDateTime.parse(payload);
        case 'Z': {
            int colon = payload.indexOf(':');
            java.sql.Timestamp ts = new java.sql.Timestamp(Long.parseLong(payload.substring(0, colon)));
            ts.setNanos(Integer.parseInt(payload.substring(colon + 1)));
            return ts;
        }
        case 'D':
            return new java.sql.Date(Long.parseLong(payload));
        case 'H':
            return new java.sql.Time(Long.parseLong(payload));
        default:
            throw new IllegalArgumentException("Unknown parameter text type " + tag); //$NON-NLS-1$
        }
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
