/*
 * Accumulates a cross-products state over data records and merges such states across results. The
 * DataInput constructor reads a FitRegressionSharedData to get the location field indexes, the
 * invalid points and the design matrix. It then sizes scratch arrays for either the dense row form
 * (with intercept) or the sparse form (without). updateForIterator feeds each record through
 * processRecord, which skips records at invalid points and otherwise expands the row through the
 * design matrix and adds it to provMeans with weight 1.0; record counts are then taken from the
 * iterator. merge adds another result's state and counts, while writeObject and readObject carry
 * only provMeans.
 */
package com.qualara.ac.stp.mr.fitregression2;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.IteratorUpdatable;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.acmath.ProvMeans;
import com.qualara.ac.acmetadata.record.FilterRecordIterator;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.acstem.base.STPoint;
import com.qualara.analyticframework.api.Traversable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class FitRegressionResult implements ACSerializable, IteratorUpdatable, Mergeable<FitRegressionResult> {
    private static final long serialVersionUID = 5729754679756481322L;
    private static final Logger log = Logger.getLogger(FitRegressionResult.class);
    private List<Integer> indexesOfLocations = null;
    /**
     * The default of 2 holds only when no shared data is given; otherwise it becomes the number of
     * location indexes.
     */
    private int dimension = 2;
    private Set<STPoint> invalidPoints = null;
    private LiteDesignMatrix designMatrix = null;
    private boolean hasIntercept = false;
    private double[] designRowValues = null;
    private int[] designIndices = null;
    private double[] designNonZeroValues = null;

    /**
     * Holds an empty state even without shared data, so getProvMeans returns an object before
     * anything has been read, until readObject replaces it.
     */
    private ProvMeans provMeans = new ProvMeans();
    private double nTotalRecs = 0;
    private double nValidRecs = 0;
    /**
     * Counts this result itself, so a fresh result reports 1. Each successful merge adds exactly
     * one, whatever the other result's own count was.
     */
    private int nResults = 1;

    public FitRegressionResult() {
        
    }
    
    /**
     * A null input leaves every field at its default, the same as the no-argument constructor. An
     * IOException while reading the shared data is rethrown as an ACException carrying the
     * serialization error message.
     */
    public FitRegressionResult(DataInput sharedDataInput) {
        if (sharedDataInput != null) {
            FitRegressionSharedData sd = new FitRegressionSharedData();
            try {
                sd.readObject(sharedDataInput);
            } catch (IOException e) {
                throw new ACException(ACMessages.SERIALIZATION_ERROR);
            }
            indexesOfLocations = sd.getIndexesOfLocations();
            dimension = indexesOfLocations.size();
            designMatrix = sd.getDesignMatrix();
            invalidPoints = sd.getInvalidLocations();

            // One more than the design matrix's parameter count; for example, 5 parameters give a
            // state sized 6 and, with an intercept, a dense row of 6 slots.
            int nParams = designMatrix.getNParameters() + 1;
            hasIntercept = designMatrix.hasIntercept();

            // Only the arrays for the chosen form are allocated and the other form's fields stay
            // null. processRecord branches on the same hasIntercept flag, so it only ever touches
            // the allocated pair.
            if (hasIntercept) {
                designRowValues = new double[nParams];
            } else {
                int nEffects = designMatrix.getNEffects() + 1;
                designIndices = new int[nEffects];
                designNonZeroValues = new double[nEffects];
            }

            provMeans = new ProvMeans(nParams, hasIntercept);

            if (log.isDebugEnabled()) {
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("Intercept : " + hasIntercept);
                }
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("Parameters : " + nParams);
                }
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("Percent of Covariates : " + designMatrix.getNCovariates() * 100 / nParams);
                }
            }
        }
    }

    public LiteDesignMatrix getDesignMatrix() {
        return designMatrix;
    }

    public Set<STPoint> getInvalidPoints() {
        return invalidPoints;
    }

    public ProvMeans getProvMeans() {
        return provMeans;
    }

    public double getnTotalRecs() {
        return nTotalRecs;
    }

    public double getnValidRecs() {
        return nValidRecs;
    }

    /**
     * Reads the last entry of the means array, for example index 3 of a length-4 array. Returns 1
     * when no means exist yet.
     */
    public double getyMean() {
        double res = 1;
        if (provMeans.getMeans() != null) {
            int pos = provMeans.getMeans().length - 1;
            res = provMeans.getMeans()[pos];
        }
        return res;
    }

    protected boolean isInvalidPoint(double[] record) {
        boolean invalid = false;

        // A null or empty set counts the record as valid without building a point. Otherwise the
        // coordinates are copied from the record fields named by indexesOfLocations into a new
        // STPoint, which is then looked up in the set.
        if (invalidPoints != null && invalidPoints.size() > 0) {
            STPoint pt = new STPoint(dimension);
            for (int i = 0; i < dimension; i++) {
                pt.setCoordinate(i, record[indexesOfLocations.get(i)]);
            }

            invalid = invalidPoints.contains(pt);
            pt = null;
        }

        return invalid;
    }

    protected void processRecord(double[] record) {
        // If the point is invalid, skip
        if (!isInvalidPoint(record)) {
            boolean result = false;

            if (hasIntercept) {
                result = designMatrix.expandRowXY(record, designRowValues);
                if (result) {
                    result = provMeans.update(designRowValues, 1.0);
                }
            } else {
                result = designMatrix.expandRowXY(record, designIndices, designNonZeroValues);
                if (result) {
                    result = provMeans.update(designNonZeroValues, designIndices, 1.0);
                }
            }

            // A false result from either the expansion or the update aborts the whole traversal
            // with an internal-error ACException rather than skipping the record.
            if (!result) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Failed to update cross-products matrix.");
                }
                throw new ACException(ACMessages.INTERNAL_ERROR);
            }
        }
    }

    @Override
    public void updateForIterator(Traversable<double[]> iter) {

        while (iter.hasNext()) {
            double[] record = iter.next();
            processRecord(record);
        }

        // The counts are read after the loop so they cover every record traversed. The iterator
        // must be a FilterRecordIterator or the cast throws ClassCastException. Each call
        // overwrites the counts rather than adding to them.
        nTotalRecs = ((FilterRecordIterator) (Object) iter).getNTotalRecords();
        nValidRecs = ((FilterRecordIterator) (Object) iter).getNValidRecords();
    }

    @Override
    public void merge(FitRegressionResult result) {
        // A null result, or one without a state, is ignored and leaves the counts and nResults
        // unchanged. A failed state merge throws before any count is added.
        if (result != null && result.getProvMeans() != null) {
            if (!provMeans.merge(result.getProvMeans())) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Error occured on merging cross-products.");
                }
                throw new ACException(ACMessages.INTERNAL_ERROR);
            }
            nTotalRecs += result.getnTotalRecs();
            nValidRecs += result.getnValidRecs();
            nResults++;
        }
    }

    public int getNMerged() {
        if (log.isDebugEnabled()) {
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("nTotalRecs = " + nTotalRecs);
            }
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("nValidRecs = " + nValidRecs);
            }
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("getNMerged() = " + nResults);
            }
        }
        return nResults;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // Only the cross-products state is written; the counts, nResults and design fields are
        // not. A result rebuilt by readObject therefore keeps the counts it held before reading,
        // which are zero for a new object.
        ACSerializationUtils.writeObject(ProvMeans.class, provMeans, dataOutput);
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        provMeans = ACSerializationUtils.readObject(ProvMeans.class, dataInput);
        return this;
    }

    @Override
    public String toString() {
        return "FitRegressionResult [designMatrix=" + designMatrix + ", hasIntercept=" + hasIntercept + ", designRowValues=" + Arrays.toString(designRowValues) + ", designIndices="
                + Arrays.toString(designIndices) + ", designNonZeroValues=" + Arrays.toString(designNonZeroValues) + ", provMeans=" + provMeans + ", nTotalRecs=" + nTotalRecs + ", nValidRecs=" + nValidRecs
                + ", nResults=" + nResults + "]";
    }

}
