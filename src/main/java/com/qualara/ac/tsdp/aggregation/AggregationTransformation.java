/*
 * Applies one aggregation function to a numeric series over a fixed list of spans, giving one
 * result per span. The function and the output buffer are set up once in the constructor and
 * reused on every call.
 */
package com.qualara.ac.tsdp.aggregation;

import com.qualara.ac.actimeseries.meta.SeriesID;
import com.qualara.ac.tsdp.transformation.Transformation;

import java.util.List;

public class AggregationTransformation implements Transformation{
	public AggregationTransformation(List<AggregationParams> aspanList, AggregationType aggreType){
		spanList = aspanList;
		aggregateFunc = AggregationFunFactory.createAggregateFun(aggreType);
		// The output array is allocated once and refilled on each apply, so a returned array is
		// overwritten by the next call.
		output = new double[aspanList.size()];
	}

    @Override
    public double[] apply(SeriesID seriesID, double[] input) {
        // A null series yields null rather than an array of results.
        if(input == null)
            return null;

        double result;
        for(int i = 0; i < output.length; i++){
            AggregationParams span = spanList.get(i);
            // Each span picks a window of the input; for example, start 2 and length 3 aggregates
            // input[2], input[3] and input[4] into output[i].
            result = aggregateFunc.apply(input, span.getStart(), span.getLen());

            output[i] = result;
        }
        return output;
    }

    public String copyright() {
        return "Copyright Example Vendor 2011";
    }

    protected List<AggregationParams> spanList;
    protected AggregationFun aggregateFunc = null;
    protected double[] output = null;
}
