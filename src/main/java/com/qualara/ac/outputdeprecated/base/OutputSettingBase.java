/*
 * Keeps output formatting settings, each with a default: client locale, date, time and timestamp
 * patterns, and time zone. It also keeps the artifact descriptions. These are filled either from
 * framework Parameters (artifacts through OutputParamUtil, scalars through ParamParser) or from a
 * JSON setting whose artifacts array is indexed by name. Each source overwrites only the keys it
 * contains. When a field carries its own formats, getDateTimeFormat derives a pattern from the
 * field's first format and stores it, so reading a pattern can change the stored setting.
 */
package com.qualara.ac.outputdeprecated.base;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.output.xmldata.statxml.datamodel.DateFormat;
import com.qualara.ac.output.xmldata.statxml.datamodel.Field;
import com.qualara.ac.outputdeprecated.base.impl.OutputParamUtil;
import com.qualara.ac.outputdeprecated.common.data.TimeFormat;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
* Settings of the component: locale, date/time formats, time zone and artifacts,
* parsed from the parameters or from a JSON setting.
*/
public class OutputSettingBase
{
    private String clientLocale = "en_US";
    private String timeFormat = "HH:mm:ss";
    private String dateFormat = "yyyy-MM-dd";
    private String timestampFormat = "yyyy-MM-dd HH:mm:ss";
    private String timeZone = "GMT";
    
    /**
     * Filled by parse(Parameters) or setArtifacts; it stays null if only the JSON parse has run.
     */
    protected Map<String, StructParamValue> artifacts;
    
    /**
     * Filled only by parse(JSONObject), keyed by each artifact's "name"; it is null until then.
     */
    protected Map<String, JSONObject> artifactMap;


/**
* Get client locale
*/
    public String getClientLocale()
    {
        return clientLocale;
    }


/**
* Set client locale
* @param clientLocale
*/
    public void setClientLocale(String clientLocale)
    {
        this.clientLocale = clientLocale;
    }

    /**
     * Maps each TimeFormat kind to its stored pattern; a null kind, or any other value, yields
     * null.
     */
    public String getDateTimeFormat(TimeFormat format)
    {
        if (format != null)
        {
            if (format.equals(TimeFormat.date)) return getDateFormat();
            if (format.equals(TimeFormat.time)) return getTimeFormat();
            if (format.equals(TimeFormat.timestamp)) return getTimeStampFormat();
        }
        return null;
    }
    
    /**
     * Unlike the one-argument form, this overwrites the stored pattern when the field's storage
     * matches the requested kind, so later calls without a field see the field's pattern. When
     * field formats are present, format must be non-null, because format.equals is called on it.
     */
    public String getDateTimeFormat(TimeFormat format, Field field)
    {
        if (field != null && field.getFieldFormats() != null)
        {
            if (format.equals(TimeFormat.date))
            {
                // A date request on a field stored as another type returns the current date
                // pattern unchanged. getDatePattern never returns null, so a matching field always
                // replaces the stored pattern, falling back to yyyy-MM-dd if the field lists no
                // usable format.
                if (field.getStorage().equals(Field.Field_Storage.date))
                {
                    String dateFormat = getDatePattern(field.getFieldFormats().getDateFormats());
                    if (dateFormat != null) setDateFormat(dateFormat);
                }
                return getDateFormat();
            }
            
            if (format.equals(TimeFormat.time))
            {
                if (field.getStorage().equals(Field.Field_Storage.time))
                {
                    String timeFormat = getTimePattern(field.getFieldFormats().getTimeFormats());
                    if (timeFormat != null) setTimeFormat(timeFormat);
                }
                return getTimeFormat();
            }
            
            if (format.equals(TimeFormat.timestamp)){
                // The time part comes from the first date format's own time formats, not from the
                // field's time formats. For example, a first date format of MDY holding a first
                // time format of HM gives "MM/dd/yyyy" plus " " plus "HH:mm", which is "MM/dd/yyyy
                // HH:mm".
                if (field.getStorage().equals(Field.Field_Storage.timestamp)){
                    List<DateFormat> dateFormats = field.getFieldFormats().getDateFormats();
                    String timeStampFormat = getDatePattern(dateFormats);
                    if (timeStampFormat != null)
                    {
                        // Reads the first date format's time formats; when there is no first date
                        // format, the time pattern falls back to "HH:mm:ss".
                        DateFormat firstDateFormat = (dateFormats != null && !dateFormats.isEmpty()) ? dateFormats.get(0) : null;
                        String timeFormat = getTimePattern(firstDateFormat != null ? firstDateFormat.getTimeFormats() : null);
                        if (timeFormat != null) timeStampFormat = timeStampFormat.concat(" ").concat(timeFormat);
                    }
                    if (timeStampFormat != null) 
                    {
                        setTimeStampFormat(timeStampFormat);
                    }
                }
            return getTimeStampFormat();
            }
        }
        else
        {
            // Without field formats, the stored patterns are returned and nothing is overwritten.
            return getDateTimeFormat(format);
        }
        // Reached only when the field has formats but the kind is none of date, time or timestamp.
        return null;
     }
    
    /**
    * Set time format
    * @param timeFormat
    */
    public void setTimeFormat(String timeFormat)
    {
        this.timeFormat = timeFormat;
    }
    

    public String getTimeFormat()
    {
        return this.timeFormat;
    }
    
    public void setDateFormat(String dateFormat)
    {
        this.dateFormat = dateFormat;
    }
    
    /**
    * Get date format
    * @return String
    */
    public String getDateFormat()
    {
        return this.dateFormat;
    }
    
    /**
    * Set timestamp format
    * @param timestampFormat
    */
    public void setTimeStampFormat(String timestampFormat)
    {
        this.timestampFormat = timestampFormat;
    }
    
    
    /**
    * Set timezone
    * @param timeZone
    */
    public void setTimeZone(String timeZone)
    {
        this.timeZone = timeZone;
    }
    
    /**
    * Get timestamp format
    * @return String
    */
    public String getTimeStampFormat()
    {
        return this.timestampFormat;
    }

    /**
    * Get timezone
    * @return String
    */
    public String getTimeZone()
    {
        return this.timeZone;
    }

    /**
     * Artifacts are always replaced by the parsed map. Each scalar setting keeps its current value
     * unless its parameter is present.
     */
    public void parse(Parameters params)
    {
        artifacts = OutputParamUtil.parseArtifacts(params);

        ParamParser parser = ParamParser.getParser(params);
        if (parser.hasParam("locale"))
            setClientLocale(parser.getString("locale"));
        if (parser.hasParam("timeFormat"))
            setTimeFormat(parser.getString("timeFormat"));
        if (parser.hasParam("dateFormat"))
            setDateFormat(parser.getString("dateFormat"));
        if (parser.hasParam("timestampFormat"))
            setTimeStampFormat(parser.getString("timestampFormat"));
        if (parser.hasParam("timeZone"))
            setTimeZone(parser.getString("timeZone"));
    }
    
    /**
     * Replaces artifactMap on every call and leaves artifacts untouched. The setting must contain
     * an "artifacts" array whose entries are JSON objects.
     */
    public void parse(com.ibm.json.java.JSONObject inputSetting)
    {
        this.artifactMap = new HashMap<String, JSONObject>();

        com.ibm.json.java.JSONArray artifact = (com.ibm.json.java.JSONArray)inputSetting.get("artifacts");
        Iterator<?> it = artifact.iterator();
        while (it.hasNext())
        {
            JSONObject outputWidgetSetting = (JSONObject) it.next();
            String outputWidgetName = (String) outputWidgetSetting.get("name");
            // Entries without a name are skipped; if two entries share a name, the later one wins.
            if (outputWidgetName != null)
                this.artifactMap.put(outputWidgetName, outputWidgetSetting);
        }

        // Each key overrides the current value only when it is present and non-null, and its value
        // must be a string for the cast to succeed.
        if(inputSetting.get("locale") != null)
        {
            this.setClientLocale((String)inputSetting.get("locale"));
        }
        if(inputSetting.get("timeFormat") != null)
        {
            this.setTimeFormat((String)inputSetting.get("timeFormat"));
        }
        if(inputSetting.get("dateFormat") != null)
        {
            this.setDateFormat((String)inputSetting.get("dateFormat"));
        }
        if(inputSetting.get("timestampFormat") != null)
        {
            this.setTimeStampFormat((String)inputSetting.get("timestampFormat"));
        }
        if(inputSetting.get("timeZone") != null)
        {
            this.setTimeZone((String)inputSetting.get("timeZone"));
        }
    }
    
    public Map<String, JSONObject> getArtifactMap()
    {
        return artifactMap;
    }

    public Map<String, StructParamValue> getArtifacts()
    {
        return artifacts;
    }
    
    public void setArtifacts(Map<String, StructParamValue> artifacts)
    {
        this.artifacts = artifacts;
    }
    
    /**
     * Translates only the first entry's format type into a pattern. A null or empty list, a null
     * entry, a null type, or a type the switch does not list all give yyyy-MM-dd. For example, WY
     * becomes "ww 'WK' yyyy".
     */
    private String getDatePattern(List<DateFormat> dateFormatList){
        String dateFormat = "yyyy-MM-dd";
        if (dateFormatList != null && !dateFormatList.isEmpty())
        {
            DateFormat df = dateFormatList.get(0);
            if (df!=null && df.getFormatType() != null)
            {
                switch(df.getFormatType())
                {
                case YMD: 
                    dateFormat = "yyyy-MM-dd"; 
                    break;
                case MDY: //"MM/dd/yyyy", "12/30/2009"; 
                    dateFormat = "MM/dd/yyyy"; 
                    break;
                case DMY: //"dd.MM.y", "30.12.2009";
                    dateFormat = "dd.MM.yyyy"; 
                    break;
                case YDAYNO: //"y DDD", "2009 364"
                    dateFormat = "yyyy DDD"; 
                    break;
                case MONTHNAMEY: //"MMM y", "Dec 2009"
                    dateFormat = "MMM yyyy"; 
                    break;
                case QY: //"q Q y",  "4 4 2009"
                    dateFormat = "q Q yyyy"; 
                    break;
                case WY: //"ww WK y", "52 WK 2009"
                    // WK is quoted so the formatter emits it as literal text instead of reading W
                    // and K as pattern letters.
                    dateFormat = "ww 'WK' yyyy";
                    break;
                case MONTHNAME: //"MMMM", "December"
                    dateFormat = "MMMM"; 
                    break;
                case DAYNAME: //"EEEE", "Wednesday"
                    dateFormat = "EEEE";
                    break;
                case DMONTHNAMEY: //"dd MMM y", "30 Dec 2009"
                    dateFormat = "dd MMM yyyy"; 
                    break;
            }
            }
        }
        return dateFormat;
    }
    
    /**
     * Uses the same scheme for times: only the first entry is read, and the default is HH:mm:ss,
     * which is also what HMS maps to.
     */
    private String getTimePattern(List<com.qualara.ac.output.xmldata.statxml.datamodel.TimeFormat> timeFormatList){
        String timeFormat = "HH:mm:ss";
        if (timeFormatList != null && !timeFormatList.isEmpty())
        {
            com.qualara.ac.output.xmldata.statxml.datamodel.TimeFormat tf = timeFormatList.get(0);
            if (tf!=null && tf.getFormatType()!=null)
            {
                switch(tf.getFormatType())
                   {
                       case HM: 
                           timeFormat = "HH:mm"; 
                           break;
                       case HMS: 
                           timeFormat = "HH:mm:ss"; 
                           break;
                       case MS: 
                           timeFormat = "mm:ss"; 
                           break;
                       case DHMS: 
                           // DDD is day-of-year in date pattern letters.
                           timeFormat = "DDD HH:mm:ss"; 
                           break;
                   }
               }
        }
        return timeFormat;
    }
}
