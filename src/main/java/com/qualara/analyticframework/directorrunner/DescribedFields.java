package com.qualara.analyticframework.directorrunner;

import com.qualara.ac.updateDataModel.ParametersDataModelBuilder;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.datamodel.DataModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameters that describe the input fields: a top-level "fields" list whose entries are structs
 * naming a field (name, and optionally storage, measure, role, displayLabel, values, valueLabels,
 * missingValues, range ... as ParametersDataModelBuilder reads them). When a director does not
 * take a "fields" parameter of its own, such a list is meant for the framework: the data model
 * built from it describes the input records and is the one the director is handed, and the list is
 * taken out of the parameters the director gets.
 */
public final class DescribedFields {

    public static final String FIELDS = "fields";

    private DescribedFields() {
    }

    /**
     * True when the given parameters describe fields and the supported parameters do not claim
     * "fields" for themselves.
     */
    public static boolean describesFields(Parameters supported, Parameters given) {
        if (given == null || (supported != null && supported.getParameter(FIELDS) != null))
            return false;
        Parameter fields = given.getParameter(FIELDS);
        if (fields == null || !(fields.getValue() instanceof ListParamValue))
            return false;
        ListParamValue list = (ListParamValue) fields.getValue();
        if (list.size() == 0)
            return false;
        for (ParamValue v : list)
            if (!(v instanceof StructParamValue) || ((StructParamValue) v).get("name") == null)
                return false;
        return true;
    }

    /**
     * The data model the "fields" list describes.
     */
    public static DataModel dataModel(Parameters given) {
        return new ParametersDataModelBuilder(given).build();
    }

    /**
     * The parameters without the "fields" list.
     */
    public static Parameters withoutFields(Parameters given) {
        List<Parameter> rest = new ArrayList<Parameter>();
        for (Parameter p : given)
            if (!FIELDS.equals(p.getName()))
                rest.add(p);
        return new Parameters(rest);
    }
}
