/*
 * Scores one record with a linear regression. The prediction is the product of the design vector
 * and the first coefficient row. For the regression mining function, a standard error is also
 * computed as the square root of x'Vx against the parameter covariance matrix. finishSetup must
 * run first, because it sizes the shared indexes_X and values_X buffers that getXVector fills and
 * both calculations read. Output fields come in the order getPossibleResultDescriptors lists them:
 * prediction, then standard error.
 */
package com.qualara.ac.acpmml.model.generalregression;

import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.List;

public class RegressionModel extends GeneralRegressionModel{
    public RegressionModel(ScoreModel GRModel) {
        super(GRModel);
    }

    @Override
    public Record score(Record inputRecord, boolean isEncoded){
        inputRecord = super.score(inputRecord, isEncoded);    
        double[] record = encodedRecord.encode(inputRecord,isEncoded);        
        OutputRecord outputRecord = getOutputRecord();

        double[] predictors = convertRecordToPredictor(inputRecord ,true, record);
        // If the predictors are null or the design vector cannot be built, the missing-value
        // record is returned and nothing is computed.
        if(null == predictors){
            return getOutputRecordWihtMissingValue();
        }
             
        
        if(false == getXVector(predictors))
        {
            return getOutputRecordWihtMissingValue();
            
        }
        
        
        if(settings.isOutputPrediction() || settings.isOutputAll()){
            double result = Double.NaN;
            result = GeneralRegressionModel.XMultiplyBeta(indexes_X, values_X, betaArray[0]);
            outputRecord.setField(0,result);
            
        }
        // Effects whose coefficient is zero are zeroed in values_X so they add nothing to x'Vx.
        // The prediction above has already used the unchanged values, so this loop must come after
        // it.
        for (int i = 0; i < indexes_X.length; i++) {        
            if (0.0 == betaArray[0][indexes_X[i]]) {
            values_X[i] = 0.0;
            }
        }
        
        double standardError = 0.0;
        if((settings.isOutputStandardDeviation() || settings.isOutputAll())
                && MiningFunction.regression == getFunctionName()){
            // computeVSV gives the variance of the prediction, and its square root is the standard
            // error; a variance of 0.25 gives 0.5.
            if(null != PCovMatrix){
                standardError = PCovMatrix.computeVSV(indexes_X, values_X);
                standardError = Math.sqrt(standardError);
            }
            else
            {
                standardError = Double.NaN;            
            }
            // The standard error follows the prediction when that is output, else it goes at 0.
            outputRecord.setField((settings.isOutputPrediction() || settings.isOutputAll()) ? 1 : 0,standardError);
        }
         
        return outputRecord;
}

    @Override
    protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {
       List<ScoreResultDescriptor> result = new ArrayList<>();
       // Descriptors are added in the same order score writes its fields, so field 0 is the
       // prediction whenever it is output.
       if(settings.isOutputPrediction() || settings.isOutputAll()){
           result.add(new ScoreResultDescriptor(ScoreResultType.PredictedValue,target.getName(),target.getStorage()));            
       }
       if(settings.isOutputStandardDeviation() || settings.isOutputAll()){
           result.add(new ScoreResultDescriptor(ScoreResultType.StandardError,target.getName(),VariableStorage.Real));
       }
       return result;
       
    }

    @Override
    public boolean finishSetup() {
        if (super.finishSetup())
        {
            // There is one buffer slot per effect in the PP matrix, and every score call reuses
            // these arrays.
            int size = getPPMatrix().getNEffects();
            indexes_X = new int[size];
            values_X = new double[size];
            return true;
        }
            return false;
    }
     

    @Override
    public String getSubType() {
       return "LR";
    }


}
