package com.qualara.ac.acregres;

import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.datarecord.DataVal;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps regression parameter providing access to its attributes: name and label.
 */
public class RegParamAttributes {
        
    /**
     * ASTERISK includes the surrounding spaces, so joined terms read "a * b" without extra
     * padding.
     */
    private static final String LEFT_PARENTHESIS = "(";
    private static final String RIGHT_PARENTHESIS = ")";
    private static final String ASTERISK = " * ";
    private static final String EQUALITY_SIGN = "=";
    private static final String LEFT_SQUARE_BRACKETS = "[";
    private static final String RIGHT_SQUARE_BRACKETS = "]";

    private RegrParameter                 regrParameter        = null;
    private String                        name                 = "";
    private String                        label                = "";
    private List<String>                  activeFactorNames    = null;
    private List<Tuple2<String, String>>  factorName2ValueList = null;
    private List<String>                  activeCovariatesNames    = null;
    private List<Tuple2<String, String>>  covariateName2ValueList = null;
    
    /**
     * Creates an empty RegParamAttributes instance.
     */
    public RegParamAttributes() {
        // Fields were initialized during declarations
    }
    
    /**
     * Creates RegParamAttributes wrapping the specified regression parameter.
     * 
     * @param indexOfRegParam the index of the regression parameter in the list of parameters
     * @param regParam the regression parameter
     * @param varList the variable list
     */
    public RegParamAttributes(int indexOfRegParam, 
                              RegrParameter regParam,
                              VarList varList) {
        // If the index is negative or the parameter is null, the name and label stay "" and all
        // lists stay null.
        if ((indexOfRegParam >= 0) && (regParam != null)) {
            regrParameter = regParam;
            // The name comes from the position in the parameter list only, not from the
            // parameter's contents.
            name = formatParameterName(indexOfRegParam);
            
            // An intercept gets a fixed label, and its factor and covariate lists are left null.
            if (regParam.isIntercept()) {
                label = "Intercept";
            } else if (varList != null) {
                // Format parameter factor label
                factorName2ValueList = parseFactors(regParam, varList);
                label = formatParameterFactorLabel(regParam.getFactorNestLevels(), 
                                                   factorName2ValueList);
                
                // Format parameter covariate label
                covariateName2ValueList = parseCovariates(regParam, varList);
                // When varList is null, the label stays "" for a non-intercept parameter.
                label = formatParameterCovariateLabel(label, 
                                                      regParam.getCovMultiplicities(), 
                                                      regParam.getFactorsInParens(), 
                                                      covariateName2ValueList);
            }
        }
    }
    
    /**
     * Gets the regression parameter wrapped in this object.
     * 
     * @return the regression parameter wrapped in this object.
     */
    public RegrParameter getRegrParameter() {
        return regrParameter;
    }
    
    /**
     * Gets the name of the regression parameter wrapped in this object.
     * 
     * @return the name of the regression parameter wrapped in this object.
     */
    public String getName() {
        return name;
    }
    
    /**
     * Gets the label of the regression parameter wrapped in this object.
     * 
     * @return the label of the regression parameter wrapped in this object.
     */
    public String getLabel() {
        return label;
    }
    
    /**
     * Retrieves factor names and values corresponded to the parameter
     * 
     * @return factor names and values corresponded to the parameter
     */
    public List<Tuple2<String, String>> getFactorName2ValueList() {
        return factorName2ValueList;
    }
    
    /**
     * Retrieves covariate name and value corresponded to the parameter
     * 
     * @return covariate name and value corresponded to the parameter
     */
    public List<Tuple2<String, String>> getCovariateName2ValueList() {
        return covariateName2ValueList;
    }
    
    /**
     * Parses factor nest levels retrieving pair {factor name, category name}
     * per each level
     * 
     * @param regParameter regression parameter to parse
     * @param varList variables
     * @return list of factor attributes {factor name, category name} per each nest level
     */
    protected List<Tuple2<String, String>> parseFactors(final RegrParameter regParameter,
                                                        final VarList varList) {
        List<Tuple2<String, String>> tuple2_list = null;
        // With no factors this returns null and activeFactorNames stays null. Each nest level
        // yields at most one pair. A level whose variable is not found is skipped, so the list can
        // be shorter than the nest levels; formatParameterFactorLabel then returns "".
        if (regParameter.getNFactors() > 0) {
            // create list 
            activeFactorNames = new ArrayList<>();
            // Parse attributes
            tuple2_list = new ArrayList<>(regParameter.getNFactors());
            ArrayList<Integer> indexes = regParameter.getFactors();
            ArrayList<Integer> categories = regParameter.getFactorCategories();
            ArrayList<Integer> nestLevels = regParameter.getFactorNestLevels();
            // The loop is bounded by the number of nest levels. Position i in indexes, categories
            // and nestLevels describes the same factor.
            for (int curNestLevel = 0; curNestLevel < nestLevels.size(); curNestLevel++) {
                Tuple2<String, String> name2value = parseFactorAttribute(curNestLevel, 
                                                                         indexes, 
                                                                         categories, 
                                                                         varList); 
                if (name2value != null) {
                    tuple2_list.add(name2value);
                    // Each factor name is kept once, in first-seen order, even when it occurs on
                    // several nest levels.
                    if (!activeFactorNames.contains(name2value.first)) {
                        activeFactorNames.add(name2value.first);
                    }
                }
            }
        }
        return tuple2_list;
    }
    
    /**
     * Parses specified factor's attribute retrieving factor's name and category name
     * 
     * @param curNestLevel current nest level
     * @param indexes list of indexes
     *        (see {@link RegrParameter#getFactors()})
     * @param categories list of categories
     *        (see {@link RegrParameter#getFactorCategories()})
     * @param varList variables
     * @return pair {factor name, category name} 
     */
    protected Tuple2<String, String> parseFactorAttribute(final int curNestLevel, 
                                                          final List<Integer> indexes, 
                                                          final ArrayList<Integer> categories, 
                                                          final VarList varList) {
        Tuple2<String, String> name2value = null;
        
        // An out-of-range level returns null instead of throwing. varList is not checked for null
        // here, so callers must pass a non-null list.
        if ((curNestLevel >= 0) && 
             (indexes.size() > curNestLevel) && 
             (categories.size() > curNestLevel)) {
            // Retrieve index
            int  index = indexes.get(curNestLevel);
            Variable factorVar = varList.getVar(index);
            if (factorVar != null) {
                // Parse variable. Retrieve category 
                DataVal value = factorVar.getEncoder().decode(categories.get(curNestLevel));
                String category = VarListHelper.getDataVal(value);
                
                // Create factor attributes pair
                name2value = new Tuple2<>(factorVar.getName(), category);
            }
        }
        
        return name2value;
    }
    
    /**
     * Parses covariates retrieving pair {covariate name, multiplicity}
     * per each covariate
     * 
     * @param regParameter regression parameter to parse
     * @param varList variables
     * @return list of covariate attributes {covariate name, multiplicity} per each covariate
     */
    protected List<Tuple2<String, String>> parseCovariates (final RegrParameter regParameter,
                                                            final VarList varList) {
        List<Tuple2<String, String>> tuple2_list = null;
        if (regParameter.getNCovariates() > 0) {
            // create list 
            activeCovariatesNames = new ArrayList<>();
            // Parse attributes
            tuple2_list = new ArrayList<>(regParameter.getNCovariates());
            ArrayList<Integer> indexes = regParameter.getCovariates();
            // Multiplicity is looked up by the covariate's variable index, not by its position
            // curCov in the list.
            for (int curCov = 0; curCov < indexes.size(); curCov++) {
                // Retrive covariate's index
                int curCovariate = indexes.get(curCov);
                // Retrieve multiplicity for the covariate
                int multiplicity = regParameter.getCovariateMult(curCovariate); 
                // Parse covariate retrieving its name and multiplicity
                Tuple2<String, String> name2value = parseCovariateAttribute(curCovariate, 
                                                                            multiplicity, 
                                                                            varList);
                if (name2value != null) {
                    tuple2_list.add(name2value);
                    // Each covariate name is kept once, in first-seen order.
                    if (!activeCovariatesNames.contains(name2value.first)) {
                        activeCovariatesNames.add(name2value.first);
                    }
                }
            }
        }
        return tuple2_list;
    }
    
    /**
     * Parses specified covariate's attribute retrieving covariate's name and multiplicity
     * 
     * @param curCovariate current covariate
     * @param multiplicity current covariate's multiplicity
     * @param varList variables
     * @return pair {covariate name, covariate multiplicity} 
     */
    protected Tuple2<String, String> parseCovariateAttribute(final int curCovariate, 
                                                             final int multiplicity,
                                                             final VarList varList) {
        Tuple2<String, String> name2value = null;
        if (varList != null) {
            Variable covariateVar = varList.getVar(curCovariate);
            if (covariateVar != null) {
                // Format category's name taking into account multiplicity
                String category = Long.toString(multiplicity);
                // Create covariate attributes pair
                name2value = new Tuple2<>(covariateVar.getName(), category);
            }
        }
        
        return name2value;
    }
    
    /**
     * Formats name of the parameter
     * 
     * @param indexOfRegParam the index of the parameter in list
     * @return the name of the parameter
     */
    protected String formatParameterName(int indexOfRegParam) {
        // The index is zero-padded to seven digits, for example 42 becomes "P0000042". Indexes
        // above 9999999 give longer names.
        return String.format("P%1$07d", indexOfRegParam);
    }
    
    /**
     * Gets max value of nest levels 
     * 
     * @param nestLevels factors nest levels
     * @return maximal nest level
     */
    protected int getMaxLevel(final ArrayList<Integer> nestLevels) {
        // Starting at 0 means an empty list, or one with only negative levels, yields 0.
        int maxLevel = 0;
        for (Integer level : nestLevels) {
            if (level > maxLevel)
                maxLevel = level;
        }
        return maxLevel;
    }
    
    /**
     * Formats factor label of the parameter
     * 
     * @param nestLevels factors nest levels representing parameter
     * @param name2valueList pairs {factor name, category name} per each nest level
     * @return the factor label of the parameter
     */
    protected String formatParameterFactorLabel(final ArrayList<Integer> nestLevels,
                                                final List<Tuple2<String, String>> name2valueList) {
        String label = "";
        // A null list, or a pair count that differs from the number of nest levels, gives an empty
        // label.
        if (name2valueList != null && nestLevels.size() == name2valueList.size()) {
            final int nLevels = nestLevels.size();
            final int maxNestLevel = getMaxLevel(nestLevels);
            int parentheses = 0;    // Count parentheses
            // Levels are walked from the deepest down to 0. Every level below the maximum opens
            // one parenthesis, even if no factor sits on it, and all of them are closed at the
            // end. For example, two factors both on level 0, (A, a1) and (B, b2), give "[A=a1] *
            // [B=b2]".
            for (int curLevel = maxNestLevel; curLevel > -1; curLevel--) {
                // Assemble parameters starting from the max nest level
                if (curLevel != maxNestLevel) {
                    label += LEFT_PARENTHESIS;
                    parentheses++;
                }
                String factor = "";
                for (int curNestLevel=0; curNestLevel < nLevels; curNestLevel++) {
                    // Process only factors on the current level
                    if (curLevel == nestLevels.get(curNestLevel)) {            
                        String predictorName = name2valueList.get(curNestLevel).first;
                        String categoryValue = name2valueList.get(curNestLevel).second;
                        // Format factor
                        if (!factor.isEmpty()) {
                            factor = factor + ASTERISK;
                        }
                        factor += LEFT_SQUARE_BRACKETS + predictorName + EQUALITY_SIGN + categoryValue +
                                  RIGHT_SQUARE_BRACKETS;
                    }
                }
                label += factor;
            }
            // Add parentheses
            for (int i = 0; i < parentheses; i++) {
                label += RIGHT_PARENTHESIS;
            }
        }
        
        return label;
    }
    
    /**
     * Formats covariate label of the parameter
     * 
     * @param curLabel the factor label formatted so far
     * @param multiplicties covariates multiplicity
     * @param hasFactorsInParens flag of presence factors in parentheses
     * @param name2valueList pairs {covariate name, multiplicity} per each covariate
     * @return the covariates label of the parameter
     */
    protected String formatParameterCovariateLabel(final String curLabel,
                                                   final ArrayList<Integer> multiplicties,
                                                   final boolean hasFactorsInParens,
                                                   final List<Tuple2<String, String>> name2valueList) {
        String label = curLabel;
        // A null list, or a size mismatch with the multiplicities, returns curLabel unchanged.
        if (name2valueList != null && name2valueList.size() == multiplicties.size()) {            
            String covLabel = "";
            for (int index = 0; index < name2valueList.size(); index++) {
                String predictorName = name2valueList.get(index).first;
                // Format
                if (!covLabel.isEmpty()) {
                    covLabel = covLabel + ASTERISK;
                }
                covLabel += predictorName;
                // Take into account multiplicity of the covariate
                int multiplicity = multiplicties.get(index);
                // The name is repeated once per multiplicity: X with multiplicity 3 gives "X * X *
                // X". A multiplicity of 0 or 1 gives just "X".
                for (int curMulti = 1; curMulti < multiplicity; curMulti++) {
                    covLabel += ASTERISK + predictorName;
                }
            }
            
            // Format label
            if (label.isEmpty()) {
                label = covLabel;
            } else if (hasFactorsInParens) {
                label = covLabel + LEFT_PARENTHESIS + label + RIGHT_PARENTHESIS;
            } else {
                label += ASTERISK + covLabel;
            }
        }
        
        return label;
    }
    
    /**
     * This is null when the parameter has no factors or was never parsed.
     */
    public List<String> getActiveFactorNames() {
        return activeFactorNames;
    }

    /**
     * This is null when the parameter has no covariates or was never parsed.
     */
    public List<String> getActiveCovariatesNames() {
        return activeCovariatesNames;
    }
    
    /**
     * Set parameter's name
     * 
     * @param name the parameter's name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Set parameter's label
     * 
     * @param label the parameter's label
     */
    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return "RegParamAttributes [regrParameter=" + regrParameter + ", name="
                + name + ", label=" + label + ", activeFactorNames="
                + activeFactorNames + ", factorName2ValueList="
                + factorName2ValueList + ", activeCovariatesNames="
                + activeCovariatesNames + ", covariateName2ValueList="
                + covariateName2ValueList + "]";
    }
    
}
