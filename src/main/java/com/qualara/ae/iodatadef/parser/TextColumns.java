package com.qualara.ae.iodatadef.parser;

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
import com.qualara.datarecord.StringVal;
import com.qualara.datarecord.TimeVal;
import com.qualara.datarecord.TimestampVal;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.IntFunction;
import java.util.regex.Pattern;

/**
 * The typed columns of a text format (delimited, fixed-width): their names, storages and whether
 * they hold lists, taken from a given data model or inferred from the text, and the conversion of
 * a cell's text into a value of its column.
 * <p>
 * Properties read: "dateFormat" (default yyyy-MM-dd), "timeFormat" (HH:mm:ss), "timestampFormat"
 * (yyyy-MM-dd HH:mm:ss): SimpleDateFormat patterns, read in UTC.
 * <p>
 * Values: INT cells become IntVal, REAL RealVal, STRING StringVal, DATE DateVal (days since
 * 1970-01-01), TIME TimeVal (seconds since midnight), TIMESTAMP TimestampVal (seconds since the
 * epoch). Typed cells are trimmed; a blank one is the null value of its type. A string cell is
 * kept as it is; only an unquoted empty one is null. Cells of list fields hold the elements
 * separated by ";"; a blank one is a null list.
 */
public class TextColumns {

    private static final String PROP_DATE_FORMAT = "dateFormat"; //$NON-NLS-1$
    private static final String PROP_TIME_FORMAT = "timeFormat"; //$NON-NLS-1$
    private static final String PROP_TIMESTAMP_FORMAT = "timestampFormat"; //$NON-NLS-1$

    /** Separator of the elements of a list value inside one cell. */
    private static final String LIST_SEPARATOR = ";"; //$NON-NLS-1$

    private static final double MILLIS_PER_DAY = 86400000.0;

    private static final Pattern INTEGER = Pattern.compile("[+-]?\\d+"); //$NON-NLS-1$
    private static final Pattern DECIMAL =
            Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?"); //$NON-NLS-1$

    private final SimpleDateFormat dateFormat;
    private final SimpleDateFormat timeFormat;
    private final SimpleDateFormat timestampFormat;
    private final boolean trimListElements;

    private DataModel dataModel;
    private String[] names = new String[0];
    private Storage[] storages = new Storage[0];
    private boolean[] lists = new boolean[0];

    /**
     * @param trimListElements whether the elements of a list cell are trimmed (string elements
     *        included) or, like string cells, kept as they are
     */
    public TextColumns(Properties props, boolean trimListElements) {
        dateFormat = utcFormat(stringProp(props, PROP_DATE_FORMAT, "yyyy-MM-dd")); //$NON-NLS-1$
        timeFormat = utcFormat(stringProp(props, PROP_TIME_FORMAT, "HH:mm:ss")); //$NON-NLS-1$
        timestampFormat = utcFormat(stringProp(props, PROP_TIMESTAMP_FORMAT, "yyyy-MM-dd HH:mm:ss")); //$NON-NLS-1$
        this.trimListElements = trimListElements;
    }

    public DataModel getDataModel() {
        return dataModel;
    }

    /**
     * @return the number of columns
     */
    public int size() {
        return names.length;
    }

    public String getName(int column) {
        return names[column];
    }

    /**
     * The columns are the fields of the data model, in order.
     */
    public void useDataModel(DataModel dm) {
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
     * Names width columns by the header (trimmed; a missing or blank name becomes Field_i, a
     * repeated one gets _2, _3 ...), then asks storageOf for each column's storage (the names are
     * known by then) and builds the data model: string columns nominal, the others continuous, all
     * inputs.
     */
    public void inferDataModel(String[] header, int width, IntFunction<Storage> storageOf) {
        names = new String[width];
        Set<String> used = new HashSet<String>();
        for (int i = 0; i < width; i++) {
            String name = header == null || i >= header.length || header[i] == null ? "" : header[i].trim(); //$NON-NLS-1$
            if (name.isEmpty()) {
                name = "Field_" + i; //$NON-NLS-1$
            }
            String unique = name;
            for (int k = 2; used.contains(unique); k++) {
                unique = name + "_" + k; //$NON-NLS-1$
            }
            used.add(unique);
            names[i] = unique;
        }
        storages = new Storage[width];
        lists = new boolean[width];
        Fields.Builder fields = new Fields.Builder();
        for (int i = 0; i < width; i++) {
            storages[i] = storageOf.apply(i);
            Measure measure = storages[i] == Storage.STRING ? Measure.NOMINAL : Measure.CONTINUOUS;
            fields.addField(new Field(names[i], measure, storages[i], Role.INPUT));
        }
        dataModel = new DataModel.Builder().setFields(fields.build()).build();
    }

    /**
     * Infers a column's storage from its cells, given one at a time.
     */
    public StorageInference newStorageInference() {
        return new StorageInference();
    }

    /**
     * The storage of a column: INT when every non-blank cell is an integer, else REAL when every
     * one is a number, else DATE, TIMESTAMP or TIME when every one has that format, else STRING (a
     * column without a non-blank cell included).
     */
    public final class StorageInference {
        private boolean allInt = true;
        private boolean allNumeric = true;
        private boolean allDate = true;
        private boolean allTimestamp = true;
        private boolean allTime = true;
        private boolean any = false;

        private StorageInference() {
        }

        /**
         * Takes the trimmed text of the next cell.
         *
         * @return false once the column can only be a string column
         */
        public boolean add(String value) {
            if (value.isEmpty()) {
                return true;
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
                return true;
            }
            allDate = allDate && parseDate(dateFormat, value) != null;
            allTimestamp = allTimestamp && parseDate(timestampFormat, value) != null;
            allTime = allTime && parseDate(timeFormat, value) != null;
            return allDate || allTimestamp || allTime;
        }

        public Storage storage() {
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
    }

    /**
     * The value of a cell of the column.
     *
     * @param quoted whether the cell was quoted (a quoted empty string cell is the empty string)
     * @throws IllegalArgumentException when the text is not a value of the column's storage
     */
    public DataVal toValue(int column, String text, boolean quoted) {
        return lists[column] ? toList(storages[column], text) : toValue(storages[column], text, quoted);
    }

    private DataVal toList(Storage storage, String text) {
        if (text.trim().isEmpty()) {
            return ListVal.makeNull();
        }
        List<DataVal> elements = new ArrayList<DataVal>();
        for (String element : text.split(LIST_SEPARATOR, -1)) {
            elements.add(toValue(storage, trimListElements ? element.trim() : element, false));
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

    private DataVal toValue(Storage storage, String text, boolean quoted) {
        String value = text.trim();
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
        // STRING, UNKNOWN or no storage: the cell as it is. Only an unquoted empty cell is null.
        if (text.isEmpty() && !quoted) {
            return StringVal.makeNull();
        }
        return new StringVal(text);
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

    /**
     * @return the milliseconds since the epoch of the value, which must match the whole format
     * @throws IllegalArgumentException naming the value, what it should be and the pattern
     */
    public static long parseMillis(SimpleDateFormat format, String value, String what) {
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

    /**
     * A strict SimpleDateFormat of the pattern, in UTC.
     */
    public static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
        format.setLenient(false);
        return format;
    }

    /**
     * A property as a string: the value put under the key (of any type), else the string property,
     * else def.
     */
    public static String stringProp(Properties props, String key, String def) {
        Object value = props.get(key);
        if (value == null) {
            value = props.getProperty(key);
        }
        return value == null ? def : String.valueOf(value);
    }

    /**
     * The number of bytes left in the stream when it can be told (the rest of a file stream, else
     * what the stream reports as available), or -1. Only used for the progress.
     */
    public static long sizeOf(InputStream in) {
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
}
