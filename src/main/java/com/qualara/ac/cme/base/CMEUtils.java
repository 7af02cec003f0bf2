package com.qualara.ac.cme.base;

import com.qualara.ac.acbase.efbining.EqualFreqBinning;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.BinningEncoder;
import com.qualara.ac.cluster.twostep.model.CFEntry;
import com.qualara.ac.cme.mapreduce.InterEvalDSOneClusterResult;
import com.qualara.ac.cme.mapreduce.InterEvalDSOneModelResult;
import com.qualara.ac.cme.settings.OneModelFieldIndex;
import com.qualara.ac.cme.settings.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers of the model evaluation: category frequencies of a cluster entry, the equal-frequency
 * binnings of the continuous fields (created per field, collected from several results, merged
 * and turned into cut points or binning encoders) and field names.
 */
public final class CMEUtils {

	private CMEUtils() {
	}

	/**
	 * The category counts of each categorical field from the NB array of a CFEntry, whose blocks
	 * end at the cumulative offsets cntIndex: {3, 5} gives one array of 3 counts and one of 2.
	 */
	public static List<int[]> getCatFrequency(int[] cntIndex, double[] nb) {
		List<int[]> result = new ArrayList<int[]>();
		if (cntIndex == null) {
			return result;
		}
		int start = 0;
		for (int end : cntIndex) {
			int[] counts = new int[end - start];
			for (int j = start; j < end; j++) {
				counts[j - start] = (nb == null) ? 0 : (int) Math.round(nb[j]);
			}
			result.add(counts);
			start = end;
		}
		return result;
	}

	/** A binning of numOfBins equal-frequency bins. */
	public static EqualFreqBinning createEFB(int numOfBins) {
		return new EqualFreqBinning(numOfBins);
	}

	/**
	 * Appends each field's binning of one result to that field's list (the lists are created on
	 * the first call).
	 */
	public static List<List<EqualFreqBinning>> collectEqualFreqBinnings(List<List<EqualFreqBinning>> all,
			EqualFreqBinning[] one) {
		List<List<EqualFreqBinning>> result = (all == null) ? new ArrayList<List<EqualFreqBinning>>() : all;
		if (one == null) {
			return result;
		}
		for (int i = 0; i < one.length; i++) {
			if (result.size() <= i) {
				result.add(new ArrayList<EqualFreqBinning>());
			}
			result.get(i).add(one[i]);
		}
		return result;
	}

	/**
	 * Merges the collected binnings of each field into one binning of numOfBins bins. Without
	 * collected binnings (a single result was never merged) the current ones are kept.
	 */
	public static EqualFreqBinning[] mergeEqualFreqBinning(EqualFreqBinning[] current, int numOfBins,
			List<List<EqualFreqBinning>> all) {
		if (all == null || all.isEmpty()) {
			return current;
		}
		EqualFreqBinning[] result = new EqualFreqBinning[all.size()];
		for (int i = 0; i < all.size(); i++) {
			for (EqualFreqBinning one : all.get(i)) {
				one.doMapPostOp();
			}
			result[i] = createEFB(numOfBins);
			result[i].merge(all.get(i));
		}
		return result;
	}

	/** The cut points of each field's binning. */
	public static List<double[]> createCutPoints(EqualFreqBinning[] binnings) {
		List<double[]> result = new ArrayList<double[]>();
		if (binnings != null) {
			for (EqualFreqBinning one : binnings) {
				result.add(one.getEFBiningCutPoints());
			}
		}
		return result;
	}

	/** A binning encoder on the cut points of each field's binning; null for no binnings. */
	public static BinningEncoder[] createContBinningEncoders(EqualFreqBinning[] binnings) {
		if (binnings == null) {
			return null;
		}
		BinningEncoder[] result = new BinningEncoder[binnings.length];
		for (int i = 0; i < binnings.length; i++) {
			result[i] = new BinningEncoder(binnings[i].getEFBiningCutPoints());
		}
		return result;
	}

	/**
	 * For each model and cluster, the binning encoders of the cluster's continuous fields.
	 */
	public static Map<Integer, Map<Integer, BinningEncoder[]>> createClusterContBinningEncoders(
			Map<Integer, InterEvalDSOneModelResult> models) {
		Map<Integer, Map<Integer, BinningEncoder[]>> result = new HashMap<Integer, Map<Integer, BinningEncoder[]>>();
		if (models == null) {
			return result;
		}
		for (Map.Entry<Integer, InterEvalDSOneModelResult> model : models.entrySet()) {
			Map<Integer, BinningEncoder[]> clusters = new HashMap<Integer, BinningEncoder[]>();
			for (Map.Entry<Integer, InterEvalDSOneClusterResult> cluster : model.getValue().getResOneModel().entrySet()) {
				clusters.put(cluster.getKey(), createContBinningEncoders(cluster.getValue().getContDistribution()));
			}
			result.put(model.getKey(), clusters);
		}
		return result;
	}

	/** Appends the names of the fields at the given indices. */
	public static List<String> createFiledNames(List<String> names, VarList varList, int[] indices) {
		if (indices != null) {
			for (int ind : indices) {
				names.add(varList.getVar(ind).getName());
			}
		}
		return names;
	}

	/**
	 * The part of an entry over all fields of a model (its predictors first, then the evaluation
	 * fields) that covers the model's predictors only.
	 */
	public static CFEntry getSubEntry(Settings settings, int modelID, final CFEntry entry, VarList varList) {
		OneModelFieldIndex fields = settings.getModelSetting().get(modelID);
		fields.createArrayIfNull();
		final int nCont = fields.getModelContIndex().length;
		final int nCat = fields.getModelCatIndex().length;
		final int nAllCont = fields.getContVarIndex().length;
		int[] catCnt = fields.getModelCatCntIndex();
		final int nNb = catCnt.length > 0 ? catCnt[catCnt.length - 1] : 0;
		return new CFEntry() {
			private static final long serialVersionUID = 1L;

			{
				nCases = entry.getN();
				nonMissing = new long[nCont + nCat];
				System.arraycopy(entry.getNonMissing(), 0, nonMissing, 0, nCont);
				System.arraycopy(entry.getNonMissing(), nAllCont, nonMissing, nCont, nCat);
				if (nCont > 0) {
					sums = java.util.Arrays.copyOf(entry.getSums(), nCont);
					sumSquareds = java.util.Arrays.copyOf(entry.getSumSquareds(), nCont);
				}
				if (nNb > 0) {
					nb = java.util.Arrays.copyOf(entry.getNB(), nNb);
				}
			}
		};
	}
}
