package com.qualara.ac.legacy.tascoringv2;

import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.types.StringParamType;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;

/**
 * Describes the text-analytics scoring component (module "tascoringv2", component "scoring") and
 * its parameters, all of which are handed to the text scorer as well:
 * <ul>
 * <li>text: the input field holding the documents (required);</li>
 * <li>id: the input field holding the document ids;</li>
 * <li>language: the languages to load, separated by commas (default English);</li>
 * <li>scoreMode: "records" (one output record per category a document falls into, with the
 * fields Category and Count) or "fields" (one output record per document with a 1/0 field per
 * category named in categories); default records;</li>
 * <li>categories: the category names of the flag fields in "fields" mode.</li>
 * </ul>
 */
public class TAScoringComponentDescriptor implements ComponentDescriptor {

    static final String MODULE_ID = "tascoringv2";
    static final String COMPONENT_ID = "scoring";

    static final String TEXT = "text";
    static final String ID = "id";
    static final String LANGUAGE = "language";
    static final String SCORE_MODE = "scoreMode";
    static final String CATEGORIES = "categories";

    public String getDescription() {
        return "Scores the documents of a text field with a text-analytics model";
    }

    public String getVendor() {
        return "examplecorp";
    }

    public String getCopyright() {
        return null;
    }

    public String getVersion() {
        return "2.0";
    }

    public Parameters getSupportedParameters() {
        return new Parameters(
                new ExpectParam(TEXT, new ExpectStringParam(), false),
                new ExpectParam(ID, new ExpectStringParam(), true),
                new ExpectParam(LANGUAGE, new ExpectStringParam("English"), true),
                new ExpectParam(SCORE_MODE, new ExpectStringParam("records", "records", "fields"), true),
                new ExpectParam(CATEGORIES, new ExpectListParam(new StringParamType()), true));
    }

    public String getComponentId() {
        return COMPONENT_ID;
    }

    public String getModuleId() {
        return MODULE_ID;
    }
}
