package com.qualara.ae.delimitedparser;

import com.qualara.ae.iodatadef.parser.CountingInputStream;
import com.qualara.ae.iodatadef.parser.ParsedRecord;
import com.qualara.ae.iodatadef.parser.Parser;
import com.qualara.ae.iodatadef.parser.TextColumns;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;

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
 * Values are typed as {@link TextColumns} says: an empty cell gives the null value of the field's
 * type, a quoted empty cell of a string field the empty string, and cells of list fields hold the
 * elements separated by ";" (kept as they are). Quoted cells may contain the delimiter, line
 * breaks and doubled quotes.
 */
public class DelimitedParser implements Parser {

    private static final String PROP_DELIMITER = "delimiter"; //$NON-NLS-1$
    private static final String PROP_QUOTE = "quote"; //$NON-NLS-1$
    private static final String PROP_HEADER = "header"; //$NON-NLS-1$
    private static final String PROP_DATA_MODEL = "dataModel"; //$NON-NLS-1$
    private static final String PROP_ENCODING = "encoding"; //$NON-NLS-1$

    private CountingInputStream counter;
    private long totalBytes;
    private RowReader rows;
    private TextColumns columns;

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
        boolean header = Boolean.parseBoolean(TextColumns.stringProp(props, PROP_HEADER, "true")); //$NON-NLS-1$
        columns = new TextColumns(props, false);
        Charset charset = Charset.forName(TextColumns.stringProp(props, PROP_ENCODING, StandardCharsets.UTF_8.name()));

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
            columns.useDataModel((DataModel) dm);
            if (header) {
                Row headerRow = rows.next();
                if (headerRow != null && headerRow.cells.length != columns.size() && !headerRow.isBlank()) {
                    throw new IllegalArgumentException("DelimitedParser: the header on line " + headerRow.line //$NON-NLS-1$
                            + " has " + headerRow.cells.length + " columns but the data model has " //$NON-NLS-1$ //$NON-NLS-2$
                            + columns.size() + " fields"); //$NON-NLS-1$
                }
            }
        } else {
            inferDataModel(header);
        }
    }

    @Override
    public DataModel getDataModel() {
        return columns == null ? null : columns.getDataModel();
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
        return (float) Math.min(1.0, (double) counter.getCount() / totalBytes);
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
            if (width < 0 && !row.isBlank()) {
                width = row.cells.length;
                if (width > 1) {
                    // The blank lines before it are rows only of a one-column input.
                    buffered.clear();
                }
            }
            if (width >= 0 && row.cells.length != width) {
                throw wrongWidth(row, width);
            }
            buffered.add(row);
        }
        finished = true;
        if (width < 0) {
            width = buffered.isEmpty() ? 0 : 1;
        }
        columns.inferDataModel(headerRow != null ? headerRow.cells : null, width, this::inferStorage);
    }

    private Storage inferStorage(int column) {
        TextColumns.StorageInference inference = columns.newStorageInference();
        for (Row row : buffered) {
            if (!inference.add(row.cells[column].trim())) {
                break;
            }
        }
        return inference.storage();
    }

    // ---------------------------------------------------------------- rows to records

    private Row nextDataRow() {
        for (Row row = rows.next(); row != null; row = rows.next()) {
            if (columns.size() > 1 && row.isBlank()) {
                continue;
            }
            if (row.cells.length != columns.size()) {
                throw wrongWidth(row, columns.size());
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
        DataVal[] values = new DataVal[columns.size()];
        for (int i = 0; i < values.length; i++) {
            try {
                values[i] = columns.toValue(i, row.cells[i], row.quoted[i]);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("DelimitedParser: line " + row.line + ", field '" //$NON-NLS-1$ //$NON-NLS-2$
                        + columns.getName(i) + "': " + e.getMessage(), e); //$NON-NLS-1$
            }
        }
        return new ParsedRecord(values);
    }

    // ---------------------------------------------------------------- properties

    private static char delimiterOf(Properties props) {
        String d = unescape(TextColumns.stringProp(props, PROP_DELIMITER, ",")); //$NON-NLS-1$
        if (d.length() != 1) {
            throw new IllegalArgumentException("DelimitedParser: the delimiter must be one character, not '" + d + "'"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return d.charAt(0);
    }

    private static int quoteOf(Properties props, char delimiter) {
        String q = unescape(TextColumns.stringProp(props, PROP_QUOTE, "\"")); //$NON-NLS-1$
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
        return TextColumns.sizeOf(in);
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
}
