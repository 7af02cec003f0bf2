/*
 * Builds the transformation pipeline from TSDPSettings: missing-value imputing, then either
 * aggregation or distribution, then manipulation, all joined in a ChainedTransformation.
 * Aggregation and distribution each precompute how input points map to output points by walking
 * the input and output DateTimeConvertor times together. They then wrap one transformation per
 * metric value, plus a default, in MetricTransformations. A mapping whose total does not match the
 * output point count is logged and raised as ACException.
 */
package com.qualara.ac.tsdp.transformation;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.actimeseries.datetime.TimeFuns;
import com.qualara.ac.tsdp.aggregation.AggregationParams;
import com.qualara.ac.tsdp.aggregation.AggregationTransformation;
import com.qualara.ac.tsdp.aggregation.AggregationType;
import com.qualara.ac.tsdp.base.TSDPUtils;
import com.qualara.ac.tsdp.distribution.DistributionParams;
import com.qualara.ac.tsdp.distribution.DistributionTransformation;
import com.qualara.ac.tsdp.distribution.DistributionType;
import com.qualara.ac.tsdp.manipulation.ManipulationFactory;
import com.qualara.ac.tsdp.missimputing.KMean;
import com.qualara.ac.tsdp.missimputing.KMedian;
import com.qualara.ac.tsdp.missimputing.LinearInterpolation;
import com.qualara.ac.tsdp.missimputing.LinearTrend;
import com.qualara.ac.tsdp.missimputing.MissImputingType;
import com.qualara.ac.tsdp.missimputing.SeriesMean;
import com.qualara.ac.tsdp.settings.TSDPParamConstants;
import com.qualara.ac.tsdp.settings.TSDPSettings;
import com.qualara.datarecord.DataVal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Dynamic creation of a transformation instance. 
 */
public class TransformationFactory {
   
    public String copyright() { return "Copyright IBM Corp. 2011"; }
    
    private static final Logger log = Logger.getLogger(TransformationFactory.class);
    private static final TimeFuns timeFuns = new TimeFuns();
    
    public static Transformation createChainedTransformation(TSDPSettings settings) {
        ChainedTransformation result = new ChainedTransformation();
        // May be null when no imputing type is set; addTransformation then skips it.
        Transformation missTrans = TransformationFactory.createImputingTransformation(settings.getMissingImputType(), settings.getInputConvertor().getPeriod(), settings.getkMeanParam(), settings.getkMedianParam());
        result.addTransformation(missTrans);
            
        // Aggregation is checked first, so it wins if the settings report both.
        if (settings.isAggregation()) {
            Transformation aggTrans = TransformationFactory.createAggregation(settings);
            result.addTransformation(aggTrans);
        } else if (settings.isDistribution()) {
            Transformation distTrans = TransformationFactory.createDistribution(settings);
            result.addTransformation(distTrans);
        }

        // add manipulation
        Transformation trans = ManipulationFactory.createManipTransformation(settings.getManipulationType());
        result.addTransformation(trans);
        
        return result;
        
    }

    /**
     * A null or unlisted type gives null, meaning no imputing step; period is only used by
     * LINEAR_INTERP.
     */
    public static Transformation createImputingTransformation(MissImputingType func, int period, int kMeanParam, int kMedianParam) {
        Transformation result = null;
        if (func!=null) {
            switch (func) {
                case LINEAR_INTERP:
                    result = new LinearInterpolation(period);
                    break;
                case SERIES_MEAN:
                    result = new SeriesMean();
                    break;
                case K_MEAN:
                    result = new KMean(kMeanParam);
                    break;
                case K_MEDIAN:
                    result = new KMedian(kMedianParam);
                    break;
                case LINEAR_TREND:
                    result = new LinearTrend();
                    break;
                default:
                    result = null;
                    break;
            }
        }
        
        return result;
    }
    
    public static Transformation createAggregation(TSDPSettings settings) {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("Create aggregation transformation ");
        }
        DateTimeConvertor inputConvertor = settings.getInputConvertor();
        DateTimeConvertor outputConvertor = settings.getOutputConvertor();
        // spanList gets one (start, len) pair per output point, naming the consecutive input
        // points folded into it.
        List<AggregationParams> spanList = new ArrayList<AggregationParams>(outputConvertor.getNumOfPoints());
        double oVal;
        double referTime = TSDPUtils.getCalibrationTime(settings);
        int start = 0;
        int outputIndex = 0;
        int len;
        double iTime;
        while (start < inputConvertor.getNumOfPoints() && outputIndex < outputConvertor.getNumOfPoints()) {
            // Because of the pre-increment, the boundary is the time of the next output point, so
            // output k collects the inputs before output k+1's time.
            oVal = outputConvertor.mapIndex2Time(++outputIndex);
            len = 0;
            if (log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG)) {
                log.debug("output Convertor: ( " + (outputIndex-1) +" , " + timeFuns.time2String(oVal) + " )");
            }
            
            // Input times are shifted by the calibration time before comparing; output times are
            // not.
            iTime = inputConvertor.mapIndex2Time(start) + referTime;
            // find the closest index in input convertor which its time >= oVal
            while (iTime < oVal && start + len < inputConvertor.getNumOfPoints()) {
                if (log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG)) {
                    log.debug("input Convertor: ( " + (start+len) +" , " + timeFuns.time2String(iTime) + " )");
                }
                len += 1;
                iTime = inputConvertor.mapIndex2Time(start + len) + referTime;
            }
            spanList.add(new AggregationParams(start, len));
            start = start + len;
        }
        // Fewer spans than output points means the input ran out first.
        if (spanList.size() != outputConvertor.getNumOfPoints()) {
            if (log.isEnabledFor(Level.ERROR)) {
                log.error("Error occured");
            }
            if (log.isEnabledFor(Level.ERROR)) {
                log.error("Input convertor:" + inputConvertor);
            }
            if (log.isEnabledFor(Level.ERROR)) {
                log.error("Output convertor:" + outputConvertor);
            }
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }
        // Every transformation shares the same spanList; metric values without their own type use
        // DEFAULT_AGGREGATION.
        Transformation defaultTrans = new AggregationTransformation(spanList, TSDPParamConstants.DEFAULT_AGGREGATION);
        
        Map<DataVal, Transformation> transMap = new HashMap<DataVal, Transformation>(settings.getMetricAggreTypeMap().size());
        for (Map.Entry<DataVal, AggregationType> entry : settings.getMetricAggreTypeMap().entrySet()) {
            transMap.put(entry.getKey(), new AggregationTransformation(spanList, entry.getValue()));
        }
        Transformation result = new MetricTransformations(transMap, defaultTrans);
        
        return result;
    }

    public static Transformation createDistribution(TSDPSettings settings) {
        double iVal;
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("Create distribution transformation ");
        }
        DateTimeConvertor inputConvertor = settings.getInputConvertor();
        DateTimeConvertor outputConvertor = settings.getOutputConvertor();
        // Holds one count per input point: how many output points that input is spread over.
        int[] distLenEachPoint = new int[inputConvertor.getNumOfPoints()];
        int outputIndex = 0;
        for (int i=0; i<inputConvertor.getNumOfPoints(); i++) {
            // The boundary is the time of the next input point, with no calibration time added,
            // unlike createAggregation.
            iVal = inputConvertor.mapIndex2Time(i+1);
            if (log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG)) {
                log.debug("input Convertor: ( " + (i+1) + " , " + timeFuns.time2String(iVal) + " )");
            }
            int len = 0;
            
            // The time lookup runs before the bound test, so mapIndex2Time is also called with the
            // output count as index once outputs are used up. E.g. if 31 output times fall before
            // input 1's time, distLenEachPoint[0] is 31.
            while (outputConvertor.mapIndex2Time(outputIndex) < iVal && outputIndex < outputConvertor.getNumOfPoints()) {
                if (log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG)) {
                    log.debug("output Convertor: ( " + outputIndex +" , " + timeFuns.time2String(outputConvertor.mapIndex2Time(outputIndex)) + " )");
                }
                outputIndex += 1;
                len++;
            }
            distLenEachPoint[i] = len;
        }
        DistributionParams distParams = new DistributionParams(distLenEachPoint);
        // The counts must cover every output point exactly once.
        if (distParams.getTotalLength() != outputConvertor.getNumOfPoints()) {
            if (log.isEnabledFor(Level.ERROR)) {
                log.error("Error occured");
            }
            if (log.isEnabledFor(Level.ERROR)) {
                log.error("Input convertor:" + inputConvertor);
            }
            if (log.isEnabledFor(Level.ERROR)) {
                log.error("Output convertor:" + outputConvertor);
            }
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }
        // All per-metric transformations share distParams and the distribution method, differing
        // only in distribution type.
        Transformation defaultTrans = new DistributionTransformation(distParams, settings.getDistributionMethod(), TSDPParamConstants.DEFAULT_DISTRIBUTION);
        
        Map<DataVal, Transformation> transMap = new HashMap<DataVal, Transformation>(settings.getMetricDistTypeMap().size());
        for (Map.Entry<DataVal, DistributionType> entry : settings.getMetricDistTypeMap().entrySet()) {
            transMap.put(entry.getKey(), new DistributionTransformation(distParams, settings.getDistributionMethod(), entry.getValue()));
        }
        
        return new MetricTransformations(transMap, defaultTrans);
    }

}
