/*
 * Holds the univariate data preparation settings. The field initializers give the defaults, and
 * parseParameters overwrites every field in one pass. The derived predicates
 * isDiscoveryStorageType, isTrustMeasure and isTrimBlank combine the raw strings and the trim type
 * into the decisions callers test; the remaining getters return the fields as they are.
 */
package com.qualara.ac.descriptives.settings;

import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.descriptives.udp.TrimType;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * Settings of the univariate data preparation (UDP) done after the data summary: storage,
 * measure and role handling, zero-inflation detection and handling, date and time durations,
 * outlier detection and handling, and blank trimming.
 */
public class UDPSettings {

    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    /**
     * Handling modes kept as raw strings; "none" is the default for each, and only
     * storageTypeHandling and measureHandling are interpreted here.
     */
    protected String storageTypeHandling = "none";
    protected String fieldRoleHandling = "none";
    protected String measureHandling = "none";
    /**
     * Fractions, between 0 and 1 in the defaults, used as thresholds for deciding field roles and
     * measure levels.
     */
    protected double fieldRoleMissingValueThreshold = 0.5;
    protected double fieldRoleNumericValueThreshold = 0.95;
    /**
     * Counts of distinct numeric and string values, integers unlike the fraction thresholds around
     * them.
     */
    protected int diffNumValueThreshold = 24;
    protected int diffStrValueThreshold = 100;
    protected double fieldRoleModeValueThreshold = 0.95;
    protected double measureLevelMissingValueThreshold = 0.9;

    /**
     * Zero-inflation detection and handling are on by default; the threshold is an integer count.
     */
    protected boolean isZeroInflationDetection = true;
    protected boolean isZeroInflationHandling = true;
    protected int zeroInflationThreshold = 3;

    protected boolean isComputeDateDuration = true;
    protected boolean isComputeTimeDuration = true;
    /**
     * Reference date and time stored as plain doubles, 0.0 until parsed.
     */
    protected double referenceDate = 0.0;
    protected double referenceTime = 0.0;

    protected String outlierDetectionMethod = "boxplot";
    /**
     * Multiplier for the boxplot outlier range, used with the default "boxplot" detection method.
     */
    protected double kToControlBoxplotRange = 1.5;
    protected String outlierHandlingMethod = "markOut";
    protected boolean isCountUniOutlier = false;

    protected boolean isTrimTrailingBlank = true;
    /**
     * NONE by default, which makes isTrimBlank false.
     */
    protected TrimType trimType = TrimType.NONE;

    /**
     * Reads every setting from the parameters (the descriptives supported parameters give the
     * defaults).
     */
    public void parseParameters(Parameters parameters) {
        // No hasParam checks here, so every value must be obtainable from the parser for the
        // parameter names used below.
        ParamParser parser = ParamParser.getParser(parameters);
        storageTypeHandling = parser.getString("storageTypeHandling");
        fieldRoleHandling = parser.getString("fieldRoleHandling");
        measureHandling = parser.getString("measureHandling");
        fieldRoleMissingValueThreshold = parser.getDouble("fieldRoleMissingValueThreshold");
        fieldRoleNumericValueThreshold = parser.getDouble("fieldRoleNumericValueThreshold");
        diffNumValueThreshold = parser.getInt("diffNumValueThreshold");
        diffStrValueThreshold = parser.getInt("diffStrValueThreshold");
        fieldRoleModeValueThreshold = parser.getDouble("fieldRoleModeValueThreshold");
        measureLevelMissingValueThreshold = parser.getDouble("measureLevelMissingValueThreshold");

        isZeroInflationDetection = parser.getBool("zeroInflationDetection");
        isZeroInflationHandling = parser.getBool("zeroInflationHandling");
        // The parameter key is "zeroInflationThreashold", spelled differently from the field; the
        // key is what must match the parameters.
        zeroInflationThreshold = parser.getInt("zeroInflationThreashold");

        isComputeDateDuration = parser.getBool("computeDateDuration");
        isComputeTimeDuration = parser.getBool("computeTimeDuration");
        referenceDate = parser.getDouble("referenceDate");
        referenceTime = parser.getDouble("referenceTime");

        outlierDetectionMethod = parser.getString("outlierDetectionMethod");
        kToControlBoxplotRange = parser.getDouble("kToControlBoxplotRange");
        outlierHandlingMethod = parser.getString("outlierHandlingMethod");
        isCountUniOutlier = parser.getBool("countUniOutliers");

        isTrimTrailingBlank = parser.getBool("trimTrailingBlank");
        // Enum.valueOf needs the exact constant name: any other string throws
        // IllegalArgumentException, and null throws NullPointerException.
        trimType = TrimType.valueOf(parser.getString("trimBlanks"));
    }

    /**
     * With "conform" storage handling, string fields whose values are numbers are also treated as
     * continuous.
     */
    public boolean isDiscoveryStorageType() {
        // Exact, case-sensitive match on "conform"; calling equals on the literal keeps a null
        // field from throwing.
        return "conform".equals(storageTypeHandling);
    }

    /**
     * Whether the measurement levels of the data model decide which fields are continuous and
     * which categorical; otherwise the storage decides.
     */
    public boolean isTrustMeasure() {
        // Example: storage "conform" gives false whatever the measure mode; storage "none" with
        // measure "none" gives true; storage "none" with any other measure mode gives false.
        return !isDiscoveryStorageType() && "none".equals(measureHandling);
    }

    public String getStorageTypeHandling() {
        return storageTypeHandling;
    }

    public String getFieldRoleHandling() {
        return fieldRoleHandling;
    }

    public String getMeasureHandling() {
        return measureHandling;
    }

    public double getFieldRoleMissingValueThreshold() {
        return fieldRoleMissingValueThreshold;
    }

    public double getFieldRoleNumericValueThreshold() {
        return fieldRoleNumericValueThreshold;
    }

    public int getDiffNumValueThreshold() {
        return diffNumValueThreshold;
    }

    public int getDiffStrValueThreshold() {
        return diffStrValueThreshold;
    }

    public double getFieldRoleModeValueThreshold() {
        return fieldRoleModeValueThreshold;
    }

    public double getMeasureLevelMissingValueThreshold() {
        return measureLevelMissingValueThreshold;
    }

    public boolean isZeroInflationDetection() {
        return isZeroInflationDetection;
    }

    public boolean isZeroInflationHandling() {
        return isZeroInflationHandling;
    }

    public int getZeroInflationThreshold() {
        return zeroInflationThreshold;
    }

    public boolean isComputeDateDuration() {
        return isComputeDateDuration;
    }

    public boolean isComputeTimeDuration() {
        return isComputeTimeDuration;
    }

    public double getReferenceDate() {
        return referenceDate;
    }

    public double getReferenceTime() {
        return referenceTime;
    }

    public String getOutlierDetectionMethod() {
        return outlierDetectionMethod;
    }

    /**
     * Returns the parsed multiplier even when the detection method is not "boxplot".
     */
    public double getKToControlBoxplotRange() {
        return kToControlBoxplotRange;
    }

    public String getOutlierHandlingMethod() {
        return outlierHandlingMethod;
    }

    public boolean isCountUniOutlier() {
        return isCountUniOutlier;
    }

    public boolean isTrimTrailingBlank() {
        return isTrimTrailingBlank;
    }

    /**
     * May be any TrimType constant; isTrimBlank reduces it to a yes or no.
     */
    public TrimType getTrimType() {
        return trimType;
    }

    /**
     * Whether blanks are trimmed from string values.
     */
    public boolean isTrimBlank() {
        // A null trim type counts as no trimming, the same as NONE.
        return trimType != null && trimType != TrimType.NONE;
    }
}
