/*
 * Turns rows arriving from Spark as lists of plain Java objects into typed DataVal records. The
 * DataModel field at the same position decides each value's storage and structure. createRecord
 * calls makeDataVals, which sends primitive fields to makePrimitiveDataVal and list fields to
 * makeListDataVal. writeFields then serializes that record to bytes with Record.write. The nested
 * RecordStringify instead renders a record as one comma-delimited text line, quoting and escaping
 * strings according to its two flags, and getOutputCompressorClass resolves the codec class named
 * in the job Configuration.
 */
package com.qualara.ae.spark.io;

import com.qualara.ae.helpers.DateTimeHelper;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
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

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class OutputFormatHelper {

    private final static Logger log = Logger.getLogger(OutputFormatHelper.class);

    /**
     * Configuration key read with Boolean.parseBoolean by the sequence-file output format; a
     * missing key parses as false, so false is passed to the header builder.
     */
    public static final String WRITE_DM_HEADER = "write_header";
    /**
     * Separator placed between fields by serializeRecord; a comma inside a string value makes
     * getNormalizedString quote that value.
     */
    public static final char FIELD_DELIMITER = ',';
    /**
     * Configuration key for the RecordStringify flag that wraps every non-null value in double
     * quotes; it is read with Boolean.parseBoolean, so an absent key means false.
     */
    public static final String DOUBLE_QUOTE_VALUE = "doubleQuoteValue";
    /**
     * Configuration key for the RecordStringify flag that doubles backslashes and writes CR and LF
     * as \r and \n instead of rejecting them; an absent key means false.
     */
    public static final String BACKSLASH_ESCAPE = "backslashEscape";

    /* 
     * Create DataVals from dataList and dataModel   
     */
    private static List<DataVal> makeDataVals(List<Object> dataList, DataModel dataModel) {
        // Builds one DataVal per input value in input order; the model's field at index i
        // describes dataList element i, so the row is expected to line up with the model's fields.
        List<DataVal> dataValList = new ArrayList<DataVal>();
        for (int i = 0; i < dataList.size(); i++) {
            Field field = dataModel.getFields().getField(i);
            Storage storage = field.getStorage();
            Object data = dataList.get(i);

            // A field whose structure is neither PRIMITIVE nor LIST adds no DataVal, so every
            // later value sits one position earlier in the result than in dataList.
            if (field.getStructure() == Structure.PRIMITIVE) {
                dataValList.add(makePrimitiveDataVal(data, storage));
            } else if (field.getStructure() == Structure.LIST) {
                dataValList.add(makeListDataVal(data, storage));
            }
        }
        return dataValList;
    }

    /* 
     * Create ListVal from listData and specified storage  
     */
    private static DataVal makeListDataVal(Object data, Storage storage) {
        // Starts as a null ListVal, which is returned unchanged when data is null or not a
        // java.util.List.
        ListVal val = ListVal.makeNull();

        if (data instanceof List) {
            List<DataVal> dataValList = new ArrayList<DataVal>();
            @SuppressWarnings("unchecked")
            List<Object> dataList = (List<Object>) data;
            // Every element, at any depth, is converted with the field's single storage; for
            // example, with INT storage [1, [2, 3]] becomes a list holding IntVal 1 and an inner
            // list of IntVal 2 and 3.
            for (Object childData : dataList) {
                // Nested lists are converted recursively.
                if (childData instanceof List) {
                    dataValList.add(makeListDataVal(childData, storage));
                } else {
                    dataValList.add(makePrimitiveDataVal(childData, storage));
                }
            }
            // The element type comes from getDataType, which yields null for a storage outside the
            // six handled cases.
            val = new ListVal(getDataType(storage), dataValList);
        }
        return val;
    }

    /* 
     * Create primitive DataVal from obj and specified storage  
     */
    private static DataVal makePrimitiveDataVal(Object primitiveData, Storage storage) {
        Object obj = null; // Avoid throwing exceptions, if null value is assigned for specific types
        // Each numeric storage accepts any java.lang.Number and converts it through longValue or
        // doubleValue; a Java null becomes the matching typed null, and a value of the wrong class
        // fails with ClassCastException.
        switch (storage) {
            case INT:
                // longValue truncates, so a Double 2.7 in an INT field is stored as 2.
                obj = primitiveData == null ? IntVal.makeNull() : new IntVal(((Number) primitiveData).longValue());
                break;
            case REAL:
                obj = primitiveData == null ? RealVal.makeNull() : new RealVal(((Number) primitiveData).doubleValue());
                break;

            case STRING:
                obj = primitiveData == null ? StringVal.makeNull() : new StringVal((String) primitiveData);
                break;
            case DATE:
                // DATE, TIME and TIMESTAMP keep the raw number as a double; serializeRecord later
                // hands it to DateTimeHelper for formatting.
                obj = primitiveData == null ? DateVal.makeNull() : new DateVal(((Number) primitiveData).doubleValue());
                break;

            case TIME:
                obj = primitiveData == null ? TimeVal.makeNull() : new TimeVal(((Number) primitiveData).doubleValue());
                break;

            case TIMESTAMP:
                obj = primitiveData == null ? TimestampVal.makeNull() : new TimestampVal(((Number) primitiveData).doubleValue());
                break;
            default:
                // Any other storage logs the raw object and falls back to its toString text as a
                // StringVal.
                if (log.isEnabledFor(Level.INFO)) {
                    log.info("obj:" + primitiveData);
                }
                obj = primitiveData == null ? StringVal.makeNull() : new StringVal(primitiveData.toString());
        }
        return (DataVal) obj;
    }

    /* 
     * Get the data type  
     */
    private static DataVal.DataType getDataType(Storage storage) {
        // Maps the six storages handled by makePrimitiveDataVal onto DataVal types of the same
        // name; only the element type of a ListVal is taken from here.
        DataVal.DataType dataType = null;
        switch (storage) {
            case INT:
                dataType = DataVal.DataType.INT;
                break;
            case REAL:
                dataType = DataVal.DataType.REAL;
                break;
            case STRING:
                dataType = DataVal.DataType.STRING;
                break;
            case DATE:
                dataType = DataVal.DataType.DATE;
                break;
            case TIME:
                dataType = DataVal.DataType.TIME;
                break;
            case TIMESTAMP:
                dataType = DataVal.DataType.TIMESTAMP;
                break;
            default:
                //TODO:Should never reach this
                break;
        }
        return dataType;
    }

    /*   
     * Create a record from dataList and dataModel
     */
    public static Record createRecord(List<Object> dataList, DataModel dataModel) {
        // Create a list of dataVals from dataList and dataModel
        // and set those values to the record.
        List<DataVal> fields = makeDataVals(dataList, dataModel);
        // setFields keeps the converted list as given, without copying it.
        Record rec = new Record();
        rec.setFields(fields);
        return rec;
    }

    /*   
     * @param dataList
     *         record from spark. 
     * @param dataModel
     *                  DataModel   
     * @return the byte array
     * 
     * Create a byte array of fields from dataList and dataModel   
     */
    public static byte[] writeFields(List<Object> dataList, DataModel dataModel) {
        // Conversion happens first, so a value that does not match its field storage fails here
        // before any byte is written.
        Record rec = createRecord(dataList, dataModel);

        // Write the fields of record to a byte array.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The bytes follow the Record.write layout: a field count, then a type byte and an encoded
        // value for each field.
        DataOutputStream dos = new DataOutputStream(baos);
        rec.write(dos);
        return baos.toByteArray();
    }

    public static Class<? extends CompressionCodec> getOutputCompressorClass(Configuration conf) {
        // The class name comes from the key compressor_class; Class.forName fails on a missing key
        // or an unknown class, and both cases return null below.
        String className = conf.get("compressor_class");
        try {
            @SuppressWarnings("unchecked")
            Class<? extends CompressionCodec> cc = (Class<? extends CompressionCodec>) Class.forName(className);
            return cc;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Renders one Record as a single text line without a trailing newline. The data model is only
     * stored here, and callers read it back through getDataModel to build records.
     */
    public static class RecordStringify {
        /**
         * When true, every non-null value, numeric or text, is wrapped in double quotes.
         */
        protected boolean doubleQuoteValue = false;
        protected boolean isBackslashEscape = false;
        protected DataModel dataModel;

        public RecordStringify(DataModel dataModel, boolean doubleQuoteValue, boolean isBackslashEscape) {
            this.dataModel = dataModel;
            this.doubleQuoteValue = doubleQuoteValue;
            this.isBackslashEscape = isBackslashEscape;
        }

        /**
         * Get the DataModel
         * @return the DataModel
         */
        public DataModel getDataModel() {
            return dataModel;
        }

        public StringBuilder serializeRecord(Record rec) {
            StringBuilder sb = new StringBuilder();
            // Fields are joined by FIELD_DELIMITER and nothing is added for null values, so a row
            // of 1, null and a,b is written as 1,,"a,b".
            for (int i = 0; i < rec.getNumFields(); i++) {
                if (i != 0) {
                    sb.append(FIELD_DELIMITER);
                }
                DataVal val = rec.getFields().get(i);
                switch (val.getDataType()) {
                    case INT:
                        IntVal l = (IntVal) val;
                        if (!l.isNull()) {
                            if (doubleQuoteValue) {
                                sb.append("\"").append(l.getVal()).append("\"");
                            } else {
                                sb.append(l.getVal());
                            }
                        }
                        break;
                    case REAL:
                        RealVal r = (RealVal) val;
                        if (!r.isNull()) {
                            if (doubleQuoteValue) {
                                // Double.toString gives Java's form, so 1.0 prints as 1.0 and very
                                // large or very small values use exponent notation such as 1.0E10.
                                sb.append("\"").append(Double.toString(r.getVal())).append("\"");
                            } else {
                                sb.append(Double.toString(r.getVal()));
                            }
                        }
                        break;
                    case STRING:
                        StringVal strVal = (StringVal) val;
                        if (!strVal.isNull()) {
                            // An empty string is written as two quotes, which keeps it distinct
                            // from a null string, written as nothing.
                            if (!strVal.getVal().isEmpty()) {
                                sb.append(getNormalizedString(strVal.getVal(), isBackslashEscape));
                            } else {
                                sb.append("\"\"");
                            }
                        }
                        break;
                    case DATE:
                        writeDate((RealVal) val, sb);
                        break;
                    case TIME:
                        writeTime((RealVal) val, sb);
                        break;
                    case TIMESTAMP:
                        writeTimeStamp((RealVal) val, sb);
                        break;
                    // Other types, such as a LIST field, add no text, leaving an empty slot
                    // between delimiters.
                    default:
                        break;
                }
            }
            return sb;
        }

        /**
         * Like writeTime and writeTimeStamp below, writes nothing for a null value and otherwise
         * the DateTimeHelper formatting of the stored double, quoted only when doubleQuoteValue is
         * set.
         */
        private void writeDate(RealVal value, StringBuilder builder) {
            if (!value.isNull()) {
                if (!doubleQuoteValue) {
                    builder.append(DateTimeHelper.getInstance().cfToDate(value.getVal()));
                } else {
                    builder.append("\"").append(DateTimeHelper.getInstance().cfToDate(value.getVal())).append("\"");
                }
            }
        }
        private void writeTime(RealVal value, StringBuilder builder) {

            if (!value.isNull()) {
                if (!doubleQuoteValue) {
                    builder.append(DateTimeHelper.getInstance().cfToTime(value.getVal()));
                } else {
                    builder.append("\"").append(DateTimeHelper.getInstance().cfToTime(value.getVal())).append("\"");
                }
            }
        }
        private void writeTimeStamp(RealVal value, StringBuilder builder) {
            if (!value.isNull()) {
                if (!doubleQuoteValue) {
                    builder.append(DateTimeHelper.getInstance().cfToTimestamp(value.getVal()));
                } else {
                    builder.append("\"").append(DateTimeHelper.getInstance().cfToTimestamp(value.getVal())).append("\"");
                }
            }
        }

        /**
         * The parameter shadows the field of the same name; serializeRecord passes the field, so
         * both agree there.
         */
        protected String getNormalizedString(String str, boolean isBackslashEscape) {
            // Quoting is decided once at the end from every rule below; for example, with
            // backslash escaping on, a\b"c becomes a\\b""c and is then returned as "a\\b""c".
            boolean putInQuotes = false;

            if (doubleQuoteValue) {
                putInQuotes = true; // force value in quotes
            }

            // Backslash has to handled first as the other replaces below
            // introduces backslashes
            if (isBackslashEscape && str.contains("\\")) {
                str = str.replace("\\", "\\\\");

                putInQuotes = true;
            }

            // Without backslash escaping a line break cannot be represented, so the whole record
            // is rejected with a RuntimeException rather than written across lines.
            if (str.contains("\n")) {
                if (!isBackslashEscape) {
                    throw new RuntimeException("Invalid csv record");
                }
                // replace with \\n if backslash-escapes are in-use
                str = str.replace("\n", "\\n");

                putInQuotes = true;
            }

            if (str.contains("\r")) {
                if (!isBackslashEscape) {
                    throw new RuntimeException("Invalid csv record");
                }
                // replace with \\r if backslash-escapes are in-use
                str = str.replace("\r", "\\r");

                putInQuotes = true;
            }

            // Embedded quotes are always doubled, whichever escaping mode is set.
            if (str.contains("\"")) {
                if (isBackslashEscape) {
                    str = str.replace("\"", "\"\"");

                    putInQuotes = true;
                } else {
                    str = str.replace("\"", "\"\"");

                    putInQuotes = true;
                }
            }

            // A comma forces quotes only when no earlier rule has already done so.
            if (!putInQuotes) {
                if (str.contains(",")) {
                    putInQuotes = true;
                }
            }
            if (putInQuotes) {
                str = new StringBuilder().append("\"").append(str).append("\"").toString();
            }
            return str;
        }
    }
}
