/*
 * Carries the alpha coefficient array and the target mean as shared data for the inner-score
 * reduce step. Both are serialized as the double array first and then one double.
 * InnerScoreReduceResult.init reads that layout back, but it reads the trailing mean only when the
 * intercept parameter is set.
 */
package com.qualara.ac.stp.mr.innerscore;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class InnerScoreRedShareData implements ACSerializable {
    private static final long serialVersionUID = -3120981581270359393L;
    public String copyright() {
        return "Copyright Sample Labs 2011";
    }
    /**
     * Stays null until setAlphaArr is called, so an unset array is serialized as whatever
     * writeDoubleArray emits for null.
     */
    private   double [] alphaArr  = null;
    private double yMean = 0.0;
    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        ACSerializationUtils.writeDoubleArray(alphaArr, dataOutput);
        dataOutput.writeDouble(yMean);
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        alphaArr = ACSerializationUtils.readDoubleArray(dataInput);
        yMean = dataInput.readDouble();
        return this;
    }
    
    public void setAlphaArr(double[] alphaArr) {
        this.alphaArr = alphaArr;
    }
    
    public void setyMean(double yMean) {
        this.yMean = yMean;
    }

}
