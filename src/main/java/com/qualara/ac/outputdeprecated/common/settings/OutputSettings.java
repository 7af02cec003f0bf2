/*
 * Holds output settings: the requested wiz names, and for each output element key a list of
 * ParameterTuple entries. Each query fetches the list for a key and parses it with
 * ParameterTuple.parse into a key-to-value map on every call before checking or returning an
 * entry. The lookup methods turn a NullPointerException into false or null. The assert methods let
 * it propagate and throw OutputMessageException when a key is absent. Invalid and missing messages
 * build up as comma-separated strings.
 */
package com.qualara.ac.outputdeprecated.common.settings;

import com.qualara.ac.output.common.settings.ParameterNamesHelper;
import com.qualara.ac.outputdeprecated.base.OutputSettingBase;
import com.qualara.ac.outputdeprecated.common.ParameterTuple;
import com.qualara.ac.outputdeprecated.common.ProcessStatus;
import com.qualara.ac.outputdeprecated.common.exception.OutputMessageException;
import com.qualara.ac.outputdeprecated.common.i18n.as.OutputMessages;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OutputSettings extends OutputSettingBase{
    //setting keys
    private List<String> requestedWiz;
    private HashMap<String, List<ParameterTuple>> parameters;        //parameter based on each wiz out element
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
     * Each requested name is first reduced with ParameterNamesHelper.parserVizClass and then
     * compared to className, while isRequestedWiz compares whole names. Both loop over
     * requestedWiz, so it must be set before either is called.
     */
    public boolean isRequestedClassName(String className) {
        for (String wizName : this.requestedWiz) {
            String request = ParameterNamesHelper.parserVizClass(wizName);
            if (request.equals(className)) {
                return true;
            }
        }
        return false;
    }

    public boolean isRequestedWiz(String wizName) {
        for ( String requested : this.requestedWiz ) {
            if ( requested.equals( wizName ) ){
            	return true;
            }
        }

        return false;
    }

    /**
     * The entry for the key is read as an Object array, and each element is compared to
     * value.toString(). A match therefore depends on a stored element equalling that string form.
     */
    public boolean hasValue (String sKey, ParameterTuple.ParameterKey key, ParameterTuple.ParameterValue value) {
    	try {
            List<ParameterTuple> parameters = this.getParameters().get(sKey);
            Map<ParameterTuple.ParameterKey, Object> map = ParameterTuple.parse(parameters);
            if (map.containsKey(key)) {
            	Object[] outputs = (Object[])map.get(key);
            	for (Object output : outputs) {
            		if (output.equals(value.toString()))
            			return true;
            	}
            }
            return false;
    	} catch (NullPointerException e) {
    		return false;
    	}
    }

    public boolean hasParameterkey (String sKey, ParameterTuple.ParameterKey key) {
    	try {
            List<ParameterTuple> parameters = this.getParameters().get(sKey);
            Map<ParameterTuple.ParameterKey, Object> map = ParameterTuple.parse(parameters);
            if (map.containsKey(key))
            	return true;
    	    return false;
    	} catch (NullPointerException e) {
    		return false;
    	}
    }

    /**
     * Returns the parsed entry for key, or null when the key is absent or the lookup hits a
     * NullPointerException.
     */
    public Object getValue(String sKey, ParameterTuple.ParameterKey key) {
    	try {
            List<ParameterTuple> parameters = this.getParameters().get(sKey);
            Map<ParameterTuple.ParameterKey, Object> map = ParameterTuple.parse(parameters);
            return map.get(key);
    	} catch (NullPointerException e) {
    		return null;
    	}
    }

    /**
     * Records an extract_failed status with "missing:" plus the key before throwing, so the status
     * object keeps the reason after the exception.
     */
    public void parameterkeyExistAssert (String sKey, ParameterTuple.ParameterKey key, ProcessStatus status) {
    	List<ParameterTuple> parameters = this.getParameters().get(sKey);
    	Map<ParameterTuple.ParameterKey, Object> map = ParameterTuple.parse(parameters);
    	if (!map.containsKey(key)) {
    		status.setstatus(ProcessStatus.process_status.extract_failed, "missing:" + key);
    		throw new OutputMessageException (OutputMessages.Parameter_Missing, key, "");
    	}
    }

    /**
     * Performs the same check without touching any status.
     */
    public void parameterkeyExistAssert (String sKey, ParameterTuple.ParameterKey key) {
    	List<ParameterTuple> parameters = this.getParameters().get(sKey);
    	Map<ParameterTuple.ParameterKey, Object> map = ParameterTuple.parse(parameters);
    	if (!map.containsKey(key)) {
    		throw new OutputMessageException (OutputMessages.Parameter_Missing, key, "");
    	}
    }

    public String getInvalidMessage() {
    	return this.invaliedMessage;
    }

    public void setInvalidMessage(String message) {
    	// Each call appends, with ", " between entries, so "a" then "b" gives "a, b"; nothing here
    	// clears the text.
    	if (!this.invaliedMessage.isEmpty()) {
    		this.invaliedMessage += ", ";
    	}
    	this.invaliedMessage += message;
    }

    public void setMissingMessage(String message) {
    	// Appends in the same way as setInvalidMessage, with ", " between entries.
    	if (!this.missingMessage.isEmpty()) {
    		this.missingMessage += ", ";
    	}
    	this.missingMessage += message;
    }

    public String getMissingMessage() {
    	return this.missingMessage;
    }

	public boolean isValid() {
		return true;
	}
}
