package com.qualara.ae.csvwriter;

import com.qualara.ae.iodatadef.writer.Writer;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Fields;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Writes records as comma separated text, the counterpart of the delimited parser.
 * <p>
 * Properties given to {@link #init(OutputStream, DataModel, Properties)}:
 * <ul>
 * <li>"header": "true" (default) to start with a line of the field names</li>
 * <li>"delimiter": the cell separator, default ","; "\t" (or the two characters backslash t)
 * stands for a tab</li>
 * <li>"quote": the quote character, default "\""</li>
 * <li>"dateFormat" (default yyyy-MM-dd), "timeFormat" (HH:mm:ss), "timestampFormat" (yyyy-MM-dd
 * HH:mm:ss): SimpleDateFormat patterns, written in UTC</li>
 * <li>"encoding": the character set of the output, default UTF-8</li>
 * </ul>
 * Null values give empty cells and empty strings a quoted empty cell ("") so that they read back
 * as they were. Integers are written without decimals, reals by Double.toString, dates, times and
 * timestamps in the formats above, lists as their elements joined by ";" inside quotes, and
 * binary (opaque) values in Base64, as the JSON writer writes them.
 * Cells holding the delimiter, the quote or a line break are quoted, with quotes doubled.
 */
public class CsvWriter implements Writer {

    /** The name the writer is registered and known by. */
    public static final String NAME = "csv"; //$NON-NLS-1$

    private static final String PROP_HEADER = "header"; //$NON-NLS-1$
    private static final String PROP_DELIMITER = "delimiter"; //$NON-NLS-1$
    private static final String PROP_QUOTE = "quote"; //$NON-NLS-1$
    private static final String PROP_DATE_FORMAT = "dateFormat"; //$NON-NLS-1$
    private static final String PROP_TIME_FORMAT = "timeFormat"; //$NON-NLS-1$
    private static final String PROP_TIMESTAMP_FORMAT = "timestampFormat"; //$NON-NLS-1$
    private static final String PROP_ENCODING = "encoding"; //$NON-NLS-1$

    private static final String LINE_SEPARATOR = "\n"; //$NON-NLS-1$
    private static final char LIST_SEPARATOR = ';';
    private static final double MILLIS_PER_DAY = 86400000.0;

    private java.io.Writer out;
    private char delimiter;
    private char quote;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat timestampFormat;

    public CsvWriter() {
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void init(OutputStream outputStream, DataModel dataModel, Properties props) {
        if (outputStream == null) {
            throw new IllegalArgumentException("CsvWriter: no output stream"); //$NON-NLS-1$
        }
        if (props == null) {
            props = new Properties();
        }
        delimiter = oneChar(stringProp(props, PROP_DELIMITER, ","), PROP_DELIMITER); //$NON-NLS-1$
        quote = oneChar(stringProp(props, PROP_QUOTE, "\""), PROP_QUOTE); //$NON-NLS-1$
        if (quote == delimiter) {
            throw new IllegalArgumentException("CsvWriter: the quote and the delimiter must differ"); //$NON-NLS-1$
        }
        dateFormat = utcFormat(stringProp(props, PROP_DATE_FORMAT, "yyyy-MM-dd")); //$NON-NLS-1$
        timeFormat = utcFormat(stringProp(props, PROP_TIME_FORMAT, "HH:mm:ss")); //$NON-NLS-1$
        timestampFormat = utcFormat(stringProp(props, PROP_TIMESTAMP_FORMAT, "yyyy-MM-dd HH:mm:ss")); //$NON-NLS-1$
        Charset charset = Charset.forName(stringProp(props, PROP_ENCODING, StandardCharsets.UTF_8.name()));
        this.out = new BufferedWriter(new OutputStreamWriter(outputStream, charset));

        boolean header = Boolean.parseBoolean(stringProp(props, PROP_HEADER, "true")); //$NON-NLS-1$
        Fields fields = dataModel == null ? null : dataModel.getFields();
        if (header && fields != null) {
            StringBuilder line = new StringBuilder();
            int n = fields.getNumberOfFields();
            for (int i = 0; i < n; i++) {
                if (i > 0) {
                    line.append(delimiter);
                }
                line.append(quoteIfNeeded(fields.getField(i).getName()));
            }
            writeLine(line);
        }
    }

    @Override
    public void write(Record record) {
        if (out == null) {
            throw new IllegalStateException("CsvWriter: write before init or after close"); //$NON-NLS-1$
        }
        StringBuilder line = new StringBuilder();
        int n = record.getNumFields();
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                line.append(delimiter);
            }
            DataVal value = record.getField(i);
            if (value == null || value.isNull()) {
                continue;
            }
            if (value.getDataType() == DataVal.DataType.LIST) {
                line.append(quoted(formatList((ListVal) value)));
            } else if (value.getDataType() == DataVal.DataType.STRING && ((StringVal) value).getVal().isEmpty()) {
                line.append(quote).append(quote);
            } else {
                line.append(quoteIfNeeded(format(value)));
            }
        }
        writeLine(line);
    }

    @Override
    public void close() {
        if (out == null) {
            return;
        }
        try {
            out.close();
        } catch (IOException e) {
            throw new UncheckedIOException("CsvWriter: cannot close the output", e); //$NON-NLS-1$
        } finally {
            out = null;
        }
    }

    // ---------------------------------------------------------------- formatting

    private String formatList(ListVal list) {
        StringBuilder sb = new StringBuilder();
        int n = list.size();
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append(LIST_SEPARATOR);
            }
            DataVal element = list.getElement(i);
            if (element == null || element.isNull()) {
                continue;
            }
            if (element.getDataType() == DataVal.DataType.LIST) {
                sb.append(formatList((ListVal) element));
            } else {
                sb.append(format(element));
            }
        }
        return sb.toString();
    }

    /**
     * Formats a non-null, non-list value.
     */
    private String format(DataVal value) {
        DataVal.DataType type = value.getDataType();
        if (type == DataVal.DataType.INT) {
            return String.valueOf(((IntVal) value).getVal());
        }
        if (type == DataVal.DataType.REAL) {
            return Double.toString(((RealVal) value).getVal());
        }
        if (type == DataVal.DataType.DATE) {
            double days = ((RealVal) value).getVal();
            return dateFormat.format(new Date(Math.round(days * MILLIS_PER_DAY)));
        }
        if (type == DataVal.DataType.TIME) {
            double seconds = ((RealVal) value).getVal();
            return timeFormat.format(new Date(Math.round(seconds * 1000.0)));
        }
        if (type == DataVal.DataType.TIMESTAMP) {
            double seconds = ((RealVal) value).getVal();
            return timestampFormat.format(new Date(Math.round(seconds * 1000.0)));
        }
        if (type == DataVal.DataType.STRING) {
            return ((StringVal) value).getVal();
        }
        if (type == DataVal.DataType.OPAQUE) {
            ByteBuffer buffer = ((OpaqueVal) value).getVal().duplicate();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            return Base64.getEncoder().encodeToString(bytes);
        }
        Object underlying = value.getUnderlyingValue();
        return underlying == null ? value.toString() : String.valueOf(underlying);
    }

    private String quoteIfNeeded(String cell) {
        if (cell == null) {
            return ""; //$NON-NLS-1$
        }
        for (int i = 0; i < cell.length(); i++) {
            char c = cell.charAt(i);
            if (c == delimiter || c == quote || c == '\n' || c == '\r') {
                return quoted(cell);
            }
        }
        return cell;
    }

    private String quoted(String cell) {
        StringBuilder sb = new StringBuilder(cell.length() + 2);
        sb.append(quote);
        for (int i = 0; i < cell.length(); i++) {
            char c = cell.charAt(i);
            if (c == quote) {
                sb.append(quote);
            }
            sb.append(c);
        }
        return sb.append(quote).toString();
    }

    private void writeLine(CharSequence line) {
        try {
            out.append(line).append(LINE_SEPARATOR);
        } catch (IOException e) {
            throw new UncheckedIOException("CsvWriter: cannot write", e); //$NON-NLS-1$
        }
    }

    // ---------------------------------------------------------------- properties

    private static String stringProp(Properties props, String key, String def) {
        Object value = props.get(key);
        if (value == null) {
            value = props.getProperty(key);
        }
        return value == null ? def : String.valueOf(value);
    }

    private static char oneChar(String value, String what) {
        if ("\\t".equals(value) || "tab".equalsIgnoreCase(value)) { //$NON-NLS-1$ //$NON-NLS-2$
            return '\t';
        }
        if (value.length() != 1) {
            throw new IllegalArgumentException("CsvWriter: the " + what + " must be one character, not '" + value + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        return value.charAt(0);
    }

    private static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
        return format;
    }
}
