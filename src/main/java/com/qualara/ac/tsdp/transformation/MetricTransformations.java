/*
 * Picks a Transformation for each series by the series' metric value, falling back to a default
 * one.
 */
package com.qualara.ac.tsdp.transformation;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.actimeseries.meta.SeriesID;
import com.qualara.datarecord.DataVal;

import java.util.Map;

/**
 * Apply different transformation to series with different metric value. 
 */
public class MetricTransformations implements Transformation {
    
    public String copyright() { return "Copyright IBM Corp. 2011"; }
    
    protected Map<DataVal, Transformation> metricTransMap;
    protected Transformation defaultTrans;
    
    public MetricTransformations(Map<DataVal, Transformation> metricTransMap, Transformation defaultTrans) {
        this.metricTransMap = metricTransMap;
        this.defaultTrans = defaultTrans;
    }
    
    @Override
    public double[] apply(SeriesID id, double[] input) {
        double[] result = input;
        // The default is used when the map or id is null or the metric value has no entry; with no
        // default, that case throws ACException.
        if (metricTransMap == null || id==null || metricTransMap.get(id.getMetricValue())==null) {
            if (defaultTrans == null) {
                throw new ACException(ACMessages.INTERNAL_ERROR);
            }
            result = defaultTrans.apply(id, input);
        } else {
            Transformation trans = metricTransMap.get(id.getMetricValue());
            result = trans.apply(id, input);
        }
        return result;
    }

}
