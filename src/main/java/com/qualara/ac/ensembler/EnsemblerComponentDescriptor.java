package com.qualara.ac.ensembler;

import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;

/**
 * Describes the ensembler component (module "ensembler", component "ensembler") and its
 * parameters:
 * <ul>
 * <li>MaxBaseModelNum: how many base models, the best ones first, go into the ensemble (default
 * 10);</li>
 * <li>EnsembleCatMethod: how the base models' predictions of a categorical target are combined:
 * "voting", "highestProbability" or "highestMeanProbability" (default voting);</li>
 * <li>EnsembleConMethod: how the predictions of a continuous target are combined: "mean" or
 * "median" (default mean).</li>
 * </ul>
 * All of them may be left out. The method names are compared ignoring case.
 */
public class EnsemblerComponentDescriptor implements ComponentDescriptor {

    static final String MODULE_ID = "ensembler";
    static final String COMPONENT_ID = "ensembler";

    static final String MAX_BASE_MODEL_NUM = "MaxBaseModelNum";
    static final String ENSEMBLE_CAT_METHOD = "EnsembleCatMethod";
    static final String ENSEMBLE_CON_METHOD = "EnsembleConMethod";

    public String getDescription() {
        return "Combines several models of one target into an ensemble PMML (a MiningModel with one segment per base model)";
    }

    public String getVendor() {
        return "examplecorp";
    }

    public String getCopyright() {
        return null;
    }

    public String getVersion() {
        return "1.0";
    }

    public Parameters getSupportedParameters() {
        return new Parameters(
                new ExpectParam(MAX_BASE_MODEL_NUM, new ExpectIntParam(10), true),
                new ExpectParam(ENSEMBLE_CAT_METHOD, new ExpectStringParam(EnsembleGenerator.VOTING,
                        EnsembleGenerator.VOTING, EnsembleGenerator.HIGHEST_PROBABILITY,
                        EnsembleGenerator.HIGHEST_MEAN_PROBABILITY), true),
                new ExpectParam(ENSEMBLE_CON_METHOD, new ExpectStringParam(EnsembleGenerator.MEAN,
                        EnsembleGenerator.MEAN, EnsembleGenerator.MEDIAN), true));
    }

    public String getComponentId() {
        return COMPONENT_ID;
    }

    public String getModuleId() {
        return MODULE_ID;
    }
}
