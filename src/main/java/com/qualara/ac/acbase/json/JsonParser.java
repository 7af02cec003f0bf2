/*
 * Wraps one JSONObject and reads its values by key with lenient typing. Each scalar getter returns
 * null when the key is absent or maps to null. Otherwise it narrows a Number with the matching
 * xxxValue call or parses the value's toString text, so "42" and 42 both read as 42. Array getters
 * cast the value to JSONArray and convert it element by element into Java arrays, and the List
 * variants build on those arrays. getJsonParser wraps a nested object in a new parser for walking
 * down the tree.
 */
package com.qualara.ac.acbase.json;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.qualara.ac.acbase.collections.ACUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * a util to support parse json;
 * 
 */
public class JsonParser
{
    /**
     * The wrapped object; every getter reads from it and none of them modify it.
     */
    protected JSONObject jObject;

    public JsonParser(JSONObject jObject)
    {
        this.jObject = jObject;
    }

    /**
     * The key must hold a JSONObject or the cast throws ClassCastException; a missing key gives a
     * parser wrapping null.
     */
    public JsonParser getJsonParser(String name)
    {
        JSONObject jo = (JSONObject)jObject.get(name);
        return new JsonParser(jo);
    }

    public Object getObject(String name)
    {
        return jObject.get(name);
    }

    /**
     * A key mapped to null counts as absent, matching the null results of the getters.
     */
    public boolean hasElement(String name)
    {
        if (jObject.get(name) != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Narrowing keeps only the low bits, so a stored 300 reads as 44; text such as "abc" makes
     * parseByte throw NumberFormatException.
     */
    public Byte getByte(String name)
    {
        Byte result = null;
        Object obj = jObject.get(name);
        if (obj != null)
        {
            if (obj instanceof Number)
            {
                result = ((Number)obj).byteValue();
            }
            else
            {
                result = Byte.parseByte(obj.toString());
            }
        }
        return result;
    }

    /**
     * Follows the same scheme as getByte but narrows to short, so 70000 reads as 4464.
     */
    public Short getShort(String name)
    {
        Short result = null;
        Object obj = jObject.get(name);
        if (obj != null)
        {
            if (obj instanceof Number)
            {
                result = ((Number)obj).shortValue();
            }
            else
            {
                result = Short.parseShort(obj.toString());
            }
        }
        return result;
    }

    /**
     * intValue truncates fractions, so 3.9 reads as 3, while the text "3.9" makes parseInt throw
     * NumberFormatException.
     */
    public Integer getInt(String name)
    {
        Integer result = null;
        Object obj = jObject.get(name);
        if (obj != null)
        {
            if (obj instanceof Number)
            {
                result = ((Number)obj).intValue();
            }
            else
            {
                result = Integer.parseInt(obj.toString());
            }
        }
        return result;
    }

    public Long getLong(String name)
    {
        Long result = null;
        Object obj = jObject.get(name);
        if (obj != null)
        {
            if (obj instanceof Number)
            {
                result = ((Number)obj).longValue();
            }
            else
            {
                result = Long.parseLong(obj.toString());
            }
        }
        return result;
    }

    /**
     * A Double is rounded to the nearest float, so digits beyond float precision are lost.
     */
    public Float getFloat(String name)
    {
        Float result = null;
        Object obj = jObject.get(name);
        if (obj != null)
        {
            if (obj instanceof Number)
            {
                result = ((Number)obj).floatValue();
            }
            else
            {
                result = Float.parseFloat(obj.toString());
            }
        }
        return result;
    }

    public Double getDouble(String name)
    {
        Double result = null;
        Object obj = jObject.get(name);
        if (obj != null)
        {
            if (obj instanceof Number)
            {
                result = ((Number)obj).doubleValue();
            }
            else
            {
                result = Double.parseDouble(obj.toString());
            }
        }
        return result;
    }

    /**
     * A non-Boolean value is true only if its text equals "true" ignoring case, so "TRUE" is true
     * while "yes" or the number 1 is false.
     */
    public Boolean getBool(String name)
    {
        Boolean result = null;
        Object obj = jObject.get(name);
        if (obj != null)
        {
            if (obj instanceof Boolean)
            {
                result = (Boolean)obj;
            }
            else
            {
                result = (obj.toString().compareToIgnoreCase("true") == 0);
            }
        }
        return result;
    }

    /**
     * Any non-null value is returned as its toString text, so the number 5 reads as "5".
     */
    public String getString(String name)
    {
        String result = null;
        Object obj = jObject.get(name);
        if (obj != null)
        {
            result = obj.toString();
        }
        return result;
    }

    /**
     * Returns null, not an empty list, when the key is absent; otherwise copies the array elements
     * in order.
     */
    public List<String> getStringList(String name)
    {
        String[] result = getStringArray(name);
        if (result != null)
        {
            List<String> list = new ArrayList<String>(result.length);
            for (String str : result)
            {
                list.add(str);
            }
            return list;
        }
        return null;
    }

    /**
     * Null elements stay null at their index; every other element becomes its text.
     */
    public String[] getStringArray(String name)
    {
        String[] result = null;
        JSONArray strArray = (JSONArray)jObject.get(name);
        if (strArray != null)
        {
            result = new String[strArray.size()];
            int index = 0;
            for (Object obj : strArray)
            {
                if (obj != null)
                {
                    result[index] = obj.toString();
                }
                index++;
            }
        }

        return result;
    }

    public List<Integer> getIntList(String name)
    {
        return ACUtils.toList(getIntArray(name));
    }

    /**
     * Each element is converted as in getInt: a number is truncated and anything else is parsed
     * from its text.
     */
    public int[] getIntArray(String name)
    {
        int[] result = null;
        JSONArray strArray = (JSONArray)jObject.get(name);
        if (strArray != null)
        {
            result = new int[strArray.size()];
            int index = 0;
            for (Object obj : strArray)
            {
                if (obj instanceof Number)
                {
                    result[index] = ((Number)obj).intValue();
                }
                else
                {
                    result[index] = Integer.parseInt(obj.toString());
                }
                index++;
            }
        }
        return result;
    }

    public List<Double> getDoubleList(String name)
    {
        return ACUtils.toList(getDoubleArray(name));
    }

    /**
     * Uses the same element rules as getIntArray, producing doubles.
     */
    public double[] getDoubleArray(String name)
    {
        double[] result = null;
        JSONArray strArray = (JSONArray)jObject.get(name);
        if (strArray != null)
        {
            result = new double[strArray.size()];
            int index = 0;
            for (Object obj : strArray)
            {
                if (obj instanceof Number)
                {
                    result[index] = ((Number)obj).doubleValue();
                }
                else
                {
                    result[index] = Double.parseDouble(obj.toString());
                }
                index++;
            }
        }
        return result;
    }

    /**
     * Returns null when the key is absent; each row becomes its own list, so the jagged shape is
     * kept.
     */
    public List<List<Integer>> getIntListList(String name)
    {
        int[][] arr = getIntArrayArray(name);
        List<List<Integer>> result = null;
        if (arr != null)
        {
            result = new ArrayList<List<Integer>> (arr.length);
            for (int[] arr2 : arr)
            {
                result.add(ACUtils.toList(arr2));
            }
        }
        return result;
    }

    /**
     * The value must be an array of arrays, and rows may differ in length, so [[1,2],[3]] gives
     * one row of two and one row of one.
     */
    public int[][] getIntArrayArray(String name)
    {
        int[][] result = null;
        JSONArray strArray = (JSONArray)jObject.get(name);
        if (strArray != null)
        {
            // Only the outer dimension is allocated here; each row is sized from its own inner
            // array.
            result = new int[strArray.size()][];
            for (int index = 0; index < strArray.size(); index++)
            {
                JSONArray objArr = (JSONArray)strArray.get(index);
                result[index] = new int[objArr.size()];
                for (int i = 0; i < objArr.size(); i++)
                {
                    Object obj = objArr.get(i);
                    if (obj instanceof Number)
                    {
                        result[index][i] = ((Number)obj).intValue();
                    }
                    else
                    {
                        result[index][i] = Integer.parseInt(obj.toString());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns null for an absent key and throws ClassCastException if the value is not a
     * JSONObject.
     */
    public JSONObject getJsonObject(String name)
    {
        JSONObject obj = (JSONObject)jObject.get(name);
        return obj;
    }

    /**
     * Returns null for an absent key and throws ClassCastException if the value is not a
     * JSONArray.
     */
    public JSONArray getJsonArray(String name)
    {
        JSONArray obj = (JSONArray)jObject.get(name);
        return obj;
    }

}
