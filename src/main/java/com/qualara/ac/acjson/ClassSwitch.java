package com.qualara.ac.acjson;

import com.ibm.json.java.JSONObject;

/**
 * Picks the concrete class to create for a JSON object whose declared class is marked with
 * {@link com.qualara.ac.acjson.annotation.NeedClassSwitch}.
 */
public interface ClassSwitch {

    /**
     * @return the class to instantiate for this JSON object, or null when none fits (the reader
     *         then fails with a JSON parse error)
     */
    Class<?> caseClass(JSONObject json);
}
