package com.qualara.ac.descriptives.base;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.StreamExportor;
import com.qualara.ac.acbase.Tuple3;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmath.TopNKeeper;
import com.qualara.ac.acmetadata.Interval;
import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.score.DateTimeType;
import com.qualara.ac.actimeseries.datetime.detect.SamplesProvider;
import com.qualara.ac.actimeseries.datetime.detect.SortType;
import com.qualara.ac.actimeseries.datetime.detect.TIDDataQualityInfo;
import com.qualara.ac.actimeseries.datetime.detect.TIDJsonWriter;
import com.qualara.ac.actimeseries.datetime.detect.TIDType;
import com.qualara.ac.actimeseries.datetime.detect.TIDetectorFactory;
import com.qualara.ac.actimeseries.datetime.detect.TIDetectorResult;
import com.qualara.ac.actimeseries.datetime.detect.TIDetectorSettings;
import com.qualara.ac.actimeseries.datetime.detect.TimeIntervalDetector;
import com.qualara.ac.actimeseries.datetime.detect.samples.MinNSamples;
import com.qualara.ac.actimeseries.datetime.detect.samples.SampleValueRange;
import com.qualara.ac.actimeseries.datetime.detect.samples.TimeSample;
import com.qualara.ac.descriptives.bdp.BDPBuilder;
import com.qualara.ac.descriptives.datainterest.DataInterestBuilder;
import com.qualara.ac.descriptives.datainterest.DataInterestResult;
import com.qualara.ac.descriptives.i18n.Messages;
import com.qualara.ac.descriptives.output.DEPMMLWriter;
import com.qualara.ac.descriptives.output.DEStatXMLWriter;
import com.qualara.ac.descriptives.selectionstrategy.SelectionStrategyRedResult;
import com.qualara.ac.descriptives.settings.BDPSettings;
import com.qualara.ac.descriptives.settings.DESettings;
import com.qualara.ac.descriptives.settings.DataInterestingnessSettings;
import com.qualara.ac.descriptives.settings.FieldSettings;
import com.qualara.ac.descriptives.statistics.MRBivariateStatistics;
import com.qualara.ac.descriptives.statistics.bivariate.Crosstabulation;
import com.qualara.ac.descriptives.statistics.univariate.CatUniStat;
import com.qualara.ac.descriptives.statistics.univariate.CountStat;
import com.qualara.ac.acbase.efbining.ScaBinList;
import com.qualara.ac.descriptives.statistics.univariate.ScaOrdStat;
import com.qualara.ac.descriptives.transformationrules.TransformType;
import com.qualara.ac.descriptives.udp.TrimType;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.CustomRecordChannel;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.KeyedRecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.DateVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.datarecord.TimeVal;
import com.qualara.datarecord.TimestampVal;
import com.qualara.math.MissingValue;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/* *****************************************************************************
 *
 * Name:        DEUtility
 *
 * Description: The class to provide common functionalities for Descriptives.
 *
 ** ***************************************************************************/
public class DEUtility {

    /* *********************************************************************
     *      Description: Get copyright information
     *      Input Args : None
     *      Return     : The copyright information
     *  ******************************************************************** */
    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    private static final Logger log = Logger.getLogger(DEUtility.class);
    private static int tmpFileCount = 0;

    /* *********************************************************************
     *      Description: Convert a string to double number
     *      Input Args : The string format number
     *      Return     : The converted value
     ** ******************************************************************* */
    public static double convertToDouble(String s) {
        // Missing is returned whenever the string is not a plain decimal or exponent number.
        double value = MissingValue.getMissing();
        //----------------- Check if the string is a number
        boolean isNumeric = true;
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            // Only digits, signs, decimal points, exponent letters, commas, spaces and tabs pass
            // this check. Forms that Double.parseDouble would otherwise accept, such as "NaN",
            // "Infinity" or "1.5d", yield missing.
            if (!(c == '.' || c == 'e' || c == 'E' || c == '-' || c == '+' || c == ',' ||
                c == ' ' || c == '\t' || (c <= '9' && c >= '0'))) {
                isNumeric = false;
                break;
            }
        }
        if (isNumeric) {
            // --------------- Try to parse the string
            try {
                // Double.parseDouble trims surrounding whitespace but rejects commas and empty
                // input. So " 2.5 " parses to 2.5, while "1,000" and "" leave the value missing. s
                // must not be null.
                value = Double.parseDouble(s);
            } catch (Exception x) {}
        }
        return value;
    }


    /* ***********************************************************************
     *      Description : Create a temporary file name
     *      Input Args  : Nothing
     *      Return      : Temporary file name
     ** **********************************************************************/
    public static String createTmpFileName() {
        // The counter is shared by all callers and is never reset, so names run DE_TMP_FILE_0,
        // DE_TMP_FILE_1 and so on.
        return "DE_TMP_FILE_" + (tmpFileCount++);
    }


    /* **********************************************************************
     *      Description: Copy the encode information from source encoder
     *                   to destination encoder
     *                   NOT including the dlimStrings in the ordinal encoder
     *      Input Args : srcEncoder The source encoder
     *                   desEncoder The destination encoder
     *      Return     : nothing
     ** ********************************************************************* */
    public static void copyEncodeInfo(Encoder srcEncoder, Encoder desEncoder) {
        // The ordinal encoder's delimiter strings are not copied; only the validity flags, the
        // valid interval and the missing definitions are.
        desEncoder.setIncludeNotValid(srcEncoder.isIncludeNotValid());
        desEncoder.setIncludeUMissing(srcEncoder.isIncludeUMissing());
        desEncoder.setValidInterval(srcEncoder.getValidInterval());

        List<Interval> missIntervals = srcEncoder.getMissingIntervals();
        if (missIntervals != null) {
            for (Interval interval : missIntervals) {
                desEncoder.addMissingInterval(interval);
            }
        }

        List<DataVal> missValues = srcEncoder.getMissingValues();
        List<String> missLabels = srcEncoder.getMissingValueLabels();

        if (missValues != null) {
            int i = 0;
            for (DataVal value : missValues) {
                String label = null;
                // Labels are paired with missing values by position. Values beyond the end of the
                // label list are added with a null label.
                if (missLabels != null && i < missLabels.size()) {
                    label = missLabels.get(i);
                }
                desEncoder.addMissingValue(value, label);
                i++;
            }
        }
    }

    /* **********************************************************************
     *      Description: Check if statistic data is valid.
     *                   - each element is not null
     *                   - total count is as expected
     *      Input Args : statList The statistics list
     *                   expectSize
     *      Return     : true if valid, otherwise, return false
     ** ********************************************************************* */
    public static boolean isValidStatistics(List<?> statList, int expectSize) {
        boolean result = true;
        if (statList != null) {
            // A null list is valid only when no statistics are expected, that is when expectSize
            // is 0.
            if (statList.size() == expectSize) {
                // -------------- Check if each statistics is not null
                for (Object obj : statList) {
                    if (obj == null) {
                        result = false;
                        break;
                    }
                }
            } else {
                result = false;
            }
        } else if (expectSize != 0) {
            result = false;
        }
        return result;
    }


    /* **********************************************************************
     *      Description: Check if statistic data is valid.
     *                   - each element is not null
     *                   - total count is as expected
     *      Input Args : statMatrix The statistics matrix
     *                   flagMatrix
     *      Return     : true if valid, otherwise, return false
     ** ********************************************************************* */
    public static boolean isValidStatistics(DESymMatrix<?> statMatrix, DESymMatrix<Boolean> flagMatrix) {
        boolean result = true;
        if (statMatrix != null) {
            // flagMatrix must not be null here. Only cells flagged true must hold a statistic;
            // unflagged cells may be null.
            if (statMatrix.getDim() == flagMatrix.getDim()) {
                // -------------- Check if each statistics is not null
                for (Tuple3<Integer, Integer, Boolean> tup3 : flagMatrix) {
                    if (tup3.third != null && tup3.third) {
                        Object obj = statMatrix.get(tup3.first, tup3.second);
                        if (obj == null) {
                            result = false;
                            break;
                        }
                    }
                }
            } else {
                result = false;
            }
        } else {
            // Not valid only if some flag is true
            if (hasTrueValue(flagMatrix)) {
                result = false;
            }
        }
        return result;
    }

    /* **********************************************************************
     *      Description: Check if statistic data is valid.
     *                   - each element is not null
     *                   - total count is as expected
     *      Input Args : statMatrix The statistics matrix
     *                   flagMatrix
     *      Return     : true if valid, otherwise, return false
     ** ********************************************************************* */
    public static boolean isValidStatistics(DERectMatrix<?> statMatrix, DERectMatrix<Boolean> flagMatrix) {
        boolean result = true;
        if (statMatrix != null) {
            if (statMatrix.getNumRows() == flagMatrix.getNumRows() &&
                    statMatrix.getNumCols() == flagMatrix.getNumCols()) {
                // -------------- Check if each statistics is not null
                for (Tuple3<Integer, Integer, Boolean> tup3 : flagMatrix) {
                    if (tup3.third != null && tup3.third) {
                        Object obj = statMatrix.get(tup3.first, tup3.second);
                        if (obj == null) {
                            result = false;
                            break;
                        }
                    }
                }
            } else {
                result = false;
            }
        } else {
            // Not valid only if some flag is true
            if (hasTrueValue(flagMatrix)) {
                result = false;
            }
        }
        return result;
    }


    /* **********************************************************************
     *      Description: Check if the variable storage is numeric
     *      Input Args : storage The variable storage
     *      Return     : true if yes, otherwise, false
     ** ********************************************************************* */
    public static boolean isNumericStorage(VariableStorage storage) {
        boolean result = false;
        // Date, time and timestamp storages count as numeric because their values are held as
        // numbers.
        switch (storage) {
        case Integer:
        case Real:
        case Date:
        case Time:
        case Timestamp:
            result = true;
            break;
        default:
            result = false;
            break;
        }
        return result;
    }


    /* **********************************************************************
     *      Description: Check if the variable storage is string
     *      Input Args : storage The variable storage
     *      Return     : true if yes, otherwise, false
     ** ********************************************************************* */
    public static boolean isStringStorage(VariableStorage storage) {
        return (storage == VariableStorage.String);
    }


    /* **********************************************************************
     *      Description: Make a null data value
     *      Input Args : storage The variable storage
     *      Return     : The null value
     ** ********************************************************************* */
    public static DataVal makeNull(VariableStorage storage) {
        DataVal result = null;
        switch (storage) {
        case Integer:
            result = IntVal.makeNull();
            break;
        case Real:
            result = RealVal.makeNull();
            break;
        case Date:
            result = DateVal.makeNull();
            break;
        case Time:
            result = TimeVal.makeNull();
            break;
        case Timestamp:
            result = TimestampVal.makeNull();
            break;
        case String:
            result = StringVal.makeNull();
            break;
        default:
            // Storages other than the six listed have no null value and are an internal error.
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }
        return result;
    }

    /* **********************************************************************
     *      Description: Make a data value with input parameters
     *      Input Args : val The value
     *                   type The data type
     *      Return     : The DataVal value
     ** ********************************************************************* */
    public static DataVal makeDataVal(double val, DataVal.DataType type) {
        DataVal result = null;

        if (MissingValue.isMissing(val)) {
            // A missing value becomes a typed null. The NULL_ data types are only accepted on this
            // path; a non-missing value with a NULL_ type falls to the default and throws.
            result = makeNull(type);
        } else {
            switch (type) {
            case INT:
                // The cast to long truncates toward zero: 2.9 becomes 2 and -2.9 becomes -2.
                result = new IntVal((long)val);
                break;
            case REAL:
                result = new RealVal(val);
                break;
            case DATE:
                result = new DateVal(val);
                break;
            case TIME:
                result = new TimeVal(val);
                break;
            case TIMESTAMP:
                result = new TimestampVal(val);
                break;
            case STRING:
                // This uses Java's double formatting, so 3 becomes "3.0" and 1e10 becomes
                // "1.0E10".
                result = new StringVal(Double.toString(val));
                break;
            default:
                throw new ACException(ACMessages.INTERNAL_ERROR);
            }
        }
        return result;
    }

    /* **********************************************************************
     *      Description: Make a null data value by type
     *      Input Args : type The data type
     *      Return     : The null value
     ** ********************************************************************* */
    public static DataVal makeNull(DataVal.DataType type) {
        DataVal result = null;
        switch (type) {
        // Each value type and its NULL_ counterpart give the same kind of null.
        case INT:
        case NULL_INT:
            result = IntVal.makeNull();
            break;
        case REAL:
        case NULL_REAL:
            result = RealVal.makeNull();
            break;
        case DATE:
        case NULL_DATE:
            result = DateVal.makeNull();
            break;
        case TIME:
        case NULL_TIME:
            result = TimeVal.makeNull();
            break;
        case TIMESTAMP:
        case NULL_TIMESTAMP:
            result = TimestampVal.makeNull();
            break;
        case STRING:
        case NULL_STRING:
            result = StringVal.makeNull();
            break;
        default:
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }
        return result;
    }


    /* **********************************************************************
     *      Description: Parse numeric data value
     *      Input Args : dataVal The data value
     *      Return     : The numeric value, or missing value if parsing failed
     ** ********************************************************************* */
    public static double parseNumericValue(DataVal dataVal) {
        double result = MissingValue.getMissing();

        // A null reference and a null-valued DataVal both yield missing. Any other data type, such
        // as opaque, throws.
        if (dataVal != null && !dataVal.isNull()) {
            DataVal.DataType type = dataVal.getDataType();

            if (type == DataVal.DataType.INT) {
                result = ((IntVal)dataVal).getVal();
            } else if (type == DataVal.DataType.REAL ||
                       type == DataVal.DataType.DATE ||
                       type == DataVal.DataType.TIME ||
                       type == DataVal.DataType.TIMESTAMP) {
                // This cast requires DATE, TIME and TIMESTAMP values to be RealVal instances.
                // Their numeric value is returned as stored.
                result = ((RealVal)dataVal).getVal();
            } else if (type == DataVal.DataType.STRING) {
                StringVal strVal = (StringVal) dataVal;
                // String values must look fully numeric; anything else yields missing, as
                // described in convertToDouble.
                result = convertToDouble(strVal.getVal());
            } else {
                throw new ACException("Invalid storage of Data Value",
                                      ACMessages.INTERNAL_ERROR);
            }
        }
        return result;
    }

    /* **********************************************************************
     *      Description  : Check if the matrix data if flagged true
     *      Input Args   : flagMatrix The flag matrix
     *      Return Value : true if true values exist, false otherwise
     ** ********************************************************************* */
    public static boolean hasTrueValue(DEMatrix<Boolean> flagMatrix) {
        boolean result = false;
        if (flagMatrix != null) {
            for (Tuple3<Integer, Integer, Boolean> tup3 : flagMatrix) {
                if (tup3.third != null && tup3.third) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /* ***********************************************************************
     *   Description : Get measure level string for export pmml
     *   Input Args  : measure The measure level
     *                 storage The variable storage
     *   Return      : The measure level string for export pmml
     ** **********************************************************************/
    public static String toPMMLString(MeasureLevel measure, VariableStorage storage) {
        // Continuous is the default. A measure level that is not handled, with a storage that is
        // neither numeric nor string, stays continuous.
        String pmmlStr = "continuous";
        if (measure == MeasureLevel.Continuous) {
            pmmlStr = "continuous";
        } else if (measure == MeasureLevel.Ordinal) {
            pmmlStr = "ordinal";
        } else if (measure == MeasureLevel.Nominal || measure == MeasureLevel.Flag) {
            pmmlStr = "categorical";
        } else {
            // For other measure levels, determine by data type
            if (isNumericStorage(storage)) {
                pmmlStr = "continuous";
            } else if (isStringStorage(storage)) {
                pmmlStr = "categorical";
            }
        }
        return pmmlStr;
    }

    /* ***********************************************************************
     *   Description : Get data type string for pmml
     *   Input Args  : vstorage The variable storage
     *                 dttime The date time type
     *   Return      : The data type string for pmml
     ** **********************************************************************/
    public static String toPMMLString(VariableStorage vstorage, DateTimeType dttime) {
        // The result defaults to "integer". A date, time or timestamp storage combined with a
        // date-time type that does not belong to it also yields "integer".
        String sdataType = "integer";

        if (vstorage == VariableStorage.String) {
            sdataType = "string";
        } else if (vstorage == VariableStorage.Integer) {
            sdataType = "integer";
        } else if (vstorage == VariableStorage.Real) {
            sdataType = "double";
        } else if (vstorage == VariableStorage.Date) {
            if (dttime == DateTimeType.Unknown) {
                // An unknown date-time type falls back to days since 1970 for dates, seconds for
                // times, and seconds since 1970 for timestamps.
                sdataType = "dateDaysSince[1970]";
            } else if (dttime == DateTimeType.Date) {
                sdataType = "date";
            } else if (dttime == DateTimeType.DateDaysSince_0) {
                sdataType = "dateDaysSince[0]";
            } else if (dttime == DateTimeType.DateDaysSince_1960) {
                sdataType = "dateDaysSince[1960]";
            } else if (dttime == DateTimeType.DateDaysSince_1970) {
                sdataType = "dateDaysSince[1970]";
            } else if (dttime == DateTimeType.DateDaysSince_1980) {
                sdataType = "dateDaysSince[1980]";
            }
        } else if (vstorage == VariableStorage.Time) {
            if (dttime == DateTimeType.Unknown) {
                sdataType = "timeSeconds";
            } else if (dttime == DateTimeType.Time) {
                sdataType = "time";
            } else if (dttime == DateTimeType.TimeSeconds) {
                sdataType = "timeSeconds";
            }
        } else if (vstorage == VariableStorage.Timestamp) {
            if (dttime == DateTimeType.Unknown) {
                sdataType = "dateTimeSecondsSince[1970]";
            } else if (dttime == DateTimeType.Datetime) {
                sdataType = "dateTime";
            } else if (dttime == DateTimeType.DateTimeSecondsSince_0) {
                sdataType = "dateTimeSecondsSince[0]";
            } else if (dttime == DateTimeType.DateTimeSecondsSince_1960) {
                sdataType = "dateTimeSecondsSince[1960]";
            } else if (dttime == DateTimeType.DateTimeSecondsSince_1970) {
                sdataType = "dateTimeSecondsSince[1970]";
            } else if (dttime == DateTimeType.DateTimeSecondsSince_1980) {
                sdataType = "dateTimeSecondsSince[1980]";
            }
        }

        return sdataType;
    }

    /* ***********************************************************************
     *   Description : Make the list of recommend target-input relations
     *   Input Args  : fieldSettings
     *                 varList
     *   Return      : Map of target fields and input fields relationship
     ** **********************************************************************/
    public static Map<String, List<String>> getRecommendFields(FieldSettings fieldSettings, DEVarList varList) {
        Map<String, List<String>> recommendFields = new HashMap<String, List<String>>();

        // For each target field
        for (Integer targetIndex : fieldSettings.getTargetIndexList()) {
            String targetName = varList.getVar(targetIndex).getName();
            List<String> inputNames = new ArrayList<String>();
            // For each input
            for (Integer inputIndex : fieldSettings.getInputIndexList()) {
                DEVariable var = varList.getVar(inputIndex);

                // Need to check if the input is excluded for the target
                //  due to BDP excusion
                if (!var.isExcludedForBDP(targetIndex)) {
                    inputNames.add(var.getFieldNameAfterBdp(targetIndex));
                }
            }
            recommendFields.put(targetName, inputNames);
        }

        return recommendFields;
    }

    /* **********************************************************************
     *      Description: Generate shared data stream
     *      Input Args : name The name of the shared data
     *                   data The object to be serialized
     *      Return     : The name with the serialized data stream
     ** ********************************************************************* */
    public static Tuple2<String, InputStream> generateSharedData(String name, ACSerializable data) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        DataOutput dataOutput = new DataOutputStream(outStream);

        // --------------- Output the data stream
        try {
            data.writeObject(dataOutput);
        } catch (IOException e) {
            throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
        }

        // The whole serialized object is held in memory, and the returned stream starts at its
        // first byte.
        InputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
        return new Tuple2<String, InputStream>(name, inStream);
    }

    /* **********************************************************************
     *      Description: Get name suffix
     *      Input Args : type The transform type name
     *      Return     : The suffix
     ** ********************************************************************* */
    public static String getNameSuffix(TransformType type) {
        String result = "_?";
        switch (type) {
        case DATE_TIME:
            result = "_DateTimeTrans";
            break;
        case OUTLIER:
            result = "_OutlierTrans";
            break;
        case TRIM:
            result = "_TrimTrans";
            break;
        case ZERO_INFLATION:
            result = "_ZeroInflationTrans";
            break;
        case EQUAL_FREQUENCY_BINNING:
            result = "_BinningTrans";
            break;
        case FEATURE_SELECTION:
            // Feature selection adds no suffix, so the field name is kept unchanged. Types not
            // listed here get the suffix "_?".
            result = "";
            break;
        case MISSING_IMPUTING:
            result = "_MissImputeTrans";
            break;
        case SUPERVISED_MERGE:
            result = "_SupMergeTrans";
            break;
        default:
            break;
        }
        return result;
    }

    /* **********************************************************************
     *      Description: Convert double list to array
     *      Input Args : arr The list to be converted
     *      Return     : The converted array
     ** ********************************************************************* */
    public static double[] toDoubleArray(List<Double> arr) {
        double[] result = null;
        if (arr != null) {
            // A null list gives a null array. A null element fails on unboxing.
            result = new double[arr.size()];
            int i = 0;
            for (Double d : arr) {
                result[i] = d;
                i++;
            }
        }
        return result;
    }

    /* **********************************************************************
     *      Description: Convert integer list to array
     *      Input Args : arr The list to be converted
     *      Return     : The converted array
     ** ********************************************************************* */
    public static int[] toIntArray(List<Integer> arr) {
        int[] result = null;
        if (arr != null) {
            result = new int[arr.size()];
            int i = 0;
            for (Integer d : arr) {
                result[i] = d;
                i++;
            }
        }
        return result;
    }

    /* **********************************************************************
     *      Description: Convert long list to array
     *      Input Args : arr The list to be converted
     *      Return     : The converted array
     ** ********************************************************************* */
    public static long[] toLongArray(List<Long> arr) {
        long[] result = null;
        if (arr != null) {
            result = new long[arr.size()];
            int i = 0;
            for (Long d : arr) {
                result[i] = d;
                i++;
            }
        }
        return result;
    }

    /* **********************************************************************
     *      Description: Check if the duplicated list of tuple2 already contains the object.
     *                   Or the object is the antithesis, refer to correlation
     *      Input Args : list The list to be tested
     *                   object The object to be tested
     *      Return     : True if contains, obviously
     ** ********************************************************************* */
    public static boolean contains(List<com.qualara.ac.acbase.Tuple2<String, String>> list,
                                   com.qualara.ac.acbase.Tuple2<String, String> object) {
        boolean result = false;
        for (com.qualara.ac.acbase.Tuple2<String, String> tup2 : list) {
            // The match ignores order, so ("a","b") matches ("b","a"). The first and second
            // members of every tuple, in the list and in object, must not be null.
            if ((tup2.first.equals(object.first) && tup2.second.equals(object.second)) ||
                (tup2.first.equals(object.second) && tup2.second.equals(object.first))) {
                result = true;
                break;
            }
        }
        return result;
    }

    /* ***********************************************************************
     *      Description : Parse field pair list from the parameters
     *      Input Args  : parameters The input parameters
     *                    paramName  The parameter name
     *      Return      : The parsed field pair list
     ** ***********************************************************************/
    public static List<com.qualara.ac.acbase.Tuple2<String, String>> parseFieldPairList(Parameters parameters,
                                                                                      String paramName) {
        // For each field pair
        List<com.qualara.ac.acbase.Tuple2<String, String>> fieldPairList =
            new ArrayList<com.qualara.ac.acbase.Tuple2<String, String>>();
        // The parameter must exist and hold a list of structs of strings; otherwise a cast or a
        // null dereference fails.
        Parameter param = parameters.getParameter(paramName);
        // An optional pair list that was not given has no value: no pairs.
        if (param == null || param.getValue() == null)
            return fieldPairList;
        ListParamValue listValues = (ListParamValue) param.getValue();
        for (ParamValue paramValue : listValues) {
            StructParamValue structValue = ((StructParamValue) paramValue);
            // Each pair is a struct whose members are named "0" and "1", the same layout
            // createFieldPairListParam writes.
            Parameter firstVarParam = structValue.get("0");
            String firstVarName = ((StringParamValue) firstVarParam.getValue()).getValue();
            Parameter secondVarParam = structValue.get("1");
            String secondVarName = ((StringParamValue) secondVarParam.getValue()).getValue();

            // Pairs with an empty or null name, and a field paired with itself, are dropped
            // silently.
            if (firstVarName != null && !firstVarName.isEmpty() &&
                    secondVarName != null && !secondVarName.isEmpty() &&
                    !firstVarName.equals(secondVarName)) {

                com.qualara.ac.acbase.Tuple2<String, String> pair =
                    new com.qualara.ac.acbase.Tuple2<String, String>(firstVarName, secondVarName);
                // Duplicates are detected in either order, so ("a","b") also rejects a later
                // ("b","a"). This check scans the list, so the cost grows with the square of the
                // number of pairs.
                if (!contains(fieldPairList, pair))  {
                    fieldPairList.add(pair);
                } else {
                    if (log.isEnabledFor(Level.DEBUG)) {
                        log.debug("[Replicated]" + pair.first + " : " + pair.second);
                    }
                }
            }
        }
        return fieldPairList;
    }


    /* ***********************************************************************
     *      Description : Create the container channel from readable containers
     *      Input Args  : containerList The container list
     *                    channelName The name of the channel
     *      Return      : The container channel
     ** ***********************************************************************/
    public static ContainerChannel createContainerChannel(final List<ReadableContainer> containerList,
                                                          final String channelName) {
        // The iterator is created once when the channel is built. Every ContainerIterator returned
        // shares it, so the containers can be walked only once across all callers.
        final Iterator<ReadableContainer> itc = containerList.iterator();
        return new ContainerChannel() {

            @Override
            public ContainerIterator getContainerIterator() {
                return new ContainerIterator() {

                    @Override
                    public float getProgress() {
                        // Progress is fixed at 1 because the containers already exist in memory.
                        return 1;
                    }

                    @Override
                    public ReadableContainer next() {
                        return itc.next();
                    }

                    @Override
                    public boolean hasNext() {
                        return itc.hasNext();
                    }
                };
            }

            @Override
            public String getName() {
                return channelName;
            }
        };
    }


    /* ***********************************************************************
     *      Description: Simulate the serialization and deserialization procedure
     *                   for the given ACSerializable object, for variable transfer.
     *                   Note that: the object should be kept the same.
     *      Input Args : ACSerializable obj The object
     *      Return     : The object after serialization and deserialization
     * ********************************************************************** */
    public static Object simulateSerializtion(ACSerializable obj) {
        // A null input gives a null result.
        ACSerializable result = null;

        if (obj != null) {
            Class<? extends ACSerializable> clazz = obj.getClass();

            try {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                DataOutput dataOutput = new DataOutputStream(os);
                obj.writeObject(dataOutput);

                InputStream is = new ByteArrayInputStream(os.toByteArray());
                DataInput dataInput = new DataInputStream(is);
                // A new instance of the object's own runtime class is filled from the bytes just
                // written. The object passed in is not changed, and the copy shows whether
                // writeObject and readObject round-trip.
                result = clazz.newInstance();
                result.readObject(dataInput);
            } catch (IOException e) {
                throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
            } catch (InstantiationException e) {
                throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
            } catch (IllegalAccessException e) {
                throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
            }
        }

        return result;
    }



    /* ***********************************************************************
     *      Description : Gets categorical distribution from crosstabulation
     *      Input Args  : crossTable The crosstabulation between Cat and Cat2
     *                    cat1Dist The buffer for storing distribution of Cat
     *                    cat2Dist The buffer for storing distribution of Cat2
     *      Return      : Nothing
     ** ***********************************************************************/
    public static void getDeriveDistributionsFromCrosstabulation(Crosstabulation crossTable, double[] cat1Dist, double[] cat2Dist) {
        for (int i = 0; i < crossTable.getNumRows(); i++) {
            for (int j = 0; j < crossTable.getNumCols(); j++) {
                double w = crossTable.get(i, j);
                // The totals are added to what the arrays already hold. Callers must pass zeroed
                // arrays of at least the row and column counts. For example, [[1,2],[3,4]] gives
                // cat1Dist [3,7] and cat2Dist [4,6].
                cat1Dist[i] += w;
                cat2Dist[j] += w;
            }
        }
    }


    /* ***********************************************************************
     *      Description : Check if two variables have same categories
     *      Input Args  : categorical variable A and B
     *      Return      : Return true if they have same categories
     ** ***********************************************************************/
    public static boolean haveSameCategories(Variable varA, Variable varB) {

        boolean result = false;
        Encoder varAEncoder = varA.getEncoder();
        Encoder varBEncoder = varB.getEncoder();
        int numOfA = varAEncoder.getNumOfCategories();
        int numOfB = varBEncoder.getNumOfCategories();

        // A different number of categories means false without any lookup.
        if (numOfA == numOfB) {
            result = true;
            for (int i = 0; i < numOfA; i++) {
                // Each category of A is decoded and re-encoded with B's encoder. A missing code
                // means B does not know that category. With equal counts and every category of A
                // found in B, the category sets match, even if the codes are in a different order.
                double encVal = varBEncoder.encodeConst(varAEncoder.decode(i));
                if (MissingValue.isMissing(encVal)) {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }


    // =========================================================
    //   Description: Trim blanks
    //   Input Args : str The input string
    //                trimType Trim type
    //   Return     : The trimmed string
    // ==========================================================
    public static String trimBlanks(String str, TrimType trimType) {
        // Do nothing for no trim case
        if (trimType == TrimType.NONE) {
            // With NONE the input is returned unchanged, including null.
            return str;
        }
        String result = null;
        if (str != null) {
            int len = str.length();
            int start = 0;
            int end = len - 1;

            // Find the leading blanks (if any)
            if (trimType == TrimType.TRIM_LEAD ||
                trimType == TrimType.TRIM_BOTH) {
                while (start <= end && isBlank(str.charAt(start))) {
                    start++;
                }
            }
            // Find the trailing blanks (if any)
            if (trimType == TrimType.TRIM_END ||
                trimType == TrimType.TRIM_BOTH) {
                while (end >= start && isBlank(str.charAt(end))) {
                    end--;
                }
            }

            if (end < start) {
                // --- For str containing only blanks
                // --- set str to an empty string (but not null)
                result = "";  // *** empty string ***
            } else {
                result = str.substring(start, end + 1);
            }
        }
        return result;
    } // <<< EO trimBlanks



    // =======================================================
    //   Description: Check if there are leading or trailing
    //                blanks. A blank is a tab or a space.
    //   Input Args : str The string to be checked
    //                trimType Which end(s) to check
    //   Return     : true if leading/trailing blanks exist
    // =======================================================
    public static boolean hasBlanks(String str, TrimType trimType) {
        boolean result = false;
        // Only the first and last characters are checked. Null, empty strings, and the NONE trim
        // type always give false.
        if (str != null && !str.isEmpty()) {
            int len = str.length();
            switch (trimType) {
            case TRIM_END:
                result = isBlank(str.charAt(len - 1));
                break;
            case TRIM_LEAD:
                result = isBlank(str.charAt(0));
                break;
            case TRIM_BOTH:
                result = (isBlank(str.charAt(0)) || isBlank(str.charAt(len - 1)));
                break;
            default:
                result = false;
                break;
            }
        }
        return result;
    } // <<< EO hasBlanks

    // ===================================================================
    //   Description: Check if a char is a blank (TAB or space)
    //   Input Args : ch The character to be checked
    //   Return     : true if it's a blank, i.e. space or tab; false, other
    // ===================================================================
    private static boolean isBlank(char ch) {
        return (ch == ' ' || ch == '\t');
    }


    /* *********************************************************************
     *      Description: Write statXML out to container
     *      Input Args : settings The DESettings object
     *                   service The ContainerService object
     *                   dataModel
     *                   deResults The DEResults object
     *                   parameters The Paramters object
     *                   outputContainers A list of ReadableContainer for writting
     *      Return     : Nothing
     *  ******************************************************************** */
    public static void writeStatXML2Container(DESettings settings,
                                              ContainerService service,
                                              DataModel dataModel,
                                              DEResults deResults,
                                              MutableParameters parameters,
                                              List<ReadableContainer> outputContainers) {
        MetaData meta = new MetaData(new Tuple2("mime-type", MimeType.APPLICATION_VND_SPSS_STAT_XML.getMimeType()));
        WritableContainer writableContainer = service.buildContainer("StatXML", meta);
        writableContainer.open();
        OutputStream os = writableContainer.createEntry(new ContainerEntry("StatXML.xml", meta));
        XMLStreamWriter xmlWriter = null;
        try {
            xmlWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(os);

            // Export statxml now
            DEStatXMLWriter statXMLWriter = new DEStatXMLWriter(xmlWriter, dataModel, deResults.getVarList(), parameters, settings.getFieldSettings());
            statXMLWriter.setDEResults(deResults);
            statXMLWriter.buildStatXML();
            xmlWriter.flush();

            // The writer is flushed and closed before the entry stream, and the entry stream
            // before the container. The container is only turned into a readable one after it is
            // closed.
            xmlWriter.close();
            os.close();
            writableContainer.close();
        } catch (Exception e) {
            // Every failure, including an ACException, is reported as a StatXML export error. The
            // container is then not added to the output list.
            IOUtils.close(os, writableContainer);
            throw new ACException(e, ACMessages.STATXML_EXPORT_ERROR);
        }
        outputContainers.add(writableContainer.asReadableContainer());
    }


    /* *********************************************************************
     *      Description: Write PMML out to container
     *      Input Args : settings The DESettings object
     *                   service The ContainerService object
     *                   appInfo The ApplicationInfo object
     *                   deResults The DEResults object
     *                   outputContainers A list of ReadableContainer for writting
     *      Return     : Nothing
     *  ******************************************************************** */
    public static void writePMML2Container(DESettings settings,
                                           ContainerService service,
                                           ApplicationInfo appInfo,
                                           DEResults deResults,
                                           List<ReadableContainer> outputContainers) {
        MetaData meta = new MetaData(new Tuple2("mime-type", MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType()));
        WritableContainer writableContainer = service.buildContainer("PMML", meta);
        writableContainer.open();

        try {
            OutputStream os = writableContainer.createEntry(new ContainerEntry("PMML.xml", meta));
            XMLStreamWriter xmlWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(os);

            DEPMMLWriter pmmlWriter = new DEPMMLWriter(xmlWriter, settings.getFieldSettings(), deResults.getVarList());
            pmmlWriter.setAppInfo(appInfo);
            pmmlWriter.build();

            xmlWriter.flush();
            xmlWriter.close();

            os.close();

            writableContainer.close();
        } catch (ACException e) {
            throw e;
        } catch (Exception e) {
            throw new ACException(e, ACMessages.PMML_EXPORT_ERROR);
        }
        outputContainers.add(writableContainer.asReadableContainer());
    }


    /* *********************************************************************
     *      Description: Generic method to write containers
     *      Input Args : outputContainers The list of output ready containers
     *                   service The ContainerService object
     *                   mimeType The mime type
     *                   cotainerName The container name
     *                   entryName The entry name
     *                   exportor The ready to go exportor
     *      Return     : Nothing
     *  ******************************************************************** */
    public static void writeStreamContainer(List<ReadableContainer> outputContainers,
                                            ContainerService service,
                                            String mimeType,
                                            String cotainerName,
                                            String entryName,
                                            StreamExportor exportor) {
        MetaData meta = new MetaData(new Tuple2("mime-type", mimeType));
        WritableContainer writableContainer = service.buildContainer(cotainerName, meta);
        writableContainer.open();
        OutputStream os = null;
        try {
            os = writableContainer.createEntry(new ContainerEntry(entryName, meta));
            exportor.export(os);

            os.flush();
            os.close();

            writableContainer.close();
            // The container is added to the output list only after the entry and the container
            // have both closed without error.
            outputContainers.add(writableContainer.asReadableContainer());
        } catch (ACException e) {
            throw e;
        } catch (Exception e) {
            throw new ACException(e, ACMessages.INTERNAL_ERROR);
        }
    }

    /* *********************************************************************
     *      Description: Write JSON out to container
     *      Input Args : settings The DESettings object
     *                   service The ContainerService object
     *                   params The Parameters object
     *                   deResults The DEResults object
     *                   outputContainers A list of ReadableContainer for writting
     *      Return     : Nothing
     *  ******************************************************************** */
    public static void writeJson2Container(DESettings settings,
                                           ContainerService service,
                                           Parameters params,
                                           DEResults deResults,
                                           List<ReadableContainer> outputContainers) {
        // JSON output is written only when time interval detection has produced a result list, so
        // no JSON container exists otherwise.
        if (deResults.getTiDetectedResultList() != null) {
            // The data summary does not track the order of the time values, so each time field
            // is reported as unordered.
            List<SortType> sortTypes = new ArrayList<SortType>();
            for (int i = 0; i < deResults.getTiDetectedResultList().size(); i++) {
                sortTypes.add(SortType.UNORDERED);
            }
            final TIDJsonWriter tidWriter = new TIDJsonWriter(sortTypes, deResults.getTiDetectedResultList(),
                                                        deResults.getTiDataQualityInfo(),
                                                        settings.getTidSettings(), params, deResults.getVarList());
            writeStreamContainer(outputContainers,
                                 service,
                                 MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType(),
                                 "JSON",
                                 "TIME_INTERVAL.json",
                                 new StreamExportor() {
                                     @Override
                                     public void export(OutputStream os) throws IOException {
                                         tidWriter.export(os);
                                     }
                                 });
        }
    }

    /* *********************************************************************
     *      Description: Write output containers after model building
     *      Input Args : settings The DESettings object
     *                   service The ContainerService object
     *                   appInfo The ApplicationInfo object
     *                   dataModel
     *                   deResults The DEResults object
     *                   parameters The Parameters object
     *                   outputContainers A list of ReadableContainer for writting
     *      Return     : Nothing
     *  ******************************************************************** */
    public static void WriteContainers(DESettings settings,
                                       ContainerService service,
                                       ApplicationInfo appInfo,
                                       DataModel dataModel,
                                       DEResults deResults,
                                       MutableParameters parameters,
                                       List<ReadableContainer> outputContainers) {
        // Containers are appended in the order PMML, StatXML, JSON. An exception in any writer
        // stops the ones after it.
        writePMML2Container(settings, service, appInfo, deResults, outputContainers);
        writeStatXML2Container(settings, service, dataModel, deResults, parameters, outputContainers);
        writeJson2Container(settings, service, parameters, deResults, outputContainers);
    }


    /* ***********************************************************************
     *      Description : Read the given object from the dataInput
     *      Input Args  : clazz The class of the object
     *                    dataInput The source stream
     *      Return      : The object
     ** ***********************************************************************/
    public static ACSerializable readObject(Class<? extends ACSerializable> clazz, DataInput dataInput) {
        ACSerializable result = null;
        try {

            // The class must be public and have an accessible no-argument constructor. readObject
            // then fills the new instance from the stream.
            result = clazz.newInstance();
            result.readObject(dataInput);
        } catch (IOException e) {
            throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
        } catch (InstantiationException e) {
            throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
        } catch (IllegalAccessException e) {
            throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
        }
        return result;
    }


    /* ***********************************************************************
     *      Description : Read the object from the input record which is
     *                    a opaque value zipped.
     *      Input Args  : clazz The class to be read
     *                    record The input record
     *      Return      : The object in the record
     ** ***********************************************************************/
    @SuppressWarnings("unchecked")
    public static <T extends ACSerializable> T readZipObject(Class<T> clazz, Record record) {
        T result = null;
        DataVal val = record.getField(0);
        // Field 0 must hold an opaque value produced by generateZipCustomRecordChannel. Any other
        // type is treated as a serialization error.
        if (DataVal.DataType.OPAQUE == val.getDataType()) {
            ByteBuffer byteBuff = ((OpaqueVal) val).getVal();
            ByteArrayInputStream inStream = new ByteArrayInputStream(byteBuff.array());
            ZipInputStream zis = new ZipInputStream(inStream);
            try {
                // This positions the stream at the first zip entry. The DataInputStream below then
                // reads only that entry's bytes.
                zis.getNextEntry();
            } catch (IOException e) {
                throw new ACException(ACMessages.SERIALIZATION_ERROR);
            }
            DataInput dataInput = new DataInputStream(zis);
            result = (T) DEUtility.readObject(clazz, dataInput);
        } else {
            throw new ACException(ACMessages.SERIALIZATION_ERROR);
        }
        return result;
    }

    /* ***********************************************************************
     *      Description : Create a list of string parameter
     *      Input Args  : paramName   The parameter name
     *                    paramValues The string values
     *      Return      : The constructed string list parameter
     ** ***********************************************************************/
    public static Parameter createStringListParam(String paramName, List<String> paramValues) {
        List<ParamValue> strValues = new ArrayList<ParamValue>();
        // A null value list gives a parameter holding an empty list.
        if (paramValues != null) {
            for (String value : paramValues) {
                strValues.add(new StringParamValue(value));
            }
        }
        ListParamValue value = new ListParamValue(strValues);
        return new Parameter(paramName, value);
    }


    /* ***********************************************************************
     *      Description : Create a list of field pair parameter
     *      Input Args  : paramName The parameter name
     *                    pairs The field pairs
     *      Return      : The constructed field pair list parameter
     ** ***********************************************************************/
    public static Parameter createFieldPairListParam(String paramName, List<Tuple2<String, String>> pairs) {
        List<ParamValue> listValues = new ArrayList<ParamValue>();
        if (pairs != null) {
            for (Tuple2<String, String> pair : pairs) {
                // Each pair is stored as struct members "0" and "1", which parseFieldPairList
                // reads back.
                listValues.add(new StructParamValue(Parameter.makeStringParam("0", pair._1()),
                                                    Parameter.makeStringParam("1", pair._2())));
            }
        }
        return new Parameter(paramName, new ListParamValue(listValues));
    }


    /* ***********************************************************************
     *      Description : Get keyed result, should have only one element in the map
     *      Input Args  : The map to be retrieved
     *      Return      : The keyed result
     ** ***********************************************************************/
    public static ACSerializable getKeyedResult(Map<String, ACSerializable> map) {
        ACSerializable result = null;
        // A result is returned only when the map holds exactly one entry. An empty map or a map
        // with several entries gives null.
        if (map.size() == 1) {
            for (Map.Entry<String, ACSerializable> entry : map.entrySet()) {
                result = entry.getValue();
            }
        }
        return result;
    }


    /* *********************************************************************
     *      Description : Create CustomRecordChannel which output a
     *                    zipped ACSerializable with key in one record.
     *      Input Args  : channelName The cannel name
     *                    vals The to be put into the channel
     *      Return      : The channel
     * ******************************************************************* */
    public static CustomRecordChannel generateZipCustomRecordChannel(final String channelName,
                                                                     final Map<String, ACSerializable> vals) {
        CustomRecordChannel customChannel = new CustomRecordChannel() {

            @Override
            public DataModel getDataModel() {
                // One opaque field holding the zipped object.
                return new DataModel.Builder().setFields(new com.qualara.datamodel.Fields.Builder()
                        .addField(new com.qualara.datamodel.Field("BinaryBlock", com.qualara.datamodel.Measure.TYPELESS,
                                com.qualara.datamodel.Storage.UNKNOWN, com.qualara.datamodel.Role.INPUT)).build()).build();
            }

            @Override
            public KeyedRecordIterator getRecordIterator() {
                KeyedRecordIterator it = new KeyedRecordIterator() {

                    // This iterator is created once per call to getIterator, so each record
                    // iterator walks the map from the start.
                    private Iterator<Map.Entry<String, ACSerializable>> it = vals.entrySet().iterator();
                    private String key = null;
                    private ByteArrayOutputStream outStream = new ByteArrayOutputStream(10240);

                    @Override
                    public float getProgress() {
                        // Progress is not tracked; this always reports 0.
                        return 0;
                    }


                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }


                    // This must only be called while hasNext is true. It takes the next map entry
                    // and records its key as a side effect, which next relies on.
                    final OpaqueVal buildValue() {
                        Map.Entry<String, ACSerializable> entry = it.next();
                        key = entry.getKey();
                        ACSerializable val = entry.getValue();
                        // The same buffer is reused for every record. toByteArray below returns a
                        // copy, so resetting the buffer here does not change records that were
                        // already returned.
                        outStream.reset();
                        try {
                            // Each value is written as a zip holding a single entry. readZipObject
                            // reads only the first entry of the archive, so the two sides must
                            // keep this one-entry layout.
                            ZipOutputStream zos = new ZipOutputStream(outStream);
                            zos.putNextEntry(new ZipEntry("a"));
                            DataOutput dataOutput = new DataOutputStream(zos);
                            val.writeObject(dataOutput);
                            zos.close();
                        } catch (IOException e) {
                            throw new ACException(ACMessages.SERIALIZATION_ERROR);
                        }
                        ByteBuffer buffer = ByteBuffer.wrap(outStream.toByteArray());
                        return new OpaqueVal(buffer);
                    }

                    @Override
                    public KeyedRecord next() {
                        // The anonymous Record's field initializer calls buildValue, which
                        // advances the entry iterator and sets key. So key is only current once
                        // inRec has been constructed, and the KeyedRecord below must be created
                        // after it. Each call to next consumes exactly one map entry.
                        Record inRec = new Record() {

                            OpaqueVal opaqueVal = buildValue();

                            @Override
                            public DataVal getField(int pos) {
                                return opaqueVal;
                            }


                            @Override
                            public int getNumFields() {
                                return 1;
                            }

                        };
                        return new KeyedRecord(key, inRec) {
                            // do nothing
                        };
                    }
                };
                return it;
            }


            @Override
            public String getName() {
                return channelName;
            }
        };
        return customChannel;
    }

    /* *********************************************************************
     *      Description : Create a temp keyed result map with one element
     *      Input Args  : key The key
     *                    object The object
     *      Return      : The map with one element
     * ******************************************************************* */
    public static Map<String, ACSerializable> createKeyedResult(String key, ACSerializable object) {
        // This is a mutable HashMap, so callers may add more entries with addToMap.
        Map<String, ACSerializable> results = new HashMap<String, ACSerializable>();
        results.put(key, object);
        return results;
    }


    /* *********************************************************************
     *      Description : Prepare the shared data from the given object
     *      Input Args  : object The source object to be converted
     *      Return      : The converted data stream
     ** ******************************************************************* */
    public static DataInput prepareSharedData(ACSerializable object) {
        DataInput result = null;
        // A null object gives a null stream rather than an empty one.
        if (object != null) {
            // ------------ Write the object to the stream
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutput dataOutput = new DataOutputStream(os);
            try {
                object.writeObject(dataOutput);
            } catch (IOException e) {
                throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
            }
            // ---------- Build the input stream from the written bytes
            InputStream is = new ByteArrayInputStream(os.toByteArray());
            // The returned stream reads the bytes just written from the start.
            result = new DataInputStream(is);
        }
        return result;
    }

    /* ***********************************************************************
     *      Description : Verify if two field index lists are identical
     *      Input Args  : list1 The first to be verified list
     *                    list2 The second to be verified list
     *      Return      : Return true if they are identical or both are null
     ** ***********************************************************************/
    public static boolean verfifyFieldIndexList(List<Integer> list1, List<Integer> list2) {
        boolean result = false;
        // A null list counts as equal to an empty list. Otherwise the lists must match element by
        // element in order, so [1,2] and [2,1] are not identical.
        if (list1 == null && list2 == null) {
            result = true;
        } else if (list1 == null && list2 != null) {
            result = list2.isEmpty();
        } else if (list1 != null && list2 == null) {
            result = list1.isEmpty();
        } else {
            result = list1.equals(list2);
        }
        return result;
    }


    /* *********************************************************************
     *      Description: Run BDP
     *      Input Args : settings
     *      Return     : None
     *  ******************************************************************** */
    public static void runBDP(DESettings settings, DEResults deResults) {
        BDPSettings bdpSettings = settings.getBdpSettings();
        // BDP runs only when its settings ask for it. Otherwise deResults is left unchanged.
        if (bdpSettings.isNeedBDP()) {
            BDPBuilder bdpBuilder = new BDPBuilder(bdpSettings, settings.getFieldSettings(), deResults.getVarList());
            bdpBuilder.executeBDPAlgorithms(deResults);
        }
    }


    /* *********************************************************************
     *      Description: Run DataInterest
     *      Input Args : settings
     *      Return     : None
     *  ******************************************************************** */
    public static void runDataInterestingness(DESettings settings, DEResults deResults) {
        DataInterestingnessSettings diSettings = settings.getDISettings();
        // The data interestingness result is set only when the settings ask for it, so it may stay
        // unset.
        if (diSettings.isNeedDI()) {
            DataInterestBuilder diBuilder = new DataInterestBuilder(diSettings, settings.getFieldSettings(), deResults.getVarList());
            DataInterestResult result = diBuilder.executeDIAlgorithms(deResults);
            deResults.setDataInterestingnessResult(result);
        }
    }

    /* *********************************************************************
     *      Description: Run the time interval detection
     *      Input Args : settings The DESettings object
     *                   deResults The DEResults object
     *      Return     : Nothing
     *  ******************************************************************** */
    public static void runTimeIntervalDetection(final DESettings settings, final DEResults deResults) {
        List<MinNSamples> sampleList = deResults.getTimeMinNSamplesList();
        if (sampleList != null) {
            DEVarList varList = deResults.getVarList();
            TIDetectorSettings tidSettings = settings.getTidSettings();

            // Identify the derived time fields
            for (int i = varList.size() - 1; i >= 0; i--) {
                DEVariable var = varList.getVar(i);
                if (var.isDerivedField()) {
                    DEVariable orgVar = var;
                    // Find the orginal variable
                    while (orgVar.isDerivedField()) {
                        orgVar = varList.getVar(orgVar.getReferVarIndex());
                    }
                    // If the original variable is a valid time field
                    if (tidSettings.isTimeField(varList.indexOf(orgVar.getName()))) {
                        tidSettings.addDerivedTimeField(i);
                    }
                }
            }

            List<TIDetectorResult> tiDetectedResultList = new ArrayList<TIDetectorResult>(sampleList.size());
            // Sample lists are indexed by time-field position. Positions below
            // getNumOfStdTimeFields are standard date, time or timestamp fields, and the rest are
            // cyclic fields.
            for (int i = 0; i < tidSettings.getNumOfTimeFields(); i++) {
                final MinNSamples samples = sampleList.get(i);

                // Construct DateTimeType first
                TIDType dtType = null;
                if (i >= tidSettings.getNumOfStdTimeFields()) {
                    // Cyclics
                    dtType = TIDType.CYCLICS;
                } else {
                    // Standard time fields
                    VariableStorage storage = varList.getVar(tidSettings.getStdTimeIndexList().get(i)).getStorage();
                    // Only Date, Time and Timestamp storages can be standard time fields. Any
                    // other storage is an internal error.
                    switch (storage) {
                    case Date:
                        dtType = TIDType.DATE;
                        break;
                    case Time:
                        dtType = TIDType.TIME;
                        break;
                    case Timestamp:
                        dtType = TIDType.TIMESTAMP;
                        break;
                    default:
                        throw new ACException(ACMessages.INTERNAL_ERROR);
                    }
                }

                // Final copies are needed so the anonymous SamplesProvider below can capture the
                // type and the sample list.
                final TIDType finalType = dtType;
                final List<TimeSample> finalSampleList = samples.getSamples();
                // An empty sample list means the field had no valid values. A non-empty list with
                // fewer than 3 samples is rejected as too few time points for detection.
                if (finalSampleList.size() > 0) {
                    if (finalSampleList.size() < 3) {
                        throw new ACException(ACMessages.INVALID_TIME_POINTS_NUM);
                    }
                    TimeIntervalDetector tiDetector = TIDetectorFactory.createTIDetector(dtType, tidSettings, DEMessageService.getIntance());
                    TIDetectorResult detectedResult = tiDetector.detect(new SamplesProvider() {
                        @Override
                        public List<TimeSample> getTimeSamples() {
                            return finalSampleList;
                        }

                        @Override
                        public TIDType getDateTimeType() {
                            return finalType;
                        }

                        @Override
                        public SampleValueRange getSampleValueRange() {
                            return samples.getSampleValueRange();
                        }
                    }, varList);
                    tiDetectedResultList.add(detectedResult);
                } else {
                    // For no valid value field
                    String name = "";
                    if (dtType == TIDType.CYCLICS) {
                        // For a cyclic field the name shown in the warning is made from its
                        // component field names, each followed by a space, for example "Year Month
                        // ".
                        StringBuilder strBuilder = new StringBuilder();
                        for (Integer index : tidSettings.getNonStdTimeIndexList().get(i)) {
                            strBuilder.append(varList.getVar(index).getName() + " ");
                        }
                        name = strBuilder.toString();
                    } else {
                        name = varList.getVar(tidSettings.getStdTimeIndexList().get(i)).getName();
                    }
                    DEMessageService.getIntance().sendWarningMessage(Messages.NO_VALID_VALUE_FIELD, new Object[]{name});
                    // A null placeholder is added so that the result list stays aligned with
                    // time-field positions. Readers of the list must handle null entries.
                    tiDetectedResultList.add(null);
                }
            }
            deResults.setTiDetectedResultList(tiDetectedResultList);
        }
    }



    /* *********************************************************************
     *      Description: Run the DQ checking
     *      Input Args : settings The DESettings object
     *                   deResults The DEResults object
     *      Return     : Nothing
     *  ******************************************************************** */
    public static void runTIDDataQualityChecking(DESettings settings, DEResults deResults) {
        List<String> unusedTimeVariables = new ArrayList<String>();
        List<String> unusedStringFields = new ArrayList<String>();
        List<String> recordIDFields = new ArrayList<String>();
        List<String> fieldsWithTooFewDiffValues = new ArrayList<String>();
        List<String> fieldsWithTooManyMissValues = new ArrayList<String>();
        List<String> excludedFields = new ArrayList<String>();

        // Checking field categories
        DEVarList varList = deResults.getVarList();
        TIDetectorSettings tidSettings = settings.getTidSettings();
        for (int i = 0; i < varList.size(); i++) {
            DEVariable var = varList.getVar(i);

            String fieldName = var.getName();
            VariableStorage storage = var.getStorage();
            VariableRole role = var.getRole();

            // Date, time and timestamp fields that are not standard time fields are reported as
            // unused. If the standard time list is null, none of them are reported.
            if (storage == VariableStorage.Date ||
                storage == VariableStorage.Time ||
                storage == VariableStorage.Timestamp) {
                // Unused Time category
                if (tidSettings.getStdTimeIndexList() != null &&
                    !tidSettings.getStdTimeIndexList().contains(i)) {
                    unusedTimeVariables.add(fieldName);
                }
            } else if (storage == VariableStorage.String) {
                // Unused String category, string field can be inputs
                // or targets
                boolean isContain = false;
                // A string field counts as used if it is either a used field or a target, and is
                // reported as unused only when it is neither.
                if (settings.getFieldSettings().getUsedFieldIndexList() != null &&
                    settings.getFieldSettings().getUsedFieldIndexList().contains(i)) {
                    isContain = true;
                }
                if (!isContain && settings.getFieldSettings().getTargetIndexList() != null &&
                    settings.getFieldSettings().getTargetIndexList().contains(i)) {
                    isContain = true;
                }
                if (!isContain) {
                    unusedStringFields.add(fieldName);
                }
            }

            // Record ID category
            if (role == VariableRole.RecordId) {
                recordIDFields.add(fieldName);
            } else if (role == VariableRole.None) {
                // Exluded fields
                excludedFields.add(fieldName);
            }
        }

        List<Integer> scaIndexList = settings.getFieldSettings().getScaIndexList();
        List<Integer> catIndexList = settings.getFieldSettings().getCatIndexList();

        // Fields with too few different values
        List<ScaOrdStat> scaOrdStatList = deResults.getScaOrdStatList();
        List<CatUniStat> catUniStatList = deResults.getCatUniStatList();

        if (scaOrdStatList != null) {
            // Position i in scaOrdStatList matches position i in scaIndexList. Only discrete bin
            // lists are counted, and their size is the number of distinct values.
            for (int i = 0; i < scaOrdStatList.size(); i++) {
                ScaBinList binList = scaOrdStatList.get(i).getBinList();
                if (binList != null && binList.isDiscrete()) {
                    if (binList.size() < tidSettings.getDiffNumValueThreshold()) {
                        int scaIndex = scaIndexList.get(i);
                        DEVariable var = varList.getVar(scaIndex);
                        fieldsWithTooFewDiffValues.add(var.getName());
                    }
                }
            }
        }

        if (catUniStatList != null) {
            for (int i = 0; i < catIndexList.size(); i++) {
                int catIndex = catIndexList.get(i);
                DEVariable var = varList.getVar(catIndex);
                // String categorical fields are already covered by the storage check above, so
                // only numeric categorical fields are tested here. The number of distributions is
                // their count of distinct values.
                if (var.isNumeric()) {
                    // Test for string categories has been done by checking StringStorage,
                    //   so only for numerical category is needed.
                    List<Double> distributions = catUniStatList.get(i).getDistributions();
                    if (distributions != null && distributions.size() < tidSettings.getDiffNumValueThreshold()) {
                        fieldsWithTooFewDiffValues.add(var.getName());
                    }
                }
            }
        }

        // Fields with too many missing values
        List<CountStat> catCountStatList = deResults.getCatCountStatList();
        List<CountStat> scaCountStatList = deResults.getScaCountStatList();

        if (catCountStatList != null) {
            for (int i = 0; i < catCountStatList.size(); i++) {
                CountStat countStat = catCountStatList.get(i);
                if (countStat != null) {
                    double missingPercentage = countStat.getWeightedMissingPercentage();
                    // The missing share must be strictly greater than the threshold for a field to
                    // be reported.
                    if (missingPercentage > tidSettings.getMissingValueThreshold()) {
                        // Position i in the count statistics list matches position i in the
                        // categorical index list, as the scale list below does for scale fields.
                        int catIndex = catIndexList.get(i);
                        DEVariable var = varList.getVar(catIndex);
                        fieldsWithTooManyMissValues.add(var.getName());
                    }
                }
            }
        }

        if (scaCountStatList != null) {
            for (int i = 0; i < scaCountStatList.size(); i++) {
                CountStat countStat = scaCountStatList.get(i);
                if (countStat != null) {
                    double missingPercentage = countStat.getWeightedMissingPercentage();
                    if (missingPercentage > tidSettings.getMissingValueThreshold()) {
                        int scaIndex = scaIndexList.get(i);
                        DEVariable var = varList.getVar(scaIndex);
                        fieldsWithTooManyMissValues.add(var.getName());
                    }
                }
            }
        }

        TIDDataQualityInfo dataQualityInfo = new TIDDataQualityInfo();
        dataQualityInfo.setUnusedTimeVariables(unusedTimeVariables);
        dataQualityInfo.setUnusedStringFields(unusedStringFields);
        dataQualityInfo.setRecordIDFields(recordIDFields);
        dataQualityInfo.setFieldsWithTooFewDiffValues(fieldsWithTooFewDiffValues);
        dataQualityInfo.setFieldsWithTooManyMissValues(fieldsWithTooManyMissValues);
        dataQualityInfo.setExcludedFields(excludedFields);
        deResults.setTiDataQualityInfo(dataQualityInfo);
    }


    /* *********************************************************************
     *      Description: Create a statistics list of certain type
     *      Input Args : clazz The class of the statistic object
     *                   size This size
     *      Return     : The list of newly created statistic objects
     *  ******************************************************************** */
    public static <T> List<T> createStatisticsList(Class<T> clazz, int size) {
        // The list gets size new instances, so it has no null entries. clazz needs an accessible
        // no-argument constructor, and a size of 0 gives an empty list.
        List<T> result = new ArrayList<T>(size);
        for (int i = 0; i < size; i++) {
            T t = null;
            try {
                t = clazz.newInstance();
            } catch (IllegalAccessException e) {
                throw new ACException(e, ACMessages.INTERNAL_ERROR);
            } catch (InstantiationException e) {
                throw new ACException(e, ACMessages.INTERNAL_ERROR);
            }
            result.add(t);
        }
        return result;
    }


    /* *********************************************************************
     *      Description: Merge statistics in two matrices
     *      Input Args : desMatrix The destination matrix
     *                   srcMatrix The source matrix
     *      Return     :
     *  ******************************************************************** */
    public static <T extends MRBivariateStatistics> void mergeSymMatrix(DESymMatrix<T> desMatrix, DESymMatrix<T> srcMatrix) {
        if (desMatrix != null) {
            MatrixType matrixType = desMatrix.getMatrixType();
            // In the dense case only the strict lower triangle (j < i) is merged. The diagonal and
            // the upper half are not visited. srcMatrix must have at least the same dimension, and
            // merge may receive a null source cell.
            if (matrixType == MatrixType.DENSE) {
                int dim = desMatrix.getDim();
                for (int i = 0; i < dim; i++) {
                    // This pairs with the dense traversal above and never reads row i, column i.
                    for (int j = 0; j < i; j++) {
                        MRBivariateStatistics bivStat = desMatrix.get(i, j);
                        if (bivStat != null) {
                            bivStat.merge(srcMatrix.get(i, j));
                        }
                    }
                }
            } else if (matrixType == MatrixType.SPARSE) {
                // In the sparse case only the cells stored in the destination are merged. Source
                // cells with no matching destination entry are ignored.
                DESparseSymMatrix<T> sparseMatrix = (DESparseSymMatrix<T>)desMatrix;
                for (Map.Entry<IndexPair, T> entry : sparseMatrix.getContainer().entrySet()) {
                    entry.getValue().merge(srcMatrix.get(entry.getKey().getRowIdx(), entry.getKey().getColIdx()));
                }
            }
        }
    }


    /* *********************************************************************
     *      Description: Merge statistics in two matrices
     *      Input Args : desMatrix The destination matrix
     *                   srcMatrix The source matrix
     *      Return     :
     *  ******************************************************************** */
    public static <T extends MRBivariateStatistics> void mergeRectMatrix(DERectMatrix<T> desMatrix, DERectMatrix<T> srcMatrix) {
        if (desMatrix != null) {
            MatrixType matrixType = desMatrix.getMatrixType();
            // Every cell of a dense destination is merged with the cell at the same row and column
            // in the source. Null destination cells are skipped.
            if (matrixType == MatrixType.DENSE) {
                int numRows = desMatrix.getNumRows();
                int numCols = desMatrix.getNumCols();
                for (int i = 0; i < numRows; i++) {
                    for (int j = 0; j < numCols; j++) {
                        MRBivariateStatistics bivStat = desMatrix.get(i, j);
                        if (bivStat != null) {
                            bivStat.merge(srcMatrix.get(i, j));
                        }
                    }
                }
            } else if (matrixType == MatrixType.SPARSE) {
                DESparseRectMatrix<T> sparseMatrix = (DESparseRectMatrix<T>)desMatrix;
                for (Map.Entry<IndexPair, T> entry : sparseMatrix.getContainer().entrySet()) {
                    entry.getValue().merge(srcMatrix.get(entry.getKey().getRowIdx(), entry.getKey().getColIdx()));
                }
            }
        }
    }


    /* *********************************************************************
     *      Description: Create a TopNKeeper
     *      Input Args : size The required Top N
     *      Return     : The created TopNKeeper
     *  ******************************************************************** */
    public static TopNKeeper<com.qualara.ac.acbase.Tuple2<Double, com.qualara.ac.acbase.Tuple2<String, String>>> createTopNKeeper(int size) {
        // The keeper holds at most size entries of (score, field pair), ranked by score from
        // highest to lowest.
        TopNKeeper<com.qualara.ac.acbase.Tuple2<Double, com.qualara.ac.acbase.Tuple2<String, String>>> topNKeeper =
            new TopNKeeper<com.qualara.ac.acbase.Tuple2<Double, com.qualara.ac.acbase.Tuple2<String, String>>>(size,
            new Comparator<com.qualara.ac.acbase.Tuple2<Double, com.qualara.ac.acbase.Tuple2<String, String>>>() {

                @Override
                public int compare(com.qualara.ac.acbase.Tuple2<Double, com.qualara.ac.acbase.Tuple2<String, String>> o1,
                                   com.qualara.ac.acbase.Tuple2<Double, com.qualara.ac.acbase.Tuple2<String, String>> o2) {
                    int result = 0;
                    // A missing score is replaced in place by negative infinity. The tuple passed
                    // in is changed and keeps that value afterwards, and a missing score ranks
                    // below every real score.
                    if (MissingValue.isMissing(o1.first)) {
                        o1.first = Double.NEGATIVE_INFINITY;
                    }
                    if (MissingValue.isMissing(o2.first)) {
                        o2.first = Double.NEGATIVE_INFINITY;
                    }
                    result = Double.compare(o1.first, o2.first);
                    // The comparison is negated, so larger scores sort first. For example, scores
                    // 0.8, missing and 0.3 order as 0.8, 0.3, then negative infinity.
                    return -result;
                }
            });
        return topNKeeper;
    }


    /* *********************************************************************
     *      Description: Update TopNKeeper
     *      Input Args : topNKeeper The TopNKeeper object
     *                   redResult The SelectionStrategyRedResult object
     *      Return     :
     *  ******************************************************************** */
    public static void updateTopNKeeper(TopNKeeper<com.qualara.ac.acbase.Tuple2<Double, com.qualara.ac.acbase.Tuple2<String, String>>> topNKeeper,
                                        SelectionStrategyRedResult redResult) {
        // Every pair kept by the given result is offered to topNKeeper. Pairs outside the top N
        // are ranked out by the keeper.
        if (redResult.getTopNPairKeeper() != null) {
            for (com.qualara.ac.acbase.Tuple2<Double, com.qualara.ac.acbase.Tuple2<String, String>> tup2 : redResult.getTopNPairKeeper().getAll()) {
                topNKeeper.update(tup2);
            }
        }
    }


    /* *********************************************************************
     *      Description: Add element to map
     *      Input Args : map The destination map
     *                   key The key to be checked
     *                   value The value to be put into the map
     *      Return     :
     *  ******************************************************************** */
    public static void addToMap(Map<String, ACSerializable> map, String key, ACSerializable value) {
        // The new value is put into the map before the check runs. When a duplicate is reported,
        // the map already holds the new value in place of the old one. A key previously mapped to
        // null is not treated as a duplicate.
        ACSerializable prevValue = map.put(key, value);
        // Duplicated key is found
        if (prevValue != null) {
            throw new ACException(ACMessages.INTERNAL_ERROR,
                                        new Object[] {"Duplicated key is found"});
        }
    }

    // Converts the two-character sequences backslash-n and backslash-r
    // into the corresponding newline and carriage return characters
    public static String encodeControlChar(String value) {
        if (value == null) {
            return null;
        }
        String newValue = "";
        if (value.contains("\\")) {
            // The string contains back slash
            for (int i = 0; i < value.length(); i++) {
                // Only a backslash followed by 'n' or 'r' is converted. Any other backslash,
                // including a final one, is kept as it is. For example, the characters a, \, n, b
                // become a, newline, b, while \, t stays as two characters.
                if (value.charAt(i) == '\\' && i < value.length() -1) {
                    if (value.charAt(i+1) == 'n') {
                        newValue += "\n";
                        i++;
                    } else if (value.charAt(i+1) == 'r') {
                        newValue += "\r";
                        i++;
                    } else {
                        // A backslash cannot escape another backslash. The characters \, \, n
                        // therefore become a backslash followed by a newline.
                        newValue += String.valueOf(value.charAt(i));
                    }
                } else {
                    newValue += String.valueOf(value.charAt(i));
                }
            }
        } else {
            // Strings without a backslash are returned unchanged.
            newValue = value;
        }
        return newValue;
    }

    /**
     * The parameters with the names in "inputFieldList" that the data model does not hold left
     * out. The exact order statistics pass lists every scale field of the first pass, derived
     * fields (such as the date-time transforms) included; the map component reads the raw input,
     * which does not hold them (the mapper computes them from the shared variable list).
     * Unknown names in the user's parameters are refused earlier, by the director.
     */
    public static Parameters withoutFieldsMissingIn(DataModel dataModel, Parameters parameters) {
        Parameter inputs = parameters.getParameter("inputFieldList");
        if (inputs == null || !(inputs.getValue() instanceof ListParamValue))
            return parameters;
        List<String> kept = new ArrayList<String>();
        boolean dropped = false;
        for (ParamValue value : (ListParamValue) inputs.getValue()) {
            Object name = value == null ? null : value.getRawValue();
            if (name != null && dataModel.getFields().getField(name.toString()) == null)
                dropped = true;
            else if (name != null)
                kept.add(name.toString());
        }
        if (!dropped)
            return parameters;
        MutableParameters result = new MutableParameters(parameters);
        result.setParameter(createStringListParam("inputFieldList", kept));
        return result;
    }

} // <<< EO DEUtility
