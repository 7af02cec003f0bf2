/*
 * Reduces time-sorted records, grouped by a long key, into per-key sums of autoregressive residual
 * cross-products, then checks whether the fit is perfect. init reads the lag order, the
 * coefficients and the location count. mergeResult spreads each value into the residual vectors of
 * the later times it affects. It also folds each finished residual vector into that key's S and T
 * matrices. finish folds the last vector of each key and merges all keys into one
 * FitModelCheckRedResult, which getReduceResult returns. A key's records must arrive in ascending
 * time order, with all locations of a time before the next time.
 */
package com.qualara.ac.stp.mr.fitmodelcheckgoodness;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.acstem.mr.Finishable;
import com.qualara.ac.ppm.mr.MultiSortRecord;
import com.qualara.ac.stp.mr.results.StpReduceResult;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;
import com.qualara.math.matrix.DenseSymMatrix;

import java.io.DataInput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class FitModelCheckGoodnessReduceResult extends StpReduceResult implements Finishable {

    /**
     * Logger
     */
    private final static Logger log = Logger.getLogger(FitModelCheckGoodnessReduceResult.class);

    /**
     * Autoregressive order p, read from arLag; the residual at time t uses the values at times t-1
     * down to t-p.
     */
    private transient int maxTimeLag = 0;

    /**
     * The coefficient for lag k is stored at index k-1; init expects exactly maxTimeLag entries.
     */
    private transient double[] alphaArr = null;

    /**
     * Length of every residual vector and dimension of the S and T matrices.
     */
    private transient int locationSize;

    /**
     * Largest allowed ratio of absMaxRes to absMaxTar for the fit to still count as perfect.
     */
    private transient double comTol = 1e-12;

    /**
     * Largest absolute non-null second value seen by mergeResult, across all keys.
     */
    private transient double absMaxTar = 0d;

    /**
     * Largest absolute entry of any folded residual vector, across all keys.
     */
    private transient double absMaxRes = 0d;

    // < SubPop, <time, epsilon array >>
    private transient Map<Long, Map<Integer, double[]>> epsilon = new HashMap<Long, Map<Integer, double[]>>();

    /**
     * First time index seen per key; full residuals start at this time plus maxTimeLag.
     */
    private transient Map<Long, Integer> minTimeStamp = new HashMap<Long, Integer>();

    /**
     * Last time index seen per key; finish uses it to find the residual vector that no later
     * record folded.
     */
    private transient Map<Long, Integer> maxTimeStamp = new HashMap<Long, Integer>();

    // << SubPop, S and T matrix >> ; ReduceResult
    private transient Map<Long, FitModelCheckRedResult> redResult = new HashMap<Long, FitModelCheckRedResult>();

    /**
     * Combined result over all keys, empty until finish merges into it; the only instance field
     * not marked transient.
     */
    private FitModelCheckRedResult result = new FitModelCheckRedResult();

    /**
     * Reads the parameters, then the coefficient array and the location count from the shared
     * data, matching the write order of FitModelCheckRedShareData. A read failure, or a
     * coefficient count differing from arLag, is only logged and the method does not throw.
     */
    @Override
    public void init(Parameters parameters, DataInput sharedData) {
        super.init(parameters, sharedData);
        ParamParser parser = ParamParser.getParser(parameters);

        maxTimeLag = parser.getInt("arLag");
        comTol = parser.getDouble("compTolerance");

        try {
            alphaArr = ACSerializationUtils.readDoubleArray(sharedData);
            locationSize = sharedData.readInt();
        } catch (IOException e) {
            if (log.isEnabledFor(Level.ERROR)) {
                log.error(e.getMessage());
            }
            e.printStackTrace();
        }
        if ((alphaArr == null) || (maxTimeLag != alphaArr.length)) {
            if (log.isEnabledFor(Level.ERROR)) {
                log.error("alphaArr should same length with MaxLag"); //$NON-NLS-1$
            }
        }
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("init AutoRegresiveReduceResult");
        }

    }

    @Override
    public void mergeResult(Record record) {
        MultiSortRecord multiRecord = MultiSortRecord.readMultiSortRecord(1, 2, 2, record, null);

        // Each long key gets its own residual vectors and its own S and T matrices.
        long redKey = ((IntVal) multiRecord.getSortingFields().get(0)).getVal();

        double zValue = 0d;
        // A null first value is carried on as NaN, which then spreads into every residual it
        // contributes to.
        if (multiRecord.getRealValueList().get(0).isNull()) {
            zValue = Double.NaN;
        } else {
            zValue = multiRecord.getRealValueList().get(0).getVal();
        }

        // The time index arrives as a real value and is truncated to int.
        int timeIndex = (int) ((RealVal) multiRecord.getSecondarySortingFields().get(0)).getVal();
        int locIndex = (int) ((IntVal) multiRecord.getSecondarySortingFields().get(1)).getVal();

        // Only the second value feeds absMaxTar; it plays no part in the residuals.
        if (!multiRecord.getRealValueList().get(1).isNull()
                && (Math.abs(multiRecord.getRealValueList().get(1).getVal()) > absMaxTar)) {

            absMaxTar = Math.abs(multiRecord.getRealValueList().get(1).getVal());

        }

        // Compute S and T
        if (minTimeStamp.get(redKey) == null) {
            // The first record of a key fixes its start time, so that record must carry the key's
            // earliest time.
            minTimeStamp.put(redKey, timeIndex);
        }
        // Overwritten on every record, so after the last one it holds the key's final time.
        maxTimeStamp.put(redKey, timeIndex);

        // A new key gets an empty residual map and new locationSize-by-locationSize S and T
        // matrices.
        if (epsilon.get(redKey) == null) {
            epsilon.put(redKey, new HashMap<Integer, double[]>());
            redResult.put(redKey,
                          new FitModelCheckRedResult(new DenseSymMatrix(locationSize),
                                                     new DenseSymMatrix(locationSize)));
        }

        int curInd = timeIndex - minTimeStamp.get(redKey);

        // Residual times before first+maxTimeLag are never formed, so a value at time s only goes
        // to times t from first+maxTimeLag up to s+maxTimeLag, each subtracting alpha[t-s-1]*z.
        // With maxTimeLag 2 and first time 10, a value at time 11 gives curInd 1: i=0 updates time
        // 12 with alpha[0], i=1 updates time 13 with alpha[1].
        if (curInd < maxTimeLag) {
            for (int i = 0; i < curInd + 1; i++) {
                double[] eps1st = epsilon.get(redKey).get(minTimeStamp.get(redKey) + maxTimeLag + i);

                if (eps1st == null) {
                    // Residual vectors are created lazily, one per time, and Java fills them with
                    // zeros.
                    eps1st = new double[locationSize];
                    epsilon.get(redKey).put(minTimeStamp.get(redKey) + maxTimeLag + i, eps1st);
                }

                eps1st[locIndex] -= alphaArr[minTimeStamp.get(redKey) + maxTimeLag + i - 1 - timeIndex] * zValue;

            }
        } else {

            // z is added to its own time's residual, and alpha[k-1]*z is subtracted from the
            // residual at time+k for each lag k up to maxTimeLag. This gives eps_t = z_t minus the
            // sum of alpha[k-1]*z_(t-k). With maxTimeLag 2, a value at time 12 adds to 12,
            // subtracts alpha[0]*z at 13 and alpha[1]*z at 14.
            for (int i = 0; i <= maxTimeLag; i++) {
                double[] eps1st = epsilon.get(redKey).get(timeIndex + i);

                if (eps1st == null) {
                    eps1st = new double[locationSize];
                    epsilon.get(redKey).put(timeIndex + i, eps1st);
                }

                if (i == 0) {
                    eps1st[locIndex] += zValue;
                } else {
                    eps1st[locIndex] -= alphaArr[i - 1] * zValue;
                }
            }
        }

        // The first record of a later time means every location of the previous time has arrived,
        // so that residual vector is complete. The first full vector, at first+maxTimeLag, is
        // folded when a record at first+maxTimeLag+1 arrives.
        if (curInd > maxTimeLag) {
            // Compute S_i and T_i;
            double[] eps1low = epsilon.get(redKey).get(timeIndex - 1);

            // Null when an earlier record of this same time already folded and removed it, so each
            // vector is folded once.
            if (eps1low != null) {

                for (int i = 0; i < eps1low.length; i++) {
                    if (Math.abs(eps1low[i]) > absMaxRes) {
                        absMaxRes = Math.abs(eps1low[i]);
                    }
                }

                DenseSymMatrix tmpSij = new DenseSymMatrix();
                tmpSij.setToVV(eps1low);

                // The n(n+1)/2 bound walks the packed triangle of the symmetric matrices. Each S
                // entry gains the matching entry built from the residual vector, and T counts the
                // vectors added to that entry. A pair is skipped when either side is missing.
                for (int i = 0; i < locationSize * (locationSize + 1) / 2; i++) {
                    if (!MissingValue.isMissing(redResult.get(redKey).getsMatrix().getMatrix()[i])
                            && !MissingValue.isMissing(tmpSij.getMatrix()[i])) {

                        redResult.get(redKey).getsMatrix().getMatrix()[i] += tmpSij.getMatrix()[i];
                        redResult.get(redKey).gettMatrix().getMatrix()[i] += 1d;
                    }
                }
                // Removing the vector marks it as folded and keeps only unfinished residuals in
                // the map.
                epsilon.get(redKey).remove(timeIndex - 1);
            }
        }
    }

    /**
     * Returns the combined result, which holds data only after finish has run.
     */
    @Override
    public ACSerializable getReduceResult() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("get FitModelCheckGoodnessReduceResult");
        }
        return result;
    }

    /**
     * A key's last-time vector is never followed by another time, so it is folded here the same
     * way mergeResult folds. If the key spans fewer than maxTimeLag+1 times, no vector exists at
     * that time and nothing is added.
     */
    @Override
    public boolean finish() {

        Set<Map.Entry<Long, FitModelCheckRedResult>> enSet = redResult.entrySet();
        Iterator<Map.Entry<Long, FitModelCheckRedResult>> it = enSet.iterator();
        Map.Entry<Long, FitModelCheckRedResult> entry;

        while (it.hasNext()) {
            entry = it.next();
            Long key = entry.getKey();
            double[] eps1low = epsilon.get(key).get(maxTimeStamp.get(key));
            if (eps1low != null) {

                for (int i = 0; i < eps1low.length; i++) {
                    if (Math.abs(eps1low[i]) > absMaxRes) {
                        absMaxRes = Math.abs(eps1low[i]);
                    }
                }

                DenseSymMatrix tmpSij = new DenseSymMatrix();
                tmpSij.setToVV(eps1low);

                for (int i = 0; i < locationSize * (locationSize + 1) / 2; i++) {
                    if (!MissingValue.isMissing(entry.getValue().getsMatrix().getMatrix()[i])
                            && !MissingValue.isMissing(tmpSij.getMatrix()[i])) {

                        entry.getValue().getsMatrix().getMatrix()[i] += tmpSij.getMatrix()[i];
                        entry.getValue().gettMatrix().getMatrix()[i] += 1d;
                    }
                }

                epsilon.get(key).remove(maxTimeStamp.get(key));
            }
        }

        // result starts with null matrices, so the first key's matrices become its own and later
        // keys are added into them.
        for (Map.Entry<Long, FitModelCheckRedResult> rrEntry : enSet) {
            result.merge(rrEntry.getValue());
        }

        // The fit stays perfect unless absMaxRes exceeds comTol times absMaxTar. For example,
        // absMaxTar 5 and absMaxRes 2e-12 give a ratio of 4e-13, below the default 1e-12, so the
        // flag stays true. With absMaxTar 0 the flag is left unchanged.
        if ((absMaxTar > 0d) && (absMaxRes / absMaxTar > comTol)) {
            result.setArPerfectFit(false);
        }

        return true;
    }

    /**
     * These setters overwrite the values init reads and can be called in its place.
     */
    public void setMaxTimeLag(int maxTimeLag) {
        this.maxTimeLag = maxTimeLag;
    }

    public void setAlphaArr(double[] alphaArr) {
        this.alphaArr = alphaArr;
    }

    public void setLocationSize(int locationSize) {
        this.locationSize = locationSize;
    }
}
