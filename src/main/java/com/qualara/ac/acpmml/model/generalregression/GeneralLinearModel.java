/*
 * Scores a general linear model. The record is encoded, turned into predictor values and expanded
 * by the design matrix into a sparse row of effect indexes and values. The prediction is that row
 * times the first beta vector, and the standard error is the square root of the row's quadratic
 * form with the parameter covariance matrix. finishSetup must run first because it sizes the
 * sparse row buffers to the design matrix's effect count.
 */
package com.qualara.ac.acpmml.model.generalregression;

import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class GeneralLinearModel extends GeneralRegressionModel {

    @Override
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    private static final Logger LOGGER = Logger.getLogger(GeneralLinearModel.class);

    public GeneralLinearModel(ScoreModel GRModel) {
        super(GRModel);
    }

    @Override
    public Record score(Record inputRecord, boolean isEncoded) {
        double[] record = encodedRecord.encode(inputRecord, isEncoded);

        OutputRecord outputRecord = getOutputRecord();
        double[] predictors = convertRecordToPredictor(record);
        // Any missing predictor makes the whole output missing.
        if (null == predictors) {
            LOGGER.error("Scoring for generalLinearModel : fail to convert input record to predictors.");
            return this.getOutputRecordWihtMissingValue();
        }
        // Fills indexes_X and values_X for this record; a failure also yields a missing output.
        if (!ppMatrix.expandRowX(predictors, indexes_X, values_X)) {
            LOGGER.error("Scoring for generalLinearModel : ExpandRowX() return false!");
            return this.getOutputRecordWihtMissingValue();
        }

        if (settings.isPrediction() || settings.isOutputAll()) {
            double result = Double.NaN;
            // Only the first row of betaArray is used.
            result = GeneralRegressionModel.XMultiplyBeta(indexes_X, values_X, this.betaArray[0]);
            outputRecord.setField(0, result);
        }

        // Runs after the prediction, so the prediction is unaffected. Entries whose coefficient is
        // exactly 0 are zeroed so those terms add nothing to the variance below.
        for (int i = 0; i < indexes_X.length; ++i) {
            if (0.0 == this.betaArray[0][indexes_X[i]]) {
                values_X[i] = 0;
            }
        }

        double standardError = 0;
        if (settings.isStandardDeviation() || settings.isOutputAll()) {
            if (null != PCovMatrix) {
                // computeVSV gives x'Vx for the sparse row x, and its square root is the standard
                // error.
                standardError = PCovMatrix.computeVSV(indexes_X, values_X);
                standardError = Math.sqrt(standardError);
            }
            else {
                standardError = Double.NaN;
            }

            // The standard error goes to field 1 when the prediction takes field 0, and to field 0
            // otherwise, matching the descriptor order.
            outputRecord.setField((settings.isPrediction() || settings.isOutputAll()) ? 1 : 0, standardError);
        }
        return outputRecord;
    }

    @Override
    protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {
        List<ScoreResultDescriptor> result = new ArrayList<ScoreResultDescriptor>();

        if (settings.isPrediction() || settings.isOutputAll()) {
            result.add(new ScoreResultDescriptor(ScoreResultType.PredictedValue, target.getName(), target.getStorage()));
        }

        if (settings.isStandardDeviation() || settings.isOutputAll()) {
            result.add(new ScoreResultDescriptor(ScoreResultType.StandardError, target.getName(), VariableStorage.Real));
        }
        return result;
    }

    @Override
    public boolean finishSetup() {
        if (super.finishSetup()) {
            // One slot per design-matrix effect, enough for the widest sparse row.
            int size = this.getPPMatrix().getNEffects();
            this.indexes_X = new int[size];
            this.values_X = new double[size];
            return true;
        }
        return false;
    }

    @Override
    public String getSubType() {
        return "GLR";
    }
}
