/*
 * Fills a PDFSettings object from the algorithm parameters. It sets the component type and lets
 * the shared DPSettingParser.parse handle the common fields. It then reads the distribution type,
 * the estimation method and the two median-rank methods, each with a default. Other options are
 * copied only when their key is present, so absent keys leave the settings' own values in place.
 * The PMML output names are checked in the order time, survival, hazard rate, cumulative hazard,
 * and each one is compared with the names stored before it. Last, verifyPDFSettings checks the
 * combined settings, throwing ACException on invalid combinations and sending warnings for ignored
 * ones.
 */
package com.qualara.ac.paramdistfit.settings;

import static com.qualara.ac.paramdistfit.settings.PDFParameterNames.*;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.aclifetime.dp.base.SingletonMessageService;
import com.qualara.ac.aclifetime.dp.enums.ComponentType;
import com.qualara.ac.aclifetime.dp.settings.DPSettingParser;
import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.paramdistfit.enums.DistributionType;
import com.qualara.ac.paramdistfit.enums.MedianRankEstimation;
import com.qualara.ac.paramdistfit.enums.MethodToObtainMedianRank;
import com.qualara.ac.paramdistfit.enums.ModelSelectionCriterion;
import com.qualara.ac.paramdistfit.enums.ParamEstimationMethod;
import com.qualara.ac.paramdistfit.i18n.Messages;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Parser for parameters passed into ParamDistFit algorithm.
 *
 */
public class PDFParameterParser extends DPSettingParser {

    //LOGGER
    /** Logger for this class. */
    private static final Logger log
        = Logger.getLogger(PDFParameterParser.class);

    /** Singleton instance of messageService. */
    private SingletonMessageService messgeServ;

    /**
     * Constructor.
     */
    public PDFParameterParser() {
        // The singleton message service is fetched once here and used only by verifyPDFSettings to
        // send warnings.
        this.messgeServ = SingletonMessageService.getInstance();
    }

    /**
     * This method parses the parameters supplied and stores them.
     * in the settings object passed in.
     *
     * @param settings Settings to store the parsed values.
     * @param parameters Parameters passed into the algorithm.
     * @param varList Variable list to check that parameters refer to correct
     * types.
     */
    public void parsePDF(PDFSettings settings, Parameters parameters,
            VarList varList) {
        log.trace("+");

        // The parser wraps the raw parameters. Every optional read below is guarded by hasParam,
        // so a missing key never overwrites a value already in settings.
        ParamParser parser = ParamParser.getParser(parameters);

        settings.setComponentType(ComponentType.PDF);

        // Runs before the component-specific reads. verifyPDFSettings later reads the truncation
        // field index and group field indexes, which this method does not set itself.
        DPSettingParser.parse(settings, parameters, varList);

        // A missing distribution defaults to Weibull. The value is upper-cased before lookup, so
        // an input such as "logNormal" reaches fromString as "LOGNORMAL".
        String distType = parser.getString(PARAM_DISTRIBUTION);
        if (distType == null) {
            distType = PARAMVAL_DIST_WEIBULL;
        }
        settings.setDistributionType(
                DistributionType.fromString(distType.toUpperCase()));

        // The estimation method defaults to MRR. Under MRR, verifyPDFSettings later rejects any
        // truncation field and warns about group comparison and goodness of fit.
        String md = parser.getString(PARAM_PARAM_EST_METHOD);
        if (md == null) {
            md = PARAMVAL_PARAM_EST_METHOD_MRR;
        }
        settings.setParamEstimationMethod(
                ParamEstimationMethod.fromString(md.toUpperCase()));

        // Defaults to the Beta F distribution method and is upper-cased like the distribution
        // type.
        String methodToObtainMedRK
            = parser.getString(PARAM_METHOD_OBTAIN_MEDIAN_RANK);
        if (methodToObtainMedRK == null) {
            methodToObtainMedRK = PARAMVAL_METHOD_OBTAIN_MEDIAN_RANK_BETA_F_DIST;
        }
        settings.setObtainMedianRankMethod(
                MethodToObtainMedianRank.
                    fromString(methodToObtainMedRK.toUpperCase()));

        // Defaults to rank regression on Y and is upper-cased before lookup.
        String medianRankEstimation
            = parser.getString(PARAM_MEDIAN_RANK_ESTIMATION);
        if (medianRankEstimation == null) {
            medianRankEstimation = PARAMVAL_MEDIAN_RANK_ESTIMATION_RRY;
        }
        settings.setMedianRankEstimationMethod(
                MedianRankEstimation.fromString(
                        medianRankEstimation.toUpperCase()));

        // Unlike the four methods above, this string is passed to fromString without upper-casing
        // or a default, so its case goes through as given.
        if (parser.hasParam(PARMA_MODELSELECTIONCRITERION)) {
            String str = parser.getString(PARMA_MODELSELECTIONCRITERION);
            settings.setModelSelectionCriterion(
                    ModelSelectionCriterion.fromString(str));
        }

        // The numeric options from here on are stored as read, with no range check in this method.
        if (parser.hasParam(PARAM_STOP_TOL_RELIASOFT)) {
            double stopTol4ReliaSoft = parser.getDouble(
                                            PARAM_STOP_TOL_RELIASOFT);
            settings.setStopTol4ReliaSoft(stopTol4ReliaSoft);
        }

        if (parser.hasParam(PARMA_MAXITERATIONS)) {
            int maxIterations
                = parser.getInt(PARMA_MAXITERATIONS);
            settings.setMaxIterations(maxIterations);
        }

        if (parser.hasParam(PARMA_PARAMCONV_MLE)) {
            double paramConvMLE
                = parser.getDouble(PARMA_PARAMCONV_MLE);
            settings.setParamConvMLE(
                    paramConvMLE);
        }

        if (parser.hasParam(PARMA_OBJCONV_MLE)) {
            double objConvMLE
                = parser.getDouble(PARMA_OBJCONV_MLE);
            settings.setObjConvMLE(objConvMLE);
        }

        if (parser.hasParam(PARMA_HESSCONV_MLE)) {
            double hessConvMLE
                = parser.getDouble(PARMA_HESSCONV_MLE);
            settings.setHessConvMLE(hessConvMLE);
        }

        // The three relative/absolute flags pick how each MLE convergence value is applied: true
        // means relative, false means absolute.
        if (parser.hasParam(PARMA_IS_RELATIVE_PARAM)) {
            boolean isRelativeParam
                = parser.getBool(PARMA_IS_RELATIVE_PARAM);
            settings.setFlagOfRelativeParam(
                    isRelativeParam);
        }

        if (parser.hasParam(PARMA_IS_RELATIVE_OBJ_FUN)) {
            boolean isRelativeObjFun
                = parser.getBool(PARMA_IS_RELATIVE_OBJ_FUN);
            settings.setFlagOfRelativeObjFun(isRelativeObjFun);
        }

        if (parser.hasParam(PARMA_IS_RELATIVE_HESS)) {
            boolean isRelativeHess
                = parser.getBool(
                            PARMA_IS_RELATIVE_HESS);
            settings.setFlagOfRelativeHess(isRelativeHess);
        }

        // The significance level for goodness of fit is stored as given, and only when the key is
        // present.
        if (parser.hasParam(PARMA_SIG_LEVEL_GOODNESS)) {
            double sigLevel = parser.getDouble(PARMA_SIG_LEVEL_GOODNESS);
            settings.setSigLevel4Goodness(sigLevel);
        }

        if (parser.hasParam(PARMA_INITIALVALUES)) {
            // An empty or null list is ignored, so only a non-empty list reaches the size and sign
            // checks in verifyPDFSettings.
            List<Double> initValues = parser.getDoubleList(PARMA_INITIALVALUES);
            if (initValues != null && initValues.size() > 0) {
                settings.setInitialValues(initValues);
            }
        }

        //confidence level
        if (parser.hasParam(PARAM_CONF_LEVEL)) {
            // The confidence level is stored as read and is not range-checked here.
            double confidenceLevel = parser.getDouble(PARAM_CONF_LEVEL);
            settings.setConfidenceLevel(confidenceLevel);
        }

        //whether to export PDF
        if (parser.hasParam(PARAM_EXPORT_PROBABILITY_DENSITY_FUN)) {
            // Each export flag is set only when its key is present. Under MLE, the two plot flags
            // set here lead to warnings in verifyPDFSettings.
            boolean exportPDF
                = parser.getBool(PARAM_EXPORT_PROBABILITY_DENSITY_FUN);
            settings.setFlagOfExportProbabilityDensityFun(exportPDF);
        }

        //whether to export CDF
        if (parser.hasParam(PARAM_EXPORT_CUMULATIVE_DISTRIBUTION_FUN)) {
            boolean export
                = parser.getBool(PARAM_EXPORT_CUMULATIVE_DISTRIBUTION_FUN);
            settings.setFlagOfExportCumulativeDistributionFun(export);
        }

        //whether to export survivor function
        if (parser.hasParam(PARAM_EXPORT_SURVIVOR_FUN)) {
            boolean export
                = parser.getBool(PARAM_EXPORT_SURVIVOR_FUN);
            settings.setFlagOfExportSurvivorFunction(export);
        }

        //whether to export hazard function
        if (parser.hasParam(PARAM_EXPORT_HAZARD_FUN)) {
            boolean export
                = parser.getBool(PARAM_EXPORT_HAZARD_FUN);
            settings.setFlagOfExportHazardFun(export);
        }

        //whether to export regressionplot
        if (parser.hasParam(PARAM_EXPORT_REGRESSION_PLOT)) {
            boolean export
                = parser.getBool(PARAM_EXPORT_REGRESSION_PLOT);
            settings.setFlagOfExportRegressionPlot(export);
        }

        //whether to export median rank regression plot
        if (parser.hasParam(PARAM_EXPORT_MEDIA_RANK_PLOT)) {
            boolean export
                = parser.getBool(PARAM_EXPORT_MEDIA_RANK_PLOT);
            settings.setFlagOfExportMediaRankRegPlot(export);
        }

        //whether to export goodness of fit
        if (parser.hasParam(PARAM_EXPORT_GOODNESS_OF_FIT)) {
            boolean export
                = parser.getBool(PARAM_EXPORT_GOODNESS_OF_FIT);
            settings.setFlagOfExportGoodnessOfFit(export);
        }
        //whether to compare groups
        if (parser.hasParam(PARAM_COMPARE_GROUPS)) {
            // Group comparison is only flagged here. verifyPDFSettings later warns if there are no
            // group fields or if MRR is the estimation method.
            boolean flagCompareGroups
                = parser.getBool(PARAM_COMPARE_GROUPS);
            settings.setFlagOfCompareGroups(flagCompareGroups);
        }

        // maximum number of groups for comparison
        if (parser.hasParam(PARAM_MAXGROUPSFORCOMPARISON)) {
            int maxGroupsForComparison
                = parser.getInt(PARAM_MAXGROUPSFORCOMPARISON);
            settings.setMaxGroupsForComparison(maxGroupsForComparison);
        }

        // These debug keys are literal strings, not constants from PDFParameterNames.
        if (parser.hasParam("debug")) {
            boolean debug = parser.getBool("debug");
            settings.setDebug(debug);
        }

        if (parser.hasParam("printScreen")) {
            boolean printScreen = parser.getBool("printScreen");
            settings.setPrintScreen(printScreen);
        }
        // Same rule as the initial values: the list is stored only when it is non-null and
        // non-empty.
        if (parser.hasParam("debugInitValuesGoodness")) {
            List<Double> debugInitValues
                = parser.getDoubleList("debugInitValuesGoodness");
            if (debugInitValues != null) {
                if (debugInitValues.size() > 0) {
                    settings.setDebugInitValues(debugInitValues);
                }
            }
        }

        // The time name may match an existing field, but only a Continuous one. For example,
        // reusing a nominal field name throws PMML_TIME_NAME, while a continuous field of that
        // name is accepted.
        if (parser.hasParam(PARAM_NAME_PMML_TIME)) {
            String time = parser.getString(PARAM_NAME_PMML_TIME).trim();
            if (varList != null && !time.isEmpty()) {
                int index = varList.indexOf(time);
                if (index >= 0 && varList.getVar(index).getMeasureLevel()
                        != MeasureLevel.Continuous) {
                    log.error("\nThe name specified for time in PMML is " +
                        "used in Data Model for a non-continuous field.");
                      throw new ACException(Messages.PMML_TIME_NAME);
                }
            }
            // The trimmed name is stored even when it is empty. An empty name skips every clash
            // check here and in the blocks below.
            settings.setNamePMMLTime(time);
        }

        if (parser.hasParam(PARAM_NAME_PMML_SURVIVAL)) {
            // The survival name must not appear in the variable list at all, unlike the time name,
            // which may match a continuous field.
            String survival = parser.getString(PARAM_NAME_PMML_SURVIVAL).trim();
            if (varList != null && !survival.isEmpty()
                    && varList.contains(survival)) {
                log.error("\nThe name specified for survival in PMML is "
                        + "already used in Data Model.");
                 throw new ACException(Messages.PMML_SURVIVAL_NAME);
            }
            // Compared with whatever time name settings now hold: the one set just above, or the
            // earlier value if the time key was absent. With time "t" and survival "t", this
            // throws PMML_SURVIVAL_TIME.
            if (!survival.isEmpty() && survival.equals(
                        settings.getNamePMMLTime())) {
                log.error("\nThe name specified for survival in PMML is "
                                        + "already used for time.");
                throw new ACException(Messages.PMML_SURVIVAL_TIME);
            }
            settings.setNamePMMLSurvival(survival);
        }

        if (parser.hasParam(PARAM_NAME_PMML_HAZARD_RATE)) {
            // The hazard rate name is checked against the data model, then the time name, then the
            // survival name, and the first clash decides which error is thrown.
            String hazard = parser.getString(PARAM_NAME_PMML_HAZARD_RATE).trim();
            if (varList != null && !hazard.isEmpty()
                    && varList.contains(hazard)) {
                log.error("\nThe name specified for hazard rate in PMML is "
                        + "already used in Data Model.");
                 throw new ACException(Messages.PMML_HAZARD_NAME);
            }
            if (!hazard.isEmpty() && hazard.equals(settings.getNamePMMLTime())) {
                log.error("\nThe name specified for hazard rate in PMML is "
                                        + "already used for time.");
                throw new ACException(Messages.PMML_HAZARD_TIME);
            }
            if (!hazard.isEmpty() && hazard.equals(
                        settings.getNamePMMLSurvival())) {
                log.error("\nThe name specified for hazard rate in PMML is "
                                        + "already used for survival.");
                throw new ACException(Messages.PMML_HAZARD_SURVIVAL);
            }
            settings.setNamePMMLHazard(hazard);
        }

        if (parser.hasParam(PARAM_NAME_PMML_CUMULATIVE_HAZARD)) {
            // The cumulative hazard name is checked last, against the data model and all three
            // earlier PMML names. Because of that order, each pair of PMML names is compared
            // exactly once.
            String cumHazard =
                    parser.getString(PARAM_NAME_PMML_CUMULATIVE_HAZARD).trim();
            if (varList != null && !cumHazard.isEmpty()
                    && varList.contains(cumHazard)) {
                log.error("\nThe name specified for cumulate hazard in PMML is "
                        + "already used in Data Model.");
                 throw new ACException(Messages.PMML_CUM_HAZARD_NAME);
            }
            if (!cumHazard.isEmpty() && cumHazard.equals(
                        settings.getNamePMMLTime())) {
                log.error("\nThe name specified for cumulate hazard in PMML is "
                                        + "already used for time.");
                throw new ACException(Messages.PMML_CUM_HAZARD_TIME);
            }
            if (!cumHazard.isEmpty() && cumHazard.equals(
                        settings.getNamePMMLSurvival())) {
                log.error("\nThe name specified for cumulate hazard in PMML is "
                                        + "already used for survival.");
                throw new ACException(Messages.PMML_CUM_HAZARD_SURVIVAL);
            }
            if (!cumHazard.isEmpty() && cumHazard.equals(
                        settings.getNamePMMLHazard())) {
                log.error("\nThe name specified for cumulate hazard in PMML is "
                                        + "already used for hazard rate.");
                throw new ACException(Messages.PMML_CUM_HAZARD_HAZARD);
            }
            settings.setNamePMMLCumulativeHazard(cumHazard);
        }

        //some specific settings for paramdistfit
        verifyPDFSettings(settings, varList != null);
    }

    /**
     * This method is used to verify some specific settings for paramdistfit.
     * @param settings of paramdistfit algorithm
     * @param validField the validation field flag
     */
    private void verifyPDFSettings(PDFSettings settings,
            boolean validField) {
        // Initial values are checked only when present and non-empty. How many values are needed
        // and which must be positive depends on the distribution type.
        List<Double> initVals = settings.getInitialValues();
        if (initVals != null && initVals.size() > 0) {
            DistributionType  type = settings.getDistributionType();
            boolean err = false;
            switch (type) {
            // Weibull needs exactly two values, both greater than zero. For example, [1.5, 0.0]
            // fails on the second value, and [2.0] fails on size.
            case WEIBULL:
                if (initVals.size() != 2) {
                    err = true;
                } else {
                    for (int i = 0; i < initVals.size(); i++) {
                        if (initVals.get(i) <= 0) {
                            err = true;
                        }
                    }
                }
                if (err) {
                    throw new ACException(Messages.WEIBULL_INITIAL_VALUE_ERR);
                }
                break;
            // Exponential needs exactly one value, and it must be greater than zero.
            case EXPONENTIAL:
                if (initVals.size() != 1 || initVals.get(0) <= 0) {
                    err = true;
                }
                if (err) {
                    throw new ACException(Messages.EXP_INITIAL_VALUE_ERR);
                }
                break;
            // Log-normal needs two values, but only the second must be positive. So [-1.0, 0.5]
            // passes, while [1.0, 0.0] throws.
            case LOGNORMAL:
                if (initVals.size() != 2 || initVals.get(1) <= 0) {
                    err = true;
                }
                if (err) {
                    throw new ACException(
                            Messages.LOG_NORMAL_INITIAL_VALUE_ERR);
                }
                break;
            // Log-logistic follows the same rule as log-normal: two values, with the second
            // greater than zero.
            case LOGLOGISTIC:
                if (initVals.size() != 2 || initVals.get(1) <= 0) {
                    err = true;
                }
                if (err) {
                    throw new ACException(
                            Messages.LOG_LOGISTIC_INITIAL_VALUE_ERR);
                }
                break;
            // In automatic mode, any supplied initial values are dropped: the list is cleared,
            // then set to null, and a warning is sent. The run itself continues.
            case AUTO:
                settings.getInitialValues().clear();
                settings.setInitialValues(null);
                messgeServ.sendWarningMessage(Messages.AUTO_INIT_VALUES, null);
                break;
            default:
                break;
            }
        }

        // some specific verifications
        ParamEstimationMethod paramEst = settings.getParamEstimationMethod();
        // A truncation index of zero or more means a truncation field was given, which MRR does
        // not accept.
        int truncationIndex = settings.getTruncationFieldIndex();
        if (paramEst != null) {
            if (paramEst == ParamEstimationMethod.MRR) {
                if (truncationIndex >= 0) {
                    throw new ACException(Messages.INVALID_FIELD_SETTING_MRR);
                }
            }
            //when using MLE, warn about the MRR plot settings
            else if (paramEst == ParamEstimationMethod.MLE) {
                // Under MLE, the regression plot flags are left set, and only a warning is sent
                // for each one.
                if (settings.getFlagOfExportRegressionPlot()) {
                    messgeServ.sendWarningMessage(
                            Messages.SETTING_PARAM_REGRESSIONPLOT);
                }
                if (settings.getFlagOfExportMediaRankRegPlot()) {
                    messgeServ.sendWarningMessage(Messages.SETTING_PARAM_MRRPLOT);
                }
            }
        }

        // Group Comparison message.
        if (validField && settings.getFlagCompareGroups() &&
                ((settings.getGroupFieldIndexes() == null) ||
                (settings.getGroupFieldIndexes().length == 0))) {
            // This branch needs a variable list, so validField is true. If it fires, the MRR
            // group-comparison warning below is skipped, even when MRR is in use.
            messgeServ.sendWarningMessage(Messages.SETTING_PARAM_GROUP_COMPARE);
        } else if (settings.getFlagCompareGroups() &&
              paramEst == ParamEstimationMethod.MRR) {
            // Reached when group comparison is on and the branch above did not fire, either
            // because group fields exist or because there was no variable list, and the method is
            // MRR.
            messgeServ.sendWarningMessage(Messages.SETTING_MRR_GROUP_COMPARE);
        }
          // Goodness of Fit message.
        if (settings.getFlagOfExportGoodnessOfFit() &&
                paramEst == ParamEstimationMethod.MRR) {
            // Checked separately from the group messages, so MRR with goodness of fit and group
            // comparison both on can produce two warnings.
            messgeServ.sendWarningMessage(Messages.SETTING_MRR_GOODNESS);
        }
    }
}
