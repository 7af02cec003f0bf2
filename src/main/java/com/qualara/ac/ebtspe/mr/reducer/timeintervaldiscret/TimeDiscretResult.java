/*
 * Carries the first-pass result back after the warnings: the discrete rule, the name of the chosen
 * transformation and the three category encoders, written and read in that order. Only the
 * transformation's method travels, so reading rebuilds BestTransformation from the method alone.
 */
package com.qualara.ac.ebtspe.mr.reducer.timeintervaldiscret;

import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.ebtspe.algorithm.DiscreteRule;
import com.qualara.ac.ebtspe.mr.reducer.ReducerResult;
import com.qualara.ac.ebtspe.setting.TransformMethod;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The result of the first pass: the rule that cuts the time intervals (with the transformation
 * chosen for them), and the categories of the entity, event type and event value fields that the
 * data model did not give (null where it did).
 */
public class TimeDiscretResult extends ReducerResult {
    private DiscreteRule discreteRule = null;
    private BestTransformation bestTransform = null;
    private Encoder entityIDVarEncoder = null;
    private Encoder eventTypeVarEncoder = null;
    private Encoder eventValueVarEncoder = null;

    public DiscreteRule getDiscreteRule() {
        return discreteRule;
    }

    public void setDiscreteRule(DiscreteRule discreteRule) {
        this.discreteRule = discreteRule;
    }

    public BestTransformation getBestTransform() {
        return bestTransform;
    }

    public void setBestTransform(BestTransformation bestTransform) {
        this.bestTransform = bestTransform;
    }

    public Encoder getEntityIDVarEncoder() {
        return entityIDVarEncoder;
    }

    public void setEntityIDVarEncoder(Encoder encoder) {
        entityIDVarEncoder = encoder;
    }

    public Encoder getEventTypeVarEncoder() {
        return eventTypeVarEncoder;
    }

    public void setEventTypeVarEncoder(Encoder encoder) {
        eventTypeVarEncoder = encoder;
    }

    public Encoder getEventValueVarEncoder() {
        return eventValueVarEncoder;
    }

    public void setEventValueVarEncoder(Encoder encoder) {
        eventValueVarEncoder = encoder;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // The superclass writes the warnings first, so a reader must start with super.readObject
        // too.
        super.writeObject(dataOutput);
        ACSerializationUtils.writeObject(DiscreteRule.class, discreteRule, dataOutput);
        // Only the method name is written; the skewness scoring behind the choice is not carried.
        dataOutput.writeUTF(bestTransform == null ? "" : bestTransform.getTransMethod().toString());
        for (Encoder encoder : new Encoder[] { entityIDVarEncoder, eventTypeVarEncoder, eventValueVarEncoder }) {
            // Each encoder is cast to CategoricalEncoder for writing, so a setter given any other
            // kind of non-null Encoder makes this write throw ClassCastException.
            ACSerializationUtils.writeObject(CategoricalEncoder.class, (CategoricalEncoder) encoder, dataOutput);
        }
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        super.readObject(dataInput);
        discreteRule = ACSerializationUtils.readObject(DiscreteRule.class, dataInput);
        TransformMethod method = TransformMethod.fromString(dataInput.readUTF());
        // A name that matches no method leaves bestTransform null.
        bestTransform = method == null ? null : new BestTransformation(method);
        // The three encoders come back in the order entity, event type, event value, matching the
        // array in writeObject.
        entityIDVarEncoder = ACSerializationUtils.readObject(CategoricalEncoder.class, dataInput);
        eventTypeVarEncoder = ACSerializationUtils.readObject(CategoricalEncoder.class, dataInput);
        eventValueVarEncoder = ACSerializationUtils.readObject(CategoricalEncoder.class, dataInput);
        return this;
    }
}
