package com.qualara.ac.outputdeprecated.common;

import com.qualara.ac.output.xmldata.statxml.datamodel.Field;

/**
 * The data model an output reads field labels from: the one of the model's StatXML.
 */
public class DataModel {
    private final com.qualara.ac.output.xmldata.statxml.datamodel.DataModel statxmlDataModel;

    public DataModel(com.qualara.ac.output.xmldata.statxml.datamodel.DataModel statxmlDataModel) {
        this.statxmlDataModel = statxmlDataModel;
    }

    /**
     * The field named name, or null.
     */
    public Field getField(String name) {
        return statxmlDataModel == null ? null : statxmlDataModel.getFieldByName(name);
    }
}
