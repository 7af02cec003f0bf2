/*
 * Converts between the analytic framework's parameter model and com.ibm.json.java objects in both
 * directions, and detects placeholder values. json2Params sends each JSONObject entry through
 * json2IterableParam and object2ParamValue, which recurse into nested objects as struct values and
 * into arrays as list values. params2Json takes the mirror path through paramVal2JsonObject and
 * paramVal2Object. Both directions map null to null and throw ACException with INTERNAL_ERROR on a
 * type they do not handle. isDefaultParam is separate from conversion and recursively searches a
 * value tree for expected-parameter markers.
 */
package com.qualara.ac.acbase.json;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParamValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class converts {@link Parameters} to {@link JSONObject} or reverse.
 * 
 */
public class JsonParamConvertor
{
    /**
     * Convert {@link JSONObject} to {@link Parameters}.
     * 
     * @param jObject
     *            {@link JSONObject}
     * @return {@link Parameters}
     */
    public static Parameters json2Params (JSONObject jObject)
    {
        // Each top-level JSON key becomes one named Parameter, in the order the JSONObject's entry
        // set yields them.
        return new Parameters (json2IterableParam (jObject));
    }

    /**
     * Convert {@link Parameters} to {@link JSONObject}.
     * 
     * @param paramVal
     *            {@link Parameters}
     * @return {@link JSONObject}
     */
    public static JSONObject params2Json (Parameters paramVal)
    {
        // Parameters is consumed as an Iterable of Parameter, so each parameter becomes one key; a
        // later parameter with a duplicate name replaces the earlier entry, as Map.put does.
        return paramVal2JsonObject (paramVal);
    }

    /**
     * Test if is our default value, used to judge if the parameter value is default value
     * 
     * @param paramVal
     *            parameter value object(String, Integer, Boolean e.g).
     * @return if is our default value.
     */
    public static boolean isDefaultParam (ParamValue paramVal)
    {
        // A null value is never default, so a null element inside a list or struct does not mark
        // it as default either.
        if (null == paramVal)
        {
            return false;
        }
        boolean isDefault = false;
        if (paramVal instanceof Parameter)
        {
            // An ExpectParam is itself the marker; any other Parameter is judged by the value it
            // wraps, so a Parameter holding a list with an ExpectParamValue nested inside counts
            // as default.
            if (paramVal instanceof ExpectParam)
            {
                isDefault = true;
            }
            else
            {
                isDefault = isDefaultParam (((Parameter)paramVal).getValue ());
            }
        }
        else if (paramVal instanceof ExpectParamValue)
        {
            isDefault = true;
        }
        else if (paramVal instanceof ListParamValue)
        {
            // A list is default as soon as one element is, at any depth; an empty list gives
            // false.
            for (ParamValue pv : ((ListParamValue)paramVal))
            {
                if (isDefaultParam (pv))
                {
                    isDefault = true;
                    break;
                }
            }
        }
        else if (paramVal instanceof StructParamValue)
        {
            // Structs are searched the same way, element by element, stopping at the first default
            // found.
            for (ParamValue pv : ((StructParamValue)paramVal))
            {
                if (isDefaultParam (pv))
                {
                    isDefault = true;
                    break;
                }
            }
        }
        // Any other value type, such as a plain string or integer value, is not default.
        return isDefault;
    }

    /**
     * transfer json to iterable param.
     * 
     * @param jo
     *            json object.
     * @return iterable param.
     */
    private static Iterable<Parameter> json2IterableParam (JSONObject jo)
    {
        // The list is presized to the entry count, and the JSONObject is viewed as a raw Map so
        // its entries can be iterated.
        final List<Parameter> pList = new ArrayList<Parameter> (jo.size ());
        @SuppressWarnings("unchecked")
        Map<Object, Object> map = jo;
        for (Map.Entry<Object, Object> entry : map.entrySet ())
        {
            Object key = entry.getKey ();
            Object value = entry.getValue ();
            ParamValue pv = object2ParamValue (value);
            // Keys become names through toString, and a JSON null value becomes a Parameter whose
            // value is null.
            pList.add (new Parameter (key.toString (), pv));
        }
        return pList;
    }

    /**
     * transfer object to param value.
     * 
     * @param obj
     *            json object.
     * @return param value.
     */
    private static ParamValue object2ParamValue (Object obj)
    {
        ParamValue pv = null;
        if (null != obj)
        {
            // Dispatch is on the boxed Java type the parser produced: integral numbers may arrive
            // as Integer or Long and both become IntParamValue, while Float and Double both become
            // RealParamValue.
            if (obj instanceof Boolean)
            {
                pv = new BoolParamValue ((Boolean)obj);
            }
            else if (obj instanceof Integer)
            {
                pv = new IntParamValue ((Integer)obj);
            }
            else if (obj instanceof Long)
            {
                pv = new IntParamValue ((Long)obj);
            }
            else if (obj instanceof Float)
            {
                pv = new RealParamValue ((Float)obj);
            }
            else if (obj instanceof Double)
            {
                pv = new RealParamValue ((Double)obj);
            }
            else if (obj instanceof String)
            {
                pv = new StringParamValue ((String)obj);
            }
            else if (obj instanceof JSONObject)
            {
                // Nested objects recurse through json2IterableParam, so {"a":{"b":1}} gives a
                // struct value for a holding parameter b with an int value.
                pv = new StructParamValue (json2IterableParam ((JSONObject)obj));
            }
            else if (obj instanceof JSONArray)
            {
                JSONArray a = (JSONArray)obj;
                List<ParamValue> pvs = new ArrayList<ParamValue> ();
                for (Object o : a)
                {
                    // Elements keep their positions, and a null element becomes a null entry, so
                    // [1,null] gives an int value followed by null.
                    pvs.add (object2ParamValue (o));
                }
                pv = new ListParamValue (pvs);
            }
            else
            {
                // Any other type, for example a BigDecimal, is rejected.
                throw new ACException (ACMessages.INTERNAL_ERROR);
            }
        }
        return pv;
    }

    /**
     * transfer iterable param to json.
     * 
     * @param params
     *            iterable param.
     * @return json object.
     */
    private static JSONObject paramVal2JsonObject (Iterable<Parameter> params)
    {
        JSONObject jo = new JSONObject ();
        for (Parameter param : params)
        {
            // Each value is converted recursively, so a struct value becomes a nested JSONObject
            // under its parameter's name.
            jo.put (param.getName (), paramVal2Object (param.getValue ()));
        }
        return jo;
    }

    /**
     * transfer param value toobject.
     * 
     * @param pv
     *            param value.
     * @return json object.
     */
    private static Object paramVal2Object (ParamValue pv)
    {
        if (null == pv)
        {
            // Null maps to null, so the calling put stores the key with a null value.
            return null;
        }
        Object obj = null;
        if (pv instanceof StringParamValue)
        {
            // Scalar values are unwrapped to their raw Java objects through getRawValue.
            obj = ((StringParamValue)pv).getRawValue ();
        }
        else if (pv instanceof IntParamValue)
        {
            obj = ((IntParamValue)pv).getRawValue ();
        }
        else if (pv instanceof RealParamValue)
        {
            obj = ((RealParamValue)pv).getRawValue ();
        }
        else if (pv instanceof BoolParamValue)
        {
            obj = ((BoolParamValue)pv).getRawValue ();
        }
        else if (pv instanceof ListParamValue)
        {
            ListParamValue lpv = (ListParamValue)pv;
            JSONArray arr = new JSONArray ();
            // Elements are converted in order, so a nested list becomes a nested JSONArray.
            for (ParamValue pvl : lpv)
            {
                arr.add (paramVal2Object (pvl));
            }
            obj = arr;
        }
        else if (pv instanceof StructParamValue)
        {
            // A struct is iterated as Parameters, mirroring the JSONObject case of
            // object2ParamValue.
            obj = paramVal2JsonObject ((StructParamValue)pv);
        }
        else
        {
            // Any other ParamValue subtype causes an ACException.
            throw new ACException (ACMessages.INTERNAL_ERROR);
        }
        return obj;
    }
}
