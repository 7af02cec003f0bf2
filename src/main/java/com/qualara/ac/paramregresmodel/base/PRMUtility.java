package com.qualara.ac.paramregresmodel.base;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.paramregresmodel.settings.PRMSettings;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.parameters.values.TypedParamValue;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.math.statistics.DistributionFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers shared by the parametric regression classes.
 */
public final class PRMUtility {

    /** sqrt(2 pi), the factor between FuncFai and the standard normal cdf. */
    public static final double SQRT_2PI = Math.sqrt(2.0 * Math.PI);

    private PRMUtility() {
    }

    /**
     * sqrt(2 pi) times the standard normal cdf at z: the integral of exp(-x^2/2) from minus
     * infinity to z. Callers divide by SQRT_2PI to get the probability.
     */
    public static double FuncFai(double z) {
        return SQRT_2PI * DistributionFunctions.cdfStdNorm(z);
    }

    /**
     * Whether parameter slot i is kept: false for a negative slot, true for every slot when there
     * is no redundancy information (redun null), otherwise whether bit i of the non-redundant set
     * is on.
     */
    public static boolean isIn(CCBitSet redun, int i) {
        if (i < 0) {
            return false;
        }
        return redun == null || redun.isIn(i);
    }

    /**
     * The main-effects design of the predictors: an intercept, one parameter per covariate and one
     * per category of each categorical predictor. Null without settings or variables.
     */
    public static LiteDesignMatrix createDesignMatrix(VarList varList, PRMSettings settings) {
        if (varList == null || settings == null) {
            return null;
        }
        List<Integer> predictors = new ArrayList<Integer>();
        List<Integer> factors = new ArrayList<Integer>();
        List<Integer> factorCats = new ArrayList<Integer>();
        List<Integer> covariates = new ArrayList<Integer>();
        int[] predictorIndexes = settings.getPredictorFieldIndexes();
        if (predictorIndexes != null) {
            for (int index : predictorIndexes) {
                predictors.add(index);
                Variable var = varList.getVar(index);
                if (var.isCategorical()) {
                    factors.add(index);
                    factorCats.add(var.getEncoder().getNumOfCategories());
                } else {
                    covariates.add(index);
                }
            }
        }
        LiteDesignMatrix designMatrix = new LiteDesignMatrix(factors, covariates);
        if (designMatrix.createMainEffectsParams(predictors, factorCats, true) == -1) {
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }
        return designMatrix;
    }

    /**
     * The predictorFields parameter naming the predictors now in the settings.
     */
    public static Parameter parsePredictorToParam(PRMSettings settings, VarList varList) {
        List<ParamValue> names = new ArrayList<ParamValue>();
        int[] predictorIndexes = settings.getPredictorFieldIndexes();
        if (predictorIndexes != null) {
            for (int index : predictorIndexes) {
                names.add(new StringParamValue(varList.getVar(index).getName()));
            }
        }
        return new Parameter("predictorFields", new ListParamValue(names));
    }

    /**
     * The status definitions of the prepared subject layout, whose status field holds 1 for an
     * event and 0 for a censored time.
     */
    public static Parameter makeDefinedStatusParameter() {
        Parameter failure = new Parameter("Failure", new StructParamValue(
                new Parameter("points", new ListParamValue(new RealParamValue(1.0)))));
        Parameter right = new Parameter("RightCensored", new StructParamValue(
                new Parameter("points", new ListParamValue(new RealParamValue(0.0)))));
        return new Parameter("definedStatus", new StructParamValue(failure, right));
    }

    /**
     * The strata as a list parameter value: one list per stratum, its index first, then the codes
     * of the stratum values as the encoded records hold them (missing for a value the encoder does
     * not know).
     */
    public static List<ParamValue> toStratumInfo(Map<ArrayList<DataVal>, Integer> stratumMap, VarList varList,
            PRMSettings settings) {
        List<ParamValue> result = new ArrayList<ParamValue>();
        int[] strataIndexes = settings.getStrataFieldIndexes();
        for (Map.Entry<ArrayList<DataVal>, Integer> entry : stratumMap.entrySet()) {
            List<ParamValue> item = new ArrayList<ParamValue>();
            item.add(new IntParamValue(entry.getValue().intValue()));
            List<DataVal> codes = toEncodedValues(entry.getKey(), strataIndexes, varList);
            for (DataVal code : codes) {
                double value = code == null || code.isNull() ? MissingValue.getMissing()
                        : ((Number) code.getUnderlyingValue()).doubleValue();
                item.add(new RealParamValue(value));
            }
            result.add(new ListParamValue(item));
        }
        return result;
    }

    /**
     * Reads what toStratumInfo wrote: the map from the stratum codes (as RealVal, like the keys
     * built from encoded records) to the stratum index.
     */
    public static Map<ArrayList<DataVal>, Integer> fromStratumInfo(ParamValue info) {
        Map<ArrayList<DataVal>, Integer> result = new HashMap<ArrayList<DataVal>, Integer>();
        if (!(info instanceof ListParamValue)) {
            return result;
        }
        for (ParamValue itemValue : (ListParamValue) info) {
            ListParamValue item = (ListParamValue) itemValue;
            int index = ((Number) ((TypedParamValue<?>) item.get(0)).getValue()).intValue();
            ArrayList<DataVal> key = new ArrayList<DataVal>(item.size() - 1);
            for (int i = 1; i < item.size(); i++) {
                key.add(new RealVal(((Number) ((TypedParamValue<?>) item.get(i)).getValue()).doubleValue()));
            }
            result.put(key, index);
        }
        return result;
    }

    /**
     * The codes of stratum values by the encoders of the strata fields: a RealVal for a known
     * value, the value itself for a field without encoder, null for a value without code.
     */
    public static List<DataVal> toEncodedValues(List<DataVal> values, int[] fieldIndexes, VarList varList) {
        List<DataVal> result = new ArrayList<DataVal>(values.size());
        for (int i = 0; i < values.size(); i++) {
            DataVal value = values.get(i);
            Encoder encoder = varList.getVar(fieldIndexes[i]).getEncoder();
            if (encoder == null) {
                result.add(value);
                continue;
            }
            double code = encoder.encodeConst(value);
            result.add(MissingValue.isMissing(code) ? null : new RealVal(code));
        }
        return result;
    }

    /**
     * A copy of the encoder that also codes the given value (a stratum value seen in the data but
     * not in the encoder, such as a missing value kept as a stratum).
     */
    public static CategoricalEncoder addMissingValueToEncoder(CategoricalEncoder encoder, DataVal value) {
        CategoricalEncoder copy;
        try {
            copy = (CategoricalEncoder) encoder.clone();
        } catch (CloneNotSupportedException e) {
            copy = encoder;
        }
        copy.addMissingValue(value, null);
        if (MissingValue.isMissing(copy.encodeConst(value))) {
            List<DataVal> values = new ArrayList<DataVal>();
            for (int i = 0; i < copy.getNumOfCategories(); i++) {
                values.add(copy.decode(i));
            }
            values.add(value);
            copy = new CategoricalEncoder(values);
        }
        return copy;
    }

    /**
     * The values as strings, an empty string for a null or missing value.
     */
    public static List<String> dataVal2StringValue(List<DataVal> values) {
        List<String> result = new ArrayList<String>();
        if (values == null) {
            return result;
        }
        for (DataVal value : values) {
            Object raw = value == null ? null : value.getUnderlyingValue();
            result.add(raw == null ? "" : raw.toString());
        }
        return result;
    }
}
