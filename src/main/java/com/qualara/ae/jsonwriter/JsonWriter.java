/*
 * Turns a series of records into one UTF-8 JSON array. init reads the three format properties and
 * the data model's field names, opens a buffered writer and writes the opening bracket. Each write
 * call builds a whole object in a StringBuilder before appending it, and close appends the closing
 * bracket and closes the stream. The out field decides which calls are allowed: it is null before
 * init and after close, so write then throws and close returns at once. value converts each field
 * by its data type, and quote escapes every key and string.
 */
package com.qualara.ae.jsonwriter;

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
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Writes records as a JSON array of objects, one object per record on its own line, keyed by the
 * field names of the data model (Field_0, Field_1 ... without one):
 * <pre>
 * [
 * {"name":"Ann","age":31,"joined":"2020-01-31","tags":["a","b"],"score":null},
 * {"name":"Bob","age":null,"joined":null,"tags":null,"score":2.5}
 * ]
 * </pre>
 * Integers are JSON integers, reals JSON numbers (NaN and the infinities, which JSON cannot hold,
 * as the strings "NaN", "Infinity", "-Infinity"), strings JSON strings, null values null, lists
 * arrays, opaque values base64 strings, and dates, times and timestamps strings in the formats of
 * the properties "dateFormat" (default yyyy-MM-dd), "timeFormat" (HH:mm:ss) and "timestampFormat"
 * (yyyy-MM-dd HH:mm:ss), in UTC. The output is UTF-8.
 */
public class JsonWriter implements Writer {

    /** The name the writer is registered and known by. */
    public static final String NAME = "json"; //$NON-NLS-1$

    /**
     * Keys looked up in the init properties; an absent key leaves the default pattern in place.
     */
    private static final String PROP_DATE_FORMAT = "dateFormat"; //$NON-NLS-1$
    private static final String PROP_TIME_FORMAT = "timeFormat"; //$NON-NLS-1$
    private static final String PROP_TIMESTAMP_FORMAT = "timestampFormat"; //$NON-NLS-1$

    /**
     * A date value holds days since the epoch, so it is multiplied by this to get milliseconds;
     * 1.5 days gives 129600000 ms.
     */
    private static final double MILLIS_PER_DAY = 86400000.0;

    /**
     * Null before init and after close; write checks it to refuse calls, and close checks it to
     * return early.
     */
    private java.io.Writer out;
    /**
     * Field names by position. The array can be shorter than a record, and write then falls back
     * to Field_i for the extra fields.
     */
    private String[] names;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat timestampFormat;
    /**
     * Records written since init. At 0 the next object needs no leading comma, and append names
     * recordCount + 1 as the record it failed on.
     */
    private long recordCount;

    public JsonWriter() {
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void init(OutputStream outputStream, DataModel dataModel, Properties props) {
        // The stream is checked before any field is set, so a rejected init changes nothing.
        if (outputStream == null) {
            throw new IllegalArgumentException("JsonWriter: no output stream"); //$NON-NLS-1$
        }
        // A null Properties is treated as an empty one, so all three formats take their defaults.
        if (props == null) {
            props = new Properties();
        }
        dateFormat = utcFormat(stringProp(props, PROP_DATE_FORMAT, "yyyy-MM-dd")); //$NON-NLS-1$
        timeFormat = utcFormat(stringProp(props, PROP_TIME_FORMAT, "HH:mm:ss")); //$NON-NLS-1$
        timestampFormat = utcFormat(stringProp(props, PROP_TIMESTAMP_FORMAT, "yyyy-MM-dd HH:mm:ss")); //$NON-NLS-1$
        // A null data model or null fields give an empty names array, so every key becomes
        // Field_0, Field_1 and so on.
        Fields fields = dataModel == null ? null : dataModel.getFields();
        int n = fields == null ? 0 : fields.getNumberOfFields();
        names = new String[n];
        for (int i = 0; i < n; i++) {
            names[i] = fields.getField(i).getName();
        }
        recordCount = 0;
        // The BufferedWriter holds the text, so output reaches the stream only when the buffer
        // fills or close flushes it.
        out = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
        // The opening bracket is written here, so init followed directly by close yields "[\n]\n",
        // an empty array.
        append("["); //$NON-NLS-1$
    }

    @Override
    public void write(Record record) {
        if (out == null) {
            throw new IllegalStateException("JsonWriter: write before init or after close"); //$NON-NLS-1$
        }
        StringBuilder sb = new StringBuilder();
        // The first object gets "\n{" and each later one ",\n{". Each object then sits on its own
        // line, with no comma before the closing bracket.
        sb.append(recordCount == 0 ? "\n{" : ",\n{"); //$NON-NLS-1$ //$NON-NLS-2$
        // The loop follows the record's own field count, not the model's. With a three-name model,
        // a record's fourth field is keyed "Field_3".
        int n = record.getNumFields();
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append(',');
            }
            quote(sb, i < names.length && names[i] != null ? names[i] : "Field_" + i); //$NON-NLS-1$
            sb.append(':');
            value(sb, record.getField(i));
        }
        sb.append('}');
        // The object is appended in one call only after it is fully built, so an exception inside
        // value leaves nothing of that record in the output.
        append(sb);
        // The count rises only after a successful append, so a failed write does not change the
        // comma choice for the next record.
        recordCount++;
    }

    @Override
    public void close() {
        if (out == null) {
            return;
        }
        // try-with-resources closes the writer, which flushes the buffer and closes the stream,
        // even when appending the closing bracket fails.
        try (java.io.Writer w = out) {
            w.append("\n]\n"); //$NON-NLS-1$
        } catch (IOException e) {
            throw new UncheckedIOException("JsonWriter: cannot close the output", e); //$NON-NLS-1$
        } finally {
            // Cleared in finally, even when closing failed, so a second close does nothing and a
            // later write throws IllegalStateException.
            out = null;
        }
    }

    // ---------------------------------------------------------------- values

    private void value(StringBuilder sb, DataVal value) {
        // A missing DataVal and a value flagged as null both become JSON null.
        if (value == null || value.isNull()) {
            sb.append("null"); //$NON-NLS-1$
            return;
        }
        switch (value.getDataType()) {
        case INT:
            sb.append(((IntVal) value).getVal());
            break;
        case REAL:
            double d = ((RealVal) value).getVal();
            // Double.toString gives "NaN", "Infinity" or "-Infinity" here, and these are written
            // as JSON strings.
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                quote(sb, Double.toString(d));
            } else {
                // Finite values may come out in exponent form, such as 1.0E10, which JSON accepts
                // as a number.
                sb.append(Double.toString(d));
            }
            break;
        case DATE:
            // The days are rounded to whole milliseconds and formatted in UTC; a value of 1.0
            // gives 86400000 ms, shown as "1970-01-02" with the default pattern.
            quote(sb, dateFormat.format(new Date(Math.round(((RealVal) value).getVal() * MILLIS_PER_DAY))));
            break;
        case TIME:
            // Times and timestamps hold seconds since the epoch; 3661.0 gives 3661000 ms, shown as
            // "01:01:01" in UTC.
            quote(sb, timeFormat.format(new Date(Math.round(((RealVal) value).getVal() * 1000.0))));
            break;
        case TIMESTAMP:
            quote(sb, timestampFormat.format(new Date(Math.round(((RealVal) value).getVal() * 1000.0))));
            break;
        case STRING:
            quote(sb, ((StringVal) value).getVal());
            break;
        case LIST:
            sb.append('[');
            ListVal list = (ListVal) value;
            // Elements go back through value, so nested lists become nested arrays and null
            // elements become null.
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                value(sb, list.getElement(i));
            }
            sb.append(']');
            break;
        case OPAQUE:
            // duplicate gives its own position, so reading the bytes leaves the value's buffer
            // unmoved; only the bytes from position to limit are encoded.
            ByteBuffer buffer = ((OpaqueVal) value).getVal().duplicate();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            quote(sb, Base64.getEncoder().encodeToString(bytes));
            break;
        default:
            // Any other type is written as the quoted text of its underlying value; a null
            // underlying value gives the string "null".
            quote(sb, String.valueOf(value.getUnderlyingValue()));
        }
    }

    /** Appends the text as a JSON string, escaping quotes, backslashes and control characters. */
    private static void quote(StringBuilder sb, String text) {
        sb.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '"':
                sb.append("\\\""); //$NON-NLS-1$
                break;
            case '\\':
                sb.append("\\\\"); //$NON-NLS-1$
                break;
            case '\n':
                sb.append("\\n"); //$NON-NLS-1$
                break;
            case '\r':
                sb.append("\\r"); //$NON-NLS-1$
                break;
            case '\t':
                sb.append("\\t"); //$NON-NLS-1$
                break;
            case '\b':
                sb.append("\\b"); //$NON-NLS-1$
                break;
            case '\f':
                sb.append("\\f"); //$NON-NLS-1$
                break;
            default:
                if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                    sb.append(String.format("\\u%04x", Integer.valueOf(c))); //$NON-NLS-1$
                } else {
                    sb.append(c);
                }
            }
        }
        sb.append('"');
    }

    private void append(CharSequence text) {
        try {
            // IOException is wrapped as unchecked because the Writer interface methods declare no
            // checked exceptions.
            out.append(text);
        } catch (IOException e) {
            throw new UncheckedIOException("JsonWriter: cannot write record " + (recordCount + 1), e); //$NON-NLS-1$
        }
    }

    // ---------------------------------------------------------------- properties

    private static String stringProp(Properties props, String key, String def) {
        // get is tried first so that non-String entries, such as an Integer, are still used
        // through String.valueOf. getProperty then also consults the defaults of the Properties.
        Object value = props.get(key);
        if (value == null) {
            value = props.getProperty(key);
        }
        return value == null ? def : String.valueOf(value);
    }

    private static SimpleDateFormat utcFormat(String pattern) {
        // A pattern SimpleDateFormat cannot parse throws IllegalArgumentException out of init.
        // With UTC, the output does not depend on the host's default time zone.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
        return format;
    }
}
