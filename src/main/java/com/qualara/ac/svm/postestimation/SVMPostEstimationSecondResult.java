package com.qualara.ac.svm.postestimation;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.svm.base.ResultClassType;
import com.qualara.ac.svm.model.SVMDesignMatrix;
import com.qualara.ac.svm.mr.SVMMRResult;
import com.qualara.ac.svm.settings.SVMSettings;
import com.qualara.analyticframework.api.Traversable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Estimate sigma in second post estimation job
 */
public class SVMPostEstimationSecondResult implements SVMMRResult {
    
    public String copyright(){
        return "Copyright Sample Vendor 2011";
    }
    
    private static final long serialVersionUID = 1L;

    private int nMerged = 0;
    
    private transient SVMDesignMatrix designMatrix = null;

    // nonZeroInds and nonZeroVals help to avoid expensive memory allocation
    private transient int[] nonZeroInds = null;
    private transient double[] nonZeroVals = null;
    
    private transient int freqVar = -1;

    private transient int depVar = -1;

    /**
     * Weighted mean of absolute residuals, with weightedCount as its total frequency weight. These
     * two are the only fields written by writeObject.
     */
    private double sigma = 0.0;
    
    /**
     * Sigma from the first post estimation job. It fixes the residual window used in this pass.
     */
    private transient double firstSigma = 0.0;
    private transient double lower = 0.0;
    private transient double upper = 0.0;
    private double weightedCount = 0.0;    
    
    private transient SVMInternalScorer scorer = null;

    // only for continuous target
    private transient int nTarget = 1;

    /**
     * create result object with the given svm settings, varlist and upstream
     * data
     * 
     * @param settings
     *            svm settings
     * @param varList
     *            varList
     * @param sharedData
     *            upstream data
     */
    public SVMPostEstimationSecondResult(SVMSettings settings, VarList varList, DataInput sharedData) {
        // Without upstream data the object stays uninitialized, with no design matrix or scorer.
        // It can then only receive readObject or merge, not updateForIterator.
        if (sharedData != null) {
            try {
                // The constructor arguments are placeholders that readObject overwrites.
                PostEstimationSharedData postEstimationData = new PostEstimationSharedData(null, 0.0);
                postEstimationData.readObject(sharedData);

                double[] betaEstimates = postEstimationData.getEstimationParameters();
                double firstSigma = postEstimationData.getSigma();

                init(settings, varList, betaEstimates, firstSigma);
            } catch (IOException e) {
                e.printStackTrace();
                throw new ACException(ACMessages.SERIALIZATION_ERROR);
            }
        }
    }

    /**
     * create empty result object
     */
    public SVMPostEstimationSecondResult() {

    }

    /**
     * initialize result object with the given settings
     * 
     * @param settings
     *            svm settings
     * @param varList
     *            varList
     * @param paramEstimates
     *            estimated parameters
     * @param firstSigma
     *            first sigma estimates
     */
    public void init(SVMSettings settings, VarList varList, double[] paramEstimates, double firstSigma) {
        this.firstSigma = firstSigma;
        // Residuals count only inside [-5 * firstSigma, 5 * firstSigma]. For example, firstSigma
        // 2.0 gives [-10, 10]. With firstSigma 0 only an exact residual of 0 counts.
        lower = -5.0 * this.firstSigma;
        upper = 5.0 * this.firstSigma;

        // Without settings and varList, the index fields stay -1 and the buffers stay null.
        if (settings != null && varList != null) {
            this.freqVar = settings.getRegSettings().getFrequencyWeightVar();
            this.depVar = settings.getRegSettings().getDependent();

            this.designMatrix = new SVMDesignMatrix(settings.getRegSettings().getFactors(), settings.getRegSettings()
                    .getCovariates(), settings.getRegSettings().getFactorSizes(), settings.getRegSettings()
                    .isIntercept(), settings.getRegSettings().getDependent());

            // Both buffers are sized to the number of effects and reused for every record, so no
            // array is allocated per row.
            nonZeroInds = new int[designMatrix.getNEffects()];
            nonZeroVals = new double[designMatrix.getNEffects()];
        }

        scorer = new SVMInternalScorer(paramEstimates, nTarget);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // The field order must match readObject: weightedCount, then sigma. nMerged is not
        // serialized.
        dataOutput.writeDouble(this.weightedCount);
        dataOutput.writeDouble(this.sigma);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        this.weightedCount = dataInput.readDouble();
        this.sigma = dataInput.readDouble();

        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateForIterator(Traversable<double[]> iter) {
        // get sufficient statistics
        while (iter.hasNext()) {
            double[] record = iter.next();

            // Fills the shared buffers and returns how many leading entries of them are in use.
            int nPars = designMatrix.expandRowX(record, nonZeroInds, nonZeroVals);
            double freq = 1.0;

            // When there is no frequency weight variable, each record counts with weight 1.
            if (freqVar >= 0) {
                freq = record[freqVar];
            }

            double targetValue = record[depVar];
            updateRegrStats(targetValue, freq, nPars);
        }
    }

    private void updateRegrStats(double originalTarget, double freqWeight, int nPars) {
        double predictedTarget = scorer.getRegressionResult(nonZeroInds, nonZeroVals, nPars);
        // Residual is predicted minus observed. Only its absolute value enters sigma.
        double residual = predictedTarget - originalTarget;

        if (lower <= residual && residual <= upper)
            mergeSigma(Math.abs(residual), freqWeight);
    }
    
    private void mergeSigma(double absResidual, double freqWeight) {
        // Incremental weighted mean. Example: sigma 2.0 at weight 3, then residual 4.0 at weight
        // 1, gives total 4 and sigma 0.25*4 + 0.75*2 = 2.5. If both weights are 0, nothing changes.
        double totalWeight = freqWeight + this.weightedCount;
        if (totalWeight == 0.0)
            return;
        
        double coeff1 = freqWeight / totalWeight;
        double coeff2 = this.weightedCount / totalWeight;
        
        this.sigma = coeff1 * absResidual + coeff2 * this.sigma;
        
        this.weightedCount = totalWeight;        
    }

    /**
     * merge another result object which is partially calculated
     * 
     * @param input
     *            result object
     */
    @Override
    public void merge(SVMMRResult input) {
        if (input == null)
            return;

        SVMPostEstimationSecondResult other = (SVMPostEstimationSecondResult) input;
        // Treats the other sigma as one value weighted by its count. This gives the same mean as
        // feeding its records here, apart from rounding, in any merge order.
        mergeSigma(other.sigma, other.weightedCount);
        
        this.nMerged += other.nMerged;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void computeAfterMR() {
        // do nothing
    }

    /**
     * {@inheritDoc} 
     */
    @Override
    public ResultClassType getType() {
        return ResultClassType.PostEstimationSecond;
    }

    /**
     * get number of mappers' results that have been merged
     * 
     * @return number of mappers
     */
    public int getNMerged() {
        return nMerged;
    }

    /**
     * get total weighted count for this dataset
     * 
     * @return total weighted count
     */
    public double getWeightedCount() {
        return weightedCount;
    }
    
    public void setWeightedCount(double weightedCount) {
        this.weightedCount = weightedCount;
    }
    
    public double getSigma() {
        return sigma;
    }
}
