package com.qualara.ac.outputdeprecated.common.data.vm;

import com.qualara.ac.outputdeprecated.common.DataModel;

public class VMTextHelper {

    private VMTextHelper() {
    }

    /**
     * A name of the data model becomes a variable, which the view shows with the field's label;
     * any other text stays a plain string.
     */
    public static VMText convertToVMText(DataModel dataModel, String text) {
        if (dataModel != null && text != null && dataModel.getField(text) != null)
            return new VariableText(text);
        return new StringText(text);
    }
}
