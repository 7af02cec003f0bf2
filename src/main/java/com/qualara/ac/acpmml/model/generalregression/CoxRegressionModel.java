/*
 * Cox regression variant of the general regression model, built from another general regression
 * model; its score and result-descriptor methods both return null.
 */
package com.qualara.ac.acpmml.model.generalregression;

import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.datarecord.Record;

import java.util.List;

public class CoxRegressionModel extends GeneralRegressionModel {
    @Override
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    public CoxRegressionModel(GeneralRegressionModel grModel) {
        super(grModel);
    }

    @Override
    public Record score(Record inputRecord, boolean isEncoded) {
        return null;
    }

    @Override
    protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {
        return null;
    }
}
