package com.qualara.ae.delimitedparser;

import com.qualara.ae.iodatadef.parser.Parser;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datamodel.Structure;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.DateVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.datarecord.TimeVal;
import com.qualara.datarecord.TimestampVal;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Parser for delimited text (CSV and the like).
 * <p>
 * Properties given to {@link #init(InputStream, Properties)}:
 * <ul>
 * <li>"delimiter": the cell separator, default ","; "\t" (or the two characters backslash t)
 * stands for a tab</li>
 * <li>"quote": the quote character, default "\""; an empty value turns quoting off</li>
 * <li>"header": "true" (default) when the first line holds the field names</li>
 * <li>"dataModel": a {@link DataModel}; when present each cell is converted by the storage of its
 * field and a header line, if any, is skipped. Without it the data model is built from the header
 * (or named Field_0, Field_1 ...) with each field's storage inferred from all its values, which
 * means the whole input is read during init.</li>
 * <li>"dateFormat" (default yyyy-MM-dd), "timeFormat" (HH:mm:ss), "timestampFormat" (yyyy-MM-dd
 * HH:mm:ss): SimpleDateFormat patterns, read in UTC</li>
 * <li>"encoding": the character set of the input, default UTF-8</li>
 * </ul>
 * Values: INT cells become IntVal, REAL RealVal, STRING StringVal, DATE DateVal (days since
 * 1970-01-01), TIME TimeVal (seconds since midnight), TIMESTAMP TimestampVal (seconds since the
 * epoch). An empty cell gives the null value of the field's type; a quoted empty cell of a string
 * field gives the empty string. Cells of list fields hold the elements separated by ";".
 * Quoted cells may contain the delimiter, line breaks and doubled quotes.
 */
public class DelimitedParser implements Parser {

    private static final String PROP_DELIMITER = "delimiter"; //$NON-NLS-1$
    private static final String PROP_QUOTE = "quote"; //$NON-NLS-1$
    private static final String PROP_HEADER = "header"; //$NON-NLS-1$
    private static final String PROP_DATA_MODEL = "dataModel"; //$NON-NLS-1$
    private static final String PROP_DATE_FORMAT = "dateFormat"; //$NON-NLS-1$
    private static final String PROP_TIME_FORMAT = "timeFormat"; //$NON-NLS-1$
    private static final String PROP_TIMESTAMP_FORMAT = "timestampFormat"; //$NON-NLS-1$
    private static final String PROP_ENCODING = "encoding"; //$NON-NLS-1$

    private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd"; //$NON-NLS-1$
    private static final String DEFAULT_TIME_FORMAT = "HH:mm:ss"; //$NON-NLS-1$
    private static final String DEFAULT_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss"; //$NON-NLS-1$

    /** Separator of the elements of a list value inside one cell. */
    private static final char LIST_SEPARATOR = ';';

    private static final double MILLIS_PER_DAY = 86400000.0;

    private static final Pattern INTEGER = Pattern.compile("[+-]?\\d+"); //$NON-NLS-1$
    private static final Pattern DECIMAL =
            Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?"); //$NON-NLS-1$

    private CountingInputStream counter;
    private long totalBytes;
    private RowReader rows;
    private DataModel dataModel;
    private Storage[] storages;
    private boolean[] lists;
    private String[] names;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat timestampFormat;

    /** Rows read ahead during init to infer the data model; null when streaming. */
    private List<Row> buffered;
    private int bufferedPos;

    /** The next row when streaming, read ahead by hasNext. */
    private Row pending;
    private boolean finished;

    public DelimitedParser() {
    }

    @Override
    public void init(InputStream in, Properties props) {
        if (in == null) {
            throw new IllegalArgumentException("DelimitedParser: no input stream"); //$NON-NLS-1$
        }
        if (props == null) {
            props = new Properties();
        }
        char delimiter = delimiterOf(props);
        int quote = quoteOf(props, delimiter);
        boolean header = Boolean.parseBoolean(stringProp(props, PROP_HEADER, "true")); //$NON-NLS-1$
        dateFormat = utcFormat(stringProp(props, PROP_DATE_FORMAT, DEFAULT_DATE_FORMAT));
        timeFormat = utcFormat(stringProp(props, PROP_TIME_FORMAT, DEFAULT_TIME_FORMAT));
        timestampFormat = utcFormat(stringProp(props, PROP_TIMESTAMP_FORMAT, DEFAULT_TIMESTAMP_FORMAT));
        Charset charset = Charset.forName(stringProp(props, PROP_ENCODING, StandardCharsets.UTF_8.name()));

        totalBytes = sizeOf(in, props);
        counter = new CountingInputStream(in);
        rows = new RowReader(new BufferedReader(new InputStreamReader(counter, charset)), delimiter, quote);
        buffered = null;
        bufferedPos = 0;
        pending = null;
        finished = false;

        Object dm = props.get(PROP_DATA_MODEL);
        if (dm != null && !(dm instanceof DataModel)) {
            throw new IllegalArgumentException("DelimitedParser: property \"dataModel\" is a " //$NON-NLS-1$
                    + dm.getClass().getName() + ", not a DataModel"); //$NON-NLS-1$
        }
        if (dm != null) {
            useDataModel((DataModel) dm);
            if (header) {
                Row headerRow = rows.next();
                if (headerRow != null && headerRow.cells.length != names.length && !headerRow.isBlank()) {
                    throw new IllegalArgumentException("DelimitedParser: the header on line " + headerRow.line //$NON-NLS-1$
                            + " has " + headerRow.cells.length + " columns but the data model has " //$NON-NLS-1$ //$NON-NLS-2$
                            + names.length + " fields"); //$NON-NLS-1$
                }
            }
        } else {
            inferDataModel(header);
        }
    }

    @Override
    public DataModel getDataModel() {
        return dataModel;
    }

    @Override
    public boolean hasNext() {
        if (rows == null) {
            return false;
        }
        if (buffered != null) {
            return bufferedPos < buffered.size();
        }
        if (pending == null && !finished) {
            pending = nextDataRow();
            finished = pending == null;
        }
        return pending != null;
    }

    @Override
    public Record next() {
        if (!hasNext()) {
            throw new NoSuchElementException("DelimitedParser: no more records"); //$NON-NLS-1$
        }
        Row row;
        if (buffered != null) {
            row = buffered.get(bufferedPos);
            // Rows already returned are not kept.
            buffered.set(bufferedPos++, null);
        } else {
            row = pending;
            pending = null;
        }
        return toRecord(row);
    }

    @Override
    public float getProgress() {
        if (rows == null) {
            return 0f;
        }
        if (buffered != null) {
            return buffered.isEmpty() ? 1f : (float) bufferedPos / buffered.size();
        }
        if (finished) {
            return 1f;
        }
        if (totalBytes <= 0) {
            return 0f;
        }
        return (float) Math.min(1.0, (double) counter.count / totalBytes);
    }

    @Override
    public void close() {
        if (rows != null) {
            try {
                rows.close();
            } catch (IOException e) {
                throw new UncheckedIOException("DelimitedParser: cannot close the input", e); //$NON-NLS-1$
            } finally {
                finished = true;
                pending = null;
                buffered = null;
            }
        }
    }

    // ---------------------------------------------------------------- data model

    private void useDataModel(DataModel dm) {
        Fields fields = dm.getFields();
        int n = fields == null ? 0 : fields.getNumberOfFields();
        names = new String[n];
        storages = new Storage[n];
        lists = new boolean[n];
        for (int i = 0; i < n; i++) {
            Field field = fields.getField(i);
            names[i] = field.getName();
            storages[i] = field.getStorage();
            lists[i] = field.getStructure() == Structure.LIST;
        }
        dataModel = dm;
    }

    /**
     * Reads all rows, takes the names from the header and infers each field's storage from its
     * values.
     */
    private void inferDataModel(boolean header) {
        Row headerRow = null;
        if (header) {
            headerRow = rows.next();
            while (headerRow != null && headerRow.isBlank()) {
                headerRow = rows.next();
            }
        }
        buffered = new ArrayList<Row>();
        int width = headerRow != null ? headerRow.cells.length : -1;
        for (Row row = rows.next(); row != null; row = rows.next()) {
            if (width > 1 && row.isBlank()) {
                continue;
            }
            if (width < 0) {
                width = row.cells.length;
            }
            if (row.cells.length != width) {
                throw wrongWidth(row, width);
            }
            buffered.add(row);
        }
        finished = true;
        if (width < 0) {
            width = 0;
        }

        names = headerRow != null ? uniqueNames(headerRow.cells) : defaultNames(width);
        storages = new Storage[width];
        lists = new boolean[width];
        Fields.Builder fields = new Fields.Builder();
        for (int i = 0; i < width; i++) {
            storages[i] = inferStorage(i);
            Measure measure = storages[i] == Storage.STRING ? Measure.NOMINAL : Measure.CONTINUOUS;
            fields.addField(new Field(names[i], measure, storages[i], Role.INPUT));
        }
        dataModel = new DataModel.Builder().setFields(fields.build()).build();
    }

    private Storage inferStorage(int column) {
        boolean allInt = true;
        boolean allNumeric = true;
        boolean allDate = true;
        boolean allTimestamp = true;
        boolean allTime = true;
        boolean any = false;
        for (Row row : buffered) {
            String value = row.cells[column].trim();
            if (value.isEmpty()) {
                continue;
            }
            any = true;
            if (allInt && !(INTEGER.matcher(value).matches() && fitsLong(value))) {
                allInt = false;
            }
            if (allNumeric && !allInt && !DECIMAL.matcher(value).matches()) {
                allNumeric = false;
            }
            if (allNumeric) {
                // A column of numbers is never a date column.
                allDate = allTimestamp = allTime = false;
                continue;
            }
            if (allDate && parseDate(dateFormat, value) == null) {
                allDate = false;
            }
            if (allTimestamp && parseDate(timestampFormat, value) == null) {
                allTimestamp = false;
            }
            if (allTime && parseDate(timeFormat, value) == null) {
                allTime = false;
            }
            if (!allDate && !allTimestamp && !allTime) {
                return Storage.STRING;
            }
        }
        if (!any) {
            return Storage.STRING;
        }
        if (allInt) {
            return Storage.INT;
        }
        if (allNumeric) {
            return Storage.REAL;
        }
        if (allDate) {
            return Storage.DATE;
        }
        if (allTimestamp) {
            return Storage.TIMESTAMP;
        }
        if (allTime) {
            return Storage.TIME;
        }
        return Storage.STRING;
    }

    private static boolean fitsLong(String value) {
        try {
            Long.parseLong(value.startsWith("+") ? value.substring(1) : value); //$NON-NLS-1$
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String[] uniqueNames(String[] header) {
        String[] result = new String[header.length];
        Set<String> used = new HashSet<String>();
        for (int i = 0; i < header.length; i++) {
            String name = header[i].trim();
            if (name.isEmpty()) {
                name = "Field_" + i; //$NON-NLS-1$
            }
            String unique = name;
            for (int k = 2; used.contains(unique); k++) {
                unique = name + "_" + k; //$NON-NLS-1$
            }
            used.add(unique);
            result[i] = unique;
        }
        return result;
    }

    private static String[] defaultNames(int width) {
        String[] result = new String[width];
        for (int i = 0; i < width; i++) {
            result[i] = "Field_" + i; //$NON-NLS-1$
        }
        return result;
    }

    // ---------------------------------------------------------------- rows to records

    private Row nextDataRow() {
        for (Row row = rows.next(); row != null; row = rows.next()) {
            if (names.length > 1 && row.isBlank()) {
                continue;
            }
            if (row.cells.length != names.length) {
                throw wrongWidth(row, names.length);
            }
            return row;
        }
        return null;
    }

    private IllegalArgumentException wrongWidth(Row row, int expected) {
        return new IllegalArgumentException("DelimitedParser: line " + row.line + " has " //$NON-NLS-1$ //$NON-NLS-2$
                + row.cells.length + (row.cells.length == 1 ? " value" : " values") //$NON-NLS-1$ //$NON-NLS-2$
                + " but " + expected + (expected == 1 ? " was" : " were") + " expected"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    private Record toRecord(Row row) {
        DataVal[] values = new DataVal[names.length];
        for (int i = 0; i < values.length; i++) {
            String cell = row.cells[i];
            boolean quoted = row.quoted[i];
            try {
                values[i] = lists[i] ? toList(storages[i], cell) : toValue(storages[i], cell, quoted);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("DelimitedParser: line " + row.line + ", field '" + names[i] //$NON-NLS-1$ //$NON-NLS-2$
                        + "': " + e.getMessage(), e); //$NON-NLS-1$
            }
        }
        return new DelimitedRecord(values);
    }

    private DataVal toList(Storage storage, String cell) {
        if (cell.trim().isEmpty()) {
            return ListVal.makeNull();
        }
        List<DataVal> elements = new ArrayList<DataVal>();
        int start = 0;
        while (true) {
            int end = cell.indexOf(LIST_SEPARATOR, start);
            String element = end < 0 ? cell.substring(start) : cell.substring(start, end);
            elements.add(toValue(storage, element, false));
            if (end < 0) {
                break;
            }
            start = end + 1;
        }
        return new ListVal(dataTypeOf(storage), elements);
    }

    private static DataVal.DataType dataTypeOf(Storage storage) {
        if (storage == Storage.INT) {
            return DataVal.DataType.INT;
        }
        if (storage == Storage.REAL) {
            return DataVal.DataType.REAL;
        }
        if (storage == Storage.DATE) {
            return DataVal.DataType.DATE;
        }
        if (storage == Storage.TIME) {
            return DataVal.DataType.TIME;
        }
        if (storage == Storage.TIMESTAMP) {
            return DataVal.DataType.TIMESTAMP;
        }
        return DataVal.DataType.STRING;
    }

    private DataVal toValue(Storage storage, String cell, boolean quoted) {
        String value = cell.trim();
        if (storage == Storage.INT) {
            if (value.isEmpty()) {
                return IntVal.makeNull();
            }
            return new IntVal(parseLong(value));
        }
        if (storage == Storage.REAL) {
            if (value.isEmpty()) {
                return RealVal.makeNull();
            }
            return new RealVal(parseDouble(value));
        }
        if (storage == Storage.DATE) {
            if (value.isEmpty()) {
                return DateVal.makeNull();
            }
            return new DateVal(parseMillis(dateFormat, value, "date") / MILLIS_PER_DAY); //$NON-NLS-1$
        }
        if (storage == Storage.TIME) {
            if (value.isEmpty()) {
                return TimeVal.makeNull();
            }
            return new TimeVal(parseMillis(timeFormat, value, "time") / 1000.0); //$NON-NLS-1$
        }
        if (storage == Storage.TIMESTAMP) {
            if (value.isEmpty()) {
                return TimestampVal.makeNull();
            }
            return new TimestampVal(parseMillis(timestampFormat, value, "timestamp") / 1000.0); //$NON-NLS-1$
        }
        // STRING, UNKNOWN or no storage: the cell as it is. Only an unquoted empty cell is null.
        if (cell.isEmpty() && !quoted) {
            return StringVal.makeNull();
        }
        return new StringVal(cell);
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value.startsWith("+") ? value.substring(1) : value); //$NON-NLS-1$
        } catch (NumberFormatException e) {
            // An integral decimal such as "12.0" or "1e3" is accepted.
            double d = parseDouble(value);
            if (d == Math.rint(d) && Math.abs(d) < 9.2e18) {
                return (long) d;
            }
            throw new IllegalArgumentException("'" + value + "' is not an integer"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    private static double parseDouble(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("'" + value + "' is not a number"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    private static long parseMillis(SimpleDateFormat format, String value, String what) {
        Date date = parseDate(format, value);
        if (date == null) {
            throw new IllegalArgumentException("'" + value + "' is not a " + what + " of the form '" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    + format.toPattern() + "'"); //$NON-NLS-1$
        }
        return date.getTime();
    }

    /**
     * @return the parsed date, or null when the whole value does not match the format
     */
    private static Date parseDate(SimpleDateFormat format, String value) {
        ParsePosition pos = new ParsePosition(0);
        Date date = format.parse(value, pos);
        if (date == null || pos.getIndex() != value.length()) {
            return null;
        }
        return date;
    }

    private static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
        format.setLenient(false);
        return format;
    }

    // ---------------------------------------------------------------- properties

    private static String stringProp(Properties props, String key, String def) {
        Object value = props.get(key);
        if (value == null) {
            value = props.getProperty(key);
        }
        return value == null ? def : String.valueOf(value);
    }

    private static char delimiterOf(Properties props) {
        String d = unescape(stringProp(props, PROP_DELIMITER, ",")); //$NON-NLS-1$
        if (d.length() != 1) {
            throw new IllegalArgumentException("DelimitedParser: the delimiter must be one character, not '" + d + "'"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return d.charAt(0);
    }

    private static int quoteOf(Properties props, char delimiter) {
        String q = unescape(stringProp(props, PROP_QUOTE, "\"")); //$NON-NLS-1$
        if (q.isEmpty()) {
            return -1;
        }
        if (q.length() != 1 || q.charAt(0) == delimiter) {
            throw new IllegalArgumentException("DelimitedParser: the quote must be one character other than the delimiter, not '" //$NON-NLS-1$
                    + q + "'"); //$NON-NLS-1$
        }
        return q.charAt(0);
    }

    private static String unescape(String s) {
        if ("\\t".equals(s) || "tab".equalsIgnoreCase(s)) { //$NON-NLS-1$ //$NON-NLS-2$
            return "\t"; //$NON-NLS-1$
        }
        return s;
    }

    /**
     * The number of bytes the parser will read, when it can be told: "startPos"/"endPos"
     * properties of a split, else the rest of a file stream, else what the stream reports as
     * available. Only used for the progress.
     */
    private static long sizeOf(InputStream in, Properties props) {
        Object start = props.get("startPos"); //$NON-NLS-1$
        Object end = props.get("endPos"); //$NON-NLS-1$
        if (start instanceof Number && end instanceof Number) {
            return ((Number) end).longValue() - ((Number) start).longValue();
        }
        try {
            if (in instanceof FileInputStream) {
                FileInputStream fin = (FileInputStream) in;
                return fin.getChannel().size() - fin.getChannel().position();
            }
            return in.available();
        } catch (IOException e) {
            return -1;
        }
    }

    // ---------------------------------------------------------------- helpers

    /** One parsed row: its cells, which cells were quoted and the line it starts on. */
    private static final class Row {
        final String[] cells;
        final boolean[] quoted;
        final long line;

        Row(String[] cells, boolean[] quoted, long line) {
            this.cells = cells;
            this.quoted = quoted;
            this.line = line;
        }

        /** An empty line: one unquoted empty cell. */
        boolean isBlank() {
            return cells.length == 1 && cells[0].isEmpty() && !quoted[0];
        }
    }

    /**
     * Splits the character stream into rows of cells. Rows end at \n, \r\n or \r outside quotes;
     * inside quotes line breaks and the delimiter are part of the cell and a doubled quote stands
     * for one quote.
     */
    private static final class RowReader {
        private final Reader reader;
        private final char delimiter;
        private final int quote;
        private long line = 1;
        private int peeked = -2;
        private boolean first = true;

        RowReader(Reader reader, char delimiter, int quote) {
            this.reader = reader;
            this.delimiter = delimiter;
            this.quote = quote;
        }

        void close() throws IOException {
            reader.close();
        }

        private int read() {
            try {
                if (peeked != -2) {
                    int c = peeked;
                    peeked = -2;
                    return c;
                }
                int c = reader.read();
                if (first) {
                    first = false;
                    if (c == '\uFEFF') {
                        c = reader.read();
                    }
                }
                return c;
            } catch (IOException e) {
                throw new UncheckedIOException("DelimitedParser: cannot read line " + line, e); //$NON-NLS-1$
            }
        }

        private void unread(int c) {
            peeked = c;
        }

        /**
         * @return the next row or null at the end of the input
         */
        Row next() {
            int c = read();
            if (c < 0) {
                return null;
            }
            long startLine = line;
            List<String> cells = new ArrayList<String>();
            List<Boolean> quotedCells = new ArrayList<Boolean>();
            StringBuilder cell = new StringBuilder();
            boolean quoted = false;
            boolean inQuotes = false;
            while (true) {
                if (inQuotes) {
                    if (c < 0) {
                        throw new IllegalArgumentException("DelimitedParser: the quote opened on line " + startLine //$NON-NLS-1$
                                + " is not closed"); //$NON-NLS-1$
                    }
                    if (c == quote) {
                        int n = read();
                        if (n == quote) {
                            cell.append((char) quote);
                        } else {
                            inQuotes = false;
                            unread(n);
                        }
                    } else {
                        if (c == '\n' || (c == '\r' && !peekIs('\n'))) {
                            line++;
                        }
                        cell.append((char) c);
                    }
                } else if (c < 0 || c == '\n' || c == '\r') {
                    if (c == '\r') {
                        int n = read();
                        if (n != '\n') {
                            unread(n);
                        }
                    }
                    if (c >= 0) {
                        line++;
                    }
                    cells.add(cell.toString());
                    quotedCells.add(Boolean.valueOf(quoted));
                    break;
                } else if (c == delimiter) {
                    cells.add(cell.toString());
                    quotedCells.add(Boolean.valueOf(quoted));
                    cell.setLength(0);
                    quoted = false;
                } else if (c == quote && !quoted && isBlank(cell)) {
                    // Spaces before an opening quote are dropped.
                    cell.setLength(0);
                    quoted = true;
                    inQuotes = true;
                } else {
                    // Text after a closing quote (or a quote inside an unquoted cell) is kept.
                    cell.append((char) c);
                }
                c = read();
            }
            String[] cellArray = cells.toArray(new String[cells.size()]);
            boolean[] quotedArray = new boolean[quotedCells.size()];
            for (int i = 0; i < quotedArray.length; i++) {
                quotedArray[i] = quotedCells.get(i).booleanValue();
            }
            return new Row(cellArray, quotedArray, startLine);
        }

        private boolean peekIs(int expected) {
            int n = read();
            unread(n);
            return n == expected;
        }

        private static boolean isBlank(StringBuilder sb) {
            for (int i = 0; i < sb.length(); i++) {
                if (!Character.isWhitespace(sb.charAt(i))) {
                    return false;
                }
            }
            return true;
        }
    }

    /** Counts the bytes read from the input, for the progress. */
    private static final class CountingInputStream extends FilterInputStream {
        long count;

        CountingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b >= 0) {
                count++;
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) {
                count += n;
            }
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            long skipped = super.skip(n);
            count += skipped;
            return skipped;
        }
    }

    /** A parsed record: the values of one row, in the order of the data model's fields. */
    static final class DelimitedRecord implements Record {
        private final DataVal[] values;

        DelimitedRecord(DataVal[] values) {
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

        @Override
        public boolean equals(Object obj) {
            return obj instanceof DelimitedRecord && Arrays.equals(values, ((DelimitedRecord) obj).values);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(values);
        }
    }
}
