/*
 * Holds the data interestingness settings, with defaults set by the constructor and selectively
 * replaced by parseParameters. The constructor gives every CRITERIA name a flag of true and a
 * weight of 1.0, and every THRESHOLDS name its own ST and IT lists. parseParameters always
 * overwrites the on/off switch, the significance level and the effect settings, but replaces a
 * criterion's flag, weight or lists only when that parameter is present. The getters look entries
 * up by criterion name, and low and upp pick thresholds out of an ST list. The two name lists
 * differ: "IComplete" and "IBiMissingPatterns" have only ST/IT lists, while names such as
 * "IUniContComplete" have only a flag and a weight.
 */
package com.qualara.ac.descriptives.settings;

import com.qualara.ac.acbase.ParamParser;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings of the data interestingness: whether it runs, the significance level, the effect size
 * levels and, for each criterion (completeness, outliers, asymmetry, association ...), whether it
 * is used (Flag), its weight in the summary interestingness (Weight) and the map from the
 * criterion's statistic to its interestingness: the statistic thresholds (ST) and the
 * interestingness at each threshold (IT), interpolated in between. The low and high ST levels
 * are the thresholds between the first and the last (weak below the low level, strong from the
 * high level on).
 */
public class DataInterestingnessSettings {

    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    /** the criteria with flag and weight parameters */
    static final String[] CRITERIA = new String[] { "IUniContComplete", "IUniContOutliers", "IUniContAsymmetry",
            "IUniContPeakedness", "IUniContDistShape", "IUniCateComplete", "IUniCateInfluentialCategories",
            "IUniCateImbalance", "IBiCateComplete", "IBiCateAssociation", "IBiCateMissingPatterns",
            "IBiCateInfluentialGroups", "IBiCateMonotonicity", "IBiCateRater", "IBiCateInfluentialCategories",
            "IBiContComplete", "IBiContMissingPatterns", "IBiContAssociation", "IBiContOutliers",
            "IBiContMeansComparison", "IBiMixedComplete", "IBiMixedMissingPatterns", "IBiMixedAssociation",
            "IBiMixedLinearity", "IBiMixedUnusualCateMean", "IBiMixedUnusualCateVar" };

    /** the criteria with ST and IT lists */
    static final String[] THRESHOLDS = new String[] { "IUniContOutliers", "IUniContAsymmetry", "IUniContPeakedness",
            "IUniContDistShape", "IComplete", "IBiMissingPatterns", "IUniCateInfluentialCategories",
            "IUniCateImbalance", "IBiCateAssociation", "IBiCateInfluentialGroups", "IBiCateMonotonicity",
            "IBiCateRater", "IBiCateInfluentialCategories", "IBiContAssociation", "IBiContOutliers",
            "IBiContMeansComparison", "IBiMixedAssociation", "IBiMixedLinearity", "IBiMixedUnusualCateMean",
            "IBiMixedUnusualCateVar" };

    /**
     * Defaults kept until parseParameters runs; after it these three always hold the parsed
     * values.
     */
    protected boolean isNeedDI = true;
    protected double sigLevel = 0.05;
    protected EffectSettings effectSettings = new EffectSettings();

    /**
     * Keyed by the CRITERIA names; the constructor fills an entry for each one.
     */
    protected Map<String, Boolean> flags = new HashMap<String, Boolean>();
    protected Map<String, Double> weights = new HashMap<String, Double>();
    /**
     * Keyed by the THRESHOLDS names. Each criterion holds its own ArrayList, so changing one
     * criterion's list leaves the others as they were.
     */
    protected Map<String, List<Double>> sts = new HashMap<String, List<Double>>();
    protected Map<String, List<Double>> its = new HashMap<String, List<Double>>();

    public DataInterestingnessSettings() {
        // Arrays.asList gives a fixed-size list backed by its array, so each criterion gets a
        // fresh ArrayList copy of it at the line below rather than sharing this one.
        List<Double> it = Arrays.asList(0.0, 0.33, 0.67, 1.0);
        for (String c : CRITERIA) {
            flags.put(c, Boolean.TRUE);
            weights.put(c, 1.0);
        }
        for (String c : THRESHOLDS) {
            // With the defaults, the statistic thresholds 0.0, 0.2, 0.6 and 1.0 pair index by
            // index with the interestingness values 0.0, 0.33, 0.67 and 1.0, so low gives 0.2 and
            // upp gives 0.6.
            sts.put(c, new ArrayList<Double>(Arrays.asList(0.0, 0.2, 0.6, 1.0)));
            its.put(c, new ArrayList<Double>(it));
        }
    }

    public void parseParameters(Parameters parameters) {
        ParamParser parser = ParamParser.getParser(parameters);
        // Read without a hasParam check, unlike the per-criterion entries below, so these always
        // replace the defaults.
        isNeedDI = parser.getBool("dataInterestingness");
        sigLevel = parser.getDouble("sigLevel");
        effectSettings.parseParameters(parameters);
        for (String c : CRITERIA) {
            // Keys are built by suffix, e.g. "IUniContOutliersFlag"; an absent key keeps the
            // constructor default.
            if (parser.hasParam(c + "Flag"))
                flags.put(c, parser.getBool(c + "Flag"));
            if (parser.hasParam(c + "Weight"))
                weights.put(c, parser.getDouble(c + "Weight"));
        }
        // Keys are built the same way, e.g. "IBiCateAssociationST"; the parsed list is copied into
        // a new ArrayList before it is stored.
        for (String c : THRESHOLDS) {
            if (parser.hasParam(c + "ST"))
                sts.put(c, new ArrayList<Double>(parser.getDoubleList(c + "ST")));
            if (parser.hasParam(c + "IT"))
                its.put(c, new ArrayList<Double>(parser.getDoubleList(c + "IT")));
        }
    }

    public boolean isNeedDI() {
        return isNeedDI;
    }

    public double getSigLevel() {
        return sigLevel;
    }

    public EffectSettings getEffectSettings() {
        return effectSettings;
    }

    /**
     * Whether a criterion (e.g. "IUniContOutliers") is used.
     */
    public boolean isUsed(String criterion) {
        // A name with no entry, such as one outside CRITERIA, counts as used, which matches the
        // constructor default.
        Boolean flag = flags.get(criterion);
        return flag == null || flag;
    }

    /**
     * The weight of a criterion in the summary interestingness.
     */
    public double getWeight(String criterion) {
        // A name with no entry gets 1.0, the same as the constructor default, so every criterion
        // weighs the same unless overridden.
        Double weight = weights.get(criterion);
        return weight == null ? 1.0 : weight;
    }

    /**
     * Returns the stored list itself, not a copy. It is null for names outside THRESHOLDS, e.g.
     * "IUniContComplete".
     */
    public List<Double> getST(String criterion) {
        return sts.get(criterion);
    }

    public List<Double> getIT(String criterion) {
        return its.get(criterion);
    }

    /**
     * The low level: the second threshold of the list.
     */
    static double low(List<Double> st) {
        // Null or fewer than two thresholds gives NaN. Example: [0.0, 0.2, 0.6, 1.0] gives 0.2;
        // with two thresholds [a, b] it gives b.
        return st == null || st.size() < 2 ? Double.NaN : st.get(1);
    }

    /**
     * The high level: the last but one threshold of the list.
     */
    static double upp(List<Double> st) {
        // Example: [0.0, 0.2, 0.6, 1.0] gives 0.6. With three thresholds, low and upp both give
        // the middle one; with two [a, b], upp gives a while low gives b.
        return st == null || st.size() < 2 ? Double.NaN : st.get(st.size() - 2);
    }

    /**
     * All completeness thresholds are stored under the single key "IComplete", which has no flag
     * or weight of its own.
     */
    public List<Double> getiCompleteST() {
        return sts.get("IComplete");
    }

    public List<Double> getiCompleteIT() {
        return its.get("IComplete");
    }

    public double getiCompleteSTLow() {
        return low(getiCompleteST());
    }

    public double getiCompleteSTUpp() {
        return upp(getiCompleteST());
    }

    /**
     * The per-criterion getters below are thin lookups by fixed key, null when a list is missing;
     * the Low and Upp variants go through low and upp.
     */
    public List<Double> getiUniContOutliersST() {
        return sts.get("IUniContOutliers");
    }

    public List<Double> getiUniContOutliersIT() {
        return its.get("IUniContOutliers");
    }

    public double getiUniContOutliersSTLow() {
        return low(getiUniContOutliersST());
    }

    public double getiUniContOutliersSTUpp() {
        return upp(getiUniContOutliersST());
    }

    public List<Double> getiUniContAsymmetryST() {
        return sts.get("IUniContAsymmetry");
    }

    public List<Double> getiUniContAsymmetryIT() {
        return its.get("IUniContAsymmetry");
    }

    public double getiUniContAsymmetrySTLow() {
        return low(getiUniContAsymmetryST());
    }

    public double getiUniContAsymmetrySTUpp() {
        return upp(getiUniContAsymmetryST());
    }

    public List<Double> getiUniContPeakednessST() {
        return sts.get("IUniContPeakedness");
    }

    public List<Double> getiUniContPeakednessIT() {
        return its.get("IUniContPeakedness");
    }

    public double getiUniContPeakednessSTLow() {
        return low(getiUniContPeakednessST());
    }

    public double getiUniContPeakednessSTUpp() {
        return upp(getiUniContPeakednessST());
    }

    public List<Double> getiUniContDistShapeST() {
        return sts.get("IUniContDistShape");
    }

    public List<Double> getiUniContDistShapeIT() {
        return its.get("IUniContDistShape");
    }

    public double getiUniContDistShapeSTLow() {
        return low(getiUniContDistShapeST());
    }

    public double getiUniContDistShapeSTUpp() {
        return upp(getiUniContDistShapeST());
    }

    /**
     * Keyed "IUniCateImbalance", which appears in both CRITERIA and THRESHOLDS, so it has a flag
     * and weight as well as these lists.
     */
    public List<Double> getiUniCateImbalanceST() {
        return sts.get("IUniCateImbalance");
    }

    public List<Double> getiUniCateImbalanceIT() {
        return its.get("IUniCateImbalance");
    }

    public double getiUniCateImbalanceSTLow() {
        return low(getiUniCateImbalanceST());
    }

    public double getiUniCateImbalanceSTUpp() {
        return upp(getiUniCateImbalanceST());
    }

    public List<Double> getiUniCateInfluentialCategoriesST() {
        return sts.get("IUniCateInfluentialCategories");
    }

    public List<Double> getiUniCateInfluentialCategoriesIT() {
        return its.get("IUniCateInfluentialCategories");
    }

    public double getiUniCateInfluentialCategoriesSTLow() {
        return low(getiUniCateInfluentialCategoriesST());
    }

    /**
     * Gives NaN if a parsed "IUniCateInfluentialCategoriesST" list has fewer than two values.
     */
    public double getiUniCateInfluentialCategoriesSTUpp() {
        return upp(getiUniCateInfluentialCategoriesST());
    }
}
