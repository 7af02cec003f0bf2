package com.qualara.ac.paramregresmodel.initparam;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmath.accumstats.ProvMeans;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.paramregresmodel.base.OLSMethod;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.util.HashMap;
import java.util.Map;

/**
 * Reducer plan of ParamRegrs (Parametric Regression) algorithm which is used to calculate the
 * initial value of Beta.
 * 
 * 
 */
public class InitParamReducer implements Reducer {

    /**
     * The object to keep ProvMeans to calculate OLS.
     */
    private ProvMeans reducerResult = null;

    /**
     * OLS method class to calculate the initialvalue.
     */
    private OLSMethod ols = null;

    /**
     * Initial value results to save the beta value corresponding to the initial value in the slave node. 
     */
    private InitParamResults initValueResults = new InitParamResults();

    /**
     * This method doesn't implement anything.
     * @param  parameters Parameter's information
     * @param  datadict DataDict's information
     * @param  initdata the data saved in the distributed_shared_data
     */
    @Override
    public void initReducer(Parameters parameters, VarList datadict, DataInput initdata) {

    }

    /**
     * Merge the mapper results
     * @param  mapperResults MapperResults
     */
    @Override
    public void mergeMapperResults(RecordIterator mapperResults) {
        while (mapperResults.hasNext()) {

            Record record = mapperResults.next();
            ProvMeans mapResult = ACSerializationUtils.readObject(ProvMeans.class, record);

            // The first deserialized ProvMeans becomes the accumulator itself. Later mapper
            // results are merged into that object rather than into a fresh copy.
            if (reducerResult == null) {
                // get the first join result
                reducerResult = mapResult;
            }

            else {
                //merge multiple results
                reducerResult.merge(mapResult);
            }
        }
    }
    /**
     * Get the reduce results.
     * @return  Map<String,ACSerializable>
     */
    @Override
    public Map<String, ACSerializable> getReduceResults() {
        // Runs only after mergeMapperResults has consumed every mapper record, since it fits on
        // the final merged statistics.
        ols = new OLSMethod(reducerResult);
        ols.fit();

        initValueResults.setParam(ols.getBeta());
        initValueResults.setRedun(ols.getRedun());

        // Only the last entry of the variances is used, and its square root is stored, so the
        // value is a standard deviation despite the setter's name. For example, a last variance of
        // 4.0 is stored as 2.0.
        initValueResults.setVariance(Math.sqrt(ols.getVariances()[ols.getVariances().length - 1]));

        Map<String, ACSerializable> result = new HashMap<String, ACSerializable>();
        // There is always exactly one result entry, under the key "0".
        result.put("0", initValueResults);
        return result;
    }

}
