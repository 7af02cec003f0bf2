/*
 * Turns Java objects back into com.ibm JSON trees, the reverse of Parser. processObject calls
 * every getter found by ReflectUtil and names each key from the getter name. It sends List values
 * to processArray, Map values to processMap with the declared value type, com.qualara types back
 * into processObject, and stores anything else as is. Keys come only from getter names; the
 * annotations Parser reads are not consulted here, and null getter results are omitted.
 */
package com.qualara.ac.output.common.json.parser;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class SerializeUtil {
	
	/**
	 * Returns null both for a null instance and for a class with no getters. clazz decides which
	 * getters run, so the instance must be of that class.
	 */
	public static <T> JSONObject processObject(T instance, Class<?> clazz) throws JSONParseException 
	 {
		if(instance == null)
		{
			return null;
		}
		
        List<Method> methods = ReflectUtil.getGetMethodsOfClass(clazz);
        if(methods.size() == 0)
        {
        	return null;
        }
        
		JSONObject object = new JSONObject();
		
		for(Method m : methods)
		{
			Class<?> type = m.getReturnType();
	        String typeName = type.getCanonicalName();
	        String methodName = m.getName();
	       
	        // getMaxValue becomes the key "maxValue".
	        String wrapperedName = methodName.substring(3, 4).toLowerCase()
					+ methodName.substring(4);
	        
	        try
	        {
	        	Object getResultInstance = m.invoke(instance);
	        	if(getResultInstance == null)
	        	{
	        		continue;
	        	}
	        	// Dispatch uses the declared return type. A getter returning ArrayList therefore
	        	// skips processArray and is stored unchanged.
	        	if(typeName.equals("java.util.List"))
	    		{
	        		object.put(wrapperedName,  processArray((List<Object>) getResultInstance));
	    		}else if(typeName.equals("java.util.Map"))
	    		{
	    			 // Index 1 of the getter's generic return type gives the map value type used
	    			 // to convert every entry.
	    			 Type mapValueType = ((ParameterizedType) m.getGenericReturnType()).getActualTypeArguments()[1];
	    			 object.put(wrapperedName,  processMap(mapValueType, (Map<String, Object>)getResultInstance));
	    		}
	    		else if(typeName.contains("com.qualara"))
	    		{
	    			object.put(wrapperedName,  processObject(getResultInstance, type));
	    		}
	        	else // todo for primitive type like double, integer...try to get by .doubeValue()...in Map, Array also
	        	{
	        		object.put(wrapperedName,  getResultInstance);
	        	}
	        	
	        }catch (InvocationTargetException e)
	        {
	        	throw new JSONParseException(e);
	        }catch(IllegalAccessException e)
	        {
	        	throw new JSONParseException(e);
	        }catch(IllegalArgumentException e)
	        {
	        	throw new JSONParseException(e);
	        }
		}
		return object;
	}
	
	/**
	 * Elements are dispatched by runtime class name, and nulls are kept in place.
	 * "java.util.ArrayList", and also "java.util.Arrays$ArrayList", count as lists and recurse,
	 * while "java.util.LinkedList" does not match and is added unchanged.
	 */
	public static <T> JSONArray processArray(List<T> instance) throws JSONParseException 
	{
		if(instance == null)
	    {
	        return null;
	    }
		
		JSONArray array = new JSONArray();
		
		for(T t : instance)
		{
			if(t == null)
			{
				array.add(t);
			}
			else if(t.getClass().getName().contains("com.qualara"))
			{
				array.add(processObject(t, t.getClass()));
			}
			else if(t.getClass().getName().contains("java.util.List")
					|| t.getClass().getName().contains("java.util.ArrayList"))
			{
				array.add(processArray((List<Object>) t));
			}
			else
			{
				array.add(t);
			}
		}	
	    return array;
	}
	
	
	 /**
	  * The declared value type is checked for every entry, and the map itself must be non-null. A
	  * null bean value yields null from processObject, which is stored under its key.
	  */
	 public static <T> JSONObject processMap(Type type, Map<String, Object> instance) throws JSONParseException
	 {
		 JSONObject object = new JSONObject();
		 for(Object k : instance.keySet())
		 {
			 String key = (String)k;
			 if(type.getTypeName().startsWith("java.util.List"))
    		   {
				 object.put(key,  processArray((List<Object>) instance.get(key)));
    		   }
			 else if(type.getTypeName().startsWith("com.qualara"))
    		 {
				 Class<?> classType = (Class<?>) type;
    				
    			 object.put(key,  processObject(instance.get(key), classType)); 
    		  }
			 else
			 {
    			object.put(key,  instance.get(key));
			 }
		 }
		 
		return object;
	 }
	 
	 /**
	  * The branch is chosen from each value's runtime class, so every value must be non-null.
	  */
	 public static <T> JSONObject processMap(Map<String, T> instance) throws JSONParseException
	 {
		JSONObject object = new JSONObject();
		for(Object k : instance.keySet())
		{
			String key = (String)k;
			T t = instance.get(key);
	        if(t.getClass().getName().contains("java.util.List")
	        		|| t.getClass().getName().contains("java.util.ArrayList"))
	        {
	        	object.put(key,  processArray((List<Object>) instance.get(key)));
	        }
	        else if(t.getClass().getName().contains("com.qualara"))
	    	{
	        	object.put(key,  processObject(instance.get(key), t.getClass()));
	    	}
	        else
	        {
	        	object.put(key,  instance.get(key));
	        }
		}
		return object;
	 }
	 
	 /**
	  * Copies references only; elements are added without conversion.
	  */
	 public static <T> JSONArray fromArray(T[] arr)
	 {
		 if(arr == null)
		 {
			 return null;
		 }
		 
		 JSONArray array = new JSONArray();
		 for(T t : arr)
		 {
			 array.add(t);
		 }
		 return array;
	 }
	 
	 public static JSONArray fromArray(double[] arr)
	 {
		 if(arr == null)
		 {
			 return null;
		 }
		 
		 JSONArray array = new JSONArray();
		 for(double t : arr)
		 {
			 // Each double is boxed to a Double as it is added.
			 array.add(t);
		 }
		 return array;
	 }
	 
	 public static <T> JSONObject fromMap(Map<String, T> map)
	 {
		 if(map == null)
		 {
			 return null;
		 }
		 
		JSONObject obj = new JSONObject();
		for(String key : map.keySet())
		{
			// Shallow copy: values are added without conversion, so nested beans are not
			// serialized.
			obj.put(key, map.get(key));
		}
		return obj;
	 }
}
