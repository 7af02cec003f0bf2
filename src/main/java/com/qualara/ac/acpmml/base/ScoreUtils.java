/*
 * Static helpers for scoring code. They inspect categorical variables, render plain and encoded
 * records as comma-separated text, merge or create empty data models and record iterators, read
 * XML writers and container entries into strings, write a data model into a container, and convert
 * between strings, storages and DataVal values. The methods share no state and can be called in
 * any order. toXML and toPMML swallow errors and return an empty string, while writeDataModel
 * rethrows failures as ACException.
 */
package com.qualara.ac.acpmml.base;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.score.DateTimeType;
import com.qualara.ac.acpmml.record.DateTimeVal;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.DateVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.datarecord.TimeVal;
import com.qualara.datarecord.TimestampVal;
import com.qualara.math.MissingValue;
import com.qualara.utilities.format.FormatWriter;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Common utility class.
 */
public class ScoreUtils {

    /**
     * Check whether <code>valid_values</code> of <code>variable</code> is empty.
     * 
     * @param variable variable
     * @return true if <code>valid_values</code> of <code>variable</code> is empty.
     */
    public static boolean isValidValuesEmpty(Variable variable) {
        // Only a categorical variable's encoder is cast to CategoricalEncoder. Any other variable
        // yields false, so a non-categorical variable never counts as having empty valid values.
        return variable.isCategorical() ? ((CategoricalEncoder) variable.getEncoder()).isValidValuesEmpty() : false;
    }

    /**
     * Returns the categories of a categorical variable as decoded by its encoder; an empty array for other
     * variables.
     */
    public static DataVal[] getCategories(Variable variable) {
        if (variable.isCategorical()) {
            Encoder encoder = variable.getEncoder();

            // Codes run from 0 to n-1 and are decoded in that order, so result[i] is the category
            // whose code is i.
            int n = encoder.getNumOfCategories();
            DataVal[] result = new DataVal[n];

            for (int i = 0; i < n; i++) {
                result[i] = encoder.decode(i);
            }

            return result;
        }
        return new DataVal[0];
    }

    /**
     * Translate <code>Record</code> object to <code>String</code> format.
     *
     * @param record <code>Record</code> to be translated
     * @return translated <code>String</code> of <code>record</code>
     */
    public static String toString(Record record) {
        StringBuffer result = new StringBuffer();
        int size = record.getNumFields();
        DataVal val;
        for (int i = 0; i < size; i++) {
            val = record.getField(i);
            // A null field prints as "$NULL" so it stays distinguishable from a present value. A
            // DataVal that holds a null value prints through its own toString.
            result.append(val != null ? val.toString() : "$NULL");
            // The comma goes only between fields, so a record with zero fields gives "" and a
            // single field gives no comma.
            if (i != size - 1) {
                result.append(",");
            }
        }
        return result.toString();
    }

    /**
     * Translate the encoded version of <code>Record</code> object to <code>String</code> format.
     *
     * @param record <code>Record</code> to be translated
     * @return translated <code>String</code> of <code>record</code>
     */
    public static String toString(EncodedRecord record) {
        StringBuffer result = new StringBuffer();
        int size = record.getNumFields();
        double value;
        for (int i = 0; i < size; i++) {
            value = record.getEncodedField(i);
            // A missing encoded value prints as "." instead of its sentinel double, e.g. fields
            // 1.0, missing, 3.0 give "1.0,.,3.0".
            result.append(MissingValue.isMissing(value) ? "." : Double.toString(value));
            if (i != size - 1) {
                result.append(",");
            }
        }
        return result.toString();
    }

    /**
     * Merge two DataModels (no deep cloning is done)<br/>
     * DataModelの統合。<br/>
     *
     * @param dataModel1 DataModel 1
     * @param dataModel2 DataModel 2
     * @return <code>DataModel</code> dataModel1 and dataModel2 merged
     */
    public static DataModel mergeDataModels(final DataModel dataModel1, final DataModel dataModel2) {
        // An anonymous subclass with an instance initializer assigns the protected members
        // directly. Formats, groups, record counts and summaries come from dataModel1 only.
        // dataModel2 contributes nothing but fields.
        DataModel result = new DataModel() {
            {
                // Reuse field format, field group, record count, summary.
                this.fieldFormats = dataModel1.getFieldFormats();
                this.fieldGroups = dataModel1.getFieldGroups();
                this.recordCounts = dataModel1.getRecordCounts();
                this.dataSummaries = dataModel1.getDataSummaries();

                this.fields = new Fields() {
                    {
                        Fields fields1 = dataModel1.getFields();
                        Fields fields2 = dataModel2.getFields();

                        Iterator<Field> iter1 = fields1.iterator();
                        // Preserve DataModel1's fields.
                        while (iter1.hasNext()) {
                            // Fields of dataModel1 are added first, in their iteration order, so
                            // they keep the leading positions in the merged model.
                            this.addField(iter1.next());
                        }

                        // Make up DataModel2's fields.
                        Iterator<Field> iter2 = fields2.iterator();
                        while (iter2.hasNext()) {
                            // Fields of dataModel2 follow after all of dataModel1's, in their own
                            // iteration order.
                            this.addField(iter2.next());
                        }
                    }
                };
            }
        };
        return result;
    }

    /**
     * Return empty data model.<br/>
     * 空のDataModelを返す。<br/>
     *
     * @return empty data model
     */
    public static DataModel emptyDataModel() {
        return new DataModel() {
            {
                // Only fields is set here; every other member keeps whatever default DataModel
                // gives it.
                this.fields = new Fields();
            }
        };
    }

    /**
     * Return empty record iterator.<br/>
     * 空のRecordIteratorを返す。<br/>
     *
     * @return empty record iterator
     */
    public static RecordIterator emptyRecordIterator() {
        // The iterator is exhausted from the start. next() returns null instead of throwing, so
        // callers must rely on hasNext().
        return new RecordIterator() {
            public float getProgress() {
                return 0;
            }

            public Record next() {
                return null;
            }

            public boolean hasNext() {
                return false;
            }
        };
    }

    /**
     * <code>FormatWriter</code>を XML String に変換する。
     * 
     * @param writer FormatWriter
     * @return XML String
     */
    public static String toXML(FormatWriter<XMLStreamWriter> writer) {
        // The empty string is the result for a null writer and for any XML or encoding failure
        // below.
        String result = ""; //$NON-NLS-1$
        if (writer != null) {
            XMLStreamWriter xmlWriter = null;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                xmlWriter = XMLHelper.newXMLStreamWriter(outputStream);
                writer.write(xmlWriter);
                // Flushing pushes buffered XML into the byte stream before it is decoded; without
                // it the returned text could be incomplete.
                xmlWriter.flush();
                result = outputStream.toString("UTF-8"); //$NON-NLS-1$
            } catch (XMLStreamException e) {
                // because it is in ByteArrayOutputStream, never mind except real world crash
            } catch (UnsupportedEncodingException e) {
                // because it is ByteArrayOutputStream, never mind except real world crash
            } finally {
                // This close runs after both success and failure, and its own exception is
                // discarded so it cannot hide the result.
                if (xmlWriter != null) {
                    try {
                        xmlWriter.close();
                    } catch (XMLStreamException e) {/* ignore */
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reads the entry whose key comes first in the container's key set and decodes it as UTF-8
     * text. Which entry that is depends on the set's iteration order. An empty container makes
     * next() throw NoSuchElementException. An IOException during reading leaves the result as "".
     */
    public static String toPMML(ReadableContainer container) {
        String result = ""; //$NON-NLS-1$
        Set<String> keys = container.getEntriesSet();
        String key = keys.iterator().next();
        ContainerReadEntry entry = container.getEntry(key);
        InputStream inputStream = entry.getData();

        InputStreamReader streamReader = null;
        try {
            streamReader = new InputStreamReader(inputStream, "UTF-8"); //$NON-NLS-1$

            StringBuilder builder = new StringBuilder();
            char[] cbuf = new char[1024];
            int ncount = 0;
            // Reads in 1024-char chunks and appends only the ncount chars actually read, so the
            // last partial chunk adds no stale buffer content.
            while ((ncount = streamReader.read(cbuf, 0, 1024)) != -1) {
                builder.append(cbuf, 0, ncount);
            }
            result = builder.toString();
            // The finally block closes the reader again; under the Closeable contract a second
            // close on a closed reader has no effect.
            streamReader.close();
        } catch (IOException e) {
            // never mind
        } finally {
            if (streamReader != null) {
                try {
                    streamReader.close();
                } catch (IOException e) {
                    //never mind
                }
            }
        }
        return result;
    }

    /**
     * 指定された変数のデータ型に対応するNULL値を作成する。
     * 
     * @param variable DataVal
     * @return DataVal
     */
    public static DataVal makeNullVal(Variable variable) {
        return makeNullVal(variable.getStorage());
    }

    /**
     * Builds a DataVal only for String, Integer and Real storage; any other storage returns null.
     * Parse failures are not caught here, unlike in toDataVal.
     */
    public static DataVal makeDataValFromString(VariableStorage storage, String valStr) {
        DataVal result = null;
        switch (storage) {
            case String:
                result = new StringVal(valStr);
                break;
            case Integer:
                // Integer.valueOf is unboxed to int, so text outside the int range, such as
                // "3000000000", throws NumberFormatException.
                int intVal = Integer.valueOf(valStr);
                result = new IntVal(intVal);
                break;
            case Real:
                double dVal = Double.valueOf(valStr);
                result = new RealVal(dVal);
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * 指定されたデータ型に対応するNULL値を作成する。
     * 
     * @param storage VariableStorage
     * @return DataVal
     */
    public static DataVal makeNullVal(VariableStorage storage) {
        return VarListHelper.makeNullVal(storage);
    }

    /**
     * Creates a container entry named id + ".xml" with the data-model mime type and writes the
     * model into it as XML. Any failure closes the writer and stream, then rethrows as ACException
     * with XML_EXPORT_ERROR.
     */
    public static void writeDataModel(WritableContainer writableContainer, DataModel dataModel, String id) {
        OutputStream os = writableContainer.createEntry(new ContainerEntry(id + ".xml", //$NON-NLS-1$
                new MetaData(new Tuple2<String, String>("mime-type", //$NON-NLS-1$
                        MimeType.APPLICATION_VND_SPSS_DATAMODEL_XML.getMimeType()))));
        XMLStreamWriter xmlWriter = null;
        try {
            xmlWriter = XMLHelper.newXMLStreamWriter(os);
            dataModel.write(xmlWriter);
            // The flush comes before the closes so buffered XML reaches the entry stream, and the
            // writer is closed before the stream it writes to.
            xmlWriter.flush();
            xmlWriter.close();
            os.close();
        } catch (Exception e) {
            // xmlWriter is still null if creating it failed; in that case only the stream is
            // closed.
            if (xmlWriter != null) {
                try {
                    xmlWriter.close();
                } catch (XMLStreamException ex) {/* ignore */
                }
            }
            IOUtils.close(os);
            throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
        }
    }

    /**
     * Only a non-null INT value other than zero is true, e.g. IntVal(2) gives true, IntVal(0)
     * gives false, and RealVal(1.0) or any string gives false. A null reference throws
     * NullPointerException at isNull().
     */
    public static boolean isTrue(DataVal val) {
        if (val.isNull()) {
            return false;
        }

        if (DataVal.DataType.INT == val.getDataType()) {
            long v = ((IntVal) val).getVal();
            return v != 0;
        }

        return false;
    }

    /**
     * isFalse is the plain complement of isTrue, so null values and every non-integer value count
     * as false.
     */
    public static boolean isFalse(DataVal val) {
        return !isTrue(val);
    }

    /**************** methods for data handling ************************/
    public static boolean isMissing(DataVal val) {
        // A null reference and a DataVal holding null are both missing. Only REAL values are also
        // checked against the MissingValue sentinel; other present values are never missing.
        if (val == null || val.isNull()) {
            return true;
        }

        if (val.getDataType() == DataVal.DataType.REAL) {
            return MissingValue.isMissing(((Number) val.getUnderlyingValue()).doubleValue());
        }

        return false;
    }

    /**
     * NaN is returned for types outside the real, int and string branches, and for unparsable
     * strings. For example, StringVal("2.5") gives 2.5 and StringVal("abc") gives NaN. An int
     * value above 2^53 in magnitude may lose precision when widened to double.
     */
    public static double doubleValue(DataVal val) {
        double result = Double.NaN;
        DataVal.DataType dataType = val.getDataType();

        if (ACUtils.isRealType(dataType)) {
            result = ((RealVal) val).getVal();
        } else if (dataType == DataVal.DataType.INT) {
            result = ((IntVal) val).getVal();
        } else if (dataType == DataVal.DataType.STRING) {
            try {
                result = Double.parseDouble(((StringVal) val).getVal());
            } catch (NumberFormatException e) {
                result = Double.NaN;
            }
        }
        return result;
    }

    /**
     * Converts element by element with doubleValue; a null element throws NullPointerException at
     * getDataType().
     */
    public static double[] doubleValue(DataVal[] list) {
        double[] array = new double[list.length];
        for (int i = 0; i < list.length; i++) {
            DataVal dataVal = list[i];
            array[i] = doubleValue(dataVal);
        }

        return array;
    }

    /**
     * A null val returns null. The listed date and time types take precedence over storage, and a
     * parse failure in that branch is not caught. Otherwise the text is parsed by storage, and any
     * failure or a null storage falls back to a StringVal of the raw text. For example, Integer
     * storage with "1.5" fails in Long.parseLong and yields StringVal("1.5").
     */
    public static DataVal toDataVal(String val, VariableStorage storage, DateTimeType type) {
        DataVal result = null;

        if (val != null) {
            if (type != null) {
                switch (type) {
                    case DateDaysSince_0:
                    case DateDaysSince_1960:
                    case DateDaysSince_1970:
                    case DateDaysSince_1980:
                    case TimeSeconds:
                    case DateTimeSecondsSince_0:
                    case DateTimeSecondsSince_1960:
                    case DateTimeSecondsSince_1970:
                    case DateTimeSecondsSince_1980:
                        // The cast to long truncates toward zero, e.g. "12.7" becomes 12 and
                        // "-3.9" becomes -3, before the value is wrapped with its date-time type.
                        return new DateTimeVal(new IntVal((long) Double.parseDouble(val)), type);
                    default:
                        break;
                }
            }

            if (storage != null) {
                try {
                    switch (storage) {
                        case Integer:
                            result = new IntVal(Long.parseLong(val));
                            break;
                        case Real:
                            result = new RealVal(Double.parseDouble(val));
                            break;
                        case Date:
                            result = new DateVal(Double.parseDouble(val));
                            break;
                        case Time:
                            result = new TimeVal(Double.parseDouble(val));
                            break;
                        case Timestamp:
                            result = new TimestampVal(Double.parseDouble(val));
                            break;
                        default:
                            result = new StringVal(val);
                            break;
                    }
                } catch (Exception e) {
                    result = new StringVal(val);
                }
            } else {
                result = new StringVal(val);
            }
        }
        return result;
    }

    /**
     * Removes trailing chars with a code at or below ' ', which covers spaces and control
     * characters; leading ones stay. For example, "ab \t" has end moving from 3 down to 1, giving
     * "ab". An empty string, or one with nothing to trim, is returned as the same instance, and an
     * all-blank string becomes "".
     */
    public static String trimEnd(String str) {
        int start = 0;
        int last = str.length() - 1;
        int end = last;
        while ((end >= start) && (str.charAt(end) <= ' ')) {
            end--;
        }
        if ((start == 0) && (end == last)) {
            return str;
        } else {
            return str.substring(start, end + 1);
        }
    }
}
