package com.qualara.ac.output.common.i18n.as;

import com.qualara.utilities.i18n.LocMsgId;

/**
 * The messages of the output library; the texts are in the OutputMessages bundle beside this class.
 */
public enum OutputMessages implements LocMsgId {
    Bad_XML_File("AEQOP0001E"),
    Parameter_Invalid("AEQOP0002E"),
    PMML_Element_Missing("AEQOP0007E");

    private final String code;

    private OutputMessages(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getSubCode() {
        return null;
    }

    @Override
    public String getBundleName() {
        return "com.qualara.ac.output.common.i18n.as.OutputMessages";
    }
}
