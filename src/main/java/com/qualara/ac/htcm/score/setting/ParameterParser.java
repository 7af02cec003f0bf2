package com.qualara.ac.htcm.score.setting;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.htcm.i18n.Messages;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies the target settings found in fieldSetting into a Setting. Other parameters are not read
 * here.
 */
public class ParameterParser {
    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    /**
     * Parse the parameters into the setting
     * 
     * @param settings
     *            the setting to be modified
     * @param parameters
     *            the parameters to be parsed
     */
    public static void parse(Setting settings, Parameters parameters) {
        ParamParser parser = ParamParser.getParser(parameters);
        // Without a fieldSetting parameter the Setting is left untouched, and its targetList and
        // excluded flag keep their earlier values.
        if (parser.hasParam(ParameterName.FIELD_SETTING)) {
            StructParamValue fieldSetting = ParameterParser
                    .getStructParameterValue(parameters,
                            ParameterName.FIELD_SETTING);
            // fieldType
            if (getStringValue(fieldSetting, ParameterName.FIELD_TYPE,
                    ParameterName.FIELD_SETTING).equals(
                    ParameterName.TARGET_EXCLUDE_LIST)) {
                // The flag is only ever set to true here, never back to false, so a Setting that
                // is already excluded stays excluded after an include list.
                settings.setExcluded(true);
            }
            // structure: fieldSetting.fieldNameList.seriesIDList
            StructParamValue fileNameList = ParameterParser
                    .getStructParameterValue(fieldSetting,
                            ParameterName.FIELD_NAME_LIST);
            
            // Inner lists that end up empty, and null strings, are removed. The result may be
            // empty but is never null.
            List<List<String>> ss = ParameterParser.getStringListListValue(fileNameList,
                    ParameterName.SERIES_ID_LIST,ParameterName.FIELD_NAME_LIST);
            // Stores the freshly built list directly, with no merge into an earlier target list.
            settings.setTargetList(ss);
        }

    }

    /**
     * Get the string value of the parameter
     * 
     * @param structParamVal
     *            the value of a struct parameter which contains the parameter
     *            to be fetched
     * @param parameterName
     *            the name of the parameter to be fetched
     * @return the value of the parameter
     */
    private static String getStringValue(StructParamValue structParamVal,
            String parameterName, String parentName) {
        // A missing member fails with "parent:member" in the message, for example
        // "fieldSetting:fieldType".
        Parameter param = structParamVal.get(parameterName);
        if (param == null) {
            throw new ACException("MISSING_SETTING",
                    Messages.MISSING_SETTING,
                    new Object[] { parentName + ":" + parameterName });
        }
        StringParamValue paramVal = param
                .getValueAs(StringParamValue.class);
        return paramVal.getValue();
    }
    
    
    /**
     * Get the list of string lists value of the parameter
     * 
     * @param structParamVal
     *            the value of a struct parameter which contains the parameter
     *            to be fetched
     * @param parameterName
     *            the name of the parameter to be fetched
     * @return the value of the parameter
     */
    private static List<List<String>> getStringListListValue(StructParamValue structParamVal,
            String parameterName, String parentName) {
        Parameter param = structParamVal.get(parameterName);
        if (param == null) {
            throw new ACException("MISSING_SETTING",
                    Messages.MISSING_SETTING,
                    new Object[] { parentName + ":" + parameterName });
        }
        List<List<String>> stringListList = null;
        
        // Reads the member as a list of lists. Every inner element must be a StringParamValue or
        // the casts below throw ClassCastException.
        ListParamValue paramVal = param
                .getValueAs(ListParamValue.class);
        stringListList = getListListStringValue(paramVal);
        return stringListList;
    }

    /**
     * Get the struct parameter value of a parameter
     * 
     * @param parameters
     *            the parameters to be fetched
     * @param parameterName
     *            the name of the parameter to be fetched
     * @return the struct parameter value of the parameter to be fetched
     */
    private static StructParamValue getStructParameterValue(
            Parameters parameters, String parameterName) {
        // Unlike the struct-member lookups, the error here names only the parameter and has no
        // parent prefix.
        Parameter param = parameters.getParameter(parameterName);
        if (param == null) {
            throw new ACException("MISSING_SETTING", Messages.MISSING_SETTING,
                    new Object[] { parameterName });
        }
        StructParamValue paramValue = param
                .getValueAs(StructParamValue.class);
        return paramValue;
    }

    /**
     * Get the struct parameter value of a parameter
     * 
     * @param strctParam
     *            the struct parameter value which contains the parameter to be
     *            fetched
     * @param parameterName
     *            the name of the parameter to be fetched
     * @return the struct parameter value of the parameter to be fetched
     */
    private static StructParamValue getStructParameterValue(
            StructParamValue strctParam, String parameterName) {
        // Looks up a member inside a struct value rather than a top-level parameter. A missing
        // member throws with only the member name.
        Parameter param = strctParam.get(parameterName);
        if (param == null) {
            throw new ACException("MISSING_SETTING", Messages.MISSING_SETTING,
                    new Object[] { parameterName });
        }
        StructParamValue paramValue = param
                .getValueAs(StructParamValue.class);
        return paramValue;
    }
    
    /**
     * A null value gives an empty list. Null strings are skipped, so the returned list never
     * contains null.
     */
    private static List<String> getListStringValue(ParamValue param) {
        List<String> ss = new ArrayList<String>();
        if (param != null) {
            ListParamValue listParamVal = (ListParamValue) param;

            for (ParamValue paramVal : listParamVal) {
                String varName = ((StringParamValue) paramVal)
                        .getValue();
                if (varName != null)
                    ss.add(varName);
            }
        }
        return ss;
    }
    
    /**
     * Flattens a list of string lists. For example, [["a",null],[null],[]] gives [["a"]].
     */
    private static List<List<String>> getListListStringValue(ParamValue param) {
        List<List<String>> sss = new ArrayList<List<String>>();
        if (param != null) {
            ListParamValue listParamVal = (ListParamValue) param;

            for (ParamValue paramVal : listParamVal) {
                List<String> ss = getListStringValue(paramVal);
                // Entries that are empty after null strings are skipped are left out, so callers
                // never receive an empty target.
                if (ss.size() > 0)
                	sss.add(ss);
            }
        }
        return sss;
    }
}
