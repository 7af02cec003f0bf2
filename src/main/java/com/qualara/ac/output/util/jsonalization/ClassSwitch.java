package com.qualara.ac.output.util.jsonalization;

import com.ibm.json.java.JSONObject;

import java.io.IOException;

/**
 * Picks the concrete class a JSON object of an abstract type is read into.
 */
public abstract class ClassSwitch {
	public abstract Class<?> caseClass(JSONObject json) throws IOException;
}
