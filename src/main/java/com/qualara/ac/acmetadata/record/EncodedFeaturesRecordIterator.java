package com.qualara.ac.acmetadata.record;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.analyticframework.api.pull.RecordIterator;

/**
 * An EncodedRecordIterator that encodes the given feature columns in place of the variables with
 * the input role. Target, weights and record IDs are encoded as usual; the encoded record keeps the
 * variable-position layout, and positions that are neither features nor role variables stay NaN.
 */
public class EncodedFeaturesRecordIterator extends EncodedRecordIterator {

    /**
     * @param recordIterator
     *            the raw records
     * @param varList
     *            variables and their encoders
     * @param featuresIndex
     *            positions (in varList) of the variables to encode as features
     */
    public EncodedFeaturesRecordIterator(RecordIterator recordIterator, VarList varList, int[] featuresIndex) {
        super(recordIterator, varList);
        this.inputFields = featuresIndex.clone();
        this.inputEncoders = new Encoder[this.inputFields.length];
        for (int i = 0; i < this.inputFields.length; i++) {
            this.inputEncoders[i] = varList.getVar(this.inputFields[i]).getEncoder();
        }
    }
}
