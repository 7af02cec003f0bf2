/*
 * Builds and edits framework parameter sets for modelling jobs. One method returns a mutable
 * parameter set carrying a job ID, and the other rewrites the max-lag and max-predictor entries
 * from a Settings object. Each of those two entries becomes a struct whose members are named by
 * ParameterName constants.
 */
package com.qualara.ac.tcm.modeling.parameter;

import com.qualara.ac.acbase.MutableParameters;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;

public class ParameterBuilder {
    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    /**
     * JOB_ID is set as an int parameter on a new MutableParameters built from the given set, and
     * that new object is returned.
     */
    public static MutableParameters updateJobID(Parameters parameters, int jobID) {
        MutableParameters mutableParameters = new MutableParameters(parameters);
        mutableParameters.setParameter(Parameter.makeIntParam(
                ParameterName.JOB_ID, jobID));
        return mutableParameters;
    }

    /**
     * Update the parameters with the settings in {@link Settings}
     * @param parameter The main parameter set
     * @param setting Settings to set the parameter
     * @param varList
     */
    public static void updateParameterFromSetting(MutableParameters parameter,
            Settings setting, VarList varList) {
        // Any existing MAX_LAG entry is removed before the new struct is set, and the struct
        // carries the SOURCE string and the VALUE int from the settings.
        parameter.removeParameter(ParameterName.MAX_LAG);
        StructParamValue maxLag = new StructParamValue(
                Parameter.makeStringParam(ParameterName.SOURCE,
                        setting.getMaxLagSource()),
                Parameter.makeIntParam(ParameterName.VALUE,
                        setting.getMaxLag()));
        parameter.setParameter(new Parameter(ParameterName.MAX_LAG, maxLag));

        // Same replace pattern: the struct pairs the USE_DEFAULT flag with the VALUE count taken
        // from the settings.
        parameter.removeParameter(ParameterName.MAX_NUMBER_OF_PREDICTOR);
        StructParamValue maxPredictor = new StructParamValue(
                Parameter.makeBoolParam(ParameterName.USE_DEFAULT,
                        setting.isUseDefaultValueOfMaxNumberOfPredictor()),
                Parameter.makeIntParam(ParameterName.VALUE,
                        setting.getMaxNumberOfPredictor()));
        parameter.setParameter(new Parameter(
                ParameterName.MAX_NUMBER_OF_PREDICTOR, maxPredictor));
    }
}
