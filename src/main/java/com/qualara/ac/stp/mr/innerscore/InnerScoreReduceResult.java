/*
 * Accumulates the sums of squares for one reduce task from the tuples InnerScoreMapResult emits,
 * each holding a predicted and an observed target. init must run before mergeResult: it reads the
 * lag and intercept parameters and the alpha array, plus the target mean when the intercept is on.
 * Each merged record adds to the residual sum and to the total sum, which is centered on the
 * shared mean when there is an intercept. getReduceResult copies both sums into the
 * InnerScoreMRresult it returns.
 */
package com.qualara.ac.stp.mr.innerscore;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.ppm.mr.MultiSortRecord;
import com.qualara.ac.stp.mr.results.StpReduceResult;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class InnerScoreReduceResult extends StpReduceResult {
    
    @Override
    public String copyright() {
        return "Copyright Sample Labs 2011";
    }
    
    private static final Logger log = Logger.getLogger(InnerScoreReduceResult.class);
    
    private transient int maxTimeLag = 0;
    
    private transient double[] alphaArr = null;
    
    protected InnerScoreMRresult result;
    
    private transient double y_square = 0;
    private transient double y_preY_square = 0;    // sum of (y - y_hat)^2
    private transient double y_mean = 0;    // used for calculate R^2 while hasIntercept
    private transient boolean hasIntercept = false;
    
    @Override
    public void init(Parameters parameters,
                     DataInput sharedData) {
        super.init(parameters, sharedData);
        ParamParser parser = ParamParser.getParser(parameters);
        // The parameter keys "arLag" and "intercept" come from the job parameters that ParamParser
        // parses.
        maxTimeLag = parser.getInt("arLag");
        hasIntercept = parser.getBool("intercept");
        
        result = new InnerScoreMRresult();
        try {
            // The shared data holds the alpha array and then, only when there is an intercept, the
            // target mean. On an IOException the error is logged and init continues, leaving the
            // defaults in place.
            alphaArr = ACSerializationUtils.readDoubleArray(sharedData);
            if(hasIntercept) {
                y_mean = sharedData.readDouble();
            }
        } catch (IOException e) {
            if (log.isEnabledFor(Level.ERROR)) {
                log.error(e.getMessage());
            }
            e.printStackTrace();
        }
        
        // A missing or wrong-length alpha array is only logged. Initialization still completes.
        if(alphaArr == null || maxTimeLag != alphaArr.length)
            if (log.isEnabledFor(Level.ERROR)) {
                log.error("Alpha Array should have same lengh with MaxLag");
            }
        
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("init InnerScoreReduceResult");
        }
    }

    @Override
    public void mergeResult(Record record) {
        // Decodes one sort key, one second key and two real values, matching the tuple layout from
        // InnerScoreMapResult.
        MultiSortRecord multiRecord = MultiSortRecord.readMultiSortRecord(1, 1, 2, record, null);
        double preY = 0;
        double initY = 0;
        if (multiRecord.getRealValueList().get(0).isNull()){
            preY = Double.NaN;
        } else {
            preY = multiRecord.getRealValueList().get(0).getVal();
        }
        
        if (multiRecord.getRealValueList().get(1).isNull()){
            initY = Double.NaN;
        } else {
            initY = multiRecord.getRealValueList().get(1).getVal();
            // The observed value feeds the mean/variance even when the prediction is null. The
            // running statistics can therefore count more rows than the sums below.
            result.getyMeanVariance().update(initY);
        }
        
        // A pair with either value missing adds nothing to either sum.
        if( MissingValue.isMissing(preY) || MissingValue.isMissing(initY) )
            return;
        
        // With an intercept the total sum is centered on the shared mean. For example, observed 5,
        // predicted 4 and mean 3 add 4 to y_square and 1 to y_preY_square.
        if (hasIntercept) {
            y_square += ((initY-y_mean)*(initY-y_mean));
        } else {
            y_square += initY*initY;
        }

        y_preY_square += ((initY-preY)*(initY-preY));
    }

    @Override
    public ACSerializable getReduceResult() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("get InnerScoreReduceResult");
        }
        // The sums live in this class's own fields and are copied into result only here. Calling
        // this method again returns the same object with the latest totals.
        result.setY_preY_square(y_preY_square);
        result.setY_square(y_square);
        return result;
    }
    
    public void setMaxTimeLag(int maxTimeLag) {
        this.maxTimeLag = maxTimeLag;
    }
    public void setAlphaArr(double[] alphaArr) {
        this.alphaArr = alphaArr;
    }
    
}
