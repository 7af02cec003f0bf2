/*
 * Scores a record with a cumulative-link ordinal model. For each target category it builds a
 * linear predictor from that category's intercept in betaArray[0], the shared slopes in
 * betaArray[1] and an offset. It then turns the inverse-link values, which are cumulative, into
 * per-category probabilities by taking differences. The most probable category becomes the
 * prediction and its probability the default confidence. The output record holds prediction,
 * confidence and probabilities in the order getPossibleResultDescriptors lists them. finishSetup
 * must run after the cumulative link type is set, because it sizes the shared buffers and builds
 * linkFunc from that type.
 */
package com.qualara.ac.acpmml.model.generalregression;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.i18n.Messages;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.ac.acpmml.settings.ConfidencePolicy;
import com.qualara.ac.acregres.LinkFunctionType;
import com.qualara.ac.acregres.linkfunctions.LinkFunction;
import com.qualara.ac.acregres.linkfunctions.LinkFunctionFactory;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OrdinalMultinomialModel extends MultinomialModel {
    /**
     * This is the effect position whose coefficient is taken per category. At -1 no effect matches
     * it, so every effect reads its slope from betaArray[1].
     */
    protected int interceptIndex = -1;
    /**
     * Defaults to true; score does not read it.
     */
    private boolean ordinalSignChanged = true;
    
    /**
     * Stays null until finishSetup builds it from cumulativeLinkType, and setting the type
     * afterwards does not rebuild it.
     */
    LinkFunction linkFunc = null;
    protected LinkFunctionType cumulativeLinkType;

    public boolean isOrdinalSignChanged() {
        return ordinalSignChanged;
    }

    public void setOrdinalSignChanged(boolean ordinalSignChanged) {
        this.ordinalSignChanged = ordinalSignChanged;
    }

    public OrdinalMultinomialModel(ScoreModel other) {
        super(other);
    }

    @Override
    public Record score(Record inputRecord, boolean isEncoded) {
        double maxProb = 0.0;
        int maxProbIndex = -1;
        List<Variable> predictorList = getPredictors();
        int targetCategoryCount = getTargetCategoryCount();
        // The base class is scored first; the input record is then encoded and used for
        // everything below.
        super.score(inputRecord, isEncoded);
        double[] record = encodedRecord.encode(inputRecord,isEncoded);
        double[] predictors = convertRecordToPredictor(inputRecord,true, record);
        if (null == predictors) {
            return getOutputRecordWihtMissingValue();
        }

        if (false == getXVector(predictors)) {
            return getOutputRecordWihtMissingValue();
        }
        double offsetTerm = 0.0;
        // When an offset variable is configured, the offset is read from the record; otherwise the
        // fixed offsetValue is used.
        if (useOffsetVarialbe) {
            Variable offsetVariable = predictorList.get(offsetVariableIndex);
            int valueIndex = offsetVariable.getValueIndex();
            DataVal offset = inputRecord.getField(valueIndex);
            offsetTerm = ACUtils.doubleValue(offset);
         }
        if(!useOffsetVarialbe){
            offsetTerm = offsetValue;
        }
        
        int missingCategory = -1;
        double beta = 0.0,x = 0.0;
        int index = 0;
        for(int category = 0; category < targetCategoryCount;category++){
            y[category] = 0.0; //init
            // A missing intercept marks the open-ended top category, which gets no linear
            // predictor and keeps y at 0.
            if(MissingValue.isMissing(betaArray[0][category])){
                missingCategory = category;
            }
            else{
                for(int i = 0;i<indexes_X.length;i++){
                    index = indexes_X[i];
                    x = values_X[i];
                    // Only the intercept effect is category-specific; every other effect uses one
                    // slope shared by all categories.
                    if(getInterceptIndex() == index){
                        beta = betaArray[0][category];
                    }
                    else{
                        beta = betaArray[1][index];
                    }
                    y[category] += x * beta;
                }
                y[category ] += offsetTerm;
           }
        }
        // The last missing intercept must belong to the final category. If no intercept is
        // missing, missingCategory stays -1 and this throws as well.
        if(missingCategory != targetCategoryCount-1){
            throw new ACException(Messages.MISSING_TARGET_CATEGORY_NOT_THE_LAST_ONE);
        }
        // Probabilities are differences of cumulative values F(y). With three categories,
        // F(y0)=0.2 and F(y1)=0.7 give 0.2, 0.5 and 0.3, so index 1 is predicted. The strict
        // comparison keeps the earlier category on ties.
        probability[0] = linkFunc.getInverseValue(y[0]);
        maxProb = probability[0];
        maxProbIndex  =0;
        for(int j=1;j<(targetCategoryCount -1 );j++){
            probability[j] = linkFunc.getInverseValue(y[j])-linkFunc.getInverseValue(y[j-1]);
            if(maxProb < probability[j]){
                maxProb = probability[j];
                maxProbIndex = j;
            }
        }
        // The final category takes the probability mass remaining above the last threshold.
        probability[missingCategory] = 1-linkFunc.getInverseValue(y[missingCategory-1]);
        if(maxProb < probability[missingCategory]){
            maxProb = probability[missingCategory];
            maxProbIndex = missingCategory;
        }          
                
        OutputRecord outputRecord = getOutputRecord();
        index = 0;
        if(settings.isOutputPrediction() || settings.isOutputAll()){
            // The winning index is decoded back to the target's own value.
            DataVal predictedVal = target.getEncoder().decode(maxProbIndex);
            outputRecord.setField(index++,predictedVal);
        }

        if (settings.isOutputConfidence() || settings.isOutputAll()) {
                double confidence = maxProb;
                if (settings.getConfidencePolicy() == ConfidencePolicy.onIncrease) {
                    // A copy is passed, so the helper cannot change the probability buffer.
                    double[] probs = Arrays.copyOf(probability, probability.length);
                    confidence = GeneralRegressionModel.getConfidenceOnIncrease(probs);
                }
                outputRecord.setField(index++, confidence);
        }
        
        if (settings.isOutputProbabilityCategory() || settings.isOutputAll()) {
                // Writes one field per target category, in index order.
                for (int categoryIndex = 0; categoryIndex < targetCategoryCount; categoryIndex++) {
                    outputRecord.setField(index++, probability[categoryIndex]);
                }
        }
        return outputRecord;
    }


    @Override
    public void setCumulativeLinkFunctonType(LinkFunctionType type) {
        this.cumulativeLinkType = type;
    }

    @Override
    public LinkFunctionType getCumulativeLinkFunctonType() {
        return this.cumulativeLinkType;
    }
    public int getInterceptIndex() {
        return interceptIndex;
    }

    public void setInterceptIndex(int index) {
            this.interceptIndex = index;
    }
    
    
    @Override
    protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {
        List<ScoreResultDescriptor> descriptors;

        descriptors = new ArrayList<>();
        String targetName = target.getName();
        VariableStorage targetStorage = target.getStorage();
        Encoder targetEncoder = target.getEncoder();
        if (settings.isOutputPrediction() || settings.isOutputAll()) {
            descriptors.add(new ScoreResultDescriptor(ScoreResultType.PredictedValue, targetName, targetStorage));
        }
        if (settings.isOutputConfidence() || settings.isOutputAll()) {
            descriptors.add(new ScoreResultDescriptor(ScoreResultType.Confidence, targetName, targetStorage));
        }

        if (settings.isOutputProbabilityCategory() || settings.isOutputAll()) {
            // Adds one probability descriptor per entry of betaArray[0], each labelled with the
            // decoded category value.
            for (int i = 0; i < betaArray[0].length; i++) {
                DataVal dv = targetEncoder.decode(i);
                descriptors.add(new ScoreResultDescriptor(ScoreResultType.Probability, targetName, targetStorage, dv));
            }
        }
        return descriptors;
    }


    @Override
    public int getTargetCategoryCount() {
        int targetCategoryCount = 0;
        Encoder targetEncoder = getTarget().getEncoder();
        // Without a value list the count is one more than getNumOfCategories, so 3 gives 4.
        if (targetEncoder.hasValueList()) {
            targetCategoryCount = targetEncoder.getNumOfCategories();
        } else {
            //target has no value list, this means zero-based indexes. 
            targetCategoryCount = targetEncoder.getNumOfCategories() + 1;
        }
        return targetCategoryCount;
    }

    @Override
    public boolean finishSetup() {
        if (super.finishSetup()) {
            // Buffers are sized once here and reused by every score call, so score must not run
            // before setup succeeds.
            int size = getPPMatrix().getNEffects();
            indexes_X = new int[size];
            values_X = new double[size];
            int targetCategoryCount = getTargetCategoryCount();
            probability = new double[targetCategoryCount];
            y = new double[ targetCategoryCount ];
            linkFunc = LinkFunctionFactory.createLinkFunction(cumulativeLinkType, 0);
            return true;
        } else {
            return false;
        }
    }     

    @Override
    public String getSubType() {
        
        return "OR";
    }
    
}
