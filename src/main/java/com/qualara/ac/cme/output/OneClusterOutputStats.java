/*
 * Holds the statistics for one cluster. collectOutputJob1 builds a fresh WholeDataStats from an
 * internal-evaluation cluster result, filling in means and variances, cut points derived from
 * median quartiles, and category frequencies. collectOutputJob2 then adds continuous distribution
 * summaries from an external-evaluation result, but only when job 1 has already created dataStats.
 * The purity, NMI, RI, F-measure and within-cluster importance arrays are filled in from outside
 * through their setters.
 */
package com.qualara.ac.cme.output;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.cme.base.CMEUtils;
import com.qualara.ac.cme.mapreduce.ExterEvalDSIIOneClusterResult;
import com.qualara.ac.cme.mapreduce.InterEvalDSOneClusterResult;
import com.qualara.ac.cme.settings.Settings;
import com.qualara.math.matrix.DenseRectMatrix;

import java.util.List;

public class OneClusterOutputStats{
	/**
	 * Stays null until collectOutputJob1 runs; collectOutputJob2 checks for null before using it.
	 */
	private WholeDataStats dataStats = null;
	private double goodness = Double.NaN;

	private List<DenseRectMatrix> withInAssociationMeasure = null;
	private double[] purity = null;
	private double[] NMI = null;
	private double[] RI = null;
	private double[] FMeasure = null;
	
	private double[] withInImportances = null;

	private VarList varList;
	private Settings settings;

	public OneClusterOutputStats(VarList varList, Settings settings) {
		this.varList = varList;
		this.settings = settings;
	}

	/**
	 * Each call replaces dataStats with a new WholeDataStats, so any distribution summary added
	 * earlier by collectOutputJob2 is lost; call this method before job 2.
	 */
	public void collectOutputJob1(InterEvalDSOneClusterResult oneCluOut) {
		// 1. get meansandvariance and medianQuarCutPoints
		dataStats = new WholeDataStats(varList, settings);
		dataStats.setMeanVariance(oneCluOut.getMeanVariance());
		// The cut points are built from the median and quartiles by CMEUtils.createCutPoints
		// instead of being stored directly.
		dataStats.setMedianQuarCutPoints(CMEUtils
				.createCutPoints(oneCluOut.getMedianQuartiles()));
		// 2. get cat frequency
		dataStats.setCatFrequency(oneCluOut.getCatFrequency());
	}

	/**
	 * If collectOutputJob1 has not run, dataStats is null and these summaries are dropped without
	 * an error.
	 */
	public void collectOutputJob2(ExterEvalDSIIOneClusterResult oneModelOut) {
		// 1. get cont var dis'ns summaries
		if (null != dataStats)
			dataStats.setContDstributionSummary(oneModelOut.getDataSummaries());
	}

	public WholeDataStats getDataStats() {
		return dataStats;
	}

	public double getGoodness() {
		return goodness;
	}

	public List<DenseRectMatrix> getWithInAssociationMeasure() {
		return withInAssociationMeasure;
	}

	public double[] getPurity() {
		return purity;
	}

	public double[] getNMI() {
		return NMI;
	}

	public double[] getRI() {
		return RI;
	}

	public double[] getFMeasure() {
		return FMeasure;
	}

	public double[] getWithInImportances() {
		return withInImportances;
	}

	public void setWithInImportances(double[] withInImportances) {
		this.withInImportances = withInImportances;
	}

	public void setPurity(double[] purity) {
		this.purity = purity;
	}

	public void setNMI(double[] nMI) {
		NMI = nMI;
	}

	public void setRI(double[] rI) {
		RI = rI;
	}

	public void setFMeasure(double[] fMeasure) {
		FMeasure = fMeasure;
	}


}
