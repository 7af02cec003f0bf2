/*
 * Reads the optional "reencodeFieldSetting" struct into Settings and validates it against the
 * input variables. Listed field names come first: each must exist and be nominal, ordinal or flag.
 * Then come the nominal, ordinal and flag sub-settings, each required only when a listed field of
 * that kind exists. Any violation throws ACException with SETTINGS_ERROR. The validated name list
 * is stored last. When the parameter is absent, settings are left untouched.
 */
package com.qualara.ac.reencodefield.setting;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParameterParser {

    public static void parse(Settings settings, Parameters parameters, final VarList inputVarList) {
        ParamParser parser = ParamParser.getParser(parameters);

        if (parser.hasParam("reencodeFieldSetting")) {
            List<String> validFieldNameList = new ArrayList<String>();
            StructParamValue reencodeFieldSetting = (StructParamValue) parameters.getParameter("reencodeFieldSetting").getValue();

            List<String> fieldNameList = (getListStringValue(reencodeFieldSetting.get("reencodeFieldNameList").getValue()));

            // Any unknown or non-categorical name rejects the whole setting instead of being
            // skipped.
            if (fieldNameList != null && fieldNameList.size() > 0) {
                for (String varName : fieldNameList) {
                    if (inputVarList.getVar(varName) != null && (inputVarList.getVar(varName).isNominal() || inputVarList.getVar(varName).isOrdinal() || inputVarList.getVar(varName).isFlag())) {
                        validFieldNameList.add(varName);
                    } else {
                        throw new ACException(ACMessages.SETTINGS_ERROR);
                    }
                }
            }

            // Without a nominal sub-setting, listing any nominal field is an error. With one, the
            // container names are stored only when non-empty, and nominal fields are not checked
            // against them.
            Parameter nominalFieldSetting = reencodeFieldSetting.get("nominalFieldSetting");
            if (nominalFieldSetting == null) {
                for (String name : validFieldNameList) {
                    if (inputVarList.getVar(name).isNominal()) {
                        throw new ACException(ACMessages.SETTINGS_ERROR);
                    }
                }
            } else {
                List<String> containerNameList = (getListStringValue(((StructParamValue) nominalFieldSetting.getValue()).get("containerNameList").getValue()));
                if (containerNameList != null && containerNameList.size() > 0) {
                    settings.setContainerNameList(containerNameList);
                }
            }

            // Each listed ordinal field needs an entry whose value list contains the string of
            // every category in its encoder; extra values are allowed. Example: categories low,
            // mid, high with list [low, high] throws because mid is missing.
            Parameter ordinalFieldSetting = reencodeFieldSetting.get("ordinalFieldSetting");
            if (ordinalFieldSetting != null) {
                Map<String, List<String>> ordinalVals = getOrdinalVarVauelOrder(ordinalFieldSetting.getValue());
                if (ordinalVals != null && !ordinalVals.isEmpty()) {
                    settings.setOrdinalValValues(ordinalVals);
                }

                for (String name : validFieldNameList) {
                    Variable var = inputVarList.getVar(name);
                    if (var.isOrdinal()) {
                        List<String> valueOrderList = ordinalVals.get(name);
                        if (valueOrderList == null)
                            throw new ACException(ACMessages.SETTINGS_ERROR);
                        int catNum = var.getEncoder().getNumOfCategories();
                        for (int i = 0; i < catNum; i++) {
                            String value = var.getEncoder().decode(i).toString();
                            if (!valueOrderList.contains(value))
                                throw new ACException(ACMessages.SETTINGS_ERROR);
                        }
                    }
                }
            } else {
                for (String name : validFieldNameList) {
                    if (inputVarList.getVar(name).isOrdinal()) {
                        throw new ACException(ACMessages.SETTINGS_ERROR);
                    }
                }
            }

            // Flag entries use the same struct layout as ordinal ones, and each list must hold one
            // or two values covering every category. Example: categories Y, N with [Y, N] passes,
            // [Y] throws for the missing N, and [Y, N, U] throws on size.
            Parameter flagFieldSetting = reencodeFieldSetting.get("flagFieldSetting");
            if (flagFieldSetting != null) {
                Map<String, List<String>> flagVals = getOrdinalVarVauelOrder(flagFieldSetting.getValue());
                if (flagVals != null && !flagVals.isEmpty()) {
                    settings.setFlagValValues(flagVals);
                }

                for (String name : validFieldNameList) {
                    Variable var = inputVarList.getVar(name);
                    if (var.isFlag()) {
                        List<String> valueList = flagVals.get(name);
                        if (valueList == null || valueList.size() > 2 || valueList.size() == 0)
                            throw new ACException(ACMessages.SETTINGS_ERROR);
                        int catNum = var.getEncoder().getNumOfCategories();
                        for (int i = 0; i < catNum; i++) {
                            String value = var.getEncoder().decode(i).toString();
                            if (!valueList.contains(value))
                                throw new ACException(ACMessages.SETTINGS_ERROR);
                        }
                    }
                }
            } else {
                for (String name : validFieldNameList) {
                    if (inputVarList.getVar(name).isFlag()) {
                        throw new ACException(ACMessages.SETTINGS_ERROR);
                    }
                }
            }

            // This check runs after the sub-settings, so an empty name list still throws, but
            // container names or value maps may already be stored in settings by then.
            if (validFieldNameList.size() <= 0)// No field to reencode
                throw new ACException(ACMessages.SETTINGS_ERROR);

            settings.setReencodeFileNameList(validFieldNameList);
        }
    }

    /**
     * Maps each element's required fieldName to its valueOrderList. A repeated field name
     * overwrites the earlier entry. A null param gives null instead of an empty map.
     */
    private static Map<String, List<String>> getOrdinalVarVauelOrder(ParamValue param) {
        Map<String, List<String>> ordinalVarValue = null;
        if (param != null) {
            ordinalVarValue = new HashMap<String, List<String>>();
            ListParamValue listParamVal = (ListParamValue) param;
            for (ParamValue e : listParamVal) {
                String varName = getStringValue((StructParamValue) e, "fieldName", "ordinalFieldSetting");
                List<String> valueOrder = getListStringValue(((StructParamValue) e).get("valueOrderList").getValue());
                ordinalVarValue.put(varName, valueOrder);
            }
        } else {
            return ordinalVarValue;
        }

        return ordinalVarValue;
    }

    /**
     * A missing child parameter throws SETTINGS_ERROR; otherwise its string value is returned.
     */
    private static String getStringValue(StructParamValue structParamVal, String parameterName, String parentName) {
        Parameter param = structParamVal.get(parameterName);
        if (param == null) {
            throw new ACException(ACMessages.SETTINGS_ERROR);
        }
        StringParamValue paramVal = param.getValueAs(StringParamValue.class);
        return paramVal.getValue();
    }

    /**
     * A null param gives an empty list. Otherwise each element's string is kept in order, and null
     * strings are dropped.
     */
    private static List<String> getListStringValue(ParamValue param) {
        List<String> ss = new ArrayList<String>();
        if (param != null) {
            ListParamValue listParamVal = (ListParamValue) param;
            for (ParamValue e : listParamVal) {
                String varName = ((StringParamValue) e).getValue();
                if (varName != null) {
                    ss.add(varName);
                }
            }
        } else {
            return ss;
        }

        return ss;
    }
}
