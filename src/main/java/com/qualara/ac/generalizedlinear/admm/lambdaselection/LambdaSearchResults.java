package com.qualara.ac.generalizedlinear.admm.lambdaselection;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.record.FilterRecordIterator;
import com.qualara.ac.acregres.DesignMatrix;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.generalizedlinear.admm.base.ADMMUtils;
import com.qualara.ac.generalizedlinear.base.GLEFilterRecordIterator;
import com.qualara.ac.generalizedlinear.modelselection.variableselection.statistics.ASEStats;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.ac.generalizedlinear.settings.ScaleParaEstType;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.directorapi.ContainersResult;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.math.MissingValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The results of the ADMM runs of a penalty search, one per penalty ("admmOutput_i" names run
 * i's container): each run's estimates are scored by the average squared error of their
 * predictions on the test part of the records; the smallest error wins. Runs report as they
 * end and once more all together, so each run is taken once.
 */
public class LambdaSearchResults {

	private final GLESettings settings;
	private final DesignMatrix designMatrix;
	private final int[] effectIndex;
	private final double[] depFreqCount;
	private final VarList varList;
	private final double totalFreq;
	private final RecordChannel cachedData;
	private final int nRuns;
	private final Map<Integer, List<Double>> estimates = new HashMap<Integer, List<Double>>();
	private double minASE = Double.POSITIVE_INFINITY;
	private int choice = -1;

	public LambdaSearchResults(GLESettings settings, DesignMatrix designMatrix, int[] effectIndex, double[] depFreqCount,
			VarList varList, double totalFreq, RecordChannel cachedData, int nRuns) {
		this.settings = settings;
		this.designMatrix = designMatrix;
		this.effectIndex = effectIndex;
		this.depFreqCount = depFreqCount;
		this.varList = varList;
		this.totalFreq = totalFreq;
		this.cachedData = cachedData;
		this.nRuns = nRuns;
	}

	/**
	 * Takes the runs' containers among the results.
	 *
	 * @return whether every run has reported (the choice is then made)
	 */
	public boolean take(DirectorExecutionResults results) {
		ADMMUtils utils = new ADMMUtils();
		Iterator<DirectorExecutionResults.Result> it = results.iterator();
		while (it.hasNext()) {
			DirectorExecutionResults.Result result = it.next();
			if (result.getType() != DirectorExecutionResults.Result.ResultType.CONTAINER) {
				continue;
			}
			ContainerIterator containers = result.asContainerChannel().getContainerIterator();
			while (containers.hasNext()) {
				ReadableContainer container = containers.next();
				int index = Integer.parseInt(container.getName().split("\\.")[0].split("_")[1]);
				if (!estimates.containsKey(index)) {
					List<Double> est = utils.readEstimates(new ContainersResult(container.getName(), Collections.singletonList(container)));
					if (est != null) {
						estimates.put(index, est);
					}
				}
			}
		}
		if (choice < 0 && estimates.size() >= nRuns) {
			for (Map.Entry<Integer, List<Double>> e : estimates.entrySet()) {
				double ase = computeASE(e.getValue());
				if (!MissingValue.isMissing(ase) && (ase < minASE || ase == minASE && e.getKey() > choice)) {
					minASE = ase;
					choice = e.getKey();
				}
			}
		}
		return choice >= 0;
	}

	private double computeASE(List<Double> est) {
		double[] beta = new double[est.size()];
		for (int i = 0; i < beta.length; i++) {
			beta[i] = est.get(i);
		}
		DistributionType dist = settings.getDistributionType();
		boolean phiOrK = dist == DistributionType.NEG_BINOMIAL && settings.getNegBinomAncParaEst() == ScaleParaEstType.MLE
				|| settings.getScaleParaEstType() == ScaleParaEstType.MLE && (dist == DistributionType.NORMAL
						|| dist == DistributionType.GAMMA || dist == DistributionType.INVERSE_GAUSS || dist == DistributionType.TWEEDIE);
		if (phiOrK) {
			beta[beta.length - 1] = Math.exp(beta[beta.length - 1]);
		}
		ASEStats stats = new ASEStats(designMatrix, effectIndex, beta, 0.0, depFreqCount, settings);
		FilterRecordIterator records = new GLEFilterRecordIterator(cachedData.getRecordIterator(), varList, settings, true,
				totalFreq, depFreqCount, false);
		stats.updateForIterator((Traversable) records);
		double ase = stats.getASEStats();
		if (MissingValue.isMissing(ase)) {
			stats = new ASEStats(designMatrix, effectIndex, beta, 0.0, depFreqCount, settings);
			stats.updateForIterator((Traversable) new GLEFilterRecordIterator(cachedData.getRecordIterator(), varList,
					settings, true, totalFreq, depFreqCount, true));
			ase = stats.getASEStats();
		}
		return ase;
	}

	/**
	 * @return the index of the chosen run, -1 before the choice
	 */
	public int getChoice() {
		return choice;
	}

	public double getMinASE() {
		return minASE;
	}

	/**
	 * @return the estimates of the chosen run (in ADMM's order, the scale as its logarithm), or
	 *         null
	 */
	public List<Double> getChosenEstimates() {
		return choice < 0 ? null : estimates.get(choice);
	}
}
