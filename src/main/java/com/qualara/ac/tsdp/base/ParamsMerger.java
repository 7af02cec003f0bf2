/*
 * Produces the component's effective parameters from one of two sources. Component parameters are
 * used directly if the parser says so. Otherwise values come from the "settings" object in the
 * input container's JSON and are shaped to match the supported parameter list. The merged result
 * is kept in a field, so mergeParams must run before getMergedParams.
 */
package com.qualara.ac.tsdp.base;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.acbase.MutableParameters;
import com.qualara.ac.acbase.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.tsdp.settings.TSDPSupportedParameters;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParamsMerger {

    public ParamsMerger() {
    }

    public String copyright() {
        return "Copyright Example Vendor 2011";
    }

    public void mergeParams(Parameters params, VarList varList, ContainerChannel inputContainer) {
        // settingObject stays null when there is no container or no JSON, and the parser then
        // receives only the parameters.
        JSONObject settingObject = null;
        if(inputContainer != null) {
            JSONObject jObject = TSDPUtils.createTSDPOutput(inputContainer);
            if(jObject != null) {
                settingObject = (JSONObject)jObject.get("settings");
            }
        }

        TSDPParamParser parser = new TSDPParamParser(params, settingObject);
        if(parser.isFromParams()) {
            // Only supported parameters that are actually present are copied; unsupported names
            // are dropped, and missing ones get no default here.
            mergedParams = new MutableParameters(new Parameter[0]);

            Parameters expectedParams = TSDPSupportedParameters.getSupportedParameters();
            for(Parameter expParam: expectedParams) {
                if(null != params.getParameter(expParam.getName())) {
                    mergedParams.setParameter(params.getParameter(expParam.getName()));
                }
            }
        }
        else{
            // In the settings path, each supported parameter receives a parsed value or its
            // default, subject to the optional rule below.
            mergedParams = createParamsFrom(varList, parser);
        }
    }

    public MutableParameters getMergedParams() {
        return mergedParams;
    }

    /**
     * Walks every supported parameter and chooses a converter by its name or by the type of its
     * default value. Filter lists and tuple-based types have dedicated handling; scalars and lists
     * use the parser getter that matches the default's value type.
     */
    protected MutableParameters createParamsFrom(VarList varList, TSDPParamParser parser) {
        MutableParameters result = new MutableParameters(new Parameter[0]);

        Parameters expectParams = TSDPSupportedParameters.getSupportedParameters();
        for (Parameter expectParam : expectParams) {
            String name = expectParam.getName();

            if (name.equals("seriesFilterList")) {
                List<SeriesFilterData> filterDataList = parser.parseFilterDataList(varList, name);
                // An empty filter list falls back to the supported parameter's default.
                if(!filterDataList.isEmpty()){
                    result.setParameter(new Parameter(name, createSeriesFilterList(filterDataList)));
                }
                else{
                    result.setParameter(expectParam);
                }
            } else if (name.equals("groupType") || name.equals("aggregationType") || name.equals("distributionType") ) {
                // Group, aggregation and distribution types are always set, even if the parser
                // finds nothing for them.
                result.setParameter(new Parameter(name, createTupleStringList(parser.parseTupleParameter(name, null, null))));
            } else {
                if (parser.hasParam(name)) {
                    // The default's value type decides which parser getter runs, so a supported
                    // parameter must carry a typed default value.
                    ParamValue value = expectParam.getValue();
                    if(value != null){
                        if(value instanceof BoolParamValue)
                            result.setParameter(Parameter.makeBoolParam(name, parser.getBool(name)));
                        else if(value instanceof IntParamValue)
                            result.setParameter(Parameter.makeIntParam(name, parser.getLong(name)));
                        else if(value instanceof RealParamValue)
                            result.setParameter(Parameter.makeRealParam(name, parser.getDouble(name)));
                        else if(value instanceof StringParamValue)
                            result.setParameter(Parameter.makeStringParam(name, parser.getString(name)));
                        else if((value instanceof ListParamValue)){
                            // Only the first element of the default list is read, to learn the
                            // element type; if the default list is empty, subVal stays null and
                            // the parameter is not set.
                            ListParamValue listVals = (ListParamValue)value;
                            ParamValue subVal = null;
                            for(Iterator iter = listVals.iterator(); iter.hasNext();){
                                ParamValue val = (ParamValue)iter.next();
                                subVal = val;
                                break;
                            }

                            if(subVal != null){
                                if(subVal instanceof IntParamValue)
                                    result.setParameter(new Parameter(name, createListParamValue(parser.getIntList(name))));
                                else if(subVal instanceof RealParamValue)
                                    result.setParameter(new Parameter(name, createListParamValue(parser.getDoubleList(name))));
                                else if(subVal instanceof StringParamValue)
                                    result.setParameter(new Parameter(name, createListParamValue(parser.getStringList(name))));
                                else
                                    throw new ACException(ACMessages.INTERNAL_ERROR);
                            }
                        }
                    }
                    else{
                        // A supported parameter without a default value is an internal error,
                        // since its type cannot be known.
                        throw new ACException(ACMessages.INTERNAL_ERROR);
                    }
                } else {
                    // A parameter absent from the settings keeps its default unless it is declared
                    // as an optional ExpectParam, in which case it is left out.
                    if (!((Object) expectParam instanceof ExpectParam) || !((ExpectParam) (Object) expectParam).isOptional()) {
                        result.setParameter(expectParam);
                    }
                }
            }
        }
        return result;
    }

    private ListParamValue createSeriesFilterList(List<SeriesFilterData> filterDataList) {
        if (filterDataList == null)
            return null;

        List<ParamValue> list = new ArrayList<ParamValue>(filterDataList.size());
        for (SeriesFilterData filterData : filterDataList) {
            // The capacity is one entry per dimension, plus one for a possible metrics entry.
            List<ParamValue> subList = new ArrayList<ParamValue>(filterData.getDimFilterData().size() + 1);

            if (!filterData.getMetricFilterData().isEmpty()) {
                // The metrics struct comes first when there are metrics; one dimension/values
                // struct follows for each dimension.
                subList.add(new StructParamValue(new Parameter[]{new Parameter("metrics", createListParamValue(filterData.getMetricFilterData()))}));
            }

            // For example, metrics {m1} with region→{east, west} yields [{metrics:[m1]},
            // {dimension:region, values:[east, west]}]; dimension order follows the HashMap and is
            // not fixed.
            for (Map.Entry<String, Set<String>> entry : filterData.getDimFilterData().entrySet()) {//dimension->dimensionName, value->values
                List<Parameter> dimList = new ArrayList<Parameter>(2);
                dimList.add(Parameter.makeStringParam("dimension",entry.getKey()));
                dimList.add(new Parameter("values", createListParamValue(entry.getValue())));
                subList.add(new StructParamValue(dimList));
            }
            list.add(new ListParamValue(subList));
        }
        return new ListParamValue(list);
    }

    private StructParamValue createTupleStringList(Collection<Tuple2<String, String>> tupList) {
        if (tupList == null)
            return null;

        List<Parameter> list = new ArrayList<Parameter>(tupList.size());
        for (Tuple2<String, String> tup : tupList) {
            // The first tuple element becomes the parameter name and the second its string value.
            list.add(Parameter.makeStringParam(tup.first, tup.second));
        }
        return new StructParamValue(list);
    }

    /**
     * Integer and Long both map to IntParamValue; any element of another type raises an internal
     * error, and a null collection gives null.
     */
    private ListParamValue createListParamValue(Collection<? extends Object> oList) {
        List<ParamValue> list = null;
        if (oList != null) {
            list = new ArrayList<ParamValue>(oList.size());
            for (Object o : oList) {
                if (o instanceof String) {
                    list.add(new StringParamValue((String) o));
                } else if (o instanceof Integer) {
                    list.add(new IntParamValue((Integer) o));
                } else if (o instanceof Long) {
                    list.add(new IntParamValue((Long) o));
                } else if (o instanceof Double) {
                    list.add(new RealParamValue((Double) o));
                } else if (o instanceof Boolean) {
                    list.add(new BoolParamValue((Boolean) o));
                } else {
                    throw new ACException(ACMessages.INTERNAL_ERROR);
                }
            }
            return new ListParamValue(list);
        } else return null;
    }

    private MutableParameters mergedParams;
}
