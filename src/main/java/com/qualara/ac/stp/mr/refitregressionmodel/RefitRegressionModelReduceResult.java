/*
 * Reduces sorted records for the refit regression model. init loads the shared data and sizes the
 * buffers. mergeResult accumulates matrices per time index. Once a time index is complete, it
 * subtracts alpha-weighted copies of the preceding maxTimeLag time indices, multiplies by the
 * shared matHInv matrix and merges the outcome into provisional means. The range of each record's
 * last real value is tracked alongside, and getReduceResult or finish then releases the buffers
 * and stores that range in the result.
 */
package com.qualara.ac.stp.mr.refitregressionmodel;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.acmath.ProvMeans;
import com.qualara.ac.acstem.base.ProvMeansState;
import com.qualara.ac.acstem.mr.Finishable;
import com.qualara.ac.ppm.mr.MultiSortRecord;
import com.qualara.ac.stp.mr.results.StpReduceResult;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RefitRegressionModelReduceResult extends StpReduceResult implements Finishable {

    private static final Logger log = Logger.getLogger(RefitRegressionModelReduceResult.class);
    /**
     * Matrices for the time indices seen under the current reducer key, keyed by time index. The
     * map is cleared when the key changes and trimmed from its low end after each lag computation.
     */
    private transient Map<Integer, RefitRegRedMatrixes> matrixes = new HashMap<Integer, RefitRegRedMatrixes>();
    private RefitRegRedResult reducerResult = null;
    private transient RefitRegressionModelRedShareData shareData = new RefitRegressionModelRedShareData();
    private transient int maxTimeLag = 0;
    private transient int realValueSize = 0;
    /**
     * Starts at Integer.MAX_VALUE so the first time index seen becomes the minimum.
     */
    private transient int minTimeIndex = Integer.MAX_VALUE;
    /**
     * Range of the last real value over all records, not reset when the key changes; with no
     * records merged they stay at -Double.MAX_VALUE and Double.MAX_VALUE.
     */
    private transient double yMax = -Double.MAX_VALUE;
    private transient double yMin = Double.MAX_VALUE;

    /**
     * Scratch matrices reused for each completed time index, so the buffered matrices stay
     * unchanged for use as lags of later time indices.
     */
    private RefitRegRedMatrixes matrixCur = null;

    private transient double[] designRowValues = null;
    private transient double[] tempProvRecord = null;
    private  transient int curRedKey = Integer.MAX_VALUE;

    @Override
    public void init(Parameters parameters, DataInput sharedData) {
    	super.init(parameters, sharedData);
        ParamParser parser = ParamParser.getParser(parameters);
        // arLag sets how many earlier time indices are subtracted; it must not exceed the length
        // of the shared alpha array.
        maxTimeLag = parser.getInt("arLag");

        try {
			shareData.readObject(sharedData);
		} catch (IOException e) {
			throw new RuntimeException("Failed to read shared data", e);
		}
        // Real values per record: one per factor, one per covariate, plus one more, which
        // mergeResult treats as the y value.
        realValueSize = shareData.getMatDesign().getFactors().size() + shareData.getMatDesign().getCovariates().size() +1;
        reducerResult = new RefitRegRedResult();
        reducerResult.setProvMeans(new ProvMeansState(new ProvMeans(shareData.getMatDesign().getNParameters()
                                + shareData.getRecordsQ().calculateSize() + 1, false)));
        matrixCur = new RefitRegRedMatrixes(shareData);
        designRowValues = new double[shareData.getMatDesign().getNParameters() + 1];
        tempProvRecord = new double[shareData.getMatDesign().getNParameters() + shareData.getRecordsQ().calculateSize() + 1];

        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("init RefitRegressionModelReduceResult");
        }
    }

    public void mergeResult(Record record) {
    	// Each record has one sorting field (the reducer key), two secondary fields (time index,
    	// location index) and realValueSize real values.
    	MultiSortRecord multiRecord = MultiSortRecord.readMultiSortRecord(1, 2, realValueSize, record, null);
        long redKey = ((IntVal) multiRecord.getSortingFields().get(0)).getVal();
        // The time index arrives as a real value and is truncated to int.
        int timeIndex = (int) ((RealVal) multiRecord.getSecondarySortingFields().get(0)).getVal();
        int locIndex = (int)((IntVal) multiRecord.getSecondarySortingFields().get(1)).getVal();

        // A new reducer key starts a fresh series: buffered matrices of the previous key are
        // dropped and the minimum restarts at this time index. With an empty map, the minimum is
        // set by the check further down instead.
        if (curRedKey != redKey && matrixes.size() > 0) {
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("curRedKey:" + curRedKey + " |redKey:" + redKey);
            }
            matrixes.clear();
            minTimeIndex = timeIndex;
        }
        curRedKey = (int) redKey;

        double[] realValue = new double[multiRecord.getRealValueList().size()];
        for (int i = 0; i < realValue.length; i++) {
            realValue[i] = multiRecord.getRealValueList().get(i).getVal();
        }
        if (realValue[realValue.length - 1] > yMax) {
            yMax = realValue[realValue.length - 1];
        }
        if (realValue[realValue.length - 1] < yMin) {
            yMin = realValue[realValue.length - 1];
        }

        if (matrixes.get(timeIndex) == null) {
            matrixes.put(timeIndex, new RefitRegRedMatrixes(shareData));
            if (timeIndex < minTimeIndex) {
                minTimeIndex = timeIndex;
            }
        }
       
        matrixes.get(timeIndex).update(timeIndex,locIndex,realValue,designRowValues,shareData.getMatDesign(),shareData.getRecordsQ());
        if (matrixes.get(timeIndex).updateFinished()) {
            if (log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG)) {
                log.debug("Job5 reducer key:" + redKey + " | time index:" + timeIndex + " update finished");
            }
            // compute again
            int curInd = timeIndex - minTimeIndex;

            // Only time indices with maxTimeLag predecessors in the window contribute; earlier
            // ones serve only as lags. The matrices for timeIndex-1 down to timeIndex-maxTimeLag
            // must already be in the map.
            if (curInd >= maxTimeLag) {
                double[] curXTemp = null;
                double[] preXTemp = null;

                double[] curITemp = null;
                double[] preITemp = null;

                double[] curYTemp = null;
                double[] preYTemp = null;

                double alpha = 0.0;
                matrixes.get(timeIndex).getMatX().copyTo(matrixCur.getMatX());
                matrixes.get(timeIndex).getMatI().copyTo(matrixCur.getMatI());
                matrixes.get(timeIndex).getMatY().copyTo(matrixCur.getMatY());

                curXTemp = matrixCur.getMatX().getMatrix();
                curITemp = matrixCur.getMatI().getMatrix();
                curYTemp = matrixCur.getMatY().getMatrix();

                for (int i = 0; i < maxTimeLag; i++) {
                    alpha = shareData.getAlphaArray()[i];

                    if (log.isEnabledFor(Level.DEBUG)) {
                        log.debug("compute X I Y start");
                    }
                    // update X
                    preXTemp = matrixes.get(timeIndex - (i + 1)).getMatX().getMatrix();
                    for (int j = 0; j < curXTemp.length; j++) {
                        curXTemp[j] -= alpha * preXTemp[j];
                    }
                    // update I
                    preITemp = matrixes.get(timeIndex - (i + 1)).getMatI().getMatrix();
                    for (int j = 0; j < curITemp.length; j++) {
                        curITemp[j] -= alpha * preITemp[j];
                    }
                    // update Y
                    preYTemp = matrixes.get(timeIndex - (i + 1)).getMatY().getMatrix();
                    for (int j = 0; j < curYTemp.length; j++) {
                        curYTemp[j] -= alpha * preYTemp[j];
                    }
                    if (log.isEnabledFor(Level.DEBUG)) {
                        log.debug("compute X I Y end");
                    }
                }

                // <time index,level5RedMatrixes>
                matrixes.remove(minTimeIndex);// matrix of the min time index
                minTimeIndex++;
                matrixCur.multiplyMatHORMatHInvHighSpeed(shareData.getMatHInv());

                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("getProvMeans start");
                }
                // Merges the provisional means of the transformed matrices into reducerResult,
                // passing tempProvRecord as the working array sized in init.
                reducerResult.getProvMeanState().merge(matrixCur.getProvMeans(tempProvRecord));
            }
        }

    }

    /**
     * Meant for one call after all records are merged: the buffers are released, so a later
     * mergeResult would fail on the null map.
     */
    public ACSerializable getReduceResult() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("get RefitRegressionModelReduceResult");
        }
        // for once call when finished
        // clear resource
        matrixes = null;

        shareData = null;
        designRowValues = null;

        tempProvRecord = null;
        // ymax
        reducerResult.setyMax(yMax);
        // ymin
        reducerResult.setyMin(yMin);
        return reducerResult;
    }

    public int getMaxTimeLag() {
        return maxTimeLag;
    }

    /**
     * Changing the lag after records are merged alters which time indices are processed and how
     * many alpha values are read.
     */
    public void setMaxTimeLag(int maxTimeLag) {
        this.maxTimeLag = maxTimeLag;
    }

    /**
     * Releases the same buffers as getReduceResult plus matrixCur, logs the sizes of the result's
     * matrices and provisional means when debug is on, stores the y range and returns false.
     */
    @Override
    public boolean finish() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("finish()");
        }
        // for once call when finished
        // clear resource
        matrixes = null;

        shareData = null;
        matrixCur = null;
        designRowValues = null;

        tempProvRecord = null;

        int resMatSize = reducerResult.getMatrixes().size();

        if (log.isDebugEnabled()) {
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Map< Integer, RefitRegRedMatrixes > size: " + resMatSize);
            }

            for (Map.Entry<Integer, RefitRegRedMatrixes> ent : reducerResult.getMatrixes().entrySet()) {

                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("RefitRegRedMatrixes:" + ent.getKey());
                }
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("----matX row=" + ent.getValue().getMatX().getNRows() + "|matX col=" + ent.getValue().getMatX().getNCols());
                }
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("----matY row=" + ent.getValue().getMatY().getNRows() + "|matY col=" + ent.getValue().getMatY().getNCols());
                }
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("----matI row=" + ent.getValue().getMatI().getNRows() + "|matI col=" + ent.getValue().getMatI().getNCols());
                }
            }
            if ((reducerResult.getProvMeanState().getProvMeans().getMeans()) != null) {
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("reducerResult ProvMeans meansArray size:" + reducerResult.getProvMeanState().getProvMeans().getMeans().length);
                }
            }
            if (reducerResult.getProvMeanState().getProvMeans().getXProds() != null) {
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("reducerResult ProvMeans XProds(SymMat) row:" + reducerResult.getProvMeanState().getProvMeans().getXProds().getNRows());
                }
            }
        }
        // ymax
        reducerResult.setyMax(yMax);
        // ymin
        reducerResult.setyMin(yMin);
        return false;

    }

}
