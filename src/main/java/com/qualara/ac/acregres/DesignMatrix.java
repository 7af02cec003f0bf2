package com.qualara.ac.acregres;

import com.qualara.ac.acbase.annotation.FromCppClass;
import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acregres.scalematrix.GeneralScaleMatrix;
import com.qualara.ac.acregres.scalematrix.NominalScaleMatrix;
import com.qualara.ac.acregres.scalematrix.OrdinalScaleMatrix;
import com.qualara.math.matrix.BaseMatrix;
import com.qualara.math.matrix.DiagMatrix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This is a class handling computations of the design matrix for
 * the basic predictive models.
 */
@FromCppClass("MCMATH_NAMESPACE::MCDesignMatrix")
public class DesignMatrix implements ACSerializable {
    private static final long serialVersionUID = 5351746894974428998L;

    private RegSettings settings;

    private int []          depIndices;
    private int []          depNumberOfCategories;

    /**
     * Offset support. What variable do we take and what extra
     * constant offset is added? We usually just set one of these
     * two values to specify the proper offset.
     */
    private int offsetVar = -1;
    /**
     * offsetVar -1 means no offset variable. offsetValue is subtracted from every dependent value,
     * so 0.0 leaves it unchanged.
     */
    private double offsetValue = 0.0;

    private List<ModelEffect> modelEffects;
    /**
     * There is one entry per model effect, excluding the intercept, in model-effect order; effects
     * with no parameters record 0.
     */
    private List<Integer> numParams; //number of parameters for effect

    //tables helping to compute the value of design row from observation
    //vector
    private FactorTables factorTables;

    /**
     * The intercept comes first when present, then each effect's parameters in effect order. Row
     * indices from the factor tables address this list.
     */
    private List<RegrParameter> fixedParameters = new ArrayList<RegrParameter>();
    private int numberOfFixedParams = 0;

    /**
     * This is set by createParameters; getParamsForFixedEffect refuses to run before it.
     */
    private boolean areParamsCreated = false;

    private boolean areCatVarsUsed = false; //if there are no categorical factors selected, we use
                                            //a slightly simplifed version of some methods

    /**
     * Default constructor.
     */
    public DesignMatrix() {
    }

    /**
     * Constructor. Initializes class by creating the initial
     * FactorTables structure.
     * @param regSettings  regression settings for the model
     */
    public DesignMatrix(RegSettings regSettings) {
        this.settings = regSettings;
        modelEffects = this.settings.getModelEffects();
        numParams = new ArrayList<Integer>(modelEffects.size());
        depIndices = new int[] {this.settings.getDependent()};
        depNumberOfCategories = new int[] {-1};

        //if categories of factors shall be used in evaluation, we need to create some appropriate
        //helper structures
        ArrayList<ArrayList<Integer>> modelEffectsFactors =
            new ArrayList<ArrayList<Integer>>();

        //add info for empty model's intercept if requested, which will always take the first row
        if (settings.isIntercept()) {
            // The intercept has an empty factor list and comes first, so every effect's slot in
            // the factor tables is shifted by one when an intercept is present.
            modelEffectsFactors.add(new ArrayList<Integer>());
        }

        // One parameter object is reused; setupFromEffect overwrites it for each effect.
        RegrParameter param = new RegrParameter();

        List<ModelEffect> effects = settings.getModelEffects();
        int nEffects = effects.size();

        // There is one slot per effect, plus slot 0 for the intercept. A slot holds the index into
        // the covariate-effect statistics, or -1 when the effect has no covariates.
        int []covStatIndices = new int[settings.isIntercept() ? nEffects + 1 : nEffects];
        if (settings.isIntercept()) {
            covStatIndices[0] = -1;
        }
        ArrayList<ArrayList<Integer>> vvCovEffRecIndices =
            new ArrayList<ArrayList<Integer>>();
        int nCovEff = 0; //number of covariates Effects in Model

        for (int ef=0,n=nEffects; ef<n; ef++)
        {
            param.setupFromEffect(effects.get(ef), ef);
            ArrayList<Integer> f = new ArrayList<Integer>();
            // Any effect with at least one factor makes areCatVarsUsed true, which routes row
            // expansion through the factor-table lookup.
            if (param.getNFactors() > 0 ){
                f = new ArrayList<Integer>(param.getFactors()); //create copy of factors
                                                                // for present model effect;
                                                                // we dont want to modify
                                                                // original context
                if (!areCatVarsUsed && !(f.size()<=0))
                    areCatVarsUsed = true;
            }
            modelEffectsFactors.add(f);

            int indicator = -1;             //index of the covariate effect, -1 if the
                                            //effect has no covariates
            if (param.getCovariates() != null && !param.getCovariates().isEmpty()) {
                // Covariate effects are numbered in the order their covariate lists are added to
                // vvCovEffRecIndices, so indicator k refers to entry k there.
                indicator = nCovEff++;
                vvCovEffRecIndices.add(param.getCovariates());
            }
            covStatIndices[settings.isIntercept() ? ef + 1 : ef] = indicator;
        }

        // The factor tables get no dependent variable (-1, 0); dependent values are read directly
        // from depIndices in expandRowXY.
        factorTables = new FactorTables(settings.getFactors(), settings.getFactorSizes(), settings.getCovariates(),
                -1,                             //y_var_indices
                0,                              //y_var_num_cat
                settings.getFrequencyWeightVar(),  //case_frequency_var_index
                settings.getRegrWeightVar(),       //case_weight_var_index
                -1,                             //linear_trans_var_index
                0.0,                      //linear_trans_intercept
                modelEffectsFactors,
                covStatIndices,
                vvCovEffRecIndices);
    }

    /**
     * Sets information about dependent variable to internal fields.
     * @param depIndices          indices of dependent variables
     * @param depNCategories      number of categories for dependent variables
     */
    public void setDepVars(int []depIndices, int []depNCategories) {
        // The caller's arrays are stored as given, so later changes to them show through here.
        this.depIndices = depIndices;
        this.depNumberOfCategories = depNCategories;
    }

    /**
     * Returns indices of dependent variables.
     */
    public int [] getDepVarsIndices() {
        return depIndices;
    }

    /**
     * Returns number of categories for dependent variables.
     */
    public int [] getDepVarsCategories() {
        return depNumberOfCategories;
    }

    /**
     * Returns factor tables used for quick calculation of design
     * matrix rows.
     * @return object representing the collection of the factor
     *         tables
     */
    public FactorTables getFactorTables() {
        return factorTables;
    }

    public void setFactorTables(FactorTables factorTables) {
        this.factorTables = factorTables;
    }

    /**
     * Creates the list of fixed regression parameters for all
     * factor levels and covariates of the model effects.
     */
    public void createParameters() {
        if (factorTables != null) {
            //we prepare factor levels mapping in DesignMatrix's
            //FactorTables object
            if (factorTables.createParameterIndices() < 0) {
                // A negative return from createParameterIndices means the parameter mapping could
                // not be built.
                throw new ACException(ACMessages.INTERNAL_ERROR);
            }
            RegrParameter param = new RegrParameter();

            int firstEffect = 0;
            if (settings.isIntercept()) {
                // The intercept is a default parameter with no factors or covariates and always
                // takes index 0.
                fixedParameters.add(param.clone());
                firstEffect++;
            }

            for (int ie=0, n=modelEffects.size(); ie < n; ie++) {
                param.setupFromEffect(modelEffects.get(ie), ie);
                // The factor tables count the intercept as effect 0, so model effect ie is effect
                // ie + firstEffect there.
                int numPars = factorTables.getNParams4Effect(ie + firstEffect);
                numParams.add(numPars);
                // A single parameter with no factors is a pure covariate effect, so one copy is
                // enough.
                if ((numPars == 1) && ((param.getFactors() == null) || (param.getFactors().size() == 0))) {
                    fixedParameters.add(param.clone());
                } else if (numPars >= 1) {
                    ArrayList<Integer> categs = param.getFactorCategories();
                    for (int j=0, m=numPars; j<m; j++) {
                        // This sets the category combination of parameter j before the clone is
                        // taken; clone order must match parameter index order.
                        factorTables.getParameterFactorValues(categs, ie + firstEffect, j);
                        fixedParameters.add(param.clone());
                    }
                }
            }
            // The count includes the intercept. fixedParameters and numParams are appended to, not
            // cleared, so this runs once per instance.
            numberOfFixedParams = fixedParameters.size();
            areParamsCreated = true;
        } else {
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }
    }


    public boolean areParamsCreated() {
        return areParamsCreated;
    }

     public RegSettings getRegSetings() {
        return settings;
    }

    /**
     * Returns the list of records for the fixed params for the model.
     * @return collection of regression parameters
     */
    public List<RegrParameter> getFixedParameters() {
        return fixedParameters;
    }

    /**
     * Gets the number of fixed parameters for the model.
     */
    public int getNFixedParameters() {
        return numberOfFixedParams;
    }

    /**
     * Gets the number of parameters for each effect.
     * @return collection of integers
     */
    public List<Integer> getNumParams() {
        return numParams;
    }


    /**
     * Returns the list of model effects.
     * @return collection of model effects
     */
    public List<ModelEffect> getModelEffects() {
        return modelEffects;
    }

    /**
     * Gets number of model effects.
     */
    public int getNFixedEffects() {
        return factorTables.getNModelEffects();
    }

    //Returns the index of the first parameter and the number of parameters
    //of the given fixed effect in the first element of the output arrays
    public void getParamsForFixedEffect(int effectIndex,
            int [] firstParamIndex,
            int [] numParams)
    {
        // effectIndex uses the factor-table numbering, where the intercept (when present) is
        // effect 0. Parameters must exist first.
        if (!areParamsCreated ||
            effectIndex < 0 ||
            effectIndex >= factorTables.getNModelEffects()) {
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }
        numParams[0] = factorTables.getNParams4Effect(effectIndex);
        // Results are returned in the first element of the caller's one-element arrays.
        firstParamIndex[0] = factorTables.getParameterOffsets()[effectIndex];
    }

    /**
     * Expands one record of data to complete design matrix X row,
     * but does not include dependent variables. The output list is
     * cleared before the values are added.
     *
     * This function requires creating of the parameters (see
     * createParameters) before it is called for the first row.
     *
     * Expansion is based on the previously created list of
     * regression parameters and accompanying factor tables.
     *
     * @param dData        case value vector
     * @param outDVectRow  expanded case values
     * @param bNormalize   whether the values are normalized
     * @return false if the row parameter indices could not be determined, true otherwise
     */
    public boolean expandRowX(double []dData, List<Double> outDVectRow, boolean bNormalize) {
        boolean [] result = new boolean[1];

        outDVectRow.clear();

        // With no factors, every fixed parameter (intercept included) has a value for each row, so
        // the factor-table lookup is skipped and the row is filled densely in parameter order.
        if (!areCatVarsUsed) //if there are only covariates, every parameter is used in order
        {
            for (int i=0, n=fixedParameters.size(); i < n; i++) {
                if (bNormalize)
                {
                    outDVectRow.add(computeDesignRowValueNorm(dData, fixedParameters.get(i)));
                }
                else
                {
                    outDVectRow.add(computeDesignRowValue(dData, fixedParameters.get(i)));
                }
            }
            result[0] = true;
        }
        else //there are some categorical variables selected, we need to take their levels and find out indices for them
        {
            int [] rowIndices = factorTables.getRowParameterIndices(dData, result);
            if (result[0])
            {
                // Only the listed non-negative indices are overwritten; the other slots keep the
                // fill value from resize. When the indices cannot be found, the list stays empty
                // from the clear above.
                ACUtils.resize(outDVectRow, numberOfFixedParams); //now, resize should do proper empty filling
                for (int j=0; j<rowIndices.length; j++)
                {
                    int idx = rowIndices[j];
                    if (idx>=0)
                    {
                        if (bNormalize)
                        {
                            outDVectRow.set(idx, computeDesignRowValueNorm(dData, fixedParameters.get(idx)));
                        }
                        else
                        {
                            outDVectRow.set(idx, computeDesignRowValue(dData, fixedParameters.get(idx)));
                        }
                    }
                }
            }
        }
        return result[0];
    }

    /**
     * Sparse version of the previous method.
     * @param dData              case value vector
     * @param outDVectRow2
     *               indices of the row parameters of matrix X
     * @param outDVectRowValues
     *               values of matrix X in row for the non-negative indices
     * @param bNormalize         whether the values are normalized
     * @return
     *       false if the row parameter indices could not be determined, true otherwise
     */
    public boolean expandRowX(double []dData, List<Integer> outDVectRow2, List<Double> outDVectRowValues, boolean bNormalize) {
        boolean[] result = new boolean[1];

        outDVectRow2.clear();
        outDVectRowValues.clear();
        if (!areCatVarsUsed) //if there are only covariates, every parameter is used in order
        {
            for (int i=0, n=fixedParameters.size(); i < n; i++)
            {
                    outDVectRow2.add(i);
                    if (bNormalize)
                    {
                        outDVectRowValues.add(computeDesignRowValueNorm(dData, fixedParameters.get(i)));
                    }
                    else
                    {
                        outDVectRowValues.add(computeDesignRowValue(dData, fixedParameters.get(i)));
                    }
            }
            result[0] = true;
        }
        else //there are some categorical variables selected, we need to take their levels and find out indices for them
        {
            ACUtils.addAll(outDVectRow2, factorTables.getRowParameterIndices(dData, result));
            if (result[0])
            {
                for (int j=0, n=outDVectRow2.size(); j<n; j++)
                {
                    int t = outDVectRow2.get(j);
                    // Negative indices stay in outDVectRow2 but get no value, so the two lists can
                    // differ in length and a value's position need not match its index's position.
                    // Pair them by skipping the negative indices.
                    if ( t >= 0 )
                    {
                        if (bNormalize)
                        {
                            outDVectRowValues.add(computeDesignRowValueNorm(dData, fixedParameters.get(t)));
                        }
                        else
                        {
                            outDVectRowValues.add(computeDesignRowValue(dData, fixedParameters.get(t)));
                        }
                    }
                }
            }
        }
        return result[0];
    }

    /**
     * Expands one record of data to protomatrix row vector
     * [X,Y], where X represents an expanded case's factor (and
     * covariate) values and Y are case's dependent variable
     * values.
     *
     * Note: outDVectRow may not be correctly set when false is
     * returned, so it should not be used.
     *
     * @param dData         input vector of data values for a case
     * @param outDVectRow   output vector the row values are appended to (including dependent variables)
     * @param bNormalizeX   whether the X values are normalized
     * @param bNormalizeY   whether the dependent mean is subtracted from the dependent values
     *
     * @return bool         false if the row could not be expanded, true otherwise
     */
    public boolean expandRowXY(double []dData,
            List<Double> outDVectRow,
            boolean bNormalizeX,
            boolean bNormalizeY) {
        boolean result;

        List<Integer> outDVectRow2 = new ArrayList<Integer>();
        List<Double> outDVectRowValues = new ArrayList<Double>();

        result = expandRowX(dData, outDVectRowValues, bNormalizeX);
        if (!result) {
            return result;
        }

        // The dense X values are appended, one per fixed parameter. The list is not cleared first,
        // so the caller gets all X values and then the dependent values, after anything already
        // in outDVectRow.
        outDVectRow.addAll(outDVectRowValues);
        //add dependent variables
        for (int i=0; i < depIndices.length; i++) {
            // Dependent value = y - offsetValue - offset variable (if any) - dependent mean (if
            // normalizing). For example, y 10, offsetValue 2, offset variable 3 and mean 4 give 1.
            double depValue = dData[depIndices[i]];
            //subtract any constant offset etc.
            depValue -= offsetValue;
            if (offsetVar >= 0) {
                depValue -= dData[offsetVar];
            }
            if (bNormalizeY) {
                depValue -= factorTables.getDepMean();
            }
            outDVectRow.add(depValue);
        }

        return result;
    }

    public boolean expandRowXY(double []dData,
            List<Integer> outDVectRow2,
            List<Double> outDVectRowValues,
            boolean bNormalizeX, boolean bNormalizeY) {
        boolean[] result = new boolean[1];

        outDVectRow2.clear();
        outDVectRowValues.clear();

        // Unlike expandRowX, this always asks the factor tables for indices, even when no
        // categorical factors are used.
        ACUtils.addAll(outDVectRow2, factorTables.getRowParameterIndices(dData, result));
        if (result[0]) {
            int t;
            int s1 = outDVectRow2.size();
            int s2 = s1 + depIndices.length; //Total: row parameter indices + dependent variables

            // Expand / Compute non-zeros of X

            for (int j=0; j<s1; j++) {
                t = outDVectRow2.get(j);
                // As in the sparse expandRowX, negative indices are kept while their values are
                // skipped, so the values line up only with the non-negative indices. The dependent
                // indices and values are appended after them.
                if (t>=0) {
                    if (bNormalizeX) {
                        outDVectRowValues.add(computeDesignRowValueNorm(dData, fixedParameters.get(t)));
                    } else {
                        outDVectRowValues.add(computeDesignRowValue(dData, fixedParameters.get(t)));
                    }
                }
            }
            // Expand / Compute Y
            double depValue = .0;
            for (int j=s1; j<s2; j++)
            {
                // Dependent variable k gets index numberOfFixedParams + k. For example, 6 fixed
                // parameters and one dependent give index 6.
                outDVectRow2.add(numberOfFixedParams + j - s1); //dependent variables follow the fixed parameters
                depValue = dData[depIndices[j-s1]];
                depValue -= offsetValue;
                if (offsetVar >= 0){
                    depValue -= dData[offsetVar];
                }
                if (bNormalizeY){
                    depValue -= factorTables.getDepMean();
                }
                outDVectRowValues.add(depValue);
            }
        }
        return result[0];
    }

    // For sparse representation!
   public Tuple2<int[], double[]> expandRowXY(double []dData,
            boolean bNormalizeX,
            boolean bNormalizeY) {
        boolean[] result = new boolean[1];

        // null is returned when the row's parameter indices cannot be determined.
        Tuple2<int[], double[]> ret = null;

        // get indexes of non-zero values of current row
        int[] nonZeroElemInds = factorTables.getRowParameterIndices(dData, result);
        if (result[0]) {
            int s1 = nonZeroElemInds.length;
            int s2 = s1 + depIndices.length; //Total: row parameter indices + dependent variables

            int[] inds = new int[s2];
            double[] vals = new double[s2];

            int t;

            // Expand / Compute non-zeros of X

            for (int j=0; j<s1; j++) {
                t = nonZeroElemInds[j];
                inds[j] = t;
                // For a negative index vals[j] keeps the array default 0.0, so inds and vals have
                // the same length and stay aligned position by position.
                if (t>=0) {
                    if (bNormalizeX) {
                        vals[j] = computeDesignRowValueNorm(dData, fixedParameters.get(t));
                    } else {
                        vals[j] = computeDesignRowValue(dData, fixedParameters.get(t));
                    }
                }
            }
            // Expand / Compute Y
            double depValue = .0;
            for (int j=s1; j<s2; j++) {
                inds[j] = numberOfFixedParams + j - s1; //dependent variables follow the fixed parameters
                depValue = dData[depIndices[j-s1]];
                depValue -= offsetValue;
                if (offsetVar >= 0) {
                    depValue -= dData[offsetVar];
                }
                if (bNormalizeY) {
                    depValue -= factorTables.getDepMean();
                }
                vals[j] = depValue;
            }
            ret = new Tuple2<int[], double[]>(inds, vals);
        }

        return ret;
    }

    /**
     * Version which writes into already allocated arrays (useful when
     * the function is called repeatedly in a cycle).
     * @param dData       case value vector
     * @param inds
     *         output indices; has to hold at least the number of model effects
     *         plus the number of dependent variables
     * @param vals
     *         output values; has to hold at least the number of model effects
     *         plus the number of dependent variables
     * @param bNormalizeX whether the X values are normalized
     * @param bNormalizeY whether the dependent mean is subtracted from the dependent values
     * @return [true =OK; false=fail] if the arrays are too small or the row could not be expanded
     */
    public boolean expandRowXY(double []dData,
            int []inds,
            double []vals,
            boolean bNormalizeX,
            boolean bNormalizeY) {
        boolean[] result = new boolean[1];
        // One index is read per model effect from the factor tables' result, so that array has to
        // hold at least s1 entries. The dependent variables go to slots s1 onward.
        int s1 = factorTables.getNModelEffects();
        int s2 = s1 + depIndices.length; //Total: model effects + dependent variables

        // result[0] stays false when either array is missing or too short, and then nothing is
        // written.
        if ( (inds!=null && inds.length>=s2) && (vals!=null && vals.length>=s2)) {
            result[0] = true;
        }

        if (result[0]) {
            // get indexes of non-zero values of current row
            int[] nonZeroElemInds = factorTables.getRowParameterIndices(dData, result);
            if (result[0]) {
                int t;

                // Expand / Compute non-zeros of X

                for (int j=0; j<s1; j++) {
                    t = nonZeroElemInds[j];
                    inds[j] = t;
                    // For a negative index vals[j] is not written and keeps whatever the caller
                    // left there from an earlier row, so readers must skip negative indices.
                    if (t>=0) {
                        if (bNormalizeX) {
                            vals[j] = computeDesignRowValueNorm(dData, fixedParameters.get(t));
                        } else {
                            vals[j] = computeDesignRowValue(dData, fixedParameters.get(t));
                        }
                    }
                }
                // Expand / Compute Y
                double depValue = .0;
                for (int j=s1; j<s2; j++) {
                    inds[j] = numberOfFixedParams + j - s1; //dependent variables follow the fixed parameters
                    depValue = dData[depIndices[j-s1]];
                    depValue -= offsetValue;
                    if (offsetVar >= 0) {
                        depValue -= dData[offsetVar];
                    }
                    if (bNormalizeY) {
                        depValue -= factorTables.getDepMean();
                    }
                    vals[j] = depValue;
                }
            }
        }
        return result[0];
    }

   /**
    * Expands one record of data to design matrix X row, but does
    * not include dependent variables.
    *
    * @param dData          input vector of data values for a case
    * @param bNormalize     whether the values are normalized
    * @return               indices and values of the row vector of matrix X, or null
    *                       if the row could not be expanded
    */
    public Tuple2<int[], double[]> expandRowX(double []dData, boolean bNormalize) {
        boolean[] result = new boolean[1];

        Tuple2<int[], double[]> ret = null;

        // get indexes of non-zero values of current row
        int[] nonZeroElemInds = factorTables.getRowParameterIndices(dData, result);
        if (result[0]) {
            int s1 = nonZeroElemInds.length;

            int[] inds = new int[s1];
            double[] vals = new double[s1];

            int t;

            for (int j=0; j<s1; j++) {
                t = nonZeroElemInds[j];
                inds[j] = t;
                if (t>=0) {
                    if (bNormalize) {
                        vals[j] = computeDesignRowValueNorm(dData, fixedParameters.get(t));
                    } else {
                        vals[j] = computeDesignRowValue(dData, fixedParameters.get(t));
                    }
                }
            }
            ret = new Tuple2<int[], double[]>(inds, vals);
        }

        return ret;
    }


    /**
     * Version which writes into already allocated arrays.
     * @param dData      case value vector
     * @param inds
     *              output indices; has to hold at least the number of model effects
     * @param vals
     *              output values; has to hold at least the number of model effects
     * @param bNormalize whether the values are normalized
     * @return false if the arrays are too small or the row could not be expanded
     */

    public boolean expandRowX(double []dData,
            int []inds,
            double []vals,
            boolean bNormalize)
    {
        // Only nonZeroElemInds.length entries are written; slots past them keep their previous
        // contents.
        boolean[] result = new boolean[1];
        if ((inds!=null && inds.length>=getNFixedEffects()) &&
            (vals!=null && vals.length>=getNFixedEffects()) )
        {
            result[0] = true;
        }

        if (result[0]) {
            // get indexes of non-zero values of current row
            int[] nonZeroElemInds = factorTables.getRowParameterIndices(dData, result);
            if (result[0]) {
                int t;
                int s1 = nonZeroElemInds.length;

                for (int j=0; j<s1; j++) {
                    t = nonZeroElemInds[j];
                    inds[j] = t;
                    if (t>=0) {
                        if (bNormalize) {
                            vals[j] = computeDesignRowValueNorm(dData, fixedParameters.get(t));
                        } else {
                            vals[j] = computeDesignRowValue(dData, fixedParameters.get(t));
                        }
                    }
                }
            }
        }
        return result[0];
    }


    /**
     * Computes the product of the parameter's covariate values, each
     * raised to its multiplicity.
     * @param dData case value vector
     * @param param regression parameter
     * @return
     *      value of design matrix's row
     */
    private double computeDesignRowValue(double []dData, RegrParameter param) {
        // Starting at 1.0 makes a parameter with no covariates (the intercept or a pure factor
        // level) yield 1.0. For example, covariates 2 (multiplicity 2) and 3 (multiplicity 1) give
        // 2*2*3 = 12.
        double result = 1.0;
        if (param.getNCovariates() > 0) {
            List<Integer> paramCovars = param.getCovariates();
            for (int i=0, n=paramCovars.size(); i < n; i++) {
                int covar = paramCovars.get(i);
                double recordValue = dData[covar];
                // Multiplicities run parallel to the covariate list; a multiplicity of 0 leaves
                // that covariate out of the product.
                int multiplicity = param.getCovMultiplicities().get(i);
                for (int k=0; k<multiplicity; k++) {
                    result *= recordValue;
                }
            }
        }
        return result;
    }

    /**
     * Computes the design row value normalized by the mean and the
     * standard deviation of the parameter's covariate effect.
     */
    private double computeDesignRowValueNorm(double []dData, RegrParameter param) {
        double result = computeDesignRowValue(dData, param);
        if (param.getNCovariates() > 0) {
            int iEff = param.getEffectIndex();
            int iCovStat = -1;
            if (iEff >= 0) {
                // covStatIndices holds the intercept in slot 0, so the effect index shifts by one
                // when an intercept is present.
                if (settings.isIntercept()) {
                    iEff++;
                }
                iCovStat = factorTables.getCovStatIndices()[iEff];
            }
            if (iCovStat >= 0) {
                double mean = factorTables.getCovEffectMeans()[iCovStat];
                double stddev = factorTables.getCovEffectStddev()[iCovStat];
                // Ordinal models and models with an intercept use plain standardization, e.g.
                // value 7, mean 5 and stddev 2 give 1.0.
                if (settings.getDistributionType() == DistributionType.ORDINAL) {
                    if (stddev > 0) {
                        result = (result - mean) / stddev;
                    } else {
                        // A covariate effect with zero spread becomes the constant 1.0.
                        result = 1.0;
                    }
                } else if (settings.isIntercept()) {
                    if (stddev > 0.0) {
                        result = (result - mean) / stddev;
                    } else {
                        result = 1.0;
                    }
                } else {
                    // Without an intercept the value is not centered. It is divided by
                    // sqrt(stddev^2 + mean^2), e.g. mean 4 and stddev 3 give a divisor of 5.
                    // GetCenterScaleForTrans uses the same scale, so the two must change together.
                    if (stddev > 0.0) {
                        double denom = Math.sqrt(stddev * stddev + mean * mean);
                        if (denom > 0.0) {
                            result /= denom;
                        }
                    } else {
                        result = 1.0;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Computes the scale matrix from the centers and scales of the
     * fixed parameters (see GetCenterScaleForTrans). The matrix type
     * depends on the distribution type and on the intercept.
     *
     * @return scale matrix
     */
    public BaseMatrix computeScaleMatrix() {
        BaseMatrix scaleMatrix = null;
        // nCat is the first dependent's category count minus one, e.g. 3 categories give 2. The
        // constructor stores -1 there, so nominal and ordinal models need setDepVars with the real
        // count first.
        int nCat = depNumberOfCategories[0] - 1;

        double []vScale = new double[numberOfFixedParams];
        double []vCenter = new double[numberOfFixedParams];
        GetCenterScaleForTrans(vCenter, vScale);

        if (settings.getDistributionType() == DistributionType.ORDINAL) {
            OrdinalScaleMatrix rectMat = new OrdinalScaleMatrix(numberOfFixedParams + nCat, nCat);
            double []vRowVec = rectMat.getRowVector();
            double []vDiag = rectMat.getDiagonal();
            for (int j=0; j<numberOfFixedParams; j++) {
                // Every vScale entry filled by GetCenterScaleForTrans is nonzero, so these
                // divisions are defined.
                vRowVec[j] = vCenter[j] / vScale[j];
            }
            for (int i=0; i<numberOfFixedParams; i++) {
                vDiag[i] = 1.0 / vScale[i];
            }
            scaleMatrix = rectMat;
        } else {
            if (!settings.isIntercept()) {
                if (settings.getDistributionType() == DistributionType.NOMINAL) {
                    // Nominal models without an intercept repeat the diagonal once per category
                    // block. For example, 3 parameters and nCat 2 give a size of 6, and slot cat*3
                    // + i holds 1/scale of parameter i.
                    DiagMatrix diagMatNom = new DiagMatrix(numberOfFixedParams * nCat);
                    double []vMatNom = diagMatNom.getMatrix();
                    for (int cat=0; cat<nCat; cat++)
                    {
                        for (int i=0; i<numberOfFixedParams; i++)
                        {
                            vMatNom[cat * numberOfFixedParams + i] = 1.0 / vScale[i];
                        }
                    }
                    scaleMatrix = diagMatNom;
                } else {
                    DiagMatrix diagMat = new DiagMatrix(numberOfFixedParams);
                    double []vMat = diagMat.getMatrix();
                    for (int i=0; i<numberOfFixedParams; i++) {
                        vMat[i] = 1.0 / vScale[i];
                    }
                    scaleMatrix = diagMat;
                }
            } else {
                if (settings.getDistributionType() != DistributionType.NOMINAL) {
                    GeneralScaleMatrix rectMat = new GeneralScaleMatrix(numberOfFixedParams);
                    double []vFirstRow = rectMat.getFirstRow();
                    double []vDiag = rectMat.getDiagonal();

                    // The intercept column keeps scale 1 in the first row. The diagonal starts at
                    // parameter 1, so parameter i is stored at i-1.
                    vFirstRow[0] = 1.0;
                    for (int i=1; i<numberOfFixedParams; i++) {
                        vFirstRow[i] = -vCenter[i] / vScale[i];
                    }
                    for (int i=1; i<numberOfFixedParams; i++) {
                        vDiag[i-1] = 1.0 / vScale[i];
                    }
                    scaleMatrix = rectMat;
                } else {
                    NominalScaleMatrix rectMatNom = new NominalScaleMatrix(numberOfFixedParams * nCat, nCat);
                    if (numberOfFixedParams > 1) {
                        double []vFirstRow = rectMatNom.getFirstRow();
                        double []vDiag = rectMatNom.getDiagonal();

                        vFirstRow[0] = 1.0;
                        for (int i=1; i<numberOfFixedParams; i++) {
                            vFirstRow[i] = -vCenter[i] / vScale[i];
                        }
                        for (int i=1; i<numberOfFixedParams; i++)
                        {
                            vDiag[i-1] = 1.0 / vScale[i];
                        }
                    } else if (numberOfFixedParams == 1) {
                        for (int i=0; i<nCat; i++) {
                            rectMatNom.setElem(i, i, 1.0);
                        }
                    }
                    scaleMatrix = rectMatNom;
                }
            }
        }
        return scaleMatrix;
    }

    /**
     * Return inverse of matrix returned from method computeScaleMatrix.
     * @return
     *     inverse of matrix returned from method computeScaleMatrix
     */
    public BaseMatrix ComputeScaleMatrixInv() {
        BaseMatrix scaleMatrixInv = null;
        int nCat = depNumberOfCategories[0] - 1;

        double []vScale = new double[numberOfFixedParams];
        double []vCenter = new double[numberOfFixedParams];
        GetCenterScaleForTrans(vCenter, vScale);

        // Each branch mirrors the matching case in computeScaleMatrix, with scales in place of
        // reciprocals and centers in place of -center/scale. The branch conditions have to stay
        // aligned with it.
        if (settings.getDistributionType() != DistributionType.ORDINAL) {
            if (settings.isIntercept()) {
                if (settings.getDistributionType() == DistributionType.NOMINAL) {
                    NominalScaleMatrix rectMatNomInv = new NominalScaleMatrix(numberOfFixedParams * nCat, nCat);
                    double []vFirstRow = rectMatNomInv.getFirstRow();
                    double []vDiag = rectMatNomInv.getDiagonal();
                    vFirstRow[0] = 1.0;
                    for (int i=1; i<numberOfFixedParams; i++) {
                        vFirstRow[i] = vCenter[i];
                    }
                    for (int i=1; i<numberOfFixedParams; i++) {
                        vDiag[i-1] = vScale[i];
                    }
                    scaleMatrixInv = rectMatNomInv;
                } else {
                    GeneralScaleMatrix rectMatInv = new GeneralScaleMatrix(numberOfFixedParams);
                    double []vFirstRow = rectMatInv.getFirstRow();
                    double []vDiag = rectMatInv.getDiagonal();
                    vFirstRow[0] = 1.0;
                    for (int i=1; i<numberOfFixedParams; i++) {
                        vFirstRow[i] = vCenter[i];
                    }
                    for (int i=1; i<numberOfFixedParams; i++) {
                        vDiag[i-1] = vScale[i];
                    }
                    scaleMatrixInv = rectMatInv;
                }
            } else {
                if (settings.getDistributionType() == DistributionType.NOMINAL) {
                    DiagMatrix diagMatNomInv = new DiagMatrix(numberOfFixedParams * nCat);
                    double []vMatNomInv = diagMatNomInv.getMatrix();
                    for (int cat=0; cat<nCat; cat++) {
                        for (int i=0; i<numberOfFixedParams; i++) {
                            vMatNomInv[cat * numberOfFixedParams + i] = vScale[i];
                        }
                    }
                    scaleMatrixInv = diagMatNomInv;
                } else {
                    DiagMatrix diagMatInv = new DiagMatrix(numberOfFixedParams);
                    double []vMatInv = diagMatInv.getMatrix();
                    for (int i=0; i<numberOfFixedParams; i++) {
                        vMatInv[i] = vScale[i];
                    }
                    scaleMatrixInv = diagMatInv;
                }
            }
        } else {
            OrdinalScaleMatrix rectMatInv = new OrdinalScaleMatrix(numberOfFixedParams + nCat, nCat);
            double []vRowVector = rectMatInv.getRowVector();
            double []vDiag = rectMatInv.getDiagonal();
            for (int i=0; i<numberOfFixedParams; i++)
                vRowVector[i] = -vCenter[i];
            for (int i=0; i<numberOfFixedParams; i++)
                vDiag[i] = vScale[i];
            scaleMatrixInv = rectMatInv;
        }
        return scaleMatrixInv;
    }

    /**
     * Computes scale matrix for the model test, with a single
     * threshold column.
     *
     * @return scale matrix for model test
     */
    public BaseMatrix computeScaleMatrixForModelTest() {
        BaseMatrix scaleMatrix = null;

        double []vScale = new double[numberOfFixedParams];
        double []vCenter = new double[numberOfFixedParams];
        GetCenterScaleForTrans(vCenter, vScale);

        // The matrix has a single threshold column, so its size is numberOfFixedParams + 1 by 1.
        OrdinalScaleMatrix rectMat = new OrdinalScaleMatrix(numberOfFixedParams + 1, 1);
        double []vRowVec = rectMat.getRowVector();
        double []vDiag = rectMat.getDiagonal();
        for (int j=0; j<numberOfFixedParams; j++) {
            vRowVec[j] = -vCenter[j] / vScale[j];
        }
        for (int i=0; i<numberOfFixedParams; i++) {
            vDiag[i] = 1.0 / vScale[i];
        }
        scaleMatrix = rectMat;

        return scaleMatrix;
    }

    // Inverse of the matrix returned from computeScaleMatrixForModelTest.

    public BaseMatrix ComputeScaleMatrixInvForOrdinalModelTest() {
        BaseMatrix scaleMatrixInv = null;

        double []vScale = new double[numberOfFixedParams];
        double []vCenter = new double[numberOfFixedParams];
        GetCenterScaleForTrans(vCenter, vScale);

        OrdinalScaleMatrix rectMatInv = new OrdinalScaleMatrix(numberOfFixedParams + 1, 1);
        double []vRowVector = rectMatInv.getRowVector();
        double []vDiag = rectMatInv.getDiagonal();
        for (int i=0; i<numberOfFixedParams; i++)
            vRowVector[i] = vCenter[i];
        for (int i=0; i<numberOfFixedParams; i++)
            vDiag[i] = vScale[i];
        scaleMatrixInv = rectMatInv;

        return scaleMatrixInv;
    }

    /*
     * Compute means and scaling parameters for each fixed parameter.
     * These are used for computing the scale matrices.
     */
    public void GetCenterScaleForTrans(double []vCenter, double []vScale) {

        int i, paramID;
        int nEff = modelEffects.size();
        int covInd;
        int firstEffect = 0;

        paramID = 0;

        if (settings.isIntercept()) {
            firstEffect++;
            paramID++;
            // vCenter[0] is not written for the intercept; callers pass freshly allocated arrays,
            // so it is 0.
            vScale[0] = 1.0;
        }

        int nCovs, nFacs;

        // an effect consists of covariates and factors

        for (i = 0; i < nEff; i++) {
            nCovs = 0;
            nFacs = 0;

            if (modelEffects.get(i).getCovariates() != null)
                nCovs = modelEffects.get(i).getCovariates().size();

            if (modelEffects.get(i).getFactors() != null)
                nFacs = modelEffects.get(i).getFactors().size();

            // The factor tables count the intercept as effect 0, hence the shifted index.
            int numPars = factorTables.getNParams4Effect(i + firstEffect);

            double center = 0.0;
            double scale = 1.0;
            covInd = i;
            if (settings.isIntercept()){
                covInd++;
            }
            int iCovStat = factorTables.getCovStatIndices()[covInd];
            if (iCovStat >= 0) {
                double mean = factorTables.getCovEffectMeans()[iCovStat];
                double stddev = factorTables.getCovEffectStddev()[iCovStat];
                // Zero spread leaves values uncentered, divided by the mean. A constant covariate
                // of 4 gets scale 4, and a mean of 0 keeps scale 1.
                if (stddev == 0.0) {
                    if (mean == 0.0) {
                        center = 0.0;
                        scale = 1.0;
                    } else {
                        center = 0;
                        scale = mean;
                    }
                } else if (settings.getDistributionType() == DistributionType.ORDINAL) {
                    center = mean;
                    scale = stddev;
                } else if (settings.isIntercept()) {
                    center = mean;
                    scale = stddev;
                } else { //what we do in standardized Beta (no intercept, in other words)
                    center = 0.0;
                    scale = Math.sqrt(stddev * stddev + mean * mean);
                }
            }
            // Effects made only of factors are indicator columns and get center 0, scale 1. Mixed
            // factor-covariate effects give every parameter the covariate's center and scale.
            if ((nFacs > 0) && (nCovs <= 0)) {
                Arrays.fill(vCenter, paramID, paramID + numPars, 0);
                Arrays.fill(vScale, paramID, paramID + numPars, 1);
            } else {
                Arrays.fill(vCenter, paramID, paramID + numPars, center);
                Arrays.fill(vScale, paramID, paramID + numPars, scale);
            }

            // paramID advances in the same effect order as createParameters, so slot n belongs to
            // fixedParameters entry n. The arrays must hold at least numberOfFixedParams entries.
            paramID += numPars;
        }
    }

    /**
     * The write order must match readObject exactly. modelEffects is not written because it is
     * taken from the settings on read.
     */
    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // writting settings
        ACSerializationUtils.writeObject(RegSettings.class, settings, dataOutput);
        ACSerializationUtils.writeIntArray(depIndices, dataOutput);
        ACSerializationUtils.writeIntArray(depNumberOfCategories, dataOutput);
        dataOutput.writeInt(offsetVar);
        dataOutput.writeDouble(offsetValue);
        ACSerializationUtils.writeObject(FactorTables.class, factorTables, dataOutput);

        //writting parameters
        ACSerializationUtils.writeObjectList(RegrParameter.class, fixedParameters, dataOutput);
        dataOutput.writeInt(numberOfFixedParams);

        // writting internal booleans
        dataOutput.writeBoolean(areParamsCreated);
        dataOutput.writeBoolean(areCatVarsUsed);
        // numParams is written last and read last, after the booleans.
        ACSerializationUtils.writeIntList(numParams, dataOutput);
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        settings = ACSerializationUtils.readObject(RegSettings.class, dataInput);
        // modelEffects depends on settings, so settings must be read first.
        modelEffects = settings.getModelEffects();

        depIndices = ACSerializationUtils.readIntArray(dataInput);
        depNumberOfCategories = ACSerializationUtils.readIntArray(dataInput);
        offsetVar = dataInput.readInt();
        offsetValue = dataInput.readDouble();
        factorTables = ACSerializationUtils.readObject(FactorTables.class, dataInput);
        fixedParameters = ACSerializationUtils.readObjectArrayList(RegrParameter.class, dataInput);
        numberOfFixedParams = dataInput.readInt();
        areParamsCreated = dataInput.readBoolean();
        areCatVarsUsed = dataInput.readBoolean();
        numParams = ACSerializationUtils.readIntArrayList(dataInput);
        return this;
    }
}
