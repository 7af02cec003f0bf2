/*
 * Turns a set of source properties into records read over JDBC. read(Properties) either runs given
 * SQL unchanged or goes through createPushBack, which first probes the source with a query that
 * returns no row to learn its column names and JDBC types. It then builds a query of the chosen
 * columns, with each where filter as a typed parameter. Both paths end in execute, which opens a
 * connection and hands it, with its result set, to a ResultSetReader. That reader owns the
 * connection from then on: it turns each row into a record by the storage storageOf chose for each
 * column, and it closes everything after the last row or on close.
 */
package com.qualara.ae.transform.sql.reader;

import com.qualara.ae.orchestrator.reader.DataReadProvider;
import com.qualara.ae.orchestrator.reader.DataReader;
import com.qualara.ae.sql.api.Column;
import com.qualara.ae.sql.api.SqlQuery;
import com.qualara.ae.sql.api.Table;
import com.qualara.ae.sql.condition.StringCondition;
import com.qualara.ae.sql.condition.ValueCondition;
import com.qualara.ae.sql.context.SqlRenderContext;
import com.qualara.ae.transform.sql.DatabaseInfo;
import com.qualara.ae.transform.sql.SqlMessages;
import com.qualara.ae.transform.sql.SqlPushBack;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.DateVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.datarecord.TimeVal;
import com.qualara.datarecord.TimestampVal;
import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.i18n.LocMsg;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Reads records from a database through JDBC (the driver of the database must be on the class
 * path). Source properties:
 * <ul>
 * <li>"url" (required), "user", "password": the JDBC connection; "dbtype": the database type
 * (default: from the URL, e.g. "postgresql");</li>
 * <li>"sql": SQL text to run as it is, or "table": a table ("sales", "public.sales");</li>
 * <li>"columns": the columns to read, comma separated (default all);</li>
 * <li>"where.&lt;column&gt;": keep only the rows whose column equals the value; the value is
 * converted to the column's type and passed as a parameter, never put into the SQL text.</li>
 * </ul>
 * Given SQL without columns or filters runs exactly as given; otherwise it is read as a sub query.
 * Values become records: whole numbers integer, other numbers real, dates days since 1970,
 * times seconds since midnight, timestamps seconds since 1970 (all UTC), anything else strings.
 * <p>
 * {@link #createPushBack} gives the query of a source for SQL push-back generators to build on;
 * {@link #read(SqlPushBack)} runs what they generated.
 */
public class DatabaseDataReadProvider implements DataReadProvider {
    private static final Logger log = Logger.getLogger(DatabaseDataReadProvider.class);

    public static final String URL = "url"; //$NON-NLS-1$
    public static final String USER = "user"; //$NON-NLS-1$
    public static final String PASSWORD = "password"; //$NON-NLS-1$
    public static final String DBTYPE = "dbtype"; //$NON-NLS-1$
    public static final String SQL = "sql"; //$NON-NLS-1$
    public static final String TABLE = "table"; //$NON-NLS-1$
    public static final String COLUMNS = "columns"; //$NON-NLS-1$
    /**
     * A key of just "where." names no column and is skipped by filters; "where.city" filters on
     * the column city.
     */
    public static final String WHERE_PREFIX = "where."; //$NON-NLS-1$

    /**
     * 86,400,000 milliseconds, used to split UTC millisecond values into whole days and time of
     * day.
     */
    private static final long MILLIS_PER_DAY = 24L * 3600L * 1000L;

    @Override
    public DataReader read(Properties source) {
        DatabaseInfo db = databaseInfo(source);
        String sql = source.getProperty(SQL);
        // Only nonblank SQL with no columns key and no filters runs as given. A columns key that
        // is present but empty still takes the push-back path, where it means all columns, so the
        // result has the same columns but the SQL is read as a sub query.
        if (sql != null && !sql.trim().isEmpty() && source.getProperty(COLUMNS) == null && filters(source).isEmpty()) {
            // Given SQL stays as it was given.
            return execute(db, sql, Collections.emptyList());
        }
        return read(createPushBack(source));
    }

    /**
     * Runs the push-back's query with its parameters.
     */
    public DataReader read(SqlPushBack pushBack) {
        // The query is rendered anew on each call, for the database type of the push-back's
        // DatabaseInfo, so the SQL text and the parameter list come from the same rendering.
        SqlRenderContext rendered = pushBack.toSql();
        return execute(pushBack.getDatabaseInfo(), rendered.getSql(), rendered.getParameters());
    }

    /**
     * @return the push-back reading the source: SELECT of the chosen columns of the table (or of
     *         the given SQL as a sub query), with the filters as parameterized conditions; the
     *         data model is the one of the columns
     */
    public SqlPushBack createPushBack(Properties source) {
        DatabaseInfo db = databaseInfo(source);
        String sql = source.getProperty(SQL);
        String tableName = source.getProperty(TABLE);
        Table table;
        // SQL wins when both sql and table are set; when both are blank, the error names the table
        // property.
        if (sql != null && !sql.trim().isEmpty()) {
            table = Table.ofSql(sql);
        } else if (tableName != null && !tableName.trim().isEmpty()) {
            table = Table.named(tableName);
        } else {
            throw new LocException(SqlMessages.MISSING_PROPERTY, TABLE);
        }

        // The columns and their types, from the metadata of a query that returns no row.
        SqlQuery probe = new SqlQuery();
        probe.addTable(table);
        // The condition 1=0 keeps any row from coming back, so the database reports its columns
        // and types without reading data.
        probe.addCondition(new StringCondition("1=0")); //$NON-NLS-1$
        List<String> names = new ArrayList<String>();
        List<Integer> types = new ArrayList<Integer>();
        Connection connection = null;
        try {
            connection = db.connect();
            PreparedStatement statement = connection.prepareStatement(probe.render(db.getDbType()).getSql());
            try {
                ResultSet rs = statement.executeQuery();
                ResultSetMetaData meta = rs.getMetaData();
                // JDBC columns count from 1; names and types are parallel lists indexed from 0 and
                // are used by index below.
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    names.add(meta.getColumnLabel(i));
                    types.add(Integer.valueOf(meta.getColumnType(i)));
                }
                rs.close();
            } finally {
                statement.close();
            }
        } catch (SQLException e) {
            throw new LocException(new LocMsg(SqlMessages.DATABASE_ERROR, "reading the columns of " + table, e.getMessage()), e); //$NON-NLS-1$
        } finally {
            // The probe's connection is closed here whatever happens; the read itself opens its
            // own connection later.
            closeQuietly(connection);
        }

        List<Integer> chosen = new ArrayList<Integer>();
        String columns = source.getProperty(COLUMNS);
        if (columns == null || columns.trim().isEmpty()) {
            for (int i = 0; i < names.size(); i++) {
                chosen.add(Integer.valueOf(i));
            }
        } else {
            // Columns keep the order given and may repeat: "price,price" selects price twice. A
            // trailing comma is dropped by split, but "a,,b" looks up an empty name and fails with
            // UNKNOWN_COLUMN.
            for (String column : columns.split(",")) { //$NON-NLS-1$
                chosen.add(Integer.valueOf(indexOf(names, column.trim())));
            }
        }

        SqlQuery query = new SqlQuery();
        query.addTable(table);
        Fields.Builder fields = new Fields.Builder();
        for (Integer i : chosen) {
            String name = names.get(i.intValue());
            // The database's spelling of the name is used for both column and alias, so "CITY"
            // given for a column named city selects city.
            query.addSelection(new Column(table, name, name));
            fields.addField(field(name, storageOf(types.get(i.intValue()).intValue())));
        }
        // Filters need not be among the chosen columns. Each one adds an = condition whose value
        // is converted by the column's type, e.g. where.age=" 42 " on an INTEGER column becomes
        // the Long 42 as a parameter.
        for (String column : filters(source)) {
            int i = indexOf(names, column);
            String value = source.getProperty(WHERE_PREFIX + column);
            query.addCondition(new ValueCondition(new Column(table, names.get(i), names.get(i)), "=", //$NON-NLS-1$
                    typedValue(names.get(i), types.get(i).intValue(), value)));
        }
        // The single data model comes from the chosen columns in the chosen order, matching the
        // query's selections one for one.
        return new SqlPushBack("source", db, query, Collections.singletonList(new DataModel(fields.build()))); //$NON-NLS-1$
    }

    /**
     * A null source is treated as one without a URL and fails with MISSING_PROPERTY. Only the URL
     * is trimmed, and a null or empty dbtype lets DatabaseInfo take the type from the URL.
     */
    private static DatabaseInfo databaseInfo(Properties source) {
        String url = source == null ? null : source.getProperty(URL);
        if (url == null || url.trim().isEmpty()) {
            throw new LocException(SqlMessages.MISSING_PROPERTY, URL);
        }
        return new DatabaseInfo(source.getProperty(DBTYPE), url.trim(), source.getProperty(USER), source.getProperty(PASSWORD));
    }

    /**
     * @return the columns of the "where." properties, sorted
     */
    private static List<String> filters(Properties source) {
        List<String> columns = new ArrayList<String>();
        for (String key : source.stringPropertyNames()) {
            if (key.startsWith(WHERE_PREFIX) && key.length() > WHERE_PREFIX.length()) {
                columns.add(key.substring(WHERE_PREFIX.length()));
            }
        }
        // Properties keep no order, so sorting fixes the order of the conditions and of their
        // parameters for a given set of properties.
        Collections.sort(columns);
        return columns;
    }

    private static int indexOf(List<String> names, String column) {
        // An exact match wins. Failing that, the first name equal ignoring case is taken, so with
        // columns Id and ID a request for id gets Id. No match fails with UNKNOWN_COLUMN.
        int i = names.indexOf(column);
        if (i < 0) {
            for (int j = 0; j < names.size(); j++) {
                if (names.get(j).equalsIgnoreCase(column)) {
                    return j;
                }
            }
            throw new LocException(SqlMessages.UNKNOWN_COLUMN, column);
        }
        return i;
    }

    /**
     * @return the filter value as the JDBC type of its column wants it
     */
    private static Object typedValue(String column, int sqlType, String value) {
        if (value == null) {
            return null;
        }
        try {
            switch (sqlType) {
            // All integer types become Long, even TINYINT; the other numeric types listed become
            // BigDecimal, keeping the digits of the text exactly.
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                return Long.valueOf(value.trim());
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return new BigDecimal(value.trim());
            // Date, time and timestamp text must be in the formats the java.sql valueOf methods
            // accept; any other text makes them throw IllegalArgumentException.
            case Types.DATE:
                return java.sql.Date.valueOf(value.trim());
            case Types.TIME:
                return java.sql.Time.valueOf(value.trim());
            case Types.TIMESTAMP:
                return java.sql.Timestamp.valueOf(value.trim());
            case Types.BOOLEAN:
            case Types.BIT:
                // Boolean.valueOf never fails: anything but true in any case, such as yes or 1,
                // becomes false.
                return Boolean.valueOf(value.trim());
            default:
                return value;
            }
        } catch (IllegalArgumentException e) {
            throw new LocException(SqlMessages.BAD_VALUE, column, value, e.getMessage());
        }
    }

    /**
     * Used both for the push-back's data model and by ResultSetReader, so both describe a column
     * alike. BOOLEAN, BIT, CHAR and any type not listed are stored as strings.
     */
    static Storage storageOf(int sqlType) {
        switch (sqlType) {
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
            return Storage.INT;
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
        case Types.NUMERIC:
        case Types.DECIMAL:
            return Storage.REAL;
        case Types.DATE:
            return Storage.DATE;
        case Types.TIME:
        case Types.TIME_WITH_TIMEZONE:
            return Storage.TIME;
        case Types.TIMESTAMP:
        case Types.TIMESTAMP_WITH_TIMEZONE:
            return Storage.TIMESTAMP;
        default:
            return Storage.STRING;
        }
    }

    private static Field field(String name, Storage storage) {
        return new Field(name, storage == Storage.STRING ? Measure.NOMINAL : Measure.CONTINUOUS, storage, Role.INPUT);
    }

    private static DataReader execute(DatabaseInfo db, final String sql, List<Object> parameters) {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("DatabaseDataReadProvider: " + sql + " with " + parameters); //$NON-NLS-1$ //$NON-NLS-2$
        }
        Connection connection = null;
        try {
            connection = db.connect();
            // Without auto commit drivers such as PostgreSQL's fetch the rows in batches.
            connection.setAutoCommit(false);
            PreparedStatement statement = connection.prepareStatement(sql);
            // Asks the driver to fetch 1000 rows at a time rather than all of them at once.
            statement.setFetchSize(1000);
            for (int i = 0; i < parameters.size(); i++) {
                // Parameters are bound by position from 1, in the order the rendered SQL holds its
                // question marks.
                statement.setObject(i + 1, parameters.get(i));
            }
            // On success the connection stays open and passes to the reader, which closes it; an
            // SQLException here closes it before the error is thrown.
            return new ResultSetReader(connection, statement.executeQuery(), sql);
        } catch (SQLException e) {
            closeQuietly(connection);
            throw new LocException(new LocMsg(SqlMessages.DATABASE_ERROR, sql, e.getMessage()), e);
        }
    }

    /**
     * A null connection is ignored, and a failed close is only logged at debug level, so a close
     * never hides the error that led to it.
     */
    private static void closeQuietly(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("Closing a connection failed: " + e); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * The rows of a result set as records; the connection is closed after the last row or on
     * close.
     */
    static final class ResultSetReader implements DataReader {
        private final Connection connection;
        private final ResultSet rs;
        private final String sql;
        private final Storage[] storages;
        private final DataModel dataModel;
        /**
         * Dates, times and timestamps are read through this UTC calendar, so the numbers below do
         * not depend on the JVM's time zone.
         */
        private final Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
        /**
         * Null means the cursor has not yet moved to the next row, true means a row is waiting to
         * be read, and false means the rows are used up.
         */
        private Boolean hasRow;
        private boolean closed;

        ResultSetReader(Connection connection, ResultSet rs, String sql) throws SQLException {
            this.connection = connection;
            this.rs = rs;
            this.sql = sql;
            ResultSetMetaData meta = rs.getMetaData();
            storages = new Storage[meta.getColumnCount()];
            Fields.Builder fields = new Fields.Builder();
            for (int i = 0; i < storages.length; i++) {
                // The storages come from the result's own metadata, so the model follows the SQL
                // actually run, including SQL that was run as given.
                storages[i] = storageOf(meta.getColumnType(i + 1));
                fields.addField(field(meta.getColumnLabel(i + 1), storages[i]));
            }
            dataModel = new DataModel(fields.build());
        }

        @Override
        public DataModel getDataModel() {
            return dataModel;
        }

        @Override
        public boolean hasNext() {
            if (closed) {
                return false;
            }
            // rs.next is called at most once per row, so repeated hasNext calls do not skip rows;
            // at the end the reader closes itself and frees the connection.
            if (hasRow == null) {
                try {
                    hasRow = Boolean.valueOf(rs.next());
                } catch (SQLException e) {
                    close();
                    throw new LocException(new LocMsg(SqlMessages.DATABASE_ERROR, sql, e.getMessage()), e);
                }
                if (!hasRow.booleanValue()) {
                    close();
                }
            }
            return hasRow.booleanValue();
        }

        @Override
        public Record next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            hasRow = null;
            try {
                final DataVal[] values = new DataVal[storages.length];
                for (int i = 0; i < storages.length; i++) {
                    values[i] = value(i + 1, storages[i]);
                }
                return new DbRecord(values);
            } catch (SQLException e) {
                close();
                throw new LocException(new LocMsg(SqlMessages.DATABASE_ERROR, sql, e.getMessage()), e);
            }
        }

        private DataVal value(int column, Storage storage) throws SQLException {
            switch (storage) {
            case INT: {
                long v = rs.getLong(column);
                // getLong and getDouble give 0 for SQL NULL, so wasNull tells a null apart from a
                // real zero.
                return rs.wasNull() ? IntVal.makeNull() : new IntVal(v);
            }
            case REAL: {
                double v = rs.getDouble(column);
                return rs.wasNull() ? RealVal.makeNull() : new RealVal(v);
            }
            case DATE: {
                java.sql.Date v = rs.getDate(column, utc);
                // floorDiv rounds down, so a moment one millisecond before 1970 gives day -1,
                // where plain division would give 0.
                return v == null ? DateVal.makeNull() : new DateVal(Math.floorDiv(v.getTime(), MILLIS_PER_DAY));
            }
            case TIME: {
                java.sql.Time v = rs.getTime(column, utc);
                // floorMod keeps the time of day in range: 13:30:00 is 48,600,000 ms, which gives
                // 48600.0 seconds, and a negative millisecond value still lands between 0 and
                // 86400.
                return v == null ? TimeVal.makeNull() : new TimeVal(Math.floorMod(v.getTime(), MILLIS_PER_DAY) / 1000.0);
            }
            case TIMESTAMP: {
                java.sql.Timestamp v = rs.getTimestamp(column, utc);
                // Seconds keep the milliseconds as a fraction, so 1,500 ms gives 1.5; anything
                // finer than a millisecond is lost.
                return v == null ? TimestampVal.makeNull() : new TimestampVal(v.getTime() / 1000.0);
            }
            default: {
                String v = rs.getString(column);
                return v == null ? StringVal.makeNull() : new StringVal(v);
            }
            }
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            // Setting closed first makes close run only once, so hasNext, next and callers may all
            // call it; the result set is closed before its connection.
            closed = true;
            try {
                rs.close();
            } catch (SQLException e) {
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("Closing a result set failed: " + e); //$NON-NLS-1$
                }
            }
            closeQuietly(connection);
        }
    }

    /**
     * One row's values.
     */
    static final class DbRecord implements Record {
        private final DataVal[] values;

        DbRecord(DataVal[] values) {
            // The array is kept as given, not copied; getField counts from 0, and an index out of
            // range throws ArrayIndexOutOfBoundsException.
            this.values = values;
        }

        @Override
        public DataVal getField(int index) {
            return values[index];
        }

        @Override
        public int getNumFields() {
            return values.length;
        }

        @Override
        public String toString() {
            return Arrays.toString(values);
        }
    }
}
