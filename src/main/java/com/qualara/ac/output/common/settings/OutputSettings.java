/*
 * Holds the settings for output generation: the list of requested artifact names, the parameter
 * tuples for each setting key, and two messages built up by appending. Lookups go from
 * `getParameters()` by setting key, through `ParameterTuple.parse`, to a map keyed by
 * `ParameterKey`. Any `NullPointerException` inside those lookups is absorbed and reported as
 * false or null. `isRequestedClassName` and `isRequestedWiz` need `setRequestedWiz` to have been
 * called first, since they iterate the list directly.
 */
package com.qualara.ac.output.common.settings;

import com.qualara.ac.output.base.OutputSettingBase;
import com.qualara.ac.output.common.ParameterTuple;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class aims for getting all the settings required by Output generation.
 * Exposed specific custom APIs to help perform the check.
 * 
 */
public class OutputSettings extends OutputSettingBase {
	private List<String> requestedWiz;
	private HashMap<String, List<ParameterTuple>> parameters;
	private String invaliedMessage = "";
	private String missingMessage = "";
	
	public List<String> getRequestedWiz() {
		if (requestedWiz == null)
			return null;
		return requestedWiz;
	}

	public void setRequestedWiz(List<String> requestedWiz) {
		this.requestedWiz = requestedWiz;
	}

	public HashMap<String, List<ParameterTuple>> getParameters() {
		return parameters;
	}
	
	public void setParameters(HashMap<String, List<ParameterTuple>> parameters) {
		this.parameters = parameters;
	}
	
	/**
	 * Each requested name is first reduced by `ParameterNamesHelper.parserVizClass` and then
	 * compared to className, so it matches on the reduced form, not on the raw name.
	 */
	public boolean isRequestedClassName(String className) {
		for (String requested : requestedWiz) {
			String request = ParameterNamesHelper.parserVizClass(requested);
			if (request.equals(className))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Unlike `isRequestedClassName`, this compares the raw requested names exactly, with case and
	 * whitespace significant.
	 */
	public boolean isRequestedWiz(String wizName) {
		for (String requested : requestedWiz) {
			if (requested.equals(wizName))
				return true;
		}
		
		return false;
	}
	
	public boolean hasValue(String settingKey, ParameterTuple.ParameterKey key, ParameterTuple.ParameterValue value)
	{
		try {
			// A null parameters map throws `NullPointerException` here. The catch below turns that
			// into false.
			List<ParameterTuple> parameters = getParameters().get(settingKey);
			Map<ParameterTuple.ParameterKey, Object> map = ParameterTuple.parse(parameters);
			if (map.containsKey(key))
			{
				// The value for a key is cast to `Object[]`. Only `NullPointerException` is caught
				// below, so any other exception from this cast or from parsing propagates to the
				// caller.
				Object [] outputs = (Object [])map.get(key);
				for (Object output : outputs)
				{
					// Matching is by string: an element counts only if it equals
					// `value.toString()`, so the stored elements must be strings with the enum's
					// text.
					if (output.equals(value.toString()))
						return true;
				}
			}
			else
				return false;
		}
		catch (NullPointerException e)
		{
			// parameters map might be null
		}
		
		return false;
	}
	
	
	public boolean hasParameterkey(String settingKey, ParameterTuple.ParameterKey key)
	{
		try {
			List<ParameterTuple> parameters = getParameters().get(settingKey);
			Map<ParameterTuple.ParameterKey, Object> map = ParameterTuple.parse(parameters);
			if (map.containsKey(key))
				return true;
			else
				return false;
		}
		catch (NullPointerException e)
		{
			// parameters map might be null
		}
		
		return false;
	}
	
	public Object getValue(String settingKey, ParameterTuple.ParameterKey key)
	{
		try {
			List<ParameterTuple> parameters = getParameters().get(settingKey);
			Map<ParameterTuple.ParameterKey, Object> map = ParameterTuple.parse(parameters);
			// Returns whatever `parse` stored for the key. This is null when the key is absent or
			// when any `NullPointerException` occurs during the lookup.
			return map.get(key);
		}
		catch (NullPointerException e)
		{
			// parameters map might be null
			return null;
		}
	}

	public boolean isValid() {
		return true;
	}

	public String getInvalidMessage() {
		return invaliedMessage;
	}

	/*
	 * Particular OutputSettings generator need to invoke this method to set
	 * invalid message.
	 */
	public void setInvalidMessage(String message) {
		// Messages accumulate with a comma separator: calling with "A" and then "B" leaves "A, B".
		// The first call adds no leading separator because the field starts empty.
		if (!invaliedMessage.isEmpty())
			invaliedMessage += ", ";

		invaliedMessage += message;
	}
	
	public void setMissingMessage(String message) {
		// Same accumulation as the invalid message: "x" then "y" gives "x, y".
		if (!missingMessage.isEmpty())
			missingMessage += ", ";

		missingMessage += message;
	}
	
	public String getMissingMessage(){
		return missingMessage;
	}
}
