package com.qualara.ac.stp.mr.fitregression;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmath.ProvMeans;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.acstem.base.ProvMeansState;
import com.qualara.ac.acstem.base.STPoint;
import com.qualara.ac.stp.base.STPUtils;
import com.qualara.ac.ppm.mr.MultiSortRecord;
import com.qualara.ac.stp.mr.results.StpMapResult;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Map side. It accumulates the cross-products of the expanded design rows of every usable record,
 * and emits a single state keyed by task id.
 */
public class FitRegressionMapperResult extends StpMapResult {
    @Override
    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    private static final Logger log = Logger.getLogger(FitRegressionMapperResult.class);
    private RegMapperShareData regMapperShareData;
    private int taskId;
    private ProvMeansState provMeans;
    private LiteDesignMatrix designMatrix;
    private double[] designRowValues;
    private int[] designIndices;
    private double[] designNonZeroValues;

    public FitRegressionMapperResult() {
        super();
    }

    /**
     * Initialize the mapper.
     *
     * @param params
     *            The parameters of the component.
     * @param varList
     *            The list of variables.
     * @param mapperSharedData
     *            Serialized object of shared data.
     */
    @Override
    public void init(Parameters params, VarList varList, DataInput mapperSharedData) {
        super.init(params, varList, mapperSharedData);
        // The task id becomes the sort key of the one record returned by getResult.
        this.taskId = STPUtils.getTaskId(params);

        // Shared data is read once per mapper. Its design matrix and invalid set are reused for
        // every record.
        regMapperShareData = STPUtils.readObject(RegMapperShareData.class, mapperSharedData);

        designMatrix = regMapperShareData.getDesignMatrix();

        // pre-allocate arrays for efficiency
        designRowValues = new double[designMatrix.getNParameters() + 1];
        // The sparse buffers are sized one past the effect count and are filled only when there is
        // no intercept. The dense buffer above is filled only with an intercept.
        designIndices = new int[designMatrix.getNEffects() + 1];
        designNonZeroValues = new double[designMatrix.getNEffects() + 1];

        // The width must equal the designRowValues length, because ProvMeans is updated from these
        // buffers.
        provMeans = new ProvMeansState(new ProvMeans(designMatrix.getNParameters() + 1, designMatrix.hasIntercept()));

        if (log.isDebugEnabled()) {
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Intercept : " + designMatrix.hasIntercept());
            }
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Parameters : " + (regMapperShareData.getDesignMatrix().getNParameters() + 1));
            }
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Percent of Covariates : " + designMatrix.getNCovariates() * 100 / designMatrix.getNParameters());
            }
        }
    }

    /**
     * This overload does nothing. All accumulation happens in updateResult(double[]).
     */
    @Override
    public void updateResult(double[] record, STPoint location, double timeIndex) {
        // nothing to do here
    }

    /**
     * Update the cross-products matrix for each {@code record}.
     *
     * @param record
     *            The record to update the cross-products matrix.
     */
    @Override
    public void updateResult(double[] record) {
        // Location and time index come from the record itself, and both must be present before
        // anything is accumulated.
        STPoint location = getLocationValue(record);
        double timeIndex = getTimeIndexValue(record);

        /**
         * If any one of the point coordinates is missing or the time-index
         * value is missing or if the point is invalid (which means that at
         * least one location value or the time-index value is missing in the
         * whole time series, the point is invalid), don't update the
         * cross-products matrix.
         *
         */
        if (STPUtils.hasMissingValue(location) || MissingValue.isMissing(timeIndex)) {
            return;
        }

        // Locations flagged invalid across the whole series are dropped even when this record is
        // complete, so every time step of such a location is excluded.
        if (regMapperShareData.getInvalidSet().getInvalidLocations().contains(location)) {
            return;
        }

        /**
         * If the record has a value missing for any of the target or
         * predictors, don't update the cross-products matrix.
         *
         */
        if (STPUtils.hasMissingValue(record, indexesOfTargetAndPredictors)) {
            // Checked before expansion so that expandRowXY only sees rows with a complete target
            // and predictors.
            return;
        }

        boolean suc = false;
        // With an intercept the row is expanded densely. Without one, only the non-zero values and
        // their column indices go to the matching sparse update.
        if (designMatrix.hasIntercept()) {
            suc = designMatrix.expandRowXY(record, designRowValues);
            if (suc) {
                suc = provMeans.getProvMeans().update(designRowValues, 1.0);
            }
        } else {
            suc = designMatrix.expandRowXY(record, designIndices, designNonZeroValues);
            if (suc) {
                suc = provMeans.getProvMeans().update(designNonZeroValues, designIndices, 1.0);
            }
        }

        /**
         * If the cross-products matrix can not be updated, then an internal
         * error occurs.
         *
         */
        if (!suc) {
            if (log.isEnabledFor(Level.ERROR)) {
                log.error("Failed to update cross-products matrix.");
            }
            // A failed expansion or update aborts the whole map task rather than silently skipping
            // the record.
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }
    }

    /**
     * Returns a list of result as serializable objects, holding the
     * cross-products matrix of this mapper.
     * <p>
     * This procedure returns only one single MultiSortRecord since there is
     * only one result to be expected.
     * </p>
     *
     * @return A list of result ({@code MultiSortRecord}).
     */
    @Override
    public List<MultiSortRecord> getResult() {
        // Always exactly one record, even when no record was accumulated. In that case the state
        // is empty.
        List<MultiSortRecord> ret = new ArrayList<MultiSortRecord>();
        ret.add(new MultiSortRecord(STPUtils.intsToDataVals(new int[] {taskId}), null, null, provMeans));

        return ret;
    }
}
