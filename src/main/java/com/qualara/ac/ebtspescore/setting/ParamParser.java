/*
 * Turns the scoring parameters into a Setting: each named field is replaced by its index in the
 * VarList of the parsed model, and the compare method string is mapped to a CompareMethod.
 */
package com.qualara.ac.ebtspescore.setting;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.ebtspescore.base.PatternXMLParse;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * Reads the scoring settings from the parameters, resolving the field names against the fields
 * of the data the model is read with.
 */
public class ParamParser {
    private final Parameters parameters;

    public ParamParser(Parameters parameters) {
        this.parameters = parameters;
    }

    public Setting parse(PatternXMLParse xmlParser) {
        com.qualara.ac.acbase.ParamParser parser = com.qualara.ac.acbase.ParamParser.getParser(parameters);
        VarList varList = xmlParser.getVarList();
        int valueInd = -1;
        // The value field is optional; without it valueInd stays -1, which Setting treats as no
        // value field.
        if (parser.hasParam(SupportedParameter.EVENT_VALUE_FIELD)) {
            valueInd = field(varList, parser.getString(SupportedParameter.EVENT_VALUE_FIELD));
        }
        // Unknown method strings fall back to CONFIDENCE.
        return new Setting(field(varList, parser.getString(SupportedParameter.ENTITY_ID_FIELD)),
                field(varList, parser.getString(SupportedParameter.EVENT_TIME_FIELD)),
                field(varList, parser.getString(SupportedParameter.EVENT_TYPE_FIELD)), valueInd,
                CompareMethod.fromString(parser.getString(SupportedParameter.COMPARE_METHOD)));
    }

    private static int field(VarList varList, String name) {
        int idx = varList.indexOf(name);
        // A name absent from the VarList raises a missing-variable error naming it, so no returned
        // index is negative.
        if (idx < 0) {
            throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, name);
        }
        return idx;
    }
}
