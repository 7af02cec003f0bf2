/*
 * Declares the parameters the lifetime component accepts, with their defaults, allowed values and
 * ranges. A static initializer fills one shared ExpectParamGenerator once, and
 * getSupportedParameters returns the Parameters that generator builds.
 */
package com.qualara.ac.aclifetime.dp.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.ac.aclifetime.dp.enums.AlgorithmType;
import com.qualara.ac.aclifetime.dp.enums.MissingTreatment;
import com.qualara.ac.aclifetime.dp.enums.StatusTreatment;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectRealParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;

public class SupportedParameters {
    /**
     * Static and final, so every caller reads the same generator; the class's static block fills
     * it before getSupportedParameters can run.
     */
    private static final ExpectParamGenerator supportParams = new ExpectParamGenerator();

    static {
        // After the name, the first value is the default and the rest form the allowed set;
        // LIFETABLE is both the default and one of the six choices.
        supportParams.addStringParam("algorithm", //option
                AlgorithmType.LIFETABLE.name().toUpperCase(),  // default
                AlgorithmType.KM.name().toUpperCase(),
                AlgorithmType.LEFTCENSORED.name().toUpperCase(),
                AlgorithmType.LIFETABLE.name().toUpperCase(),
                AlgorithmType.INTERVALCENSORED.name().toUpperCase(),
                AlgorithmType.RECURRENT.name().toUpperCase(),
                AlgorithmType.AUTO.name().toUpperCase());

        // Field-role parameters take a field name with an empty-string default and no fixed choice
        // list.
        supportParams.addStringParam("beginField", "");
        supportParams.addStringParam("endField", "");
        supportParams.addStringParam("statusField", "");
        supportParams.addStringParam("frequencyField", "");
        supportParams.addStringParam("truncationField", "");
        supportParams.addStringParam("subjectField", "");
        supportParams.addStringParam("intervalField", "");

        supportParams.addStringParam("statusTreatment", //option
                StatusTreatment.DISCARDCONFLICTRECORD.name().toUpperCase(),  // default
                StatusTreatment.DERIVATION.name().toUpperCase(),
                StatusTreatment.CONFORMANCE.name().toUpperCase(),
                StatusTreatment.DISCARDCONFLICTRECORD.name().toUpperCase());

        // DISCARD appears twice because the first argument is the default and the next two are the
        // allowed values, DISCARD and TREATASNEW.
        supportParams.addStringParam("groupMissingTreatment",
                MissingTreatment.DISCARD.name().toUpperCase(),
                MissingTreatment.DISCARD.name().toUpperCase(),
                MissingTreatment.TREATASNEW.name().toUpperCase());
        supportParams.addStringParam("strataMissingTreatment",
                MissingTreatment.DISCARD.name().toUpperCase(),
                MissingTreatment.DISCARD.name().toUpperCase(),
                MissingTreatment.TREATASNEW.name().toUpperCase());

        ExpectStructParam structParam = new ExpectStructParam();
        supportParams.addExpectParam(new ExpectParam("definedStatus",
                structParam, true));

        // Declares a list whose elements follow a real-number pattern.
        ExpectListParam listParam = new ExpectListParam(new ParamValue[]{new ExpectRealParam()});
        supportParams.addExpectParam(new ExpectParam("binCutpoints",
                listParam, true));

        // The NaN default compares false against any number in Java, so a range test of the
        // default against 0 to Double.MAX_VALUE fails.
        supportParams.addRealParam("maxTime", Double.NaN, 0.0D, Double.MAX_VALUE, false, true);
        supportParams.addRealParam("timeStep", Double.NaN, 0.0D, Double.MAX_VALUE, false, true);

        // Default 20 matches the nCutPointBinning default in DPSettings.
        supportParams.addIntParam("numCutpoints", 20);

        // This one string-element list object is registered for both groupFields and strataFields,
        // so the two entries share the same instance.
        listParam = new ExpectListParam(new ParamValue[]{new ExpectStringParam("")});
        supportParams.addExpectParam(new ExpectParam("groupFields",
                listParam, true));

        supportParams.addExpectParam(new ExpectParam("strataFields",
                listParam, true));
    }

    public static Parameters getSupportedParameters() {
        return supportParams.getParameters();
    }

}
