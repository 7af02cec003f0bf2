package com.qualara.ae.fixedparser;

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
 * Parser for fixed-width text: every line holds the fields at the same character columns.
 * <p>
 * Properties given to {@link #init(InputStream, Properties)}:
 * <ul>
 * <li>"fieldWidths": the width of each field in characters, e.g. "6,12,8". Without it the columns
 * are found from the whole input (which is then read during init): a field is a run of character
 * positions that is not blank in at least one line, and blank positions shared by every line
 * separate the fields. Give the widths when fields touch or a field's values share a blank
 * position in every line.</li>
 * <li>"header": "true" (default) when the first non-blank line holds the field names, in the
 * field columns</li>
 * <li>"quote": the quote character, default "\""; an empty value turns quoting off</li>
 * <li>"dataModel": a {@link DataModel} whose fields are the columns in order; each cell is
 * converted by its field's storage. Without it the fields are named by the header (or Field_0,
 * Field_1 ...) and their storage is inferred from all values.</li>
 * <li>"dateFormat" (default yyyy-MM-dd), "timeFormat" (HH:mm:ss), "timestampFormat" (yyyy-MM-dd
 * HH:mm:ss): SimpleDateFormat patterns, read in UTC</li>
 * <li>"encoding": the character set of the input, default UTF-8</li>
 * </ul>
 * Cells are trimmed, so values may be left or right aligned in their columns. A cell whose trimmed
 * text starts and ends with the quote is taken literally between the quotes (keeping its blanks,
 * a doubled quote standing for one). A blank cell, or a cell missing because the line is short,
 * is the null value of its field; a quoted empty cell of a string field is the empty string.
 * Blank lines are skipped; a line with text past the last field is an error naming the line.
 * Values are typed as by the delimited parser: INT, REAL, DATE (days since 1970-01-01), TIME
 * (seconds since midnight), TIMESTAMP (seconds since the epoch) or STRING, where an inferred
 * column with a quoted cell is a STRING column; cells of list fields hold the elements separated
 * by ";".
 */
public class FixedParser implements Parser {

    private static final String PROP_FIELD_WIDTHS = "fieldWidths"; //$NON-NLS-1$
    private static final String PROP_HEADER = "header"; //$NON-NLS-1$
    private static final String PROP_QUOTE = "quote"; //$NON-NLS-1$
    private static final String PROP_DATA_MODEL = "dataModel"; //$NON-NLS-1$
    private static final String PROP_DATE_FORMAT = "dateFormat"; //$NON-NLS-1$
    private static final String PROP_TIME_FORMAT = "timeFormat"; //$NON-NLS-1$
    private static final String PROP_TIMESTAMP_FORMAT = "timestampFormat"; //$NON-NLS-1$
    private static final String PROP_ENCODING = "encoding"; //$NON-NLS-1$

    private static final char LIST_SEPARATOR = ';';
    private static final double MILLIS_PER_DAY = 86400000.0;

    private static final Pattern INTEGER = Pattern.compile("[+-]?\\d+"); //$NON-NLS-1$
    private static final Pattern DECIMAL =
            Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?"); //$NON-NLS-1$

    private CountingInputStream counter;
    private long totalBytes;
    private BufferedReader reader;
    private long lineNumber;
    private int quote;

    /** Start (inclusive) and end (exclusive) column of each field. */
    private int[] starts;
    private int[] ends;

    private DataModel dataModel;
    private String[] names;
    private Storage[] storages;
    private boolean[] lists;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat timestampFormat;

    /** Rows read during init (column or type inference); null when streaming. */
    private List<Row> buffered;
    private int bufferedPos;
    private Row pending;
    private boolean finished;

    public FixedParser() {
    }

    @Override
    public void init(InputStream in, Properties props) {
        if (in == null) {
            throw new IllegalArgumentException("FixedParser: no input stream"); //$NON-NLS-1$
        }
        if (props == null) {
            props = new Properties();
        }
        boolean header = Boolean.parseBoolean(stringProp(props, PROP_HEADER, "true").trim()); //$NON-NLS-1$
        String q = stringProp(props, PROP_QUOTE, "\""); //$NON-NLS-1$
        if (q.length() > 1) {
            throw new IllegalArgumentException("FixedParser: the quote must be one character, not '" + q + "'"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        quote = q.isEmpty() ? -1 : q.charAt(0);
        dateFormat = utcFormat(stringProp(props, PROP_DATE_FORMAT, "yyyy-MM-dd")); //$NON-NLS-1$
        timeFormat = utcFormat(stringProp(props, PROP_TIME_FORMAT, "HH:mm:ss")); //$NON-NLS-1$
        timestampFormat = utcFormat(stringProp(props, PROP_TIMESTAMP_FORMAT, "yyyy-MM-dd HH:mm:ss")); //$NON-NLS-1$
        Charset charset = Charset.forName(stringProp(props, PROP_ENCODING, StandardCharsets.UTF_8.name()));
        Object dm = props.get(PROP_DATA_MODEL);
        if (dm != null && !(dm instanceof DataModel)) {
            throw new IllegalArgumentException("FixedParser: property \"dataModel\" is a " //$NON-NLS-1$
                    + dm.getClass().getName() + ", not a DataModel"); //$NON-NLS-1$
        }

        totalBytes = sizeOf(in);
        counter = new CountingInputStream(in);
        reader = new BufferedReader(new InputStreamReader(counter, charset));
        lineNumber = 0;
        buffered = null;
        bufferedPos = 0;
        pending = null;
        finished = false;

        String widths = stringProp(props, PROP_FIELD_WIDTHS, null);
        Row headerRow = null;
        if (widths != null) {
            columnsFromWidths(widths);
            if (header) {
                headerRow = nextRow();
            }
        } else {
            buffered = new ArrayList<Row>();
            for (Row row = nextRow(); row != null; row = nextRow()) {
                buffered.add(row);
            }
            finished = true;
            inferColumns(buffered);
            if (header && !buffered.isEmpty()) {
                headerRow = buffered.remove(0);
            }
        }
        if (headerRow != null) {
            checkWidth(headerRow);
        }

        if (dm != null) {
            useDataModel((DataModel) dm);
            if (names.length != starts.length) {
                throw new IllegalArgumentException("FixedParser: the input has " + starts.length //$NON-NLS-1$
                        + (widths != null ? " columns by \"fieldWidths\"" : " columns") //$NON-NLS-1$ //$NON-NLS-2$
                        + " but the data model has " + names.length + " fields"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return;
        }
        if (buffered == null) {
            // The types are inferred from all values, so the rest of the input is read now.
            buffered = new ArrayList<Row>();
            for (Row row = nextRow(); row != null; row = nextRow()) {
                buffered.add(row);
            }
            finished = true;
        }
        inferDataModel(headerRow);
    }

    @Override
    public DataModel getDataModel() {
        return dataModel;
    }

    @Override
    public boolean hasNext() {
        if (reader == null) {
            return false;
        }
        if (buffered != null) {
            return bufferedPos < buffered.size();
        }
        if (pending == null && !finished) {
            pending = nextRow();
            finished = pending == null;
        }
        return pending != null;
    }

    @Override
    public Record next() {
        if (!hasNext()) {
            throw new NoSuchElementException("FixedParser: no more records"); //$NON-NLS-1$
        }
        Row row;
        if (buffered != null) {
            row = buffered.get(bufferedPos);
            buffered.set(bufferedPos++, null);
        } else {
            row = pending;
            pending = null;
        }
        return toRecord(row);
    }

    @Override
    public float getProgress() {
        if (reader == null) {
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
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                throw new UncheckedIOException("FixedParser: cannot close the input", e); //$NON-NLS-1$
            } finally {
                finished = true;
                pending = null;
                buffered = null;
            }
        }
    }

    // ---------------------------------------------------------------- columns

    private void columnsFromWidths(String widths) {
        String[] parts = widths.trim().split("[,;\\s]+"); //$NON-NLS-1$
        if (widths.trim().isEmpty()) {
            parts = new String[0];
        }
        starts = new int[parts.length];
        ends = new int[parts.length];
        int pos = 0;
        for (int i = 0; i < parts.length; i++) {
            int width;
            try {
                width = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                width = 0;
            }
            if (width <= 0) {
                throw new IllegalArgumentException("FixedParser: \"fieldWidths\" must list positive widths, not '" //$NON-NLS-1$
                        + widths + "'"); //$NON-NLS-1$
            }
            starts[i] = pos;
            pos += width;
            ends[i] = pos;
        }
    }

    /**
     * Fields are the runs of positions that are not blank in some line; text between quotes
     * counts as not blank.
     */
    private void inferColumns(List<Row> rows) {
        int max = 0;
        for (Row row : rows) {
            max = Math.max(max, row.text.length());
        }
        boolean[] used = new boolean[max];
        for (Row row : rows) {
            String text = row.text;
            boolean inQuotes = false;
            for (int p = 0; p < text.length(); p++) {
                char c = text.charAt(p);
                if (c == quote) {
                    inQuotes = !inQuotes;
                }
                if (inQuotes || c == quote || !Character.isWhitespace(c)) {
                    used[p] = true;
                }
            }
        }
        List<int[]> runs = new ArrayList<int[]>();
        for (int p = 0; p < max; p++) {
            if (used[p] && (p == 0 || !used[p - 1])) {
                int e = p;
                while (e < max && used[e]) {
                    e++;
                }
                runs.add(new int[] { p, e });
            }
        }
        starts = new int[runs.size()];
        ends = new int[runs.size()];
        for (int i = 0; i < starts.length; i++) {
            starts[i] = runs.get(i)[0];
            ends[i] = runs.get(i)[1];
        }
    }

    private void checkWidth(Row row) {
        int end = ends.length == 0 ? 0 : ends[ends.length - 1];
        String text = row.text;
        for (int p = end; p < text.length(); p++) {
            if (!Character.isWhitespace(text.charAt(p))) {
                throw new IllegalArgumentException("FixedParser: line " + row.line + " has text at column " + (p + 1) //$NON-NLS-1$ //$NON-NLS-2$
                        + " but the " + ends.length + (ends.length == 1 ? " field ends" : " fields end") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        + " at column " + end); //$NON-NLS-1$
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

    private void inferDataModel(Row headerRow) {
        int n = starts.length;
        names = new String[n];
        Set<String> used = new HashSet<String>();
        for (int i = 0; i < n; i++) {
            String name = headerRow == null ? "" : cell(headerRow, i).text; //$NON-NLS-1$
            if (name == null || name.isEmpty()) {
                name = "Field_" + i; //$NON-NLS-1$
            }
            String unique = name;
            for (int k = 2; used.contains(unique); k++) {
                unique = name + "_" + k; //$NON-NLS-1$
            }
            used.add(unique);
            names[i] = unique;
        }
        storages = new Storage[n];
        lists = new boolean[n];
        Fields.Builder fields = new Fields.Builder();
        for (int i = 0; i < n; i++) {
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
            Cell cell = cell(row, column);
            if (cell.quoted) {
                // A quoted cell keeps its text as it is: the column holds strings.
                return Storage.STRING;
            }
            String value = cell.text;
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
                allDate = allTimestamp = allTime = false;
                continue;
            }
            allDate = allDate && parseDate(dateFormat, value) != null;
            allTimestamp = allTimestamp && parseDate(timestampFormat, value) != null;
            allTime = allTime && parseDate(timeFormat, value) != null;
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
        return allTime ? Storage.TIME : Storage.STRING;
    }

    // ---------------------------------------------------------------- lines to records

    /**
     * @return the next non-blank line, or null at the end of the input
     */
    private Row nextRow() {
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                if (lineNumber == 1 && line.startsWith("\uFEFF")) { //$NON-NLS-1$
                    line = line.substring(1);
                }
                if (!line.trim().isEmpty()) {
                    return new Row(line, lineNumber);
                }
            }
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException("FixedParser: cannot read line " + (lineNumber + 1), e); //$NON-NLS-1$
        }
    }

    private Cell cell(Row row, int i) {
        String text = row.text;
        if (starts[i] >= text.length()) {
            return new Cell("", false); //$NON-NLS-1$
        }
        String value = text.substring(starts[i], Math.min(ends[i], text.length())).trim();
        if (quote >= 0 && !value.isEmpty() && value.charAt(0) == quote) {
            if (value.length() < 2 || value.charAt(value.length() - 1) != quote) {
                throw new IllegalArgumentException("FixedParser: line " + row.line + ", field " + fieldName(i) //$NON-NLS-1$ //$NON-NLS-2$
                        + ": the quote opened in columns " + (starts[i] + 1) + "-" + ends[i] //$NON-NLS-1$ //$NON-NLS-2$
                        + " is not closed there"); //$NON-NLS-1$
            }
            String q = String.valueOf((char) quote);
            return new Cell(value.substring(1, value.length() - 1).replace(q + q, q), true);
        }
        return new Cell(value, false);
    }

    private String fieldName(int i) {
        return names != null && i < names.length ? "'" + names[i] + "'" : String.valueOf(i + 1); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private Record toRecord(Row row) {
        checkWidth(row);
        DataVal[] values = new DataVal[names.length];
        for (int i = 0; i < values.length; i++) {
            Cell cell = cell(row, i);
            try {
                values[i] = lists[i] ? toList(storages[i], cell.text) : toValue(storages[i], cell);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("FixedParser: line " + row.line + ", field '" + names[i] //$NON-NLS-1$ //$NON-NLS-2$
                        + "': " + e.getMessage(), e); //$NON-NLS-1$
            }
        }
        return new FixedRecord(values);
    }

    private DataVal toList(Storage storage, String text) {
        if (text.isEmpty()) {
            return ListVal.makeNull();
        }
        List<DataVal> elements = new ArrayList<DataVal>();
        for (String element : text.split(String.valueOf(LIST_SEPARATOR), -1)) {
            elements.add(toValue(storage, new Cell(element.trim(), false)));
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

    private DataVal toValue(Storage storage, Cell cell) {
        String value = cell.text;
        if (storage == Storage.INT) {
            return value.isEmpty() ? IntVal.makeNull() : new IntVal(parseLong(value));
        }
        if (storage == Storage.REAL) {
            return value.isEmpty() ? RealVal.makeNull() : new RealVal(parseDouble(value));
        }
        if (storage == Storage.DATE) {
            return value.isEmpty() ? DateVal.makeNull()
                    : new DateVal(parseMillis(dateFormat, value, "date") / MILLIS_PER_DAY); //$NON-NLS-1$
        }
        if (storage == Storage.TIME) {
            return value.isEmpty() ? TimeVal.makeNull()
                    : new TimeVal(parseMillis(timeFormat, value, "time") / 1000.0); //$NON-NLS-1$
        }
        if (storage == Storage.TIMESTAMP) {
            return value.isEmpty() ? TimestampVal.makeNull()
                    : new TimestampVal(parseMillis(timestampFormat, value, "timestamp") / 1000.0); //$NON-NLS-1$
        }
        if (value.isEmpty() && !cell.quoted) {
            return StringVal.makeNull();
        }
        return new StringVal(value);
    }

    private static boolean fitsLong(String value) {
        try {
            Long.parseLong(value.startsWith("+") ? value.substring(1) : value); //$NON-NLS-1$
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value.startsWith("+") ? value.substring(1) : value); //$NON-NLS-1$
        } catch (NumberFormatException e) {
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

    private static long sizeOf(InputStream in) {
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

    /** One non-blank line and its number. */
    private static final class Row {
        final String text;
        final long line;

        Row(String text, long line) {
            this.text = text;
            this.line = line;
        }
    }

    /** The trimmed (and unquoted) text of one cell. */
    private static final class Cell {
        final String text;
        final boolean quoted;

        Cell(String text, boolean quoted) {
            this.text = text;
            this.quoted = quoted;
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
    }

    /** A parsed record: the values of one line, in the order of the data model's fields. */
    static final class FixedRecord implements Record {
        private final DataVal[] values;

        FixedRecord(DataVal[] values) {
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
            return obj instanceof FixedRecord && Arrays.equals(values, ((FixedRecord) obj).values);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(values);
        }
    }
}
