/*
 * Scores the sum method by adding up the base models' real-valued predictions. Each base output is
 * read at the model's predicate index, and null values are skipped. The total goes into field 0
 * only when prediction or all output is enabled.
 */
package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

public class SumRegressionScorer extends MultiModelScorer{

  public SumRegressionScorer(MiningModel model) {
    super(model);
  }

  @Override
  public Record score(Record inputRecord, boolean isEncoded) {
    super.score(inputRecord, isEncoded);
    
    OutputRecord outputRecord = model.getOutputRecord();
    
    // Null predictions are skipped, so outputs 1.5, null and 2.0 give 3.5, and all-null outputs
    // give 0.0. Non-null values are cast to RealVal.
    double sum = 0.0;
    
    for (OutputRecord baseOutput : baseModelOutputs) {
      DataVal dataVal = baseOutput.getField(model.getPredicateIndex());
      if(!dataVal.isNull()){
        RealVal realVal = (RealVal)dataVal;
        sum = sum + realVal.getVal();
      }
    }
    
    int fieldIndex = 0;
    // With neither setting enabled, the shared record is returned without the sum written.
    if(model.getSettings().isOutputPrediction() || model.getSettings().isOutputAll()){
      outputRecord.setField(fieldIndex++, sum);
    }
    
    return outputRecord;
  }
  
  
}
