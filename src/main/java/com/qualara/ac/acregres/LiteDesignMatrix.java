/*
 * Lays out the columns of a regression design matrix and expands data records into rows of it.
 * Effects are added one at a time, either parameter by parameter through addRegrParameter and
 * createMainEffectsParams, or as whole effects through addModelEffect and the addFactor*Effect
 * methods. Each effect with factors gets a hash table from its category combination to a global
 * parameter index, while a factor-free effect owns a single parameter. completeMatrix must run
 * after the last effect is added, because it sizes the scratch buffers that the expand methods
 * write into. Expansion rounds each factor value to a category, looks up one parameter per effect
 * and stores the product of that parameter's covariates.
 */
package com.qualara.ac.acregres;

import com.qualara.ac.acbase.annotation.FromCppClass;
import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmath.util.HashKey;
import com.qualara.math.matrix.RectMatrix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Lite version of a design matrix.
 *
 */ 
@FromCppClass("MCMATH_NAMESPACE::MCLiteDesignMatrix")
public class LiteDesignMatrix implements ACSerializable
{
    private static final long serialVersionUID = 6249858966003846562L;
    /**
     * Set only by createMainEffectsParams and readObject, and reported by hasIntercept; the other
     * add paths leave it false.
     */
    private boolean intercept = false;
    /**
     * Data column indices of the factors. A factor's position in this list is its local position,
     * which vFacValues, vEffectsFactors and vvActiveFactorCategs all use.
     */
    protected ArrayList<Integer> factors = null;
    protected int nFactors = 0;
    protected ArrayList<Integer> covariates = null;
    /**
     * Maps a data column index to that column's local position in factors, or to -1. It is sized
     * to the largest factor column plus one, so only factor columns may be used to index it.
     */
    protected int[] localFactorIndices = null;
    /**
     * Column of the dependent variable in the record; -1 until setDepVar is called. Every XY
     * expansion reads record[dependent] without checking it.
     */
    protected int dependent = -1;
    protected int nDepCats = -1;
    /**
     * Subtracted from the dependent value in every XY expansion, together with the value in column
     * offsetVar when offsetVar is not negative.
     */
    protected double offsetValue = 0.0;
    protected int offsetVar = -1;
    protected ArrayList<ModelEffect> modelEffects = new ArrayList<>();
    protected ArrayList<RegrParameter> parameters = new ArrayList<>();
    /**
     * Next free parameter index. updateHashtable raises it for parameters with factors, and the
     * add paths raise it directly for factor-free ones. It is also the column of the dependent
     * value in XY rows.
     */
    protected int nParams = 0;
    protected int nEffects = 0;
    /**
     * Set to 1 when the first effect is the intercept, so the effect index stored in each
     * parameter counts from the first non-intercept effect: the intercept gets -1 and the next
     * effect gets 0.
     */
    protected int startEffectIndex = 0;
    /**
     * Per-effect value buffer that expandRowXY hands to expandRowX; completeMatrix allocates it.
     */
    protected double[] fRow = null;
    /**
     * Per-effect parameter column buffer that expandRowXY hands to expandRowX; completeMatrix
     * allocates it with one slot per effect.
     */
    protected int[] vIndices = null;
    /**
     * Category of each factor by local position, rounded from the current record before the
     * lookups.
     */
    protected int[] vFacValues = null;
    /**
     * Parameter index per effect. For a factor-free effect it is fixed when the effect is created.
     * For effects with factors, each lookup overwrites it, and getRowParameterIndices and
     * getParameterIndices return this very array.
     */
    protected int[] vParamIndices = null;
    /**
     * Index of the first parameter of each effect, taken from nParams when the effect is created.
     */
    private int[] vBeginEffectParams = new int[1];
    /**
     * Number of parameters in each effect; a factor-free effect always has 1.
     */
    private int[] vNEffectParams = new int[1];
    /**
     * Local factor positions of every effect with factors, concatenated in effect order.
     * Factor-free effects add nothing here.
     */
    protected ArrayList<Integer> vEffectsFactors = new ArrayList<>();
    /**
     * Number of factors in each effect, in effect order.
     */
    protected ArrayList<Integer> vNEffectFactors = new ArrayList<>();
    /**
     * Running totals of vNEffectFactors, starting at 0, so entry i is where effect i's factors
     * begin in vEffectsFactors. Example: effects with 0, 2 and 1 factors give 0, 0, 2, 3, so
     * effect 2 starts at offset 2.
     */
    protected ArrayList<Integer> vCNEffectFactors = new ArrayList<>();
    /**
     * One key per effect, sized to its factor count. Lookups overwrite its slots in place instead
     * of allocating a new key.
     */
    protected ArrayList<HashKey> vEffectKeys =  new ArrayList<>();
    /**
     * Per effect, maps a category combination to a parameter index. The entry is null for a
     * factor-free effect, which is how several expand methods tell the two kinds of effect apart.
     */
    protected ArrayList<HashMap<HashKey,Integer>> vHashtables =  new ArrayList<>();
    /**
     * Set as soon as any effect with factors is added. It switches the expand methods from one
     * value per parameter to a per-effect lookup.
     */
    protected boolean areCatVarsUsed = false;
    /**
     * For each local factor position, the distinct categories that some parameter uses;
     * getIncompleteEffectIndex counts these.
     */
    protected ArrayList<ArrayList<Integer>> vvActiveFactorCategs = null;
    /**
     * When set, the sparse expandRowX accepts negative or unmatched factor values and still fills
     * every effect, instead of failing the row.
     */
    protected boolean allowMissingFactors = false;
    
    /**
     * Constructor.
     */
    public LiteDesignMatrix() {}
    
    /**
     * Constructor using the passed data
     * @param vFactors - indices of factors in the data
     * @param vCovars - indices of covariates in the data
     */
    public LiteDesignMatrix(List<Integer> vFactors, List<Integer> vCovars)
    {
        // Both lists are copied into new ArrayLists, so later changes to the arguments do not
        // reach this matrix.
        if( vCovars != null ) {
            this.covariates = new ArrayList<>();
            this.covariates.addAll(vCovars);
        }
        if( vFactors != null ) {
            this.factors = new ArrayList<>();
            this.factors.addAll(vFactors);
            this.nFactors = vFactors.size();
            if( this.nFactors > 0 ) {
                // Finds the largest factor column to size localFactorIndices. Example: factors 4,
                // 1, 7 give 8 entries with 4→0, 1→1, 7→2 and -1 everywhere else.
                int maxFactor = vFactors.get(this.nFactors-1);
                for( int m = 0; m < this.nFactors-1; m++) {
                    if( vFactors.get(m) > maxFactor ) {
                        maxFactor = vFactors.get(m);
                    }
                }
                this.vvActiveFactorCategs = new ArrayList<ArrayList<Integer>>(this.nFactors);
                
                this.localFactorIndices = new int[maxFactor+1];
                Arrays.fill(this.localFactorIndices, -1);
                for( int i = 0; i < this.nFactors; i++ ) {
                    this.localFactorIndices[vFactors.get(i)] = i;
                    this.vvActiveFactorCategs.add(new ArrayList<Integer>());
                }
            }
        }
        // Seeds the running totals with the start offset of the first effect. The no-argument
        // constructor does not do this; readObject replaces the whole list.
        this.vCNEffectFactors.add(0);
    }

    /**
     * Returns the indices of factors in the data
     * @return the indices of factors in the data
     */
    public ArrayList<Integer> getFactors() {
        // Returns the internal list itself, or null when the constructor received no factors.
        return factors;
    }
    
    /**
     * Returns the indices of covariates in the data
     * @return the indices of covariates in the data
     */
    public ArrayList<Integer> getCovariates() {
        // Returns the internal list itself, or null when the constructor received no covariates.
        return covariates;
    }

    /** @hide */
    public boolean isAllowMissingFactors() {
        return allowMissingFactors;
    }

    /** @hide */
    public void setAllowMissingFactors(boolean allowMissing) {
        // Read by the sparse expandRowX, and through it by the dense expandRowXY; the sparse
        // expandRowXY does its own strict lookup and ignores this flag.
        allowMissingFactors = allowMissing;
    }

    /**
     * Adds a model effect together with its parameters, for when model effects and parameters are created separately.
     * For an effect without factors only the first parameter is added.
     */
    public int addModelEffect(ModelEffect eff, RegrParameter[] pars) {
        // The effect must be in modelEffects before parameters are added, because addParamToTable
        // writes into the table of the last entry; createNewTable then appends that effect's
        // bookkeeping.
        modelEffects.add(eff);
        createNewTable(eff);
        int nFactors = eff.getNFactors();
        // Parameters enter in array order, so their indices run consecutively from this effect's
        // vBeginEffectParams entry. Each one is cloned into the list.
        if(nFactors > 0) {
            int nPars = pars.length;
            for(int i = 0; i < nPars; i++) {
                addParamToTable(pars[i]);
            }
            areCatVarsUsed = true;
        }
        else {
            // The intercept sets startEffectIndex before its own effect index is computed, so the
            // intercept gets -1.
            if( eff.isIntercept() ) startEffectIndex = 1;
            // Writes the effect index into the caller's object before cloning it. Only pars[0] is
            // used for a factor-free effect.
            pars[0].setEffectIndex(nEffects - 1 - startEffectIndex);
            parameters.add(pars[0].clone());
            ++nParams;
        }
        // Returns the size of the whole parameter list after the additions, not the number added
        // by this call.
        return parameters.size();
    }

    /** @hide */
    public boolean addRegrParameter(RegrParameter par)
    {
        boolean result = true;
        
        // A parameter starts a new effect unless it has the same factors, covariates and
        // multiplicities as the last effect, so the parameters of one effect must arrive
        // consecutively. Categories are not compared. Example: A=0, A=1, X, A=2 makes three
        // effects, and the last one is a second A effect.
        boolean bNewEffect = modelEffects.isEmpty();
        if( !bNewEffect )	{
            bNewEffect = !checkParamEffect(par, modelEffects.get(nEffects - 1));
        }
        else {
            // Only the very first parameter can set startEffectIndex.
            if( par.isIntercept() ) startEffectIndex = 1;
        }
        
        if( bNewEffect )
        {
            ModelEffect effect = new ModelEffect();
            result = makeEffectFromParam(effect, par);
            if(result) {
                modelEffects.add(effect);
                result = createNewTable(effect);
                // A factor-free parameter is stored as it is, not cloned, and takes the next
                // index. A parameter with factors gets its index in addParamToTable below.
                if(par.getNFactors() == 0) {
                    par.setEffectIndex(nEffects - 1 - startEffectIndex);
                    parameters.add(par);
                    ++nParams;
                }
                else {
                    areCatVarsUsed = true;
                }
            }
        }
        // Runs both for a newly created factor effect and for one that continues the last effect.
        if(result && par.getNFactors() > 0)	{
            result = addParamToTable(par);
        }
        return result;
    }

    /**
     * This method completes building the design matrix for the prepared model specification.
     * Once completed, records can be expanded according to the described design matrix
     * and the information about the matrix.
     */
    public void completeMatrix() {
        // Sizes the scratch buffers from the current counts, so it must run again after any effect
        // is added. The addFactor*Effect methods, addSquaredCovariateEffects,
        // createMainEffectsParams and readObject call it themselves.
        fRow = new double[nParams + 1];
        vIndices = new int[nEffects];
        vFacValues = new int[nFactors];
    }
    
    /**
     * Sets the dependent variable column index (in data matrix).
     * @param depIndex dependent variable index
     */
    public void setDepVar(int depIndex) {
        // Must be set before any XY expansion.
        dependent = depIndex;
    }
    
    /**
     * Gets the dependent variable column index (in data matrix).
     * @returns the dependent variable index
     */
    public int getDepVar() {
        return dependent;
    }

    /** @hide */
    public void setNDepVar(int nCats) {
        nDepCats = nCats;
    }

    /** @hide */
    public int getNDepVar() {
        return nDepCats;
    }

    /** @hide */
    public ArrayList<RegrParameter> getParameters() { return parameters; }
    
    /** @hide */
    public int getNParameters() { return nParams; }
    
    /** @hide */
    public ArrayList<ModelEffect> getModelEffects() { return modelEffects; }

    /**
     * returns the index of the first parameter for an effect 
     * @param effectIndex - index of effect in the design matrix
     * @return the index of the first parameter
     */
    public int getFirstParam4Effect(int effectIndex) {
        int res = -1;
        // An index outside 0..nEffects-1 gives -1 rather than an exception.
        if(effectIndex >= 0 && effectIndex < nEffects) {
            res = vBeginEffectParams[effectIndex];
        }
        return res;
    }
    
    /**
     * returns the number of parameters for an effect 
     * @param effectIndex index of effect in the design matrix
     * @return number of parameters
     */
    public int getNParams4Effect(int effectIndex) {
        int res = 0;
        // An index outside 0..nEffects-1 gives 0.
        if(effectIndex >= 0 && effectIndex < nEffects) {
            res = vNEffectParams[effectIndex];
        }
        return res;
    }
    
    /**
     * Returns the index of a concrete parameter for the effect, specified by the effectIndex argument
     * 
     * @param effectIndex index of effect in the design matrix
     * @param factorCats array of factor categories, indexed by the local factor position.
     * @return Returns the index of parameter.
     */
    public int getEffectParameterIndex(int effectIndex, final int[] factorCats) {
        int result = -1;
        // factorCats is indexed by local factor position. effectIndex is not range checked here.
        int numFactors = vNEffectFactors.get(effectIndex);
        if(numFactors > 0) {
            HashKey effectKey = vEffectKeys.get(effectIndex);
            // This effect's factors start at its running total in vEffectsFactors. Key slot iFac
            // takes the category of the effect's iFac-th factor, which is the same order the table
            // was filled in.
            int facInd = vCNEffectFactors.get(effectIndex);
            for(int iFac = 0; iFac < numFactors; iFac++) {
                int facPos = vEffectsFactors.get(facInd++);
                effectKey.updateHashKey(iFac, factorCats[facPos]);
            }
            effectKey.updateHashCode();
            // Gives -1 when no parameter exists for the combination, for example a cell with a
            // zero count in an addFactor*Effect table.
            result = getParameterIndex(vHashtables.get(effectIndex), effectKey);
        }
        else {
            // A factor-free effect keeps its single parameter index in vParamIndices, set when the
            // effect was created.
            result = vParamIndices[effectIndex];
        }
        
        return result;
    }

    /**
     * Returns the indices of parameters for a record 
     * @param factorCats - array of factor record categories
     * @param bFound - flag array showing if the requested parameters have been found
     * @return array of parameters indices
     */
    public int[] getParameterIndices(int[] factorCats, boolean[] bFound) {
        // Starts true and is cleared by any effect with no matching combination; every effect is
        // still processed.
        bFound[0] = true;
        
        // facInd advances only across effects with factors, which is exactly how vEffectsFactors
        // was filled, so it stays aligned without reading vCNEffectFactors.
        for(int facInd = 0, iEff = 0; iEff < modelEffects.size(); iEff++) {
            int numFactors = vNEffectFactors.get(iEff);
            if(numFactors > 0) {
                HashKey effectKey = vEffectKeys.get(iEff);
                for(int iFac2 = 0; iFac2 < numFactors; iFac2++) {
                    int facPos = vEffectsFactors.get(facInd++);
                    effectKey.updateHashKey(iFac2, factorCats[facPos]);
                }
                effectKey.updateHashCode();
                int index = getParameterIndex(vHashtables.get(iEff), effectKey);
                // An unmatched effect stores -1, and factor-free entries keep their fixed index.
                // The returned array is the internal buffer, which the next lookup overwrites.
                vParamIndices[iEff] = index;
                if(index < 0) {
                    bFound[0] = false;
                }
            }
        }
        return vParamIndices;
    }


    /**
     * Expand one x(independent variable) row of the design matrix for the record passed in.
     * 
     * @param rec - data record
     * @param row - output matrix row(values for each effect)
     * @return true - if all parameters values have been computed , false otherwise
     * @throws ACException 
     */
    public boolean expandRowX(final double[] rec, double[] row) throws ACException {
        // Dense layout: one column per parameter and no dependent column.
        if( row.length != nParams ) {
            throw new ACException(ACMessages.REGR_INTERNAL_ERROR);
        }
        boolean[] result = new boolean[1];
        // Without factors, each parameter forms its own factor-free effect, so every column gets
        // its covariate product and the intercept column gets 1.0.
        if( !areCatVarsUsed ) {
            for( int i = 0; i < parameters.size(); i++ ) {
                row[i] = computeDesignRowValue(rec, parameters.get(i));
            }
            result[0] = true;
        }
        else {
            // With factors, each effect selects one parameter and the other columns of that effect
            // stay 0, which gives indicator coding. Example: intercept (0), factor A with
            // categories 0..2 (1..3) and covariate X (4); a record with A=1 and X=2.5 yields 1, 0,
            // 1, 0, 2.5.
            int[] rowIndices = getRowParameterIndices(rec, result);
            // If any effect has no matching parameter, row is left untouched and false is
            // returned.
            if( result[0] ) {
                Arrays.fill(row, 0.0);
                for( int j = 0; j < rowIndices.length; j++ ) {
                    if( rowIndices[j] >= 0 ) {
                        row[rowIndices[j]] = computeDesignRowValue(rec, parameters.get(rowIndices[j]));
                    }
                }
            }
        }
        return result[0];
    }


    /** @hide */
    public boolean expandRowX(final double[] record, int[] vIndices1, double[] vValues) throws ACException
    {
        // Sparse form: entry e describes effect e, with its parameter column in vIndices1 and its
        // value in vValues. vValues may be longer than the effect count, as the fRow buffer is.
        if( vIndices1.length != modelEffects.size() 
            || vValues.length < modelEffects.size() ) {
            throw new ACException(ACMessages.REGR_INTERNAL_ERROR);
        }

        boolean[] result = new boolean[1];
        if( !areCatVarsUsed || allowMissingFactors ) {
            // Missing-tolerant mode: a negative factor value is marked -1 instead of being
            // rounded, so it cannot be mistaken for a real category.
            if( areCatVarsUsed && allowMissingFactors ) {
                Arrays.fill(vValues, 0.0);
                for( int iFac = 0; iFac < factors.size(); iFac++ ) {
                    double val = record[factors.get(iFac)];
                    if( val >= 0 ) {
                        // Non-negative codes are rounded half up: 1.6 becomes 2 and 0.4 becomes 0.
                        vFacValues[iFac] = (int) (val + 0.5);
                    }
                    else {
                        vFacValues[iFac] = -1;
                    }
                }
                for( int iEff = 0, facInd = 0; iEff < modelEffects.size(); iEff++ ) {
                    HashMap<HashKey, Integer> table = vHashtables.get(iEff);
                    if( table != null ) {
                        int numFactors = vNEffectFactors.get(iEff);
                        HashKey effectKey = vEffectKeys.get(iEff);
                        boolean hasNegative = false;
                        for( int iFac = 0; iFac < numFactors; iFac++ ) {
                            int facPos = vEffectsFactors.get(facInd++);
                            int factorValue = vFacValues[facPos];
                            if( factorValue < 0 ) {
                                hasNegative = true;
                                break;
                            }
                            effectKey.updateHashKey(iFac, factorValue);
                        }
                        // A missing factor or an unknown combination points the effect at its
                        // first parameter with value 0, so the row still has one entry per effect
                        // and the method still returns true.
                        if( !hasNegative ) {
                            effectKey.updateHashCode();
                            int index = getParameterIndex(table, effectKey);
                            vIndices1[iEff] = index;
                            if( index == -1 ) {
                                hasNegative = true;
                            }
                            else {
                                vValues[iEff] = computeDesignRowValue(record, parameters.get(index));
                            }
                        }
                        if( hasNegative ) {
                            vIndices1[iEff] = vBeginEffectParams[iEff];
                        }
                    }
                    else {
                        // A factor-free effect always contributes its only parameter, found at
                        // vBeginEffectParams.
                        int index = vBeginEffectParams[iEff];
                        vIndices1[iEff] = index;
                        vValues[iEff] = computeDesignRowValue(record, parameters.get(index));
                    }
                }
                result[0] = true;
            }
            else {
                Arrays.fill(vValues, 0.0);
                // Without factors, parameter i is the single parameter of effect i, so the index
                // is the identity.
                for( int i = 0; i < parameters.size(); i++) {
                    vIndices1[i] = i;
                    vValues[i] = computeDesignRowValue(record, parameters.get(i));
                }
                result[0] = true;
            }
        }
        else {
            // Strict mode: if any effect is unmatched the whole row fails, and vIndices1 and
            // vValues keep their previous contents.
            int[] indices = getRowParameterIndices(record, result);
            if( result[0] ) {
                Arrays.fill(vValues, 0.0);
                for( int j = 0; j < indices.length; j++ ) {
                    if( indices[j] >= 0 ) {
                        vIndices1[j] = indices[j];
                        vValues[j] = computeDesignRowValue(record, parameters.get(indices[j]));
                    }
                }
            }
        }
        
        return result[0];
    }


    /** @hide */
    public boolean expandRowXY(final double[] record, double[] row)
    {
        // Dense row plus one extra column at index nParams that holds the dependent value.
        if( row.length != nParams + 1 ) {
            throw new ACException(ACMessages.REGR_INTERNAL_ERROR);
        }
        // Expands sparsely into the internal vIndices and fRow buffers and then scatters them, so
        // completeMatrix must have sized those buffers.
        boolean result = expandRowX(record, vIndices, fRow);
        if(!result) return result;
        
        Arrays.fill(row, 0.0);
        // Each effect writes one column; the columns of all other parameters stay 0.
        for( int i = 0; i < modelEffects.size(); i++) {
            row[vIndices[i]] = fRow[i];
        }
        // Dependent value minus the offsets. Example: y=10, offsetValue 1.5 and an offset column
        // holding 2 give 6.5.
        double depValue = record[dependent] - offsetValue;
        if(offsetVar >= 0)  {
            depValue -= record[offsetVar];
        }
        row[nParams] = depValue;
        return result;
    }

    /** @hide */
    public boolean expandRowXY(final double[] record, int[] vIndices1, double[] vValues)
    {
        
        // Requires exactly one slot per effect plus one for the dependent; unlike the sparse
        // expandRowX, vValues may not be longer.
        int neededLength = modelEffects.size()+1;
        if( vIndices1.length != neededLength 
            || vValues.length != neededLength ) {
            throw new ACException(ACMessages.REGR_INTERNAL_ERROR);
        }
        
        boolean[] result = new boolean[1];
        // Always uses the strict lookup, whatever allowMissingFactors says.
        int[] indices = getRowParameterIndices(record, result);
        int vSize = modelEffects.size()+1;
        // Pre-filling means a failed row leaves -1 indices and zero values in every slot,
        // including the dependent slot.
        Arrays.fill(vIndices1, -1);
        Arrays.fill(vValues, 0.0);
        if (result[0])
        {
            for(int j=0; j<vSize-1; j++)
            {
                if (indices[j] >= 0)
                {
                    vIndices1[j] = indices[j];
                    vValues[j] = computeDesignRowValue(record, parameters.get(vIndices1[j]));
                }
            }
            
            double depValue = record[dependent]-offsetValue;
            if(offsetVar>=0)  depValue -= record[offsetVar];
            vValues[vSize-1] = depValue;
            // The dependent slot points at column nParams, matching the dense XY layout.
            vIndices1[vSize-1] = nParams;
        }
        return result[0];
    }

    /** @hide */
    public double getOffsetValue() {
        return offsetValue;
    }

    /** @hide */
    public void setOffsetValue(double offsetValue) {
        this.offsetValue = offsetValue;
    }

    /** @hide */
    public int getOffsetVar() {
        return offsetVar;
    }

    /** @hide */
    public void setOffsetVar(int offsetVar) {
        this.offsetVar = offsetVar;
    }

    /** @hide */
    public boolean expandRow(final double[] record, double[] row, ArrayList<HashKey> vEffectsKeys, int[] vTemp, boolean includeY)
    {
        // Dense expansion that uses the caller's keys and category buffer instead of vEffectKeys
        // and vFacValues, so this object's keys and factor buffer are not touched. vEffectsKeys
        // needs one key per effect with factors, long enough for those factors.
        boolean result = true;
        int size = nParams;
        if (includeY) {
            ++size;
        }
        
        // row must have exactly nParams entries, or nParams+1 when includeY is set; vTemp needs
        // one slot per factor.
        if( row == null || row.length != size 
            || vTemp.length != factors.size() )
        {
            throw new ACException(ACMessages.REGR_INTERNAL_ERROR);
        }
        
        Arrays.fill(row, 0.0);
        for(int iFac=0; iFac<factors.size(); iFac++) {
            // Categories are rounded as in getRowParameterIndices.
            vTemp[iFac] = (int)(record[factors.get(iFac)]+0.5);
        }
        
        // The loop stops at the first unmatched effect. Columns of earlier effects keep their
        // values and the dependent is not written.
        for (int iEff=0, facInd=0; iEff<modelEffects.size() && result; iEff++)
        {
            // A factor-free effect uses its stored index; an effect with a table replaces it with
            // the lookup result.
            int paramIndex = vParamIndices[iEff];
            HashMap<HashKey, Integer> table = vHashtables.get(iEff);
            if (table != null)
            {
                int numFactors = vNEffectFactors.get(iEff);
                HashKey effectKey = vEffectsKeys.get(iEff);
                for (int iFac=0; iFac<numFactors; iFac++)
                {
                    int facPos = vEffectsFactors.get(facInd++);
                    effectKey.updateHashKey(iFac, vTemp[facPos]);
                }
                effectKey.updateHashCode();
                paramIndex = getParameterIndex(table, effectKey);
                if( paramIndex < 0 ) {
                    result = false;
                }
            }
            if (result) {
                row[paramIndex] = computeDesignRowValue(record, parameters.get(paramIndex));
            }
        }
        
        if (includeY && result) {
            double depValue = record[dependent]-offsetValue;
            if(offsetVar >= 0) {
                depValue -= record[offsetVar];
            }
            row[size-1] = depValue;
        }
        return result;
    }

    /**
     * Rounds every factor column of exRecord into vFacValues, then looks up each effect's
     * parameter the way getParameterIndices does. bFound[0] reports whether all effects matched,
     * and the returned array is the shared vParamIndices buffer.
     */
    public int[] getRowParameterIndices(double[] exRecord, boolean[] bFound) {
        bFound[0] = true;
        
        for( int iFac = 0; iFac < factors.size(); iFac++) {
            // (int)(v + 0.5) maps a non-negative code to the nearest category: 2.0 and 2.49 both
            // give 2.
            vFacValues[iFac] = (int) (exRecord[factors.get(iFac)] + 0.5);
        }
        
        for( int iEff = 0, facInd = 0; iEff < modelEffects.size(); iEff++) {
            HashMap<HashKey, Integer> table = vHashtables.get(iEff);
            if( table != null ) {
                int numFactors = vNEffectFactors.get(iEff);
                HashKey effectKey = vEffectKeys.get(iEff);
                for(int iFac = 0; iFac < numFactors; iFac++) {
                    int facPos = vEffectsFactors.get(facInd++);
                    effectKey.updateHashKey(iFac, vFacValues[facPos]);
                }
                effectKey.updateHashCode();
                int index = getParameterIndex(table, effectKey);
                vParamIndices[iEff] = index;
                if( index < 0 ) {
                    bFound[0] = false;
                }
            }
        }
        return vParamIndices;
    }

    /** @hide */
    public int getNEffects() { return nEffects; }

    /** @hide */
    public int getIncompleteEffectIndex()
    {
        int result = -1;
        // Number of distinct active categories of each factor, counted across all parameters.
        int[] factorSize = new int[nFactors];
        for(int iFac = 0; iFac < nFactors; iFac++ ) {
            factorSize[iFac] = vvActiveFactorCategs.get(iFac).size();
        }
        
        double lowRatio = 1.0;
        // For each effect with factors, compares its parameter count with the number of category
        // combinations of its factors and keeps the lowest ratio below 1. Example: factors with 3
        // and 2 active categories give 6 combinations, so an interaction with 4 parameters scores
        // 0.67. Returns -1 when every effect is complete; a tie goes to the earlier effect.
        for(int iEff = 0, startIndex, nParam, factor, eFac; iEff < nEffects; iEff++) {
            int nEffFactors = vNEffectFactors.get(iEff);
            if( nEffFactors > 0 ) {
                startIndex = vCNEffectFactors.get(iEff);
                double nComb = 1.0;
                for(eFac = 0; eFac < nEffFactors; eFac++ ) {
                    factor = vEffectsFactors.get(startIndex+eFac);
                    nComb *= (double) factorSize[factor];
                }
                nParam = vNEffectParams[iEff];
                if( ((double) nParam)/nComb < lowRatio ) {
                    lowRatio = ((double) nParam)/nComb;
                    result = iEff;
                }
            }
        }
        return result;
    }


    /** @hide */
    public ArrayList<ArrayList<Integer>> getActiveFactorCategories() {
        return vvActiveFactorCategs;
    }


    /** @hide */
    public ArrayList<HashKey> getEffectsKeys() { return vEffectKeys; }


    /** @hide */
    public int addFactorFactorEffect(int fact1, int fact2, RectMatrix cnts)
    {
        // Both arguments are data columns of factors. They index localFactorIndices, so they must
        // be factor columns.
        if( fact1 < 0 || fact2 < 0 ) {
            return -1;
        }
        if( cnts == null ) {
            return -1;
        }
        int result = 0;
        
        // add effect
        ++nEffects;
        areCatVarsUsed = true;
        // modelEffects...
        ModelEffect effect = new ModelEffect();
        // The effect's factor order is fact1 then fact2. This matches key slots 0 and 1 below and
        // the order in vEffectsFactors, so record lookups rebuild the same key.
        effect.addNewFactor(fact1);
        effect.addNewFactor(fact2);
        modelEffects.add(effect);
        // vBeginEffectParams...
        vBeginEffectParams = ArrayUtils.resize(vBeginEffectParams, nEffects, nParams);
        // vEffectsFactors...
        vEffectsFactors.add(localFactorIndices[fact1]);
        vEffectsFactors.add(localFactorIndices[fact2]);
        // vNEffectFactors...
        vNEffectFactors.add(2);
        // Extends the running totals by this effect's two factors.
        int last = ArrayUtils.back(vCNEffectFactors);
        vCNEffectFactors.add(last+2);
        // vEffectKeys...
        HashKey effectKey = new HashKey(2);
        vEffectKeys.add(effectKey);
        // vHashtables...
        HashMap<HashKey, Integer> pHt = new HashMap<>();
        vHashtables.add(pHt);
        // _vParamIndices...
        vParamIndices = ArrayUtils.resize(vParamIndices, vParamIndices.length+1, nParams);
        
        // verify param existence and add parameters into the list ...
        for(int j = 0; j < cnts.getNRows() && result >= 0; j++) {
            // Rows of cnts index fact2 categories and columns index fact1 categories. Rows form
            // the outer loop, so parameters are numbered by fact2 category first. Only positive
            // cells get a parameter. Example: rows [5,0,2] and [1,3,0] give (fact1,fact2) =
            // (0,0),(2,0),(0,1),(1,1) as four consecutive parameters.
            for (int i = 0; i < cnts.getNCols(); i++) {
                if (cnts.getElem(j,i) > 0) {
                    effectKey.updateHashKey(0, i);
                    effectKey.updateHashKey(1, j);
                    effectKey.updateHashCode();
                    // updateHashtable assigns the next parameter index. A key that is already
                    // present sets result to -1; the break leaves only the inner loop, and the
                    // outer loop's check ends the rest.
                    if( !updateHashtable(pHt, effectKey) ) {
                        result = -1;
                        break;
                    }
                    // Count the new parameter...
                    ++result;
                    // Add parameter in the list...
                    RegrParameter param = new RegrParameter();
                    param.addFactor(fact1, i);
                    param.addFactor(fact2, j);
                    // Same effect index rule as the other add paths: the effect's position minus
                    // startEffectIndex.
                    param.setEffectIndex(nEffects-1-startEffectIndex);
                    parameters.add(param);
                    // update the effect factor categories list
                    int localFactorIndex = localFactorIndices[fact1];
                    ArrayList<Integer> activeCats = vvActiveFactorCategs.get(localFactorIndex);
                    if( !activeCats.contains(i)) {
                        activeCats.add(i);
                    }
                    localFactorIndex = localFactorIndices[fact2];
                    activeCats = vvActiveFactorCategs.get(localFactorIndex);
                    if( !activeCats.contains(j) ) {
                        activeCats.add(j);
                    }
                }
            }
        }
        
        // Records this effect's parameter count once the scan is done, then resizes the buffers to
        // the new totals.
        vNEffectParams = ArrayUtils.resize(vNEffectParams, nEffects, result);
        completeMatrix();
        return result;
    }

    /** @hide */
    public int addFactorFactorEffectNoSwitchFactor(int fact1, int fact2, RectMatrix cnts)
    {
        // Registers the effect exactly as addFactorFactorEffect does; only the orientation of cnts
        // and the parameter order differ.
        if( fact1 < 0 || fact2 < 0 ) {
            return -1;
        }
        if( cnts == null ) {
            return -1;
        }
        int result = 0;
        
        // add effect
        ++nEffects;
        areCatVarsUsed = true;
        // modelEffects...
        ModelEffect effect = new ModelEffect();
        effect.addNewFactor(fact1);
        effect.addNewFactor(fact2);
        modelEffects.add(effect);
        // vBeginEffectParams...
        vBeginEffectParams = ArrayUtils.resize(vBeginEffectParams, nEffects, nParams);
        // vEffectsFactors...
        vEffectsFactors.add(localFactorIndices[fact1]);
        vEffectsFactors.add(localFactorIndices[fact2]);
        // vNEffectFactors...
        vNEffectFactors.add(2);
        int last = ArrayUtils.back(vCNEffectFactors);
        vCNEffectFactors.add(last+2);
        // vEffectKeys...
        HashKey effectKey = new HashKey(2);
        vEffectKeys.add(effectKey);
        // vHashtables...
        HashMap<HashKey, Integer> pHt = new HashMap<>();
        vHashtables.add(pHt);
        // _vParamIndices...
        vParamIndices = ArrayUtils.resize(vParamIndices, vParamIndices.length+1, nParams);
        
        // verify param existence and add parameters into the list ...
        for(int i = 0; i < cnts.getNRows() && result >= 0; i++) {
            // Here rows of cnts are fact1 categories and columns are fact2 categories, so
            // parameters are numbered by fact1 first. Example: rows [5,0,2] and [1,3,0] give
            // (fact1,fact2) = (0,0),(0,2),(1,0),(1,1).
            for (int j = 0; j < cnts.getNCols(); j++) {
                if (cnts.getElem(i,j) > 0) {
                    effectKey.updateHashKey(0, i);
                    effectKey.updateHashKey(1, j);
                    effectKey.updateHashCode();
                    if( !updateHashtable(pHt, effectKey) ) {
                        result = -1;
                        break;
                    }
                    // Count the new parameter...
                    ++result;
                    // Add parameter in the list...
                    RegrParameter param = new RegrParameter();
                    param.addFactor(fact1, i);
                    param.addFactor(fact2, j);
                    param.setEffectIndex(nEffects-1-startEffectIndex);
                    parameters.add(param);
                    // update the effect factor categories list
                    int localFactorIndex = localFactorIndices[fact1];
                    ArrayList<Integer> activeCats = vvActiveFactorCategs.get(localFactorIndex);
                    if( !activeCats.contains(i)) {
                        activeCats.add(i);
                    }
                    localFactorIndex = localFactorIndices[fact2];
                    activeCats = vvActiveFactorCategs.get(localFactorIndex);
                    if( !activeCats.contains(j) ) {
                        activeCats.add(j);
                    }
                }
            }
        }
        vNEffectParams = ArrayUtils.resize(vNEffectParams, nEffects, result);
        completeMatrix();
        return result;
    }

    /** @hide */
    public int addFactorFactorEffectBySortOrder(int fact1, int fact2, RectMatrix cnts, boolean isAscending)
    {
        // Registers the effect exactly as addFactorFactorEffect does; only the scan order over
        // cnts differs.
        if( fact1 < 0 || fact2 < 0 ) {
            return -1;
        }
        if( cnts == null ) {
            return -1;
        }
        int result = 0;
        
        // add effect
        ++nEffects;
        areCatVarsUsed = true;
        // modelEffects...
        ModelEffect effect = new ModelEffect();
        effect.addNewFactor(fact1);
        effect.addNewFactor(fact2);
        modelEffects.add(effect);
        // vBeginEffectParams...
        vBeginEffectParams = ArrayUtils.resize(vBeginEffectParams, nEffects, nParams);
        // vEffectsFactors...
        vEffectsFactors.add(localFactorIndices[fact1]);
        vEffectsFactors.add(localFactorIndices[fact2]);
        // vNEffectFactors...
        vNEffectFactors.add(2);
        int last = ArrayUtils.back(vCNEffectFactors);
        vCNEffectFactors.add(last+2);
        // vEffectKeys...
        HashKey effectKey = new HashKey(2);
        vEffectKeys.add(effectKey);
        // vHashtables...
        HashMap<HashKey, Integer> pHt = new HashMap<>();
        vHashtables.add(pHt);
        // _vParamIndices...
        vParamIndices = ArrayUtils.resize(vParamIndices, vParamIndices.length+1, nParams);
        
        // verify param existence and add parameters into the list ...
        for(int i = 0; i < cnts.getNCols(); i++ ) {
            // cnts has the same layout as in addFactorFactorEffect, rows for fact2 and columns for
            // fact1, but it is scanned column by column, so parameters are numbered by fact1
            // first. Example: rows [5,0,2] and [1,3,0] give (0,0),(0,1),(1,1),(2,0).
            for ( int j = 0; j < cnts.getNRows() && result >= 0; j++ ) {
                if ( cnts.getElem(j,i) > 0 ) {
                    effectKey.updateHashKey(0, i);
                    effectKey.updateHashKey(1, j);
                    effectKey.updateHashCode();
                    if( !updateHashtable(pHt, effectKey) ) {
                        result = -1;
                        break;
                    }
                    // Count the new parameter...
                    result++;
                    // Add parameter in the list...
                    RegrParameter param = new RegrParameter();
                    param.addFactor(fact1, i);
                    param.addFactor(fact2, j);
                    param.setEffectIndex(nEffects-1-startEffectIndex);
                    parameters.add(param);
                    // update the effect factor categories list
                    int localFactorIndex = localFactorIndices[fact1];
                    ArrayList<Integer> activeCats = vvActiveFactorCategs.get(localFactorIndex);
                    if( !activeCats.contains(i)) {
                        activeCats.add(i);
                    }
                    localFactorIndex = localFactorIndices[fact2];
                    activeCats = vvActiveFactorCategs.get(localFactorIndex);
                    if( !activeCats.contains(j) ) {
                        activeCats.add(j);
                    }
                }
            }
        }
        vNEffectParams = ArrayUtils.resize(vNEffectParams, nEffects, result);
        
        completeMatrix();
        return result;
    }

    /** @hide */
    public int addFactorCovarEffect(int fact1, int covar, double[] cnts)
    {
        // cnts holds one count per category of fact1. Each positive category gets a parameter
        // whose value is the covariate, restricted to records in that category.
        if( fact1 < 0 || covar < 0 ) {
            return -1;
        }
        if( cnts == null ) {
            return -1;
        }
        int result = 0;
        
        // add effect
        ++nEffects;
        areCatVarsUsed = true;
        // modelEffects...
        ModelEffect effect = new ModelEffect();
        effect.addNewFactor(fact1);
        effect.addCovariate(covar);
        modelEffects.add(effect);
        // vBeginEffectParams...
        vBeginEffectParams = ArrayUtils.resize(vBeginEffectParams, nEffects, nParams);
        // vEffectsFactors...
        vEffectsFactors.add(localFactorIndices[fact1]);
        // vNEffectFactors...
        vNEffectFactors.add(1);
        int last = ArrayUtils.back(vCNEffectFactors);
        vCNEffectFactors.add(last+1);
        // vEffectKeys...
        HashKey effectKey = new HashKey(1);
        vEffectKeys.add(effectKey);
        // vHashtables...
        HashMap<HashKey, Integer> pHt = new HashMap<>();
        vHashtables.add(pHt);
        // _vParamIndices...
        vParamIndices = ArrayUtils.resize(vParamIndices, nEffects, -1);
        
        // verify param existence and add parameters into the list ...
        for(int i = 0; i < cnts.length && result >= 0; i++ ) {
            // Example: counts 4, 0, 7 create parameters only for categories 0 and 2. A record in
            // category 2 then gets the covariate's value in that parameter's column.
            if (cnts[i] > 0) {
                effectKey.updateHashKey(0, i);
                effectKey.updateHashCode();
                if( !updateHashtable(pHt, effectKey) ) {
                    result = -1;
                    break;
                }
                // Count the new parameter...
                ++result;
                // Add parameter in the list...
                RegrParameter param = new RegrParameter();
                param.addFactor(fact1, i);
                param.addCovariate(covar);
                param.setEffectIndex(nEffects-1-startEffectIndex);
                parameters.add(param);
                // update the effect factor categories list
                int localFactorIndex = localFactorIndices[fact1];
                ArrayList<Integer> activeCats = vvActiveFactorCategs.get(localFactorIndex);
                if( !activeCats.contains(i)) {
                    activeCats.add(i);
                }
            }
        }
        vNEffectParams = ArrayUtils.resize(vNEffectParams, nEffects, result);
        completeMatrix();
        return result;
    }
    

    /**
     * Adds a squared effect for every covariate of the model.
     * Effects are added for the variables already in the model.
     * @return number of added effects, return 0 if no additional effects were added
     */
    public int addSquaredCovariateEffects() {
        // Adds one squared effect per covariate column, each with a single parameter whose value
        // is the covariate times itself, so X = 3 gives 9. Returns the covariate count, and
        // completeMatrix runs even when nothing was added.
        int result = ACUtils.size(covariates);
        if( result > 0 ) {
            for( Integer covar : covariates ) {
                ModelEffect eff = new ModelEffect();
                eff.addCovariate(covar,2);
                RegrParameter par = new RegrParameter();
                par.addCovariate(covar,2);
                // Equals what addModelEffect computes after createNewTable raises nEffects;
                // addModelEffect overwrites it anyway.
                par.setEffectIndex(nEffects - startEffectIndex);
                RegrParameter[] pars = new RegrParameter[1];
                pars[0] = par;
                addModelEffect(eff, pars);
            }
        }
        completeMatrix();
        return result;
    }
    
    /**
     * Multiplies in each covariate value of the parameter as many times as its multiplicity.
     * Factors add nothing, because the chosen parameter already encodes the category. Example: X
     * with multiplicity 2 and Z with 1, with X=3 and Z=2, give 18. With no covariates the value is
     * 1.0, as for the intercept or a pure factor parameter.
     */
    private double computeDesignRowValue(final double[] record, RegrParameter param)
    {
        double result = 1.0;

        if( param.getNCovariates() > 0 )
        {
            ArrayList<Integer> paramCovars = param.getCovariates();
            for( int i = 0; i < paramCovars.size(); i++) {
                int covar = paramCovars.get(i);
                double recordValue = record[covar];
                int multiplicity = param.getCovMultiplicities().get(i);
                for( int k = 0; k < multiplicity; k++ ) {
                    result *= recordValue;
                }
            }
        }
        return result;
    }

    /**
     * Registers a new combination under the next parameter index and advances nParams. A
     * combination that is already present leaves both the table and nParams unchanged and returns
     * false.
     */
    private boolean updateHashtable(HashMap<HashKey, Integer> pHashtable, HashKey tableKey)
    {
        boolean result = true;

        if( pHashtable.get(tableKey) != null ) {
            result = false;
        }
        else {
            // A new HashKey built from the key is stored rather than the per-effect key itself,
            // which later lookups overwrite.
            pHashtable.put(new HashKey(tableKey), new Integer(nParams++));
        }

        return result;
    }

    /**
     * Returns -1 for an unknown combination, otherwise the stored parameter index.
     */
    private int getParameterIndex(HashMap<HashKey, Integer> pHashtable, HashKey tableKey) {
        int result = 0;
        Integer integerValue = pHashtable.get(tableKey);
        if( integerValue == null ) {
            result = -1;
        }
        else {
            result = integerValue;
        }
        return result;
    }

    /**
     * Adds a parameter to the most recently created effect, so it must follow createNewTable for
     * that effect. Key slot iFac takes the parameter's iFac-th category, so the parameter's
     * factors must be in the effect's order. The table then assigns the next index, the effect's
     * count grows and a clone is appended.
     */
    private boolean addParamToTable(RegrParameter param)
    {
        int tableIndex = modelEffects.size()-1;
        boolean result = true;
        if( result ) {
            int numFactors = vNEffectFactors.get(tableIndex);
            if( numFactors > 0 ) {
                // Get hash key ... .
                ArrayList<Integer> categs = param.getFactorCategories();
                HashKey effectKey = vEffectKeys.get(tableIndex);
                for( int iFac = 0; iFac < numFactors; iFac++ ) {
                    int category = categs.get(iFac);
                    effectKey.updateHashKey(iFac, category);
                    // update the factor categories list
                    int factorIndex = param.getFactors().get(iFac);
                    int localFactorIndex = localFactorIndices[factorIndex];
                    ArrayList<Integer> activeCats = vvActiveFactorCategs.get(localFactorIndex);
                    // Marks each category as active for its factor; the contains check keeps the
                    // list free of duplicates.
                    if( !activeCats.contains(category) ) {
                        activeCats.add(category);
                    }
                }
                effectKey.updateHashCode();
                // Add parameter in the hash table
                result = updateHashtable(vHashtables.get(tableIndex), effectKey);
                int nEffectParams = vNEffectParams[tableIndex];
                vNEffectParams[tableIndex] = nEffectParams + 1;

            }
            parameters.add(param.clone());
            // Set on the clone, so the caller's object keeps its own effect index.
            ArrayUtils.back(parameters).setEffectIndex(tableIndex - startEffectIndex);
        }
        return result;
    }

    /**
     * A parameter belongs to an effect when it has the same numbers of factors and covariates and
     * equal lists of factors, covariates and multiplicities, compared in order. A null list on the
     * effect skips that comparison. Category values are ignored, so A=0 and A=1 match the same
     * effect.
     */
    private boolean checkParamEffect(RegrParameter param, ModelEffect eff)
    {
        boolean result = true;
        result = eff.getNCovariates() == param.getNCovariates()
                && eff.getNFactors() == param.getNFactors();
        if( result && eff.getCovariates() != null ) {
            result = eff.getCovariates().equals(param.getCovariates());
        }
        if( result && eff.getFactors() != null) {
            result = eff.getFactors().equals(param.getFactors());
        }
        if( result && eff.getCovMultiplicities() != null) {
            result = eff.getCovMultiplicities().equals(param.getCovMultiplicities());
        }
        
        return result;
    }

    /**
     * Builds the effect's variable lists from a parameter and always returns true.
     */
    private boolean makeEffectFromParam(ModelEffect effect, RegrParameter param)
    {
        boolean result = true;
        ArrayList<Integer> factors = param.getFactors();
        ArrayList<Integer> factorNestLevels = param.getFactorNestLevels();
        ArrayList<Integer> covars = param.getCovariates();
        ArrayList<Integer> covMult = param.getCovMultiplicities();
        int numFactors = param.getNFactors();
        int numCovars = param.getNCovariates();
        ArrayList<Integer> varIndicesForEffect = new ArrayList<Integer>(numFactors + numCovars);

        if(numFactors > 0) {

            int prevNestLevel = 0, nestLevel = 0;

            // A factor whose nest level rises above the previous one is added as nested. Example:
            // levels 0, 1, 1 add the first factor plain, the second nested and the third plain,
            // because 1 does not exceed 1.
            for( int i = 0; i < numFactors; i++) {
                nestLevel = factorNestLevels.get(i);
                if( nestLevel > prevNestLevel ) {
                    effect.addNewFactorNested(factors.get(i));
                }
                else {
                    effect.addNewFactor(factors.get(i));
                }
                prevNestLevel = nestLevel;
            }
        }

        for(int j = 0; j < numCovars; j ++) {
            effect.addCovariate(covars.get(j), covMult.get(j));

        }

        // The variable index list holds covariates first, then factors.
        if (numCovars > 0) {
            varIndicesForEffect.addAll(covars);
        }
        if (numFactors > 0) {
            varIndicesForEffect.addAll(factors);
        }

        effect.setVarsIndicesForTheEffectInSetting(varIndicesForEffect);

        if( param.getFactorsInParens() ) {
            effect.setFactorsInParens();
        }
        return result;
    }

    /**
     * Appends the bookkeeping for one more effect: its factor count, first parameter index, a
     * fresh key, its running factor total, and either an empty hash table or, with no factors, a
     * null table and a parameter count of 1. It adds no parameters and leaves nParams unchanged.
     */
    private boolean createNewTable(ModelEffect eff)
    {
        boolean result = true;
        int nFactors = eff.getNFactors();
        // vNEffectFactors...
        vNEffectFactors.add(nFactors);
        // nEffects
        ++nEffects;
        // vBeginEffectParams...
        vBeginEffectParams = ArrayUtils.resize(vBeginEffectParams, nEffects, nParams);
        // vEffectKeys...
        HashKey hkey = new HashKey(nFactors);
        vEffectKeys.add(hkey);
        // vParamIndices...
        if( nParams > 0 ) {
            vParamIndices = ArrayUtils.resize(vParamIndices, nEffects, nParams);
        }
        else {
            vParamIndices = new int[1];
            vParamIndices[0] = 0;
        }
        // vCNEffectFactors...
        int lastNFactors = 0;
        if( !vCNEffectFactors.isEmpty() ) {
            lastNFactors = vCNEffectFactors.get(vCNEffectFactors.size()-1);
        }
        vCNEffectFactors.add(lastNFactors+nFactors);
        if( nFactors > 0 ) {
            // vEffectsFactors...
            ArrayList<Integer> effFactors = eff.getFactors();
            for( int i = 0; i < nFactors; i++) {
                // Factors are stored by local position so that lookups can read their categories
                // from vFacValues.
                int localIndex = localFactorIndices[effFactors.get(i)];
                vEffectsFactors.add(localIndex);
            }
            vHashtables.add(new HashMap<>());
            vNEffectParams = ArrayUtils.resize(vNEffectParams, nEffects, 0);
        }
        else {
            // While nParams is still 0, the initial one-slot array is written directly instead of
            // being resized.
            vHashtables.add(null);
            // an effect without factors has exactly one parameter
            if( nParams == 0 ) vNEffectParams[0] = 1;
            else vNEffectParams = ArrayUtils.resize(vNEffectParams, nEffects, 1);
        }

        return result;
    }

    /** @hide */
    public int createMainEffectsParams(List<Integer> predictors, List<Integer> factorNCategs, boolean includeIntercept) {
            // Builds a model of main effects, with an optional intercept first, then one parameter
            // per covariate predictor and one per category of each factor predictor, in predictor
            // order. Returns nParams, or -1 on bad input.
            int result = -1;

            // factorNCategs must give a category count for each entry of factors, in the same
            // order.
            if( factors != null && (factorNCategs == null || factorNCategs.size() != factors.size()) ) {
                // factor info lacks in the argument
                return result;
            }
            if( predictors != null && factors == null && covariates == null ) { //there are predictors but no factors and covariates
                return result;
            }
            this.intercept = includeIntercept; //set whether we include intercept or not

            // An empty parameter has no variables and so has design value 1.0. Added first, it
            // takes index 0.
            if( includeIntercept ) {
                RegrParameter param = new RegrParameter();
                addRegrParameter(param);
            }
            if( predictors != null ) {
                    for(Integer predictor : predictors) {
                            int index = -1;
                            // Covariates are checked before factors, so a column that appears in
                            // both lists is treated as a covariate.
                            if( covariates != null ) {
                                    index = covariates.indexOf(predictor);
                                    if( index >= 0 ) {
                                            RegrParameter param = new RegrParameter();
                                            param.addCovariate(predictor);
                                            // addRegrParameter sets the stored effect index
                                            // itself.
                                            param.setEffectIndex(nEffects - 1 - startEffectIndex);
                                            addRegrParameter(param);
                                    }
                            }
                            if( index == -1 && factors != null ) {
                                    index = factors.indexOf(predictor);
                                    if( index >= 0 ) // -1 means the predictor is not a factor
                                    {
                                            int nCategs = factorNCategs.get(index);
                                            // Categories 0 to nCategs-1 arrive consecutively, so
                                            // addRegrParameter groups them into one effect.
                                            // Example: an intercept, covariate X and a factor with
                                            // 3 categories give 5 parameters.
                                            for( int i = 0; i < nCategs; i++ ) {
                                                    RegrParameter param = new RegrParameter();
                                                    param.addFactor(predictor, i);
                                                    param.setEffectIndex(nEffects - 1 - startEffectIndex);
                                                    addRegrParameter(param);
                                            }
                                    }
                            }
                            // An unknown predictor returns -1 at once. Parameters added so far
                            // remain, and completeMatrix is not called.
                            if ( index == -1 ) {
                                    return result;
                            }
                    }
                    result = nParams;
            }
            else {
                    result = nParams;
            }
            completeMatrix();
            return result;
    }

    /** @hide */
    public boolean hasIntercept() {
            return intercept;
    }

    /** @hide */
    public int getNCovariates() {
        // Returns 0 when there is no covariate list.
        int result = 0;
        if( this.covariates != null ) {
            result = this.covariates.size();
        }
        return result;
    }
    
    /**This method returns the number of factors*/
    public int getNFactors() {
        int result = 0;
        if( this.factors != null ) {
            result = this.factors.size();
        }
        return result;
    }

    /**
     * Writes the scalars and bookkeeping arrays first, then the effects, and, only when nParams is
     * positive, the parameters, every hash table and the active category lists. readObject reads
     * them back in the same order.
     */
    @Override
    public void writeObject(DataOutput dataOutput)  throws IOException
    {
        dataOutput.writeBoolean(intercept);
        
        ACSerializationUtils.writeIntList(factors, dataOutput);
        ACSerializationUtils.writeIntList(covariates, dataOutput);
        ACSerializationUtils.writeIntArray(localFactorIndices, dataOutput);

        dataOutput.writeInt(dependent);
        dataOutput.writeInt(nDepCats);
        dataOutput.writeInt(offsetVar);
        dataOutput.writeDouble(offsetValue);
        
        dataOutput.writeInt(nParams);
        dataOutput.writeInt(nEffects);
        dataOutput.writeBoolean(areCatVarsUsed);
        
        ACSerializationUtils.writeIntArray(vBeginEffectParams, dataOutput);
        ACSerializationUtils.writeIntArray(vNEffectParams, dataOutput);
        ACSerializationUtils.writeIntList(vEffectsFactors, dataOutput);
        ACSerializationUtils.writeIntList(vNEffectFactors, dataOutput);
        ACSerializationUtils.writeIntList(vCNEffectFactors, dataOutput);
        ACSerializationUtils.writeIntArray(vParamIndices, dataOutput);
        
        // A count comes before the effects so the reader knows how many records to read.
        if( modelEffects != null ) {
            dataOutput.writeInt(modelEffects.size());
            for( ModelEffect effect : modelEffects ) {
                effect.writeObject(dataOutput);
            }
        }
        else {
            dataOutput.writeInt(0);
        }
        if( nParams > 0 ) {
            for( RegrParameter par : parameters) {
                par.writeObject(dataOutput);
            }
            // Each table is written as its size followed by key and index pairs, and a null table
            // as size 0. Map iteration order does not matter, because the reader puts the pairs
            // back into a map.
            int nTables = vHashtables.size();
            dataOutput.writeInt(nTables);
            for( int t = 0; t < nTables; t++ ) {
                HashMap<HashKey, Integer> table = vHashtables.get(t);
                if( table != null ) {
                    dataOutput.writeInt(table.size());
                    Set<HashKey> theKeys = table.keySet();
                    for( HashKey key : theKeys ) {
                        Integer value = table.get(key);
                        key.writeObject(dataOutput);
                        dataOutput.writeInt(value);
                    }
                }
                else {
                    dataOutput.writeInt(0);
                }
            }
            if( vvActiveFactorCategs == null ) {
                dataOutput.writeInt(0);
            }
            else {
                dataOutput.writeInt(vvActiveFactorCategs.size());
                for(int i = 0; i < vvActiveFactorCategs.size(); i++) {
                    ACSerializationUtils.writeIntList(vvActiveFactorCategs.get(i), dataOutput);
                }
            }
        }
    }

    @Override
    public Object readObject(DataInput dataInput)  throws IOException
    {
        // Restores the fields in exactly the order writeObject wrote them, and returns this
        // object.
        this.intercept = dataInput.readBoolean();
        this.factors = ACSerializationUtils.readIntArrayList(dataInput);
        this.nFactors = ACUtils.size(this.factors);
        this.covariates = ACSerializationUtils.readIntArrayList(dataInput);
        this.localFactorIndices = ACSerializationUtils.readIntArray(dataInput);
        
        this.dependent = dataInput.readInt();
        this.nDepCats = dataInput.readInt();
        this.offsetVar = dataInput.readInt();
        this.offsetValue = dataInput.readDouble();
        this.nParams = dataInput.readInt();
        this.nEffects = dataInput.readInt();
        areCatVarsUsed = dataInput.readBoolean();
        
        this.vBeginEffectParams = ACSerializationUtils.readIntArray(dataInput);
        this.vNEffectParams = ACSerializationUtils.readIntArray(dataInput);
        this.vEffectsFactors = ACSerializationUtils.readIntArrayList(dataInput);
        this.vNEffectFactors = ACSerializationUtils.readIntArrayList(dataInput);
        this.vCNEffectFactors = ACSerializationUtils.readIntArrayList(dataInput);
        this.vParamIndices = ACSerializationUtils.readIntArray(dataInput);
        
        // This local count hides the field nEffects. It is the number of effect records written,
        // used here to rebuild modelEffects.
        int nEffects = dataInput.readInt();
        if( nEffects > 0 ) {
            this.modelEffects = new ArrayList<ModelEffect>(nEffects);
            for( int i = 0; i < nEffects; i++) {
                ModelEffect eff = new ModelEffect();
                eff.readObject(dataInput);
                this.modelEffects.add(eff);
            }
        }
        // Parameters, tables and active categories were written only when nParams was positive.
        if( this.nParams  > 0 ) {
            parameters = new ArrayList<RegrParameter>(this.nParams );
            for( int i = 0; i < this.nParams ; i++) {
                RegrParameter par = new RegrParameter();
                par.readObject(dataInput);
                parameters.add(par);
            }
            int nTables = dataInput.readInt();
            vHashtables = new ArrayList<HashMap<HashKey, Integer>>(nTables);
            vEffectKeys  = new ArrayList<HashKey>(nTables);
            for( int i = 0; i < nTables; i++ ) {
                int tableSize = dataInput.readInt();
                // A zero-size table comes back as null with a null key, the same form
                // createNewTable uses for a factor-free effect.
                if( tableSize != 0 ) {
                    HashMap<HashKey, Integer> table = new HashMap<HashKey, Integer>();
                    vHashtables.add(table);
                    int keyLength = 0;
                    for( int j = 0; j < tableSize; j++ ) {
                        HashKey key = new HashKey();
                        key.readObject(dataInput);
                        keyLength = key.length();
                        int value = dataInput.readInt();
                        table.put(key, new Integer(value));
                    }
                    // Makes a fresh per-effect key with the length of the stored keys, instead of
                    // restoring the old one.
                    vEffectKeys.add(new HashKey(keyLength));
                }
                else {
                    vHashtables.add(null);
                    vEffectKeys.add(null);
                }
            }
            // This local count hides the field nFactors and gives the number of active category
            // lists.
            int nFactors = dataInput.readInt();
            if(nFactors > 0)    {
                vvActiveFactorCategs = new ArrayList<ArrayList<Integer>>(nFactors);
                for(int i = 0; i < nFactors; i++) {
                    vvActiveFactorCategs.add(ACSerializationUtils.readIntArrayList(dataInput));
                }
            }
        }
        // Rebuilds the scratch buffers, which are not written, from the restored counts.
        completeMatrix();
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Lists every instance field except allowMissingFactors.
        return new StringBuilder("LiteDesignMatrix [hasIntercept=").append(this.intercept).append(", factors=")
            .append(this.factors).append(", nFactors=").append(this.nFactors).append(", covariates=")
            .append(this.covariates).append(", localFactorIndices=")
            .append(Arrays.toString(this.localFactorIndices)).append(", dependent=").append(this.dependent)
            .append(", nDepCats=").append(this.nDepCats).append(", offsetValue=").append(this.offsetValue)
            .append(", offsetVar=").append(this.offsetVar).append(", modelEffects=").append(this.modelEffects)
            .append(", parameters=").append(this.parameters).append(", nParams=").append(this.nParams)
            .append(", nEffects=").append(this.nEffects).append(", startEffectIndex=").append(this.startEffectIndex)
            .append(", fRow=").append(Arrays.toString(this.fRow)).append(", vIndices=")
            .append(Arrays.toString(this.vIndices)).append(", vFacValues=").append(Arrays.toString(this.vFacValues))
            .append(", vParamIndices=").append(Arrays.toString(this.vParamIndices)).append(", vBeginEffectParams=")
            .append(Arrays.toString(this.vBeginEffectParams)).append(", vNEffectParams=")
            .append(Arrays.toString(this.vNEffectParams)).append(", vEffectsFactors=").append(this.vEffectsFactors)
            .append(", vNEffectFactors=").append(this.vNEffectFactors).append(", vCNEffectFactors=")
            .append(this.vCNEffectFactors).append(", vEffectKeys=").append(this.vEffectKeys)
            .append(", vHashtables=").append(this.vHashtables).append(", areCatVarsUsed=")
            .append(this.areCatVarsUsed).append(", vvActiveFactorCategs=").append(this.vvActiveFactorCategs)
            .append("]").toString();
    }

    /** clone object is not a deep copy: the lists are copied shallowly */
    @Override
    public Object clone()
    {
        // Copies the scalars, clones the arrays and the outer lists, and allocates fresh fRow and
        // vIndices. The ModelEffect and RegrParameter objects, the per-effect keys, the hash
        // tables and the inner category lists stay shared with this object, so lookups on either
        // one write into the same key objects.
        LiteDesignMatrix newObj = new LiteDesignMatrix();

        newObj.intercept = this.intercept;
        newObj.nFactors = this.nFactors;
        newObj.nEffects = this.nEffects;

        if( this.factors != null ) {
            newObj.factors = (ArrayList<Integer>) this.factors.clone();
            newObj.localFactorIndices = this.localFactorIndices.clone();
            // vFacValues is cloned whenever factors exist, so completeMatrix must already have run
            // on this object.
            newObj.vFacValues = this.vFacValues.clone();
        }
        if( this.covariates != null ) {
            newObj.covariates = (ArrayList<Integer>) this.covariates.clone();
        }
        newObj.dependent = this.dependent;
        newObj.nDepCats = this.nDepCats;
        newObj.areCatVarsUsed = this.areCatVarsUsed;
        newObj.offsetValue = this.offsetValue;
        newObj.offsetVar = this.offsetVar;

        newObj.vBeginEffectParams = this.vBeginEffectParams.clone();
        newObj.vCNEffectFactors = (ArrayList<Integer>) this.vCNEffectFactors.clone();
        newObj.modelEffects = (ArrayList<ModelEffect>) this.modelEffects.clone();
        newObj.parameters = (ArrayList<RegrParameter>) this.parameters.clone();
        newObj.nParams = this.nParams;

        newObj.fRow = new double[this.nParams+1];
        newObj.vIndices = new int[this.nEffects];
        newObj.vParamIndices = this.vParamIndices != null ? this.vParamIndices.clone() : new int[this.modelEffects.size()];
        newObj.vNEffectParams = this.vNEffectParams.clone();
        newObj.vEffectsFactors = (ArrayList<Integer>) this.vEffectsFactors.clone();
        newObj.vNEffectFactors = (ArrayList<Integer>) this.vNEffectFactors.clone();
        newObj.vCNEffectFactors = (ArrayList<Integer>) this.vCNEffectFactors.clone();
        newObj.vEffectKeys = (ArrayList<HashKey>) this.vEffectKeys.clone();
        newObj.vHashtables = (ArrayList<HashMap<HashKey,Integer>>) this.vHashtables.clone();
        newObj.areCatVarsUsed = this.areCatVarsUsed;
        if( this.vvActiveFactorCategs != null ) {
            newObj.vvActiveFactorCategs = (ArrayList<ArrayList<Integer>>) this.vvActiveFactorCategs.clone();
        }

        return newObj;
    }

    /** @hide */
    public int[] getvBeginEffectParams() {
            // Returns the internal array itself, so changes made by the caller affect this matrix.
            return vBeginEffectParams;
    }

    /** @hide */
    public int[] getvNEffectParams() {
            return vNEffectParams;
    }

}
