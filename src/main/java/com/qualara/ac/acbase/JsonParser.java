package com.qualara.ac.acbase;

import com.ibm.json.java.JSONObject;

/**
 * The typed JSON reader under this package's name (the older flat layout of acbase); see
 * com.qualara.ac.acbase.json.JsonParser.
 */
public class JsonParser extends com.qualara.ac.acbase.json.JsonParser {

    public JsonParser(JSONObject jObject) {
        super(jObject);
    }

    /**
     * A parser over the object member name, as the inherited method gives it (a missing member
     * gives a parser around null).
     */
    @Override
    public JsonParser getJsonParser(String name) {
        return new JsonParser((JSONObject) jObject.get(name));
    }
}
