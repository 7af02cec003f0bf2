/*
 * Reflection helpers shared by both the JSON and the XML attribute binding. They find setters and
 * getters across a class hierarchy, resolve parameter types, and map SAX Attributes onto setters
 * by name with string-to-scalar conversion. The hierarchy walks stop at Object and return declared
 * methods of any visibility.
 */
package com.qualara.ac.output.common.json.parser;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

public class ReflectUtil {

    /**
     * Subclass methods come first. The loop needs a class whose superclass chain reaches Object,
     * and private setters are included, so a later invoke can fail with IllegalAccessException.
     */
    public static List<Method> getSetMethodsOfClass(Class<?> clazz)  
    {  
        List<Method> methods = new ArrayList<Method>();  
  
        // walk the class and all its superclasses
        @SuppressWarnings("rawtypes")
		Class c = clazz;  
  
        while (c != Object.class) {  
            Method[] declaredMethods = c.getDeclaredMethods();  
            for (Method m : declaredMethods) {  
                String name = m.getName();  
  
                // setters taking exactly one parameter
                if (name.startsWith("set")) {  
                	Class<?>[] parameterTypes = m.getParameterTypes(); 
                	if(parameterTypes.length == 1)
                	{
                    	methods.add(m); 
                	}
                }  
            }  
  
            c = c.getSuperclass();  
        }  
  
        return methods;  
    }

    /**
     * The length check excludes a method named just "get". Object's own getters, such as getClass,
     * are never reached because the walk stops before Object.
     */
    public static List<Method> getGetMethodsOfClass(Class<?> clazz)  
    {  
        List<Method> methods = new ArrayList<Method>();  
  
        // walk the class and all its superclasses
        @SuppressWarnings("rawtypes")
		Class c = clazz;  
  
        while (c != Object.class) {  
            Method[] declaredMethods = c.getDeclaredMethods();  
            for (Method m : declaredMethods) {  
                String name = m.getName();  
  
                // getters taking no parameters
                if (name.startsWith("get") 
                		&& name.length() >= 4
                		&& m.getReturnType() != null 
                		&& m.getParameterTypes().length == 0) {                		  
                    methods.add(m); 
                }  
            }  
  
            c = c.getSuperclass();  
        }  
  
        return methods;  
    }
    
    /**
     * Returns null when the class cannot be instantiated or its constructor is not accessible.
     */
    public static <T> T newInstance(Class<T> clazz)  
    {  
        try {  
            return clazz.newInstance();  
        } catch (IllegalAccessException | InstantiationException e) {  
            return null;  
        }  
    }
    
    public static Class<?> getParameterType(Method p)
    {
    	return p.getParameterTypes()[0];
    }
    
    /**
     * The cast only holds when the first type argument is a plain class; a wildcard or nested
     * generic throws ClassCastException.
     */
    public static Class<?> getListParameterGenericType(Method p)
    {
    	return (Class<?>)	((ParameterizedType)p.getGenericParameterTypes()[0]).getActualTypeArguments()[0];
    }
    
    
    
    /**
     * Converts an XML attribute string to the setter's parameter type and invokes the setter. A
     * null value, an unsupported type, or any parse or invoke exception leaves the object
     * unchanged without an error. Unlike Parser.processItem, int uses Integer.parseInt, so "3.0"
     * is rejected.
     */
    public static void invokeOrdinaryMethod(Method m, Object obj, String attributeValue)
    {
    	Class<?> type = getParameterType(m);
        String typeName = type.getCanonicalName();
        try
        {
        	if(null == attributeValue)
        	{
        		return;
        	}
            if(typeName.equals("boolean")
            		|| typeName.equals("java.lang.Boolean"))
            {
            	m.invoke(obj, Boolean.parseBoolean(attributeValue));
            }else if(typeName.equals("int")
            		|| typeName.equals("java.lang.Integer"))
            {
            	m.invoke(obj,  Integer.parseInt(attributeValue));
            }else if(typeName.equals("long")
            		|| typeName.equals("java.lang.Long"))
            {
            	m.invoke(obj,  Long.parseLong(attributeValue));
           	}else if(typeName.equals("double")
                	|| typeName.equals("java.lang.Double"))
           	{
	        	m.invoke(obj,  Double.parseDouble(attributeValue));
	        }else if(typeName.equals("float")
            		|| typeName.equals("java.lang.Float"))
           	{
	        	m.invoke(obj,  Float.parseFloat(attributeValue));
	        }else if(typeName.equals("java.lang.String"))
	        {
        		m.invoke(obj,  attributeValue);
	        }
        	// todo add more type support         	
        } catch (Exception e)
        {
        	return;
        }
        return;
    }
    
    public static String getAttributeValue(String methodName, Attributes atts)
    {
    	Map<String, String> map = toMap(atts);
    	List<String> names = new ArrayList<String>();
    	
    	// setMaxValue tries "maxValue" first, then "MaxValue"; the first attribute that is present
    	// wins.
    	names.add(methodName.substring(3, 4).toLowerCase() + methodName.substring(4));
    	names.add(methodName.substring(3));
    	
    	for(String n : names)
    	{
    		String value = map.get(n);
        	if(value != null)
        	{
        		return value;
        	}
    	}
    	return null;
    }
    
    public static String getAttributeNameFromSetMethod(String setMethodName)
    {
    	return setMethodName.substring(3, 4).toLowerCase() + setMethodName.substring(4);
    }
    
    public static Map<String, String> toMap(Attributes atts)
    {
    	Map<String, String> map = new HashMap<String, String>();
    	for(int i = 0; i < atts.getLength(); ++i)
    	{
    		// Attributes are keyed by local name, so namespace prefixes are ignored, and a
    		// repeated local name keeps its last value.
    		map.put(atts.getLocalName(i), atts.getValue(i));
    	}    		
    	
    	return map;
    }

}
