package com.qualara.ae.fixedparser;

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
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;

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
 * Values are typed as by the delimited parser (see {@link TextColumns}), where an inferred column
 * with a quoted cell is a STRING column; cells of list fields hold the elements separated by ";",
 * each trimmed.
 */
public class FixedParser implements Parser {

    private static final String PROP_FIELD_WIDTHS = "fieldWidths"; //$NON-NLS-1$
    private static final String PROP_HEADER = "header"; //$NON-NLS-1$
    private static final String PROP_QUOTE = "quote"; //$NON-NLS-1$
    private static final String PROP_DATA_MODEL = "dataModel"; //$NON-NLS-1$
    private static final String PROP_ENCODING = "encoding"; //$NON-NLS-1$

    private CountingInputStream counter;
    private long totalBytes;
    private BufferedReader reader;
    private long lineNumber;
    private int quote;

    /** Start (inclusive) and end (exclusive) column of each field. */
    private int[] starts;
    private int[] ends;

    private TextColumns columns;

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
        boolean header = Boolean.parseBoolean(TextColumns.stringProp(props, PROP_HEADER, "true").trim()); //$NON-NLS-1$
        String q = TextColumns.stringProp(props, PROP_QUOTE, "\""); //$NON-NLS-1$
        if (q.length() > 1) {
            throw new IllegalArgumentException("FixedParser: the quote must be one character, not '" + q + "'"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        quote = q.isEmpty() ? -1 : q.charAt(0);
        columns = new TextColumns(props, true);
        Charset charset = Charset.forName(TextColumns.stringProp(props, PROP_ENCODING, StandardCharsets.UTF_8.name()));
        Object dm = props.get(PROP_DATA_MODEL);
        if (dm != null && !(dm instanceof DataModel)) {
            throw new IllegalArgumentException("FixedParser: property \"dataModel\" is a " //$NON-NLS-1$
                    + dm.getClass().getName() + ", not a DataModel"); //$NON-NLS-1$
        }

        totalBytes = TextColumns.sizeOf(in);
        counter = new CountingInputStream(in);
        reader = new BufferedReader(new InputStreamReader(counter, charset));
        lineNumber = 0;
        buffered = null;
        bufferedPos = 0;
        pending = null;
        finished = false;

        String widths = TextColumns.stringProp(props, PROP_FIELD_WIDTHS, null);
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
            columns.useDataModel((DataModel) dm);
            if (columns.size() != starts.length) {
                throw new IllegalArgumentException("FixedParser: the input has " + starts.length //$NON-NLS-1$
                        + (widths != null ? " columns by \"fieldWidths\"" : " columns") //$NON-NLS-1$ //$NON-NLS-2$
                        + " but the data model has " + columns.size() + " fields"); //$NON-NLS-1$ //$NON-NLS-2$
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
        return columns == null ? null : columns.getDataModel();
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
        return (float) Math.min(1.0, (double) counter.getCount() / totalBytes);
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

    private void inferDataModel(Row headerRow) {
        String[] header = new String[starts.length];
        for (int i = 0; headerRow != null && i < header.length; i++) {
            header[i] = cell(headerRow, i).text;
        }
        columns.inferDataModel(header, starts.length, this::inferStorage);
    }

    private Storage inferStorage(int column) {
        TextColumns.StorageInference inference = columns.newStorageInference();
        for (Row row : buffered) {
            Cell cell = cell(row, column);
            // A quoted cell keeps its text as it is: the column holds strings.
            if (cell.quoted || !inference.add(cell.text)) {
                return Storage.STRING;
            }
        }
        return inference.storage();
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
        return i < columns.size() ? "'" + columns.getName(i) + "'" : String.valueOf(i + 1); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private Record toRecord(Row row) {
        checkWidth(row);
        DataVal[] values = new DataVal[columns.size()];
        for (int i = 0; i < values.length; i++) {
            Cell cell = cell(row, i);
            try {
                values[i] = columns.toValue(i, cell.text, cell.quoted);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("FixedParser: line " + row.line + ", field '" //$NON-NLS-1$ //$NON-NLS-2$
                        + columns.getName(i) + "': " + e.getMessage(), e); //$NON-NLS-1$
            }
        }
        return new ParsedRecord(values);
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
}
