/*
 * Holds the switches and tuning values for four data-preparation steps (feature selection,
 * supervised merging, missing-value handling and equal-frequency binning), each starting from a
 * built-in default. parseParameters replaces every value from a Parameters object through
 * ParamParser, and the getters hand them out. isNeedBDP combines the four switches to tell whether
 * any step is enabled. getPercentages4EFBinning turns the bin count into the inner cut points of
 * equal-frequency bins.
 */
package com.qualara.ac.descriptives.settings;

import com.qualara.ac.acbase.ParamParser;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.util.ArrayList;
import java.util.List;

public class BDPSettings {
    public String copyright() {
        return "Copyright Example Vendor 2011";
    }

    
    /**
     * Feature settings
     */
    protected String useFeatureSelection = "numOfFields";
    /**
     * Feature selection has no boolean switch of its own: the string above decides, and only null
     * or "none" turns it off.
     */
    protected double feaSelectionPValue = 0.1;
    protected int feaSelectionThreshold = 500;
    
    /**
     * Supervised merging settings
     */
    protected boolean isUseSupMerg = true;
    protected double supMergingPValue = 0.1;
    protected int supMergingThreshold = 12;
    protected int supMergingMaxCats = 100;
    
    /**
     * MISSING VALUE HANDLING
     */
    protected boolean isUseMisValHandling = true;
    protected double missingValueHandlingThreshold = 0.5;
    
    /**
     * EQUAL FREQUENCY BINNING
     */
    protected boolean isUseEFBinning = true;
    protected int numOfBin4EFBinning = 5;
    
    /**
     * Every field is overwritten here, so after this call none of the defaults above remain. The
     * parameter keys are looked up exactly as written, and several differ from the field names
     * they fill.
     */
    public void parseParameters(Parameters parameters) {
        ParamParser parser = ParamParser.getParser(parameters);
        
        useFeatureSelection = parser.getString("useFeatureSelection");
        feaSelectionThreshold = parser.getInt("featureSelectionThreshold");
        feaSelectionPValue = parser.getDouble("featureSelectionPValue");
        
        isUseEFBinning = parser.getBool("useEqualFreqBinning");
        numOfBin4EFBinning = parser.getInt("numOfBin4EFBinning");
        
        isUseMisValHandling = parser.getBool("useMissingValueHandling");
        missingValueHandlingThreshold = parser.getDouble("missingValueHandlingThreshould");
        
        isUseSupMerg = parser.getBool("useSupervisedMerging");
        supMergingThreshold = parser.getInt("supervisedMergingThreshold");
        supMergingPValue = parser.getDouble("supervisedMergingPValue");
        supMergingMaxCats = parser.getInt("supervisedMergingMaxCats");
    }
    
    public boolean isNeedBDP() {
        // Stops at the first enabled step and returns false only when all four are off.
        return isUseFeaSel() || isUseEFBinning() || isUseMisValHandling() || isUseSupMerg();
    }

    //-------------------------------------------------------------------------
    // Section: Feature Selection Settings
    //-------------------------------------------------------------------------
    public boolean isUseFeaSel() {
        // The comparison is case-sensitive, so a value such as "None" still counts as enabled.
        return null != useFeatureSelection && !useFeatureSelection.equals("none");
    }
    
    public String getUseFeatureSelection() {
        return useFeatureSelection;
    }
    
    public double getFeaSelectionPValue() {
        return feaSelectionPValue;
    }
    

    public int getFeaSelectionThreshold() {
        return feaSelectionThreshold;
    }
    
    //-------------------------------------------------------------------------
    // Section: Supervised merging settings
    //-------------------------------------------------------------------------
    public boolean isUseSupMerg() {
        return isUseSupMerg;
    }
    
    public double getSupMergingPValue() {
        return supMergingPValue;
    }
    
    public int getSupMergingThreshold() {
        return supMergingThreshold;
    }
    
    public int getSupMergingMaxCats() {
        return supMergingMaxCats;
    }
    
    //-------------------------------------------------------------------------
    // Section: Missing Value Handling
    //-------------------------------------------------------------------------
    public boolean isUseMisValHandling() {
        return isUseMisValHandling;
    }
    
    public double getMissingValueHandlingThreshold() {
        return missingValueHandlingThreshold;
    }
    
    //-------------------------------------------------------------------------
    // Section: Equal Frequency Binning Settings
    //-------------------------------------------------------------------------
    public boolean isUseEFBinning() {
        return isUseEFBinning;
    }
    

    public int getNumOfBin4EFBinning() {
        return numOfBin4EFBinning;
    }
    
    /**
     * Returns k/n for k from 1 to n-1, the inner cut points for n equal-frequency bins; with 5
     * bins it yields 0.2, 0.4, 0.6 and 0.8.
     */
    public List<Double> getPercentages4EFBinning() {
        List<Double> percentages = new ArrayList<Double>();
        // With a bin count of 1, 0 or a negative number the loop never runs, the list comes back
        // empty and no division by zero occurs.
        for(int i = 1; i < numOfBin4EFBinning; ++i) {
            // The cast makes this a floating-point division; integer division would give 0 for
            // every i.
            percentages.add((double) i / numOfBin4EFBinning);
        }
        return percentages;
    }
}
