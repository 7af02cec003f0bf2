package com.qualara.ac.acregres;

import com.qualara.ac.acbase.annotation.FromCppClass;
import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmath.util.HashKey;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The class <code>FactorTables</code> calculates categorical frequencies 
 * for regression effect (for both the dependent variable and covariates)
 * for categorical predictors.
 */
@FromCppClass("MCMATH_NAMESPACE::MCFactorTables")
public class FactorTables extends FactorCounts
{

    private static final long serialVersionUID = 6294367966003846561L;
    /**
     * A vector of arrays containing indices of categorical predictors 
     * that define each model term. The ordering of the terms is "official".
     */
    private ArrayList<ArrayList<Integer>>   vvModelEffectsFactors   = null;
    /**
     * The total number of parameters for all model effects.
     */
    protected int nParams = 0;
    /**
     * The total number of model effects (main, interaction, nested).
     */
    protected int nEffects = 0;
    /**
     * This array contains elementary values of model terms 
     * for a current row of data.
     */
    protected double fRow[] = null;
    /**
     * An array containing category indices of all predictors
     */
    protected int[] vIndices = null;
    /**
     * An array containing category values of all categorical predictors.
     */
    protected int[] vFacValues = null;
    /**
     * An array containing parameter indices for the model effects.
     */
    protected int[] vParamIndices = null;
    /**
     * An array containing indices of the first effect parameter 
     * for all model effects.
     */
    protected int[] vBeginEffectParams = null;
    /**
     * An array containing the number of parameters for all model effects.
     */
    protected int vNEffectParams[] = null;
    /**
     * A new set of categorical predictors used in model effects.
     */
    protected int[] vEffectsFactors = null;
    /**
     * An array of the number of categorical predictors in model effects.
     * It contains zeros for covariate effects.
     */
    protected int[] vNEffectFactors = null;
    /**
     * An array of the starting indices in vEffectsFactors for every effect.
     */
    protected int vCNEffectFactors[] = null;
    /**
     * An array of hash keys used to calculate Hashtable 
     * indices unique for effect parameters.
     */
    protected HashKey[] vEffectKeys = null;
    /**
     * A set of hashtables to store parameter indices for effect factors.
     * Every hashtable contains parameter indices for one effect.
     */
    protected ArrayList<Hashtable<HashKey,Integer>>  vHashtables = null;
    /**
     * False if there are no categorical predictors in the model,
     * true otherwise.
     */
    protected boolean areCatVarsUsed = false;
    /**
     * Categories actually used for categorical variables.
     */
    protected ArrayList<ArrayList<Integer>> vvActiveFactorCategs = null;
    /**
     * The number of covariate effects in the model.
     */
    protected int nCovEffects = 0;
    /**
     * This array has the same length as the number of effects.
     * For main covariate effects it is set to a valid index
     * of the covariate statistics.
     */
    protected int[] vCovStatIndices = null;
    /**
     * A vector of covariate effect components.
     */
    protected ArrayList<ArrayList<Integer>> vvCovEffRecIndices = null;

    /**
     * Means of the covariate effects
     */
    protected double vCovStatMeans[] = null;
    /**
     * Sums of squares of the covariate effects
     */
    protected double vCovStatM2[] = null;
    /**
     * Standard deviations of the covariates effects.
     */
    protected double vCovStatStddev[] = null;
    /**
     * Sorted keys of one effect, cached by getParameterFactorValues when parameter 0 is requested.
     */
    private ArrayList<HashKey> setOfKeys = null;
    
    /**
     * Constructor of an empty table.
     */
    public FactorTables()
    {
    }
    
    /**
     * Constructor of a new contingency table.
     * 
     * @param vFactors
     *            List of indices of factors to use.
     * @param vnFactorCats
     *            List of the number of categories for each factor.
     * @param vCovars
     *            List of indices of covariates to use.
     * @param depVar
     *            Index of the dependent variable.
     * @param nDepCats
     *            The number of categories for the dependent variable
     * @param freqWeightVar
     *            Index of frequency weight variable
     * @param regrWeightVar
     *            Index of the regression weight variable
     * @param offsetVar
     *            Index of the offset variable if available
     * @param offsetValue
     *            Alternatively, offset value currently.
     * @param modelEffectsFactors
     *            Array of main model effects.
     * @param covStatIndices
     *            Covariate statistics indices per effect, or null.
     * @param vvCovEffRecIndices
     *            Record indices of the components of each covariate effect.
     */
    public FactorTables(
        List<Integer> vFactors, List<Integer> vnFactorCats, 
        List<Integer> vCovars, int depVar, int nDepCats, 
        int freqWeightVar, int regrWeightVar, 
        int offsetVar, double offsetValue,
        ArrayList<ArrayList<Integer>> modelEffectsFactors, 
        int[] covStatIndices,
        ArrayList<ArrayList<Integer>> vvCovEffRecIndices)
    {
        super(vFactors, vnFactorCats, vCovars, depVar, nDepCats, 
            freqWeightVar, regrWeightVar, offsetVar, offsetValue);
        vFacValues = new int[nFactors];
        vvActiveFactorCategs = new ArrayList<ArrayList<Integer>>(nFactors);
        for (int i = 0; i < nFactors; ++i)
        {
            // One empty list per factor, which createParameterIndices fills with the categories it
            // encounters.
            vvActiveFactorCategs.add(new ArrayList<Integer>());
        }

        setModelEffectFactors(modelEffectsFactors);
        // Without covariate statistics indices, no covariate effects are set up and nCovEffects
        // stays 0.
        if (covStatIndices != null)
            setCovarEffects(covStatIndices, vvCovEffRecIndices);
    }
    
    private void setModelEffectFactors(ArrayList<ArrayList<Integer>> modelEffectsFactors)
    {
        vvModelEffectsFactors = modelEffectsFactors;
        
        nEffects = vvModelEffectsFactors.size();
        vParamIndices = new int[nEffects];
        // vCNEffectFactors holds running sums of factor counts, so the factors of effect i sit at
        // vEffectsFactors[vCNEffectFactors[i] .. vCNEffectFactors[i+1]-1]. Example: effects with
        // 2, 0 and 1 factors give {0, 2, 2, 3}.
        vCNEffectFactors = new int[nEffects+1];
        vCNEffectFactors[0] = 0;
        fRow = new double[nEffects];
        vIndices = new int[nEffects];
        vFacValues = new int[nFactors];
        vBeginEffectParams = new int[nEffects];
        vNEffectParams = new int[nEffects];
        vNEffectFactors = new int[nEffects];
        vEffectKeys = new HashKey[nEffects];
        vHashtables = new ArrayList<Hashtable<HashKey,Integer>>(nEffects);
        
        int totalFactors = 0;
        for (int iEff=0; iEff<nEffects; ++iEff)
        {
            ArrayList<Integer> effectFactors = vvModelEffectsFactors.get(iEff);
            totalFactors += ACUtils.size(effectFactors);
        }
        
        vEffectsFactors = new int[totalFactors];
        
        int curSum = 0;
        int indexF = 0;
        
        for (int iEff=0; iEff<nEffects; ++iEff)
        {
            ArrayList<Integer> effectFactors = vvModelEffectsFactors.get(iEff);
            int nEFactors = ACUtils.size(effectFactors);
            if (nEFactors > 0)
            {
                vNEffectFactors[iEff] = nEFactors;
                curSum += nEFactors;
                vCNEffectFactors[iEff+1] = curSum;
                HashKey effectKey = new HashKey(nEFactors);
                vEffectKeys[iEff] = effectKey;
                vHashtables.add(new Hashtable<HashKey,Integer>());

                for (int iFac=0; iFac < nEFactors; ++iFac)
                {
                    // Stores the local factor position rather than the record index. These
                    // positions index vFacValues, vvActiveFactorCategs and the factorCats arrays
                    // passed to the lookup methods.
                    vEffectsFactors[indexF++] = localFactorIndices[effectFactors.get(iFac)];
                }
            }
            else
            {
                // A null entry keeps vHashtables aligned with effect indices. Factor-free effects
                // also get no key.
                vHashtables.add(null);
                vCNEffectFactors[iEff+1] = curSum;
            }
        }
    }

    private void setCovarEffects(
        int[] covStatIndices, ArrayList<ArrayList<Integer>> vvCovEffRecIndices)
    {
        int nEff = covStatIndices.length;
        if (nEff > nEffects)
            nEff = nEffects;
        vCovStatIndices = covStatIndices;
        nCovEffects = 0;
        int nVV = vvCovEffRecIndices.size();
        this.vvCovEffRecIndices = new ArrayList<ArrayList<Integer>>(nVV);
        // One entry of vvCovEffRecIndices is taken, in order, for each effect with a non-negative
        // statistics index. The loop stops early when either list runs out, and the statistics
        // arrays are sized by the count reached.
        for (int iEff=0; iEff<nEff && nCovEffects < nVV; ++iEff)
        {
            if (vCovStatIndices[iEff] >= 0)
            {
                this.vvCovEffRecIndices.add(vvCovEffRecIndices.get(nCovEffects));
                ++nCovEffects;
            }
        }
        vCovStatMeans = new double[nCovEffects];
        vCovStatM2 = new double[nCovEffects];
        vCovStatStddev = new double[nCovEffects];
    }
    /**
     * Method updateAll updates all table entries with the given case. 
     * This method assumes that categorical predictors have fixed places 
     * in the record and in the factors[] array.

     * @param   record  Next record 
     *                  _excluding_ missing values(!)
     * @return  true    if the update is successful and false otherwise.
     */
    public boolean updateAll(double[] record)
    {
        boolean result = true;
        double weight = 1.;

        if (freqWeightVar >= 0)
            weight = record[freqWeightVar];

        // The base update runs first. Its result decides whether effect tables and covariate
        // statistics are updated for this record.
        result = super.update(record);
        for (int iFac=0; iFac < nFactors; ++iFac)
        {
            int factor = factors[iFac];
            // Adding 0.5 before the cast rounds non-negative codes to the nearest integer, e.g.
            // 2.9999 becomes 3.
            int catIndex = (int)(record[factor] + 0.5); 
            vFacValues[iFac] = catIndex;
        }
        if (result)
        {
            int facInd = 0;
            for (int iEff=0; iEff < nEffects; ++iEff)
            {
                int numFactors = vNEffectFactors[iEff];
                if (numFactors > 0)
                {
                    // One scratch key per effect is reused for every record. Its items are
                    // overwritten in place, and updateHashCode is called once all items are set,
                    // before the key is used for lookup.
                    HashKey effectKey = vEffectKeys[iEff];

                    for (int iPos=0; iPos<numFactors; ++iPos)
                    {
                        // facInd walks vEffectsFactors in effect order and advances only for
                        // effects with factors, so it stays in step with vCNEffectFactors.
                        int facPos = vEffectsFactors[facInd++];
                        effectKey.updateHashKey(iPos, vFacValues[facPos]);
                    }
                    effectKey.updateHashCode();
                    updateHashtable(vHashtables.get(iEff), effectKey);
                }
            } // for (iEff
            
            // oldWeight is the total weight before this record, taken as totalWCount minus the
            // current weight. The formulas below therefore treat totalWCount as the total that
            // already includes this record.
            double oldWeight = totalWCount - weight;
            // Records with zero or negative weight leave the covariate statistics unchanged. This
            // also keeps the division by weight in the M2 update away from zero.
            if (weight > 0 && nCovEffects > 0)
            {
                for (int iCovEff=0; iCovEff<nCovEffects; ++iCovEff)
                {
                    ArrayList<Integer> oneCovEffRecIndices 
                        = this.vvCovEffRecIndices.get(iCovEff);
                    int nCovs = oneCovEffRecIndices.size();
                    double efval = 1.;
                    for (int iCv=0; iCv < nCovs; ++iCv)
                    {
                        int recInd = oneCovEffRecIndices.get(iCv);
                        // An interaction of covariates contributes the product of its components,
                        // while a single covariate uses its own value.
                        efval *= record[recInd];
                    }
                    double oldMean = vCovStatMeans[iCovEff];
                    double nu = weight / totalWCount * (efval - oldMean);
                    double newMean = oldMean + nu;
                    // A new mean smaller than about twice the double precision (2.22e-16) relative
                    // to the old mean is cancellation residue and is set to exactly 0.
                    if (Math.abs(newMean) < 2.*Math.abs(oldMean)*2.22e-16)
                        newMean = 0.;
                    vCovStatMeans[iCovEff] = newMean;
                    // Weighted running update of the sum of squared deviations. With W the new
                    // total, w this weight and W-w the old total, the added term equals
                    // w*(W-w)/W*(x-mean)^2. Example with unit weights: after x=5 the mean is 5 and
                    // M2 is 0. Adding x=7 gives W=2, nu=1, mean 6 and M2 += 2*1*1*1 = 2, so the
                    // variance is 2/(2-1) = 2.
                    vCovStatM2[iCovEff] += (totalWCount / weight) * nu * oldWeight * nu;
                    // The sample variance divides by totalWCount - 1, so the standard deviation is
                    // updated only once the total weight exceeds 1. Before that it keeps its
                    // previous value.
                    if (totalWCount > 1)
                    {
                        double variance = vCovStatM2[iCovEff] / (totalWCount - 1);
                        // Rounding can make M2 slightly negative, so the variance is clamped to
                        // keep sqrt defined.
                        if (variance < 0.)
                            variance = 0.;
                        vCovStatStddev[iCovEff] = Math.sqrt(variance);
                    }
                }
            }
        }

        return result;
    }
    
    /**
     * Method createParameterIndices assigns regression parameter indices 
     * in case all model effects are defined and all categories are known
     * 
     * @return  The total number of parameters in the regression.
     */
    public int createParameterIndices()
    {
        // With no effects there are no parameters, and the tables are left untouched.
        if (nEffects == 0)
            return 0;
        int iEff;
        int paramInd = 0;
        int firstLocalFactorInd;

        // After this reset, only factor-free effects hold their final index in vParamIndices.
        // Categorical entries are overwritten by later lookups.
        Arrays.fill(vParamIndices, 0);
        for (iEff=0; iEff<nEffects; ++iEff)
        {
            int nFactorsEff = vNEffectFactors[iEff];
            if (nFactorsEff == 0)
            {   // a covariate effect or the intercept
                // Factor-free effects get exactly one parameter.
                vBeginEffectParams[iEff] = paramInd;
                vParamIndices[iEff] = paramInd++;
                vNEffectParams[iEff] = 1;
                continue;
            }
            vBeginEffectParams[iEff] = paramInd;
            firstLocalFactorInd = vCNEffectFactors[iEff];
            Hashtable<HashKey,Integer> table = vHashtables.get(iEff);
            Set<HashKey> theKeys = table.keySet();
            
            // Keys are sorted before numbering so that parameter indices do not depend on
            // Hashtable iteration order. Example: if this effect starts at parameter 4 and has
            // three keys, they get 4, 5 and 6 in sorted order.
            TreeSet<HashKey> sortedKeys = new TreeSet<HashKey>();
            for (HashKey key : theKeys)
            {
                sortedKeys.add(key);
            }
            for (HashKey key : sortedKeys)
            {
                table.put(key, new Integer(paramInd++));
                for (int fact=0; fact<nFactorsEff; ++fact)
                {
                    int cat = key.getItemAt(fact);
                    int localFactor = vEffectsFactors[fact + firstLocalFactorInd];
                    ArrayList<Integer> categs = vvActiveFactorCategs.get(localFactor);
                    // Each category is recorded once per factor, so repeated calls or factors
                    // shared by several effects add no duplicates.
                    if (!categs.contains(cat))
                    {
                        categs.add(cat);
                    }
                }
            }
            vNEffectParams[iEff] = table.size();
        } // for (iEff...
        
        nParams = paramInd;
        return paramInd;
    }
    
    /**
     * Method getNParameters() gets the total number of regression parameters.
     * 
     * @return  The total number of regression parameters.
     */
    public int getNParameters()
    {   return nParams;
    }

    /**
     * Method getFirstParam4Effect
     * 
     * @param effectIndex
     * @return The index of the first parameter of the effect, or -1.
     */
    public int getFirstParam4Effect(int effectIndex)
    {
        int res = -1;
        // Valid once parameters are numbered by createParameterIndices or fillTables4MainEffects.
        if (effectIndex >= 0 && effectIndex < nEffects)
            res = vBeginEffectParams[effectIndex];
        return res;
    }

    /**
     * Method getNParams4Effect
     * 
     * @param effectIndex
     * @return The number of parameters of the effect, or 0.
     */
    public int getNParams4Effect(int effectIndex)
    {
        int res = 0;
        if (effectIndex >= 0 && effectIndex < nEffects)
            res = vNEffectParams[effectIndex];
        return res;
    }

    /**
     * Method getEffectParameterIndex
     * 
     * @param effectIndex
     * @param factorCats
     * @return The parameter index for the given categories, or -1 if not found.
     */
    public int getEffectParameterIndex(int effectIndex, int[] factorCats)
    {
        int result = -1;
        
        int numFactors = vNEffectFactors[effectIndex];
        if (numFactors > 0)
        {
            HashKey effectKey = vEffectKeys[effectIndex];
            int facInd;

            facInd = vCNEffectFactors[effectIndex];
            for (int iFac=0; iFac<numFactors; ++iFac)
            {
                int facPos = vEffectsFactors[facInd++];
                // factorCats is indexed by local factor position, not by record position.
                effectKey.updateHashKey(iFac, factorCats[facPos]);
            }
            effectKey.updateHashCode();
            result = getParameterIndex(vHashtables.get(effectIndex), effectKey);
        }
        else
        {
            // For factor-free effects the stored single parameter index is returned and factorCats
            // is not read.
            result = vParamIndices[effectIndex];
        }
        return result;
    }
    
    /**
     * Method getParameterIndices
     * 
     * @param factorCats
     * @param bFound
     * @return The parameter indices for all effects.
     */
    public int[] getParameterIndices(
        int[] factorCats, boolean[] bFound)
    {
        // bFound[0] is a one-element output flag. It is set to false if any categorical effect has
        // a category combination missing from its table.
        bFound[0] = true;
        int facInd = 0;
        
        for (int iEff=0; iEff<nEffects; ++iEff)
        {
            int numFactors = vNEffectFactors[iEff];
            if (numFactors > 0)
            {
                HashKey effectKey = vEffectKeys[iEff];
                for (int iFac=0; iFac<numFactors; ++iFac)
                {
                    int facPos = vEffectsFactors[facInd++];
                    effectKey.updateHashKey(iFac, factorCats[facPos]);
                }
                effectKey.updateHashCode();
                
                int index = getParameterIndex(vHashtables.get(iEff), effectKey);
                vParamIndices[iEff] = index;
                if (index < 0)
                {
                    bFound[0] = false;
                }
            }
        } // for (iEff

        // The internal array is returned and is overwritten by the next lookup call, so copy it to
        // keep it. Entries for factor-free effects keep the indices set by createParameterIndices.
        return vParamIndices;
    }

    /**
     * Assuming that a current row has been entered, this method 
     * returns indices of the corresponding parameters.
     * 
     * @param exRecord  
     * @param bFound    An output parameter, set to false if any category 
     *                  of a factor was not found.
     * @return  An array containing non-negative parameter indices 
     *          if the corresponding factor category is used, and -1 otherwise.
     */
    public int[] getRowParameterIndices(
        double[] exRecord, boolean[] bFound)
    {
        bFound[0] = true;

        for (int iFac=0; iFac < factors.length; ++iFac)
        {
            // Factor values are recomputed from exRecord here rather than taken from the last
            // updateAll call.
            vFacValues[iFac] = (int) (exRecord[factors[iFac]] + .5);
        }
        int facInd = 0;
        
        for (int iEff=0; iEff<nEffects; ++iEff)
        {
            Hashtable<HashKey,Integer> table = vHashtables.get(iEff);
            // Only effects with a table are looked up. Other effects keep their previous entry in
            // vParamIndices.
            if (table != null)
            {   // non-covariate effect
                int numFactors = vNEffectFactors[iEff];
                HashKey effectKey = vEffectKeys[iEff];
                for (int iFac=0; iFac<numFactors; ++iFac)
                {
                    int facPos = vEffectsFactors[facInd++];
                    effectKey.updateHashKey(iFac, vFacValues[facPos]);
                }
                effectKey.updateHashCode();
                
                int index = getParameterIndex(table, effectKey);
                vParamIndices[iEff] = index;
                if (index < 0)
                {
                    bFound[0] = false;
                }
            }
        } // for (iEff

        return vParamIndices;
    }
    
    /**
     * Method getNModelEffects
     * 
     * @return The number of model effects.
     */
    public int getNModelEffects()
    {
        return nEffects;
    }
    
    /**
     * Receives the model effect index where categories are not complete.
     * 
     * @return The effect index where the number of categories used for estimation 
     *          is less than the number of categories present in data. 
     *          If all categories are used in the effect, returns -1.  
     */
    public int getIncompleteEffectIndex()
    {
        int result = -1;

        if (factors == null)
            return result;
        int nFactors = factors.length;
        int[] factorSize = new int[nFactors];

        for (int iFac=0; iFac < nFactors; ++iFac)
        {
            // Active category counts are filled by createParameterIndices or
            // fillTables4MainEffects, so one of them must run first.
            factorSize[iFac] =  vvActiveFactorCategs.get(iFac).size();
        }

        // Only effects whose ratio of parameters to possible category combinations is below 1 are
        // reported. The lowest ratio wins, and ties keep the earlier effect. Example: factors with
        // 3 and 4 active categories allow 12 combinations, so an effect with 10 parameters scores
        // 10/12 ≈ 0.83.
        double lowRatio = 1.;
        for (int iEff=0; iEff<nEffects; ++iEff)
        {
            int nEffFactors = vNEffectFactors[iEff];
            if (nEffFactors > 0)
            {
                int factor, eFac;
                int startIndex = vCNEffectFactors[iEff];
                double nComb = 1.;

                for (eFac=0; eFac<nEffFactors; ++eFac)
                {
                    factor = vEffectsFactors[startIndex + eFac];
                    // A factor with no active categories makes nComb 0. The ratio is then infinite
                    // or NaN and is never selected.
                    nComb *= factorSize[factor];
                }
                double nParam = vNEffectParams[iEff];
                if (nParam / nComb < lowRatio)
                {   
                    lowRatio = nParam / nComb;
                    result = iEff;
                }
            }
        }

        return result;
    }

    /**
     * @return vEffectKeys
     */
    public HashKey[] getEffectsKeys()
    {
        return vEffectKeys;
    }


    private boolean updateHashtable(Hashtable<HashKey,Integer> pHashtable, HashKey tableKey)
    {
        boolean result = true;
        if (pHashtable.get(tableKey) != null)
            result = false;
        else
            pHashtable.put(new HashKey(tableKey), new Integer(nParams));

        return result;
    }
    
    private int getParameterIndex(Hashtable<HashKey,Integer> pHashtable, HashKey tableKey)
    {
        int result = 0;
        Integer integerValue = pHashtable.get(tableKey);
        if (integerValue == null)
            result = -1;
        else
            result = (int) integerValue;
        
        return result;
    }

    /**
     * Method fillTables4MainEffects
     * 
     * @param includeIntercept If true, an entry for intercept is added
     * @return The total number of parameters.
     */
    public int fillTables4MainEffects(boolean includeIntercept)
    {
        int result = -1;
        int nFactors = (this.factors == null ? 0 : this.factors.length);
        int nCovars = (this.covariates == null ? 0 : this.covariates.length);

        // Builds a main-effects-only model without reading data: an optional intercept first, then
        // one effect per factor, then one per covariate. Numbering continues from the current
        // nParams. Example: an intercept, factors with 3 and 2 categories and one covariate on a
        // fresh object give parameters 0, 1-3, 4-5 and 6, and the method returns 7.
        this.nEffects = nFactors + nCovars;
        if (includeIntercept)
        {
            this.nEffects++;
            this.nParams++;
        }

        vParamIndices = new int[nEffects];
        vCNEffectFactors = new int[nEffects+1];
        vCNEffectFactors[0] = 0;
        fRow = new double[nEffects];
        vIndices = new int[nEffects];
        vFacValues = new int[nFactors];
        vBeginEffectParams = new int[nEffects];
        vNEffectParams = new int[nEffects];
        vNEffectFactors = new int[nEffects];
        vEffectKeys = new HashKey[nEffects];
        vHashtables = new ArrayList<Hashtable<HashKey,Integer>>(nEffects);
        Hashtable<HashKey, Integer> pHt;
        int i, index = 0;

        if (nFactors > 0)
        {
            vEffectsFactors = new int[nFactors];
            vvModelEffectsFactors = new ArrayList<ArrayList<Integer>>(this.nEffects);
        }
        else
            vvModelEffectsFactors = new ArrayList<ArrayList<Integer>>(this.nEffects);

        if (includeIntercept)
        {
            vvModelEffectsFactors.add(null);
            vHashtables.add(null);
            vParamIndices[0] = nParams - 1;
            vBeginEffectParams[0] = nParams - 1;
            vCNEffectFactors[1] = 0;
            vNEffectParams[0] = 1;
            ++index;
        }

        int factorsUsed = 0;
        if (nFactors > 0)
        {
            vvActiveFactorCategs = new ArrayList<ArrayList<Integer>>(nFactors);

            for (Integer factor : factors)
            {
                ArrayList<Integer> one = new ArrayList<Integer>(1);
                one.add(factor);

                vvModelEffectsFactors.add(one);
                pHt = new Hashtable<HashKey,Integer>();
                vHashtables.add(pHt);
                vEffectKeys[index] = new HashKey(1);
                // Each main effect uses one factor, so the local factor position equals the
                // factor's order.
                vEffectsFactors[factorsUsed] = factorsUsed;
                vBeginEffectParams[index] = nParams;
                vParamIndices[index] = nParams;
                vNEffectFactors[index] = 1;
                vCNEffectFactors[index+1] = factorsUsed + 1;

                int nCats = vnFactorCats[factorsUsed];
                vNEffectParams[index] = nCats;
                ArrayList<Integer> categs = new ArrayList<Integer>(nCats);
                // Every category 0..nCats-1 gets a parameter, whether or not it appears in data.
                for (i=0; i<nCats; ++i)
                {
                    HashKey key = new HashKey(1);
                    key.updateHashKey(0, i);
                    key.updateHashCode();
                    pHt.put(key, nParams++);
                    categs.add(i);
                }
                ++factorsUsed;
                ++index;
                vvActiveFactorCategs.add(categs);
            } // for (factor
        } // if (nFactors > 0)

        if (nCovars > 0)
        {   
            this.nCovEffects = nCovars;
            this.vvCovEffRecIndices = new ArrayList<ArrayList<Integer>>(nCovars);
            this.vCovStatIndices = new int[this.nEffects];
            this.vCovStatMeans = new double[nCovars];
            this.vCovStatM2 = new double[nCovars];
            this.vCovStatStddev = new double[nCovars];
            // -1 marks effects that are not covariates. Covariates are numbered 0, 1, ... in
            // order.
            Arrays.fill(vCovStatIndices, -1);
            
            int covIndex = 0;
            for (Integer covar : this.covariates)
            {
                vvModelEffectsFactors.add(null);
                ArrayList<Integer> one = new ArrayList<Integer>(1);
                one.add(covar);
                vCovStatIndices[index] = covIndex++;
                this.vvCovEffRecIndices.add(one);
                vHashtables.add(null);
                vBeginEffectParams[index] = nParams;
                vNEffectFactors[index] = 0;
                vCNEffectFactors[index+1] = factorsUsed;
                vNEffectParams[index] = 1;
                vParamIndices[index] = nParams++;
                index++;
            }
        }

        result = nParams;
        return result;
    }

	public ArrayList<ArrayList<Integer>> getModelEffectsFactors() 
	{
		return vvModelEffectsFactors;
	}

	public int getNCovEffects() 
	{
		return nCovEffects;
	}

	public int[] getCovStatIndices() 
	{
		return vCovStatIndices;
	}

	public double[] getCovEffectMeans() 
	{
		return vCovStatMeans;
	}

	public double[] getCovEffectStddev() 
	{
		return vCovStatStddev;
	}
	
    /**
     * Method getDepMean
     * 
     * @return The mean of the dependent variable, or the missing value.
     */
    public double getDepMean()
    {
        double result = MissingValue.getMissing();
        // The mean is available only when nDepCats is -1. Otherwise the missing value is returned.
        if (nDepCats == -1)
        {
            if (this.meanCovarValues != null)
            {   // the last element is the mean
                int index = this.meanCovarValues.length - 1;
                result = this.meanCovarValues[index];
            }
        }
        return result;
    }

    /**
     * Method getParameterFactorValues
     * 
     * @param factorVals
     *            On output, contains the corresponding factor values.
     * @param effectInd
     * @param paramInd
     * @return false if the effect or parameter index is invalid, true otherwise.
     */
    public boolean getParameterFactorValues(
        List<Integer> factorVals, int effectInd, int paramInd)
    {
        boolean result = true;
        factorVals.clear();

        if (effectInd < 0 || effectInd >= this.nEffects)
        {
            result = false;
            return result;
        }

        int nFact = this.vNEffectFactors[effectInd];
        // Factor-free effects have no factor values, so the list stays empty and the result is
        // true.
        if (nFact <= 0)
        {
            return result;
        }

        int nParam = this.vNEffectParams[effectInd];
        if (paramInd < 0 || paramInd >= nParam)
        {
            result = false;
            return result;
        }


        if (paramInd == 0)
        {
            Hashtable<HashKey,Integer> table = vHashtables.get(effectInd);
            if (table == null)
                return false;
            // The sorted key list is built only when paramInd is 0 and is reused for later
            // indices. Callers must therefore ask for parameter 0 of an effect before any other
            // parameter of that same effect. The sort matches createParameterIndices, so position
            // k is the effect's k-th parameter.
            setOfKeys = new ArrayList<HashKey>(nParam);
            Set<HashKey> theKeys = table.keySet();

            TreeSet<HashKey> sortedKeys = new TreeSet<HashKey>();
            for (HashKey key : theKeys)
            {
                sortedKeys.add(key);
            }
            
            setOfKeys.addAll(sortedKeys);
        }
        
        HashKey paramKey = setOfKeys.get(paramInd);

        for (int iFac=0; iFac<nFact; ++iFac)
        {
            factorVals.add(paramKey.getItemAt(iFac));
        }
            
        return result;
    }

	public int[] getParameterOffsets() 
	{
		return vBeginEffectParams;
	}

    /**
     * Method mergeObject
     * 
     * @param other
     */
    public void mergeObject(FactorTables other)
    {
        // An object with no cases contributes nothing, so the merge is skipped entirely.
        if (other.totalCases == 0) 
            return; // nothing to do

        if (this.nFactors == other.nFactors)
        {
            int nEffects = other.nEffects;
        }

        // Read before the base merge. The formulas below use totalWCount as the combined weight
        // and oldWeight as this side's weight alone.
        double oldWeight = this.totalWCount;

        super.mergeObject(other);

        for (int ie=0; ie<this.nEffects; ++ie)
        {
            Hashtable<HashKey,Integer> table = vHashtables.get(ie);
            if (table != null)
            {
                Hashtable<HashKey,Integer> otherTable = other.vHashtables.get(ie);
                Set<HashKey> otherKeys = otherTable.keySet();
                for (HashKey key : otherKeys)
                {
                    // Keys from the other table are added with placeholder value 0, and
                    // createParameterIndices renumbers them. Tables are matched by effect index,
                    // so both objects must have the same effects in the same order.
                    table.put(key, new Integer(0));
                }
            }
        }
        
        double otherMean, oldMean, diffMeans;
        double freqWeight = other.getTotalWCount();

        if (freqWeight > 0 && nCovEffects > 0)
        {
            for (int iCovEff=0; iCovEff<nCovEffects; ++iCovEff)
            {
                otherMean = other.vCovStatMeans[iCovEff];
                oldMean = this.vCovStatMeans[iCovEff];
                diffMeans = otherMean - oldMean;
                double nu = (freqWeight / this.totalWCount) * diffMeans;
                double newMean = oldMean + nu;
                if (Math.abs(newMean) < 2.*Math.abs(oldMean)*2.22e-16)
                    newMean = 0.;
                this.vCovStatMeans[iCovEff] = newMean;
                // Combines the two sums of squared deviations with the pooled-groups formula.
                // Example: this side holds 5 and 7 (weight 2, mean 6, M2 2) and the other holds 9
                // (weight 1, mean 9, M2 0). The merged total is 3 and nu = 1, so the mean becomes
                // 7 and M2 = 2 + 0 + 9*2*1/3 = 8, giving variance 4.
                this.vCovStatM2[iCovEff] += other.vCovStatM2[iCovEff] 
                    + (diffMeans*diffMeans) * oldWeight * freqWeight / this.totalWCount;
                if (this.totalWCount > 1)
                {
                    double variance 
                        = this.vCovStatM2[iCovEff] / (this.totalWCount - 1);
                    if (variance < 0.)
                        variance = 0.;
                    this.vCovStatStddev[iCovEff] = Math.sqrt(variance);
                }
            }
        }
    }
    
	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// readObject reads fields in exactly this order, so any change here must be mirrored
		// there.
		super.writeObject(dataOutput);
        dataOutput.writeInt(nParams );
        dataOutput.writeInt(nEffects );
        dataOutput.writeInt(nCovEffects);

        dataOutput.writeBoolean(areCatVarsUsed);

		ACSerializationUtils.writeIntArray(vBeginEffectParams, dataOutput);
		ACSerializationUtils.writeIntArray(vNEffectParams, dataOutput);
		ACSerializationUtils.writeIntArray(vEffectsFactors, dataOutput);
		ACSerializationUtils.writeIntArray(vNEffectFactors, dataOutput);
		ACSerializationUtils.writeIntArray(vCNEffectFactors, dataOutput);
                ACSerializationUtils.writeIntArray(vParamIndices, dataOutput);
		ACSerializationUtils.writeIntArray(vCovStatIndices, dataOutput);

		ACSerializationUtils.writeDoubleArray(this.vCovStatM2, dataOutput);
		ACSerializationUtils.writeDoubleArray(this.vCovStatMeans, dataOutput);
		ACSerializationUtils.writeDoubleArray(this.vCovStatStddev, dataOutput);

		// Each table is written as its size followed by key/value pairs, and a null table is
		// written as size 0. The values carry the parameter indices, so Hashtable iteration order
		// does not matter.
		for (int t = 0; t < nEffects; ++t) 
		{
			Hashtable<HashKey, Integer> table = vHashtables.get(t);
			if (table != null) 
			{
				dataOutput.writeInt(table.size());
				Set<HashKey> theKeys = table.keySet();
				for (HashKey key : theKeys) 
				{
					Integer value = table.get(key);
					key.writeObject(dataOutput);
					dataOutput.writeInt(value);
				}
			} 
			else
				dataOutput.writeInt(0);

		}

		if (vvActiveFactorCategs != null) 
		{
			dataOutput.writeInt(vvActiveFactorCategs.size());
			for (int i = 0; i < vvActiveFactorCategs.size(); ++i)
			{
				ACSerializationUtils.writeIntList(vvActiveFactorCategs.get(i), dataOutput);
			}
		} 
		else
		{
			dataOutput.writeInt(0);
		}

		if (vvModelEffectsFactors != null) 
		{
			dataOutput.writeInt(vvModelEffectsFactors.size());
			for (int i = 0; i < vvModelEffectsFactors.size(); ++i)
			{
				ACSerializationUtils.writeIntList(vvModelEffectsFactors.get(i), dataOutput);
			}
		} 
		else 
		{
			dataOutput.writeInt(0);
		}

	}
    
	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		super.readObject(dataInput);
        nParams = dataInput.readInt();
        nEffects = dataInput.readInt();
        nCovEffects = dataInput.readInt();

        areCatVarsUsed = dataInput.readBoolean();

        vBeginEffectParams = ACSerializationUtils.readIntArray(dataInput);
        vNEffectParams = ACSerializationUtils.readIntArray(dataInput);
        vEffectsFactors = ACSerializationUtils.readIntArray(dataInput);
        vNEffectFactors = ACSerializationUtils.readIntArray(dataInput);
        vCNEffectFactors = ACSerializationUtils.readIntArray(dataInput);
        vParamIndices = ACSerializationUtils.readIntArray(dataInput);
        vCovStatIndices = ACSerializationUtils.readIntArray(dataInput);

        vCovStatM2 = ACSerializationUtils.readDoubleArray(dataInput);
        vCovStatMeans = ACSerializationUtils.readDoubleArray(dataInput);
        vCovStatStddev = ACSerializationUtils.readDoubleArray(dataInput);

        vHashtables = new ArrayList<Hashtable<HashKey,Integer>>(nEffects);
        vEffectKeys = new HashKey[nEffects];
        for (int i=0; i<nEffects; ++i) 
        {   int j, tableSize = dataInput.readInt();
	        // A table is recreated for any effect with factors even when it was written empty.
	        // Only factor-free effects with no entries come back as null.
	        if (tableSize > 0 || vNEffectFactors[i] > 0) 
	        {
	            Hashtable<HashKey,Integer> table = new Hashtable<HashKey,Integer>();
	            vHashtables.add(table);
	            for (j=0; j<tableSize; ++j) 
	            {
	                HashKey key = new HashKey();
	                key.readObject(dataInput);
	                int value = dataInput.readInt(); 
	                table.put(key, new Integer(value));
	            }
	            // Scratch keys are not stored, so fresh ones are sized from the effect's factor
	            // count.
	            vEffectKeys[i] = new HashKey(vNEffectFactors[i]);
	
	        } 
	        else
	            vHashtables.add(null);

        }

        // nFactors is taken from the written size of vvActiveFactorCategs and then sizes
        // vFacValues.
        nFactors = dataInput.readInt();
        if (nFactors > 0) 
        {
            vvActiveFactorCategs = new ArrayList<ArrayList<Integer>>(nFactors);
	        for (int i=0; i<nFactors; ++i) 
	        {
	            vvActiveFactorCategs.add(ACSerializationUtils.readIntArrayList(dataInput));
	        }
        }

        int len = dataInput.readInt();

        if (len > 0) 
        {
            vvModelEffectsFactors = new ArrayList<ArrayList<Integer>>(len);
            for (int i=0; i < len; ++i)
            {
                vvModelEffectsFactors.add(ACSerializationUtils.readIntArrayList(dataInput));
            }
        }

        // Working arrays are not stored and are reallocated from the counts just read.
        fRow = new double[nEffects];
        vIndices = new int[nEffects];
        vFacValues = new int[nFactors];

		return this;
	}

	@Override
	public String toString() 
	{
		String result = new String("FactorTables: the base: ");
		
		result += super.toString();
		result += "Number of effects = " + nEffects + "\n";
		if (this.nParams > 0)
			result += "Number of regression parameters = " + nParams + "\n";
		if (this.vvModelEffectsFactors != null)
		{
			result += "Factors in effects:\n";
			for (int i=0; i < this.vvModelEffectsFactors.size(); ++i)	
				result += i + " : " + this.vvModelEffectsFactors.get(i) + "\n";
		}
		return result;
	}
}
