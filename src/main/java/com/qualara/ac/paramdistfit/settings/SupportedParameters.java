/*
 * Builds, once when the class loads, one static description of the parameters that parametric
 * distribution fitting accepts, and hands it out through getSupportedParameters. The static block
 * registers each parameter on a single shared generator by name and default value, and some also
 * get a numeric range or a list of allowed strings. DPUtils.setupDefinedStatusParam adds its own
 * entries to the same generator partway through. Many defaults here match the field defaults in
 * PDFSettings, so changing one usually means changing the other.
 */
package com.qualara.ac.paramdistfit.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.ac.aclifetime.dp.base.DPUtils;
import com.qualara.ac.aclifetime.dp.enums.MissingTreatment;
import com.qualara.ac.aclifetime.dp.enums.StatusTreatment;
import com.qualara.ac.paramdistfit.enums.ModelSelectionCriterion;
import com.qualara.analyticframework.api.parameters.Parameters;

public class SupportedParameters {

  /**
   * This is the only generator; it is filled only by the static block below, so every caller of
   * getSupportedParameters sees the same registrations.
   */
  private static final ExpectParamGenerator parameter = new ExpectParamGenerator();

  static {

    // Field names default to the empty string and take no allowed-value list, so any column name
    // is accepted here.
    parameter.addStringParam("beginField", "");
    parameter.addStringParam("endField", "");
    parameter.addStringParam("truncationField", "");
    parameter.addStringParam("statusField", "");
    parameter.addStringParam("frequencyField", "");
    // Group fields are a list of names, registered without a default.
    parameter.addStringListParam("groupFields");
    // group treatment
    parameter.addStringParam("groupMissingTreatment", MissingTreatment.DISCARD.name().toUpperCase(),
        MissingTreatment.DISCARD.name().toUpperCase(), MissingTreatment.TREATASNEW.name().toUpperCase());
    // end time status
    parameter.addStringParam("statusTreatment", StatusTreatment.DISCARDCONFLICTRECORD.name().toUpperCase(),
        StatusTreatment.DERIVATION.name().toUpperCase(),
        StatusTreatment.CONFORMANCE.name().toUpperCase(),
        StatusTreatment.DISCARDCONFLICTRECORD.name().toUpperCase());
    // defined status treatment
    DPUtils.setupDefinedStatusParam(parameter);
    parameter.addStringParam("statusTreatment", StatusTreatment.DISCARDCONFLICTRECORD.name().toUpperCase(),
        StatusTreatment.DERIVATION.name().toUpperCase(),
        StatusTreatment.CONFORMANCE.name().toUpperCase(),
        StatusTreatment.DISCARDCONFLICTRECORD.name().toUpperCase());
    // Default 10000, limited to the range 10 to 100000.
    parameter.addIntParam("maxNumObservedTimes", 10000, 10, 100000, true, true);

    // These string defaults are written in mixed case and carry no allowed-value list, unlike the
    // enum-backed parameters above, so this registry accepts any text for them.
    parameter.addStringParam("Distribution", "Weibull");
    parameter.addStringParam("parameterEstimationMethod", "MLE");
    parameter.addStringParam("methodToObtainMedianRank", "Bernard");
    parameter.addStringParam("medianRankEstimation", "RRY");
    // Default 0.001 matches stopTol4ReliaSoft in PDFSettings; the allowed range is 1e-10 to 1e-2.
    parameter.addRealParam("stopTol4ReliaSoft", 0.001, 1.0e-10, 1.0e-2);
    parameter.addRealParam("sigLevel4Goodness", 0.05, 1.0e-2, 1.0e-1);

    // Default 50 matches the limit that the PDFSettings constructor sets on its optimizer
    // settings.
    parameter.addIntParam("maxIterations", 50, 0, Integer.MAX_VALUE, false,
        false);
    parameter.addRealParam("paramConvMLE", 1.0e-6, 0.0, 1.0e-1); // paramConvMLE
    parameter.addRealParam("objConvMLE", 1.0e-4, 0.0, 1.0e-1); // objConvMLE
    parameter.addRealParam("hessConvMLE", 1.0e-4, 0.0, 1.0e-1); // hessConvMLE
    // In PDFSettings a relative flag is stored as the negation of the optimizer's absolute-change
    // flag, so the default false here means convergence is judged on absolute change.
    parameter.addBoolParam("isRelativeParam", false); // isRelativeParam
    parameter.addBoolParam("isRelativeObjFun", false); // isRelativeObjFun
    parameter.addBoolParam("isRelativeHess", false); // isRelativeHess

    parameter.addRealListParam("initialValues", true); // initialValues
    // Default 0.95, limited to the range 0 to 1, matching the confidence level in PDFSettings.
    parameter.addRealParam("confLevel", 0.95, 0.0, 1.0); // confidence level
    // Default AIC; only the enum names AIC and BIC are listed as allowed values.
    parameter.addStringParam("modelSelectionCriterion",
        ModelSelectionCriterion.AIC.name(), ModelSelectionCriterion.AIC.name(),
        ModelSelectionCriterion.BIC.name());
    // Among these export flags only exportSurvivorFunction defaults to true, as in PDFSettings.
    parameter.addBoolParam("exportProbabilityDensityFun", false); // whether to
                                                                  // export
                                                                  // PDF
    parameter.addBoolParam("exportCumulativeDistributionFun", false); // whether
                                                                      // to
                                                                      // export
                                                                      // CDF
    parameter.addBoolParam("exportSurvivorFunction", true); // whether to
                                                            // export
                                                            // Survivor function
    parameter.addBoolParam("exportHazardFun", false); // whether to export
                                                      // Hazard function
    parameter.addBoolParam("exportRegressionPlot", false); // whether to
                                                           // export
                                                           // Regression plot
    parameter.addBoolParam("exportMedianRankRegPlot", false); // whether to
                                                              // export
                                                              // MedianRank
                                                              // Regression
                                                              // plot
    parameter.addBoolParam("computeGoodnessOfFit", false); // whether to
                                                           // compute
                                                           // Goodness of fit
    parameter.addBoolParam("computeGroupComparison", false); // whether to
                                                             // compute
                                                             // Group comparison
    parameter.addIntParam("maxGroupsForComparison", 10, 10, 30, true, true);
    parameter.addStringParam("namePMMLTime", "");
    parameter.addStringParam("namePMMLSurvival", "");
    parameter.addStringParam("namePMMLHazardRate", "");
    parameter.addStringParam("namePMMLCumulativeHazard", "");
  }

  /**
   * Returns whatever the shared generator builds from the registrations made above.
   */
  public static Parameters getSupportedParameters() {
    return parameter.getParameters();
  }
}
