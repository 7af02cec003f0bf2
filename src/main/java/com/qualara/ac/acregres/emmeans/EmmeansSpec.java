/*
 * Collects the settings for one estimated-marginal-means request: factor and comparison-factor
 * variable indices, fixed covariate values, the contrast with its reference category or metric
 * values, the p-value adjustment, the scale and the reference type. Callers build it with add and
 * set methods; each add method rejects a negative or already present index by returning -1, and
 * otherwise returns the new size of its collection. The contrast-dependent setters check the
 * current contrast type, so setContrastType must come before setRefCateg or setMetricValueList.
 * Getters hand out the live collections, while clone copies each collection so the copy can change
 * independently.
 */
package com.qualara.ac.acregres.emmeans;

import com.qualara.ac.acbase.annotation.FromCppClass;
import com.qualara.ac.acregres.ContrastType;
import com.qualara.ac.acregres.PAdjustType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@FromCppClass("MCMATH_NAMESPACE::MCEmmeansSpec")
public class EmmeansSpec implements Cloneable {
	ArrayList<Integer> factors = new ArrayList<Integer>();
    /**
     * Gets an entry only from the two-argument addFactor, so it matches factors position by
     * position only when every factor was added that way.
     */
    ArrayList<Integer> factorsNestLevel = new ArrayList<Integer>();
    HashMap<Integer, Double> covariateValues = new HashMap<Integer, Double>();
    ArrayList<Integer> compareFactors = new ArrayList<Integer>();
	
	ContrastType contrastType;
	/**
	 * -1 means no reference category; only setRefCateg changes it.
	 */
	int contrastRefCat;
	ArrayList<Double> metricValueList;

	PAdjustType adjMethod;// The adjust method used to handle p value
    ScaleType scaleType;
    EmmeansReferenceType referType;// The reference category type
	
    public EmmeansSpec(){
    	contrastType = ContrastType.PAIRWISE;
        contrastRefCat = -1;//Undefined
        metricValueList = new ArrayList<Double>();
        adjMethod = PAdjustType.LSD;
        scaleType = ScaleType.ORIGINAL;
        referType = EmmeansReferenceType.LAST;
    }
    
    /**
     * With factors [2, 5], addFactor(7) returns 3 and addFactor(5) returns -1, leaving the list
     * unchanged.
     */
    public int addFactor(int varIndex){
    	int result = -1;
    	if (varIndex >= 0){
    		boolean found = false;
            for (int i=0; i<this.factors.size(); ++i){
                if (this.factors.get(i)==varIndex){
                    found = true;
                    break;
                }
            }
            if (!found){
                this.factors.add(varIndex);
                result = this.factors.size();
            }
        }
        return result;
    }
    
    /**
     * Returns only the last call's result, so -1 can mean the last index was a duplicate even
     * though earlier ones were added; an empty list also gives -1.
     */
    public int addFactors(ArrayList<Integer> varIndices){
    	int result = -1;
        for (int i=0; i<varIndices.size(); ++i){
            result = addFactor(varIndices.get(i));
        }
        return result;
    }
    
    public int addFactor(int varIndex, int nestLevel){
    	int result = -1;
    	if (varIndex >= 0){
    		boolean found = false;
            for (int i=0; i<this.factors.size(); ++i){
                if (this.factors.get(i)==varIndex){
                    found = true;
                    break;
                }
            }
            if (!found){
                this.factors.add(varIndex);
                this.factorsNestLevel.add(nestLevel);
                result = this.factors.size();
            }
        }
        return result;
    }
    
    /**
     * The returned list is the spec's own, so changes made through it change the spec.
     */
    public ArrayList<Integer> getFactors(){
    	return this.factors;
    }
    
    public ArrayList<Integer> getFactorsNestLevel(){
    	return this.factorsNestLevel;
    }
    
    /**
     * The first value stored for an index is kept; a later call with the same index returns -1.
     */
    public int addCovariate(int varIndex, double val){
    	int result = -1;
    	if (varIndex >= 0 && !this.covariateValues.containsKey(varIndex)){
    		this.covariateValues.put(varIndex, val);
    		result = this.covariateValues.size();
    	}
    	return result;
    }
    
    public HashMap<Integer, Double> getCovariates(){
    	return this.covariateValues;
    }
    
    /**
     * Follows the same rules as addFactor but uses a separate list, so one variable can be both a
     * factor and a compare factor.
     */
    public int addCompareFactor(int varIndex){
    	int result = -1;
    	if(varIndex >= 0){
    		boolean found = false;
            for (int i=0; i<this.compareFactors.size(); ++i){
                if (this.compareFactors.get(i) == varIndex){
                    found = true;
                    break;
                }
            }
            if (!found){
                this.compareFactors.add(varIndex);
                result = this.compareFactors.size();
            }
    	}
    	return result;
    }
    
    public List<Integer> getCompareFactors(){
    	return this.compareFactors;
    }

    public void setContrastType(ContrastType contr){
    	this.contrastType = contr;
    }
    
    public ContrastType getContrastType(){
    	return this.contrastType;
    }
    
    /**
     * Ignored, with no signal, unless the contrast type is already SIMPLE and refCat is
     * non-negative.
     */
    public void setRefCateg(int refCat){
    	if (this.contrastType== ContrastType.SIMPLE && refCat >= 0){
    		this.contrastRefCat = refCat;
    	}
    }
    
    public int getRefCateg(){
    	return this.contrastRefCat;
    }
    
    /**
     * Accepts only a non-empty, strictly increasing list under POLYNOMIAL: [1, 2, 4] is stored,
     * [1, 3, 3] is rejected at i = 1, and a one-element list passes because the loop never runs.
     */
    boolean setMetricValueList(ArrayList<Double> valueList){
    	boolean result = true;
    	if (this.contrastType == ContrastType.POLYNOMIAL && valueList.size() > 0){
    		int nSize = valueList.size();
    		// Compares each neighbouring pair, so the last index checked is nSize - 2.
    		for (int i=0; i<nSize - 1; ++i){
    			if (valueList.get(i) >= valueList.get(i+1)){
    				result = false;
    				break;
    			}
    		}
    	}
    	else{
    		result = false;
    	}
    	if (result){
            // Keeps the caller's list object, so later edits by the caller show up here.
            this.metricValueList = valueList;
    	}
    	return result;
    }
    
    public ArrayList<Double> getMetricValueList(){
    	return this.metricValueList;
    }

    public void setPAdjust(PAdjustType adjMethod){
    	this.adjMethod = adjMethod;
    }
    
    public PAdjustType getPAdjust(){
    	return this.adjMethod;
    }
    
    public void setScaleType(ScaleType scaleType){
    	this.scaleType = scaleType;
    }
    
    public ScaleType getScaleType(){
    	return this.scaleType;
    }
    
    public void setReferenceType(EmmeansReferenceType referType){
    	this.referType = referType;
    }
    
    public EmmeansReferenceType getReferenceType(){
    	return this.referType;
    }
    
    @SuppressWarnings("unchecked")
	@Override
	public EmmeansSpec clone() {
		// Starts from the constructor defaults, then overwrites every field, so a null collection
		// in this object leaves the default empty one in the copy.
		EmmeansSpec newObj = new EmmeansSpec();
    	if (this.factors != null){
    		newObj.factors = (ArrayList<Integer>) this.factors.clone();
    	}
    	if (this.factorsNestLevel != null){
    		newObj.factorsNestLevel = (ArrayList<Integer>) this.factorsNestLevel.clone();
    	}
    	if (this.covariateValues != null){
    		newObj.covariateValues = (HashMap<Integer, Double>) this.covariateValues.clone();
    	}
    	if (this.compareFactors != null){
    		newObj.compareFactors = (ArrayList<Integer>) this.compareFactors.clone();
    	}
    	newObj.contrastType = this.contrastType;
    	newObj.contrastRefCat = this.contrastRefCat;
    	if (this.metricValueList != null){
    		newObj.metricValueList = (ArrayList<Double>) this.metricValueList.clone();
    	}
    	newObj.adjMethod = this.adjMethod;
    	newObj.scaleType = this.scaleType;
    	newObj.referType = this.referType;
		return newObj;
	}

	@Override
	public String toString() {
		String result = new String("EmmeansSpec: \n");
		result += "\n";
		result += "the specification: \n";
		result += "\n";
		if (factors != null){
			result += "the factors are: \n";
			for (int i=0; i<factors.size(); ++i){
				result += " factor = " + factors.get(i) + "\n";
			}
		}
		else {
			result += "no factors \n";
		}
		result += "\n";
		if (factorsNestLevel != null){
			result += "the nest level of factors are: \n";
			for (int i=0; i<factorsNestLevel.size(); ++i){
				result += " nestLevel = " + factorsNestLevel.get(i) + "\n";
			}
		}
		result += "\n";
		if (covariateValues != null){
			// Prints only the values, without their variable indices, in HashMap iteration order,
			// which is not defined.
			for (Double covariateValue : covariateValues.values()){
				result += " covariate = " + covariateValue + "\n";
			}
		}
		else {
			result += "no covariates \n";
		}
		result += "\n";
		if (compareFactors != null){
			for (int i=0; i<compareFactors.size(); ++i){
				result += " compareFactors = " + compareFactors.get(i) + "\n";
			}
		}
		result += "\n";
		result += "ContrastType: " + contrastType.toString();
		
		return result;
	}
}
