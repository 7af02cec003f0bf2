/*
 * Turns a Parameters object and a VarList into a TwoStepSettings in one pass. parse runs the
 * section readers first, then checks the variables, then checks the settings. Every reader pulls
 * typed values through a ParamParser built from the parameters. Some settings are read only when
 * an enabling flag is set, and zero-or-negative space values are derived from main memory. The
 * variable checks sort input fields into continuous and categorical index arrays and record a
 * filtering reason for every input they drop. Empty input, an inverted cluster range or
 * conflicting distributed-clustering limits raise an ACException.
 */
package com.qualara.ac.cluster.twostep.settings;

import com.qualara.ac.acbase.ACUtils;
import com.qualara.ac.acbase.IntArray;
import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.stats.ContinuousStats;
import com.qualara.ac.cluster.twostep.i18n.Messages;
import com.qualara.ac.cluster.twostep.model.FilteringReasons;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.math.MissingValue;

import java.util.List;

/**
 * Holds the variable list and the parameters, so each call to parse reads the same sources into a
 * new settings object.
 */
public class SettingParser {
    private VarList varList;
    private Parameters parameters;
    private ParamParser parser;
    private ACMessageService msgService;

    public String copyright() {
        return "Copyright Sample Vendor 2011";
    }

    /**
     * Without a message service, the warning for an unknown measurement level is skipped; the
     * field is still recorded as filtered.
     */
    public SettingParser(VarList varList, Parameters parameters) {
        this(varList, parameters, null);
    }
    
    public SettingParser(VarList varList, Parameters parameters, ACMessageService msgService) {
       this.varList = varList;
       this.parameters = parameters;
       this.parser = ParamParser.getParser(this.parameters);
       this.msgService = msgService;
    }

    /**
     * The order of calls matters. validateVars needs featureFiltering and excludeNumCategories
     * from parseFeatureFilterPart. validateStandardizedVars needs the continuous index that
     * validateVars sets. validateSettings compares values from parseDsitributedClusteringPart. Any
     * ACException aborts the parse, so no partial settings are returned.
     */
    public TwoStepSettings parse() {
        TwoStepSettings settings = new TwoStepSettings(varList);
        settings.setMsgService(this.msgService);
        parseInputDataPart(settings);
        parseCFTreePart(settings);
        parseModelEvaluationPart(settings);
        parseClusterNumPart(settings);
        parseFeatureFilterPart(settings);
        parseDsitributedClusteringPart(settings);
        validateVars(settings);
        validateStandardizedVars(settings);
        validateSettings(settings);

        return settings;
    }

    /**
     * Checks that MinSubClusters is less or equal than MaxDataPointsCFHAC and MaxDataPointsMatrixHAC,
     * otherwise throws an exception.
     * @param settings
     */
    public void validateSettings(TwoStepSettings settings) {
	// With the registered defaults, 500 subclusters against limits of 50000 and 5000 passes;
	// raising minSubClusters to 6000 fails against the 5000 matrix limit. Equal values are
	// allowed.
	if (settings.getMinSubClusters() > settings.getMaxDataPointsCFHAC() ||
	   settings.getMinSubClusters() > settings.getMaxDataPointsMatrixHAC()) {
	    throw new ACException(Messages.CE_MIN_SUBCLUSTERS_ERROR);
	}
    }
    
    private void parseInputDataPart(TwoStepSettings settings) {
        // A result of -1 is treated as field not found, and the setting is then left as it was;
        // the same pattern applies to the analysis weight and the record ID field.
        int analyWeight = varList.indexOf(parser.getString("frequencyWeightField"));
        if (analyWeight != -1) {
            settings.setFrequencyWeightField(analyWeight);
        }
        int analysisWeight = varList.indexOf(parser.getString("analysisWeightField"));
        if (analysisWeight != -1) {
            settings.setAnalysisWeightField(analysisWeight);
        }
        int idField = varList.indexOf(parser.getString("recordIDField"));
        if (idField != -1) {
            settings.setIdentityField(idField);
        }
    }

    private void parseCFTreePart(TwoStepSettings settings) {
        settings.setMainMem(parser.getLong(ParamTags.MAIN_MEMORY));
        settings.setDelayedSplit(parser.getBool(ParamTags.DELAYED_SPLIT));
        settings.setOutlierHandling(parser.getBool(ParamTags.OUTLIER_HANDLING));

        // Space for delayed splits is read only when delayed splitting is on. A value of zero or
        // less is replaced by a tenth of main memory, for example 512 gives 51.2.
        if (settings.isDelayedSplit()) {
            settings.setSpace4DelayedSplit(parser.getDouble(ParamTags.SPACE4DELAYED_SPLIT));
            if (settings.getSpace4DelayedSplit() <= 0) {
                settings.setSpace4DelayedSplit(settings.getMainMem()/10.0);
            }
        }
        if (settings.isOutlierHandling()) {
            settings.setSpace4Outliers(parser.getDouble(ParamTags.SPACE4OUTLIERS));
            // The outlier space falls back to a fifth of main memory, for example 512 gives 102.4.
            // The outlier definition is also read only inside this branch.
            if (settings.getSpace4Outliers() <= 0) {
                settings.setSpace4Outliers(settings.getMainMem()/5.0);
            }

            settings.setOutlierDef(parser.getInt(ParamTags.OUTLIER_DEF));
        }

        // The stored string is converted to the enum, so it must match one of the names registered
        // as allowed values.
        settings.setDistMeasure(DistMeasure.fromString(parser.getString(ParamTags.DIST_MEASURE)));

        settings.setInitThreshold(parser.getDouble(ParamTags.INIT_THRESHOLD));
        settings.setMaxEntNonLeaf(parser.getInt(ParamTags.MAX_ENT_NON_LEAF));
        settings.setMaxEntLeaf(parser.getInt(ParamTags.MAX_ENT_LEAF));
        settings.setMaxTreeHeight(parser.getInt(ParamTags.MAX_TREE_HEIGHT));
        settings.setConstantDeltaK(parser.getDouble(ParamTags.CONSTANT_DELTAK));
    }

    private void parseModelEvaluationPart(TwoStepSettings settings) {
        settings.setCriterion(Criterion.fromString(parser.getString(ParamTags.CRITERION)));
        settings.setFeatureImpoMethod(FeatureImpoMethod.fromString(parser.getString(ParamTags.FEATURE_IMPO_METHOD)));
        settings.setSigLevel(parser.getDouble(ParamTags.SIG_LEVEL));
    }

    private void parseClusterNumPart(TwoStepSettings settings) {
        settings.setAutoCluster(parser.getBool(ParamTags.AUTO_CLUSTERING));
        if (settings.isAutoCluster()) {
            // Method and range are read only for automatic clustering. A maximum below the minimum
            // throws, while equal values such as 3 and 3 are accepted.
            settings.setAutoClusteringMethod(AutoClusteringMethod.fromString(parser.getString(ParamTags.AUTO_CLUSTERING_METHOD)));
            settings.setMaxClusterNum(parser.getLong(ParamTags.MAX_CLUSTER_NUM));
            settings.setMinClusterNum(parser.getLong(ParamTags.MIN_CLUSTER_NUM));

            if (settings.getMaxClusterNum() < settings.getMinClusterNum()) {
                throw new ACException(Messages.CE_CLUSTER_RANGE_ERROR);
            }
        } else {
            // With automatic clustering off, only the fixed count is read.
            settings.setFixedClusterNum(parser.getLong(ParamTags.FIXED_CLUSTER_NUM));
        }
        settings.setClusterLabel(ClusterLabel.fromString(parser.getString(ParamTags.CLUSTER_LABEL)));
        if (settings.getClusterLabel() == ClusterLabel.STRING) {
            settings.setClusterLabelPrefix(parser.getString(ParamTags.CLUSTER_LABEL_STRING));
            // A null or empty prefix falls back to "cluster", the same text registered as the
            // default.
            if (settings.getClusterLabelPrefix() == null || settings.getClusterLabelPrefix().isEmpty()) {
                settings.setClusterLabelPrefix("cluster"); // default prefix
            }
        }
    }

    private void parseFeatureFilterPart(TwoStepSettings settings) {
        settings.setFeatureFiltering(parser.getBool(ParamTags.FEATURE_FILTERING));
        settings.setAdaptiveFeatureSelection(parser.getBool(ParamTags.ADAPTIVE_FEATURE_SELECTION));
        // These thresholds are read only when filtering is on. excludeNumCategories later decides
        // in validateVars which categorical inputs are dropped.
        if (settings.isFeatureFiltering()) {
            settings.setFeatureMisPercent(parser.getDouble(ParamTags.FEATURE_MIS_PERCENT));
            settings.setOneCatLargePercent(parser.getDouble(ParamTags.ONE_CATEGORY_LARGE_PERCENT));
            settings.setExcludeNumCategories(parser.getInt(ParamTags.EXCLUDE_NUM_CATEGORIES));
            //not get params ExtImbalBound, ExtFreqBound
            settings.setCoefRange(parser.getDouble(ParamTags.COEF_RANGE));
        }

        // Adaptive selection is controlled by its own flag, independent of featureFiltering.
        if(settings.isAdaptiveFeatureSelection()) {
            settings.setDiscardFeatureNumber(parser.getInt(ParamTags.DISCARD_FEATURE_NUMBER));
            settings.setMinFrequency(parser.getDouble(ParamTags.MIN_FREQUENCY));
        }
    }
    private void parseDsitributedClusteringPart(TwoStepSettings settings) {
        settings.setMinSubClusters(parser.getLong(ParamTags.MIN_SUBCLUSTERS));
        settings.setMaxDataPointsCFHAC(parser.getLong(ParamTags.MAX_DATA_POINTS_CF_HAC));
        settings.setMaxDataPointsMatrixHAC(parser.getLong(ParamTags.MAX_DATA_POINTS_MATRIX_HAC));
        settings.setTopPercentOutliers(parser.getDouble(ParamTags.TOP_PERCENT_OUTLIERS));
        settings.setExtremeOutlierClusters(parser.getLong(ParamTags.EXTREME_OUTLIER_CLUSTERS));
        settings.setUseRandomSeed(parser.getBool(ParamTags.USE_RANDOM_SEED));
        // Seed choice: the explicit randomSeed when useRandomSeed is true, otherwise the context
        // seed if that key exists, otherwise no seed is set here.
        if (settings.isUseRandomSeed()) {
            settings.setRandomSeed(parser.getInt("randomSeed"));
        } else if (parser.hasParam(ParamTags.PARAM_CONTEXT_RANDOM_SEED)) {
            settings.setRandomSeed(parser.getInt(ParamTags.PARAM_CONTEXT_RANDOM_SEED));
        }   
    }
    private void validateVars(TwoStepSettings settings) {
        int len = varList.size();
        // Both arrays get room for every variable, so no input can overflow them.
        IntArray contsArray = new IntArray(len);
        IntArray catsArray = new IntArray(len);

        Variable var;
        for (int i = 0; i < len; i++) {
            var = varList.getVar(i);
            // Only input fields are considered, and the checks run in order so each field gets at
            // most one reason. A field that is both all-missing and constant is recorded as
            // missing. With filtering on and the default limit of 24, a categorical field with 30
            // categories is dropped before it can be added to catsArray.
            if (var.isInput()) {
                if (var.isAllMissing()) {
                    settings.addFilteringReason(var.getName(), FilteringReasons.MISSING_VALUES);
                } else if (var.isConstant()) {
                    settings.addFilteringReason(var.getName(), FilteringReasons.CONSTANT_FIELD);
                } else if (settings.isFeatureFiltering() && var.isCategorical() &&
                        var.getEncoder().getNumOfCategories() > settings.getExcludeNumCategories()) {
                    settings.addFilteringReason(var.getName(), FilteringReasons.MORE_CATEGORIES_TO_EXCLUDE);
                } else if (var.isContinuous()) {
                    contsArray.add(i);
                } else if (var.isCategorical()) {
                    catsArray.add(i);
                } else {
                    settings.addFilteringReason(var.getName(), FilteringReasons.INVALID_MEASUREMENT_LEVEL);

                    //get a warning because of unknown measurement level
                    if (this.msgService != null) {
                        this.msgService.sendWarningMessage(Messages.CE_VAR_WRONG_MEASURE, var.getName());
                    } 
                }
            }
        }

        // Throws when every input was filtered out or none exist, since clustering needs at least
        // one continuous or categorical field.
        if (contsArray.isEmpty() && catsArray.isEmpty()) {
            throw new ACException(Messages.CE_NO_INPUT);
        }

        settings.setContVarIndex(contsArray.toArray());
        settings.setCatVarIndex(catsArray.toArray());
    }
    
    private void validateStandardizedVars(TwoStepSettings settings) {
        // Runs only when the list was given; otherwise the standardize index stays unset.
        if(this.parser.hasParam(ParamTags.STANDARDIZE_FIELD_LIST)) {
            List<String> fields = this.parser.getStringList(ParamTags.STANDARDIZE_FIELD_LIST);
            int pos = -1;
            IntArray varsArray = new IntArray(fields.size());
            int [] contVarIndex = settings.getContVarIndex();
            
            for (String field : fields) {
                pos = this.varList.indexOf(field);
                /**
                 * After feature selection, some continuous variables may be filtering out.
                 * So it is needed to check if the variable is a contVariable.
                 */
                if (pos >= 0 && ACUtils.indexOf(contVarIndex, pos) >= 0) {
                    // The lookup is restricted to fields in the continuous index, and the cast
                    // relies on those fields carrying ContinuousStats.
                    Variable var = this.varList.getVar(pos);
                    ContinuousStats stats = (ContinuousStats) var.getStats();
                    // A field is standardized only when it has both a mean and a standard
                    // deviation. A field whose stats are missing is silently skipped.
                    if (stats != null && !MissingValue.isMissing(stats.getMean()) && 
                            !MissingValue.isMissing(stats.getStdDev())) {
                        varsArray.add(pos);
                    } 
                }
            }
            
            // If no listed field qualifies, the standardize index is left unset rather than set to
            // an empty array.
            if (varsArray.size() > 0) {
                settings.setStandardizeVarIndex(varsArray.toArray());
            }           
        }
        
    }
}
