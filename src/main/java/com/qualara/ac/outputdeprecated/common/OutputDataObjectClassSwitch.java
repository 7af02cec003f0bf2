package com.qualara.ac.outputdeprecated.common;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.output.util.jsonalization.ClassSwitch;

import java.io.IOException;

/**
 * Reads an output data object into the class its JSON names under "implClass".
 */
public class OutputDataObjectClassSwitch extends ClassSwitch {

    @Override
    public Class<?> caseClass(JSONObject json) throws IOException {
        String implClass = (String) json.get("implClass");
        try {
            return implClass == null ? null : Class.forName(implClass);
        } catch (ClassNotFoundException e) {
            throw new IOException("Unknown output data object class " + implClass, e);
        }
    }
}
