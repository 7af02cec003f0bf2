package com.qualara.ac.actimeseries.meta;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.acbase.ACUtils;
import com.qualara.ac.acbase.JsonParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.actimeseries.datetime.ConvertorHelper;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the output object from a TS data preparation transform job.
 * <P>
 * The information in it is provided to
 * <UL>
 * <LI>the OUTPUT METADATA writer</LI>
 * <LI>the OUTPUT DATA writer, which needs the conversion information</LI>
 * </UL>
 *
 *
 */
public class TSDPOutput
{
    /** The list of dimension fields */
    private List<String> dimFieldList;

    /** The metric field */
    private String       metricField;

    /** The values field */
    private String       valueField;

    /** Convertor for date/time */
    private DateTimeConvertor dateTimeConvertor;

    /** The list of split fields (empty when the series are not split) */
    private List<String> splitFieldList = new ArrayList<String>(0);

    /** The time of each output time point */
    private double[] timeVariable;

    /**
     * @return copyright statement
     */
    public String copyright()
    {
        return "Copyright Example Company 2011"; //$NON-NLS-1$
    }

    /** Storage for date/time*/
    private VariableStorage dateTimeStorage = VariableStorage.Integer;

    /** the number of series in file */
    private int numberOfSeries = -1;

    /** the length of each series */
    private int period =-1;

    /** encode series flag */
    private boolean encodeFlag=false;

    /**
     * Init nothing. Needs the parse() method to be called.
     */
    public TSDPOutput()
    {
    }

    /**
     * Creates the object and parses all the information from the Stream, i.e.
     * <ul>
     * <li>Field information
     * <li>Date/time conversion information
     * <li>Number of series
     * <li>Length of series
     * <li>Encode series flag
     * </ul>
     *
     * @param inputStream The stream to parse from
     */
    public TSDPOutput(InputStream inputStream)
    {
        parse(inputStream);
    }


    /**
     * Either parses all the information or nothing related to date/time conversion. i.e.
     * <ul>
     * <li>Date/time conversion information
     * </ul>
     *
     * @param inputStream The stream to parse from
     * @param parseDateTimeConvertor If true, parse all the information. If false, nothing related to date/time conversion
     */
    public TSDPOutput(InputStream inputStream, boolean parseDateTimeConvertor)
    {
        parse(inputStream, parseDateTimeConvertor);
    }

    /**
     * As above; parseTimeVariable also reads the time of each output time point.
     *
     * @param inputStream The stream to parse from
     * @param parseDateTimeConvertor If true, parse all the information. If false, nothing related to date/time conversion
     * @param parseTimeVariable If true, read the times of the time points
     */
    public TSDPOutput(InputStream inputStream, boolean parseDateTimeConvertor, boolean parseTimeVariable)
    {
        parse(inputStream, parseDateTimeConvertor, parseTimeVariable);
    }


    /**
     * Parse all the information from the Stream, i.e.
     * <ul>
     * <li>Field information
     * <li>Date/time conversion information
     * <li>Number of series
     * <li>Length of series
     * <li>Encode series flag
     * </ul>
     *
     * @param inputStream The stream to parse from
     */
    public void parse(InputStream inputStream)
    {
        parse(inputStream, true);
    }


    /**
     * Either parses all the information or nothing related to date/time conversion. i.e.
     * <ul>
     * <li>Date/time conversion information
     * </ul>
     *
     * @param inputStream The stream to parse from
     * @param parseDateTimeConvertor If true, parse all the information. If false, nothing related to date/time conversion
     */
    @SuppressWarnings("nls")
    public void parse(InputStream inputStream, boolean parseDateTimeConvertor)
    {
        parse(inputStream, parseDateTimeConvertor, false);
    }

    /**
     * As parse(inputStream, parseDateTimeConvertor), reading the times of the output time points
     * too when parseTimeVariable is set.
     */
    public void parse(InputStream inputStream, boolean parseDateTimeConvertor, boolean parseTimeVariable)
    {

        JsonParser tsdpOutputParser;
        try
        {
            // Only IOException is converted, to ACException with JSON_PARSE_ERROR.
            tsdpOutputParser = new JsonParser(JSONObject.parse(inputStream));

            // FIELD NAMES
            JsonParser fieldNameParser = tsdpOutputParser.getJsonParser("fieldName");
            dimFieldList = ACUtils.toList(fieldNameParser.getStringArray("dimFieldNameList"));
            // A missing dimension list becomes an empty list, so a successful parse never leaves
            // getDimFields returning null.
            if (dimFieldList == null)
                dimFieldList = new ArrayList<String>(0);
            metricField = fieldNameParser.getString("metricFieldName");
            if (fieldNameParser.hasElement("splitFieldNameList"))
                splitFieldList = ACUtils.toList(fieldNameParser.getStringArray("splitFieldNameList"));
            valueField = fieldNameParser.getString("valuesFieldName");

            // OUTPUT
            JsonParser outParser = tsdpOutputParser.getJsonParser("output");

            // When the flag is false, dateTimeStorage and dateTimeConvertor keep their previous
            // values. On a new object these are Integer and null.
            if (parseDateTimeConvertor)
            {
                // timeFormat is required whenever the date/time section is parsed. Any value other
                // than PERIOD or CYCLIC_PERIOD is mapped through VariableStorage.fromString.
                String timeFormat = outParser.getString("timeFormat");
                // period formats are stored as Integer
                if (timeFormat.equals("PERIOD") || timeFormat.equals("CYCLIC_PERIOD"))
                    dateTimeStorage = VariableStorage.Integer;
                else
                    dateTimeStorage = VariableStorage.fromString(timeFormat);

                // The convertor is built from the root parser, not from the output section.
                dateTimeConvertor = ConvertorHelper.createConvertor(tsdpOutputParser);
            }

            // These are read whatever the flag is. They stay -1 only if parse has never run.
            if (parseTimeVariable && outParser.hasElement("timeVariable"))
                timeVariable = outParser.getDoubleArray("timeVariable");
            numberOfSeries = outParser.getInt("numOfSeries");
            period = outParser.getInt("period");

            // SETTINGS
            JsonParser settingParser = tsdpOutputParser.getJsonParser("settings");
            // This flag is read from the settings section, not from output.
            encodeFlag = settingParser.getBool("encodeSeriesID");
        }
        catch (IOException e)
        {
            throw new ACException(e, ACMessages.JSON_PARSE_ERROR);
        }
    }

    /**
     * @return The list of dimension fields
     */
    public List<String> getDimFields()
    {
        return dimFieldList;
    }

    /**
     * @return The list of split fields
     */
    public List<String> getSplitFieldList()
    {
        return splitFieldList;
    }

    /**
     * @return The time of each output time point, or null when not read
     */
    public double[] getTimeVariable()
    {
        return timeVariable;
    }

    /**
     * @return The metric field
     */
    public String getMetricField()
    {
        return metricField;
    }

    /**
     * @return The values field
     */
    public String getValueField()
    {
        return valueField;
    }

    /**
     * @return Convertor for date/time
     */
    public DateTimeConvertor getDateTimeConvertor()
    {
        return dateTimeConvertor;
    }

    /**
     * @return Storage for date/time
     */
    public VariableStorage getDateTimeStorage()
    {
        return dateTimeStorage;
    }

    /**
     * @return The the nmber of series in file
     */
    public int getNumberOfSeries()
    {
        return numberOfSeries;
    }

    /**
     * @return The length of each series
     */
    public int getPeriod()
    {
        return period;
    }

    /**
     * @return True to reencode the series ID's
     */
    public boolean getEncodeFlag()
    {
        return encodeFlag ;
    }

}
