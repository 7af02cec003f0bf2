package com.qualara.ac.acpmml.model.nearestneighbor;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the training instances of a nearest neighbor model into the vectors the neighbor search
 * compares: per case, one value per input in input order. A continuous input gives its value
 * (rescaled to [-1, 1] by its range when the settings ask for normalized rescaling), a
 * categorical input the code of its category; a missing value gives NaN.
 */
public class KNNDataPreparation {

    private final Map<Integer, double[]> trainData = new LinkedHashMap<Integer, double[]>();

    /**
     * @param settings the nearest neighbor settings, or null (no rescaling)
     * @param varList the data dictionary the rows are laid out by
     * @param inputVars the inputs, in the order of the vectors
     * @param originalData the training rows, values at data dictionary positions
     */
    public KNNDataPreparation(KNNScoreSettings settings, VarList varList, List<Variable> inputVars,
            List<DataVal[]> originalData) {
        boolean rescale = settings != null && settings.getRescaleMethod() == RescaleMethod.Normalized;
        int caseId = 1;
        for (DataVal[] row : originalData) {
            double[] vector = new double[inputVars.size()];
            for (int j = 0; j < inputVars.size(); j++) {
                Variable var = inputVars.get(j);
                int index = varList.indexOf(var.getName());
                DataVal value = index >= 0 && index < row.length ? row[index] : null;
                double x;
                if (value == null || value.isNull()) {
                    x = MissingValue.getMissing();
                } else if (var.isContinuous()) {
                    x = getDataVal(value);
                    if (rescale && !MissingValue.isMissing(x)) {
                        x = KNNUtiles.reScaleContinuous(var, x);
                    }
                } else {
                    x = var.getEncoder().encodeConst(value);
                }
                vector[j] = x;
            }
            trainData.put(caseId++, vector);
        }
    }

    /**
     * @return the vector of each case, by 1-based case id
     */
    public Map<Integer, double[]> getTrainData() {
        return trainData;
    }

    /**
     * @return the number of a numeric value, NaN for null, null values and non-numeric values
     */
    public static double getDataVal(DataVal value) {
        if (value == null || value.isNull()) {
            return MissingValue.getMissing();
        }
        Object raw = value.getUnderlyingValue();
        if (raw instanceof Number) {
            return ((Number) raw).doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(raw).trim());
        } catch (NumberFormatException e) {
            return MissingValue.getMissing();
        }
    }
}
