package com.qualara.ac.srf.utils;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.srf.base.CountStatistics;
import com.qualara.ac.srf.base.DataInformation;
import com.qualara.ac.srf.base.TargetCategoricalDistribute;
import com.qualara.ac.srf.encoding.SRFEncoding;
import com.qualara.ac.srf.sampling.MCRNGUCongruential;
import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.ac.srf.tree.split.ClsSplitStatistics;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Helpers of the forest: encoding records into cases, bootstrap sampling and predictor draws,
 * leaf predictions, and the shared data of the plans.
 */
public class SRFUtility {
	public String copyright() {
		return "Copyright Example Ltd. 2011";
	}

	/**
	 * Installs the forest's encoders (bins of continuous inputs, categories of categorical inputs
	 * and of the target) on the variable list.
	 */
	public static void fillVarListEncoder(VarList varList, DataInformation dataInfo, SRFSettings settings) {
		Map<Integer, Encoder> encoders = new SRFEncoding(dataInfo, varList, settings).getInputsEncoder();
		for (Map.Entry<Integer, Encoder> e : encoders.entrySet()) {
			varList.getVar(e.getKey()).setEncoder(e.getValue());
		}
	}

	/**
	 * Encodes a record into a case: the bin or category index of each input (a missing or unknown
	 * value replaced by the field's mode or mean), the target category index or value, and the
	 * frequency weight.
	 * @param counts counts the record, may be null
	 * @return the case, indexed like the variable list; null when the record is not used (missing
	 * target, missing or non-positive weight)
	 */
	public static double[] encodeRecord(Record record, VarList varList, SRFSettings settings,
			DataInformation dataInfo, CountStatistics counts) {
		double[] c = new double[varList.size()];
		double freq = 1.0;
		boolean badWeight = false;
		int freqIndex = settings.getFrequencyWeightFieldIndex();
		if (freqIndex >= 0) {
			freq = varList.getVar(freqIndex).getEncoder().encodeConst(record.getField(freqIndex));
			badWeight = MissingValue.isMissing(freq) || freq <= 0;
			c[freqIndex] = freq;
		}
		int targetIndex = settings.getTargetFieldIndex();
		double y = varList.getVar(targetIndex).getEncoder().encodeConst(record.getField(targetIndex));
		boolean valid = !badWeight && !MissingValue.isMissing(y);
		if (counts != null) {
			counts.add(badWeight ? 0 : freq, valid, badWeight);
		}
		if (!valid) {
			return null;
		}
		c[targetIndex] = y;
		for (int i : settings.getInputFieldsIndexes()) {
			Variable var = varList.getVar(i);
			double v = var.getEncoder().encodeConst(record.getField(i));
			if (MissingValue.isMissing(v)) {
				String replacement = dataInfo.getImputation(var.getName());
				v = replacement == null ? MissingValue.getMissing()
						: var.getEncoder().encodeConst(var.toDataVal(replacement));
				if (MissingValue.isMissing(v)) {
					v = 0;
				}
			}
			c[i] = v;
		}
		return c;
	}

	/**
	 * How often a case is drawn into a tree's bootstrap sample: a Poisson count with mean rate,
	 * drawn from a generator seeded by the tree's seed and the case's position, so the same tree
	 * draws the same sample in every pass over the data.
	 */
	public static int bootstrapCount(long treeSeed, long recordIndex, double rate) {
		MCRNGUCongruential rand = new MCRNGUCongruential(treeSeed * 1000003L + recordIndex);
		double limit = Math.exp(-rate);
		double p = rand.nextDouble();
		int k = 0;
		while (p > limit) {
			k++;
			p *= rand.nextDouble();
		}
		return k;
	}

	/**
	 * Draws the candidate predictors of a node without replacement, uniformly or with the given
	 * selection probabilities.
	 * @param seed the tree's seed plus the node id
	 * @return the drawn predictor indexes in ascending order
	 */
	public static List<Integer> selectPredictors(boolean weighted, List<Integer> inputs, int n,
			List<Double> probabilities, double seed) {
		MCRNGUCongruential rand = new MCRNGUCongruential((long) seed);
		List<Integer> left = new ArrayList<Integer>(inputs);
		List<Double> w = new ArrayList<Double>();
		for (int i = 0; i < inputs.size(); i++) {
			w.add(weighted && probabilities != null ? probabilities.get(i) : 1.0);
		}
		List<Integer> selected = new ArrayList<Integer>();
		while (selected.size() < n && !left.isEmpty()) {
			double total = 0;
			for (double v : w) {
				total += v;
			}
			int pick = left.size() - 1;
			if (total > 0) {
				double u = rand.nextDouble() * total;
				for (int i = 0; i < left.size(); i++) {
					u -= w.get(i);
					if (u < 0) {
						pick = i;
						break;
					}
				}
			} else {
				pick = (int) (rand.nextDouble() * left.size());
			}
			selected.add(left.remove(pick));
			w.remove(pick);
		}
		Collections.sort(selected);
		return selected;
	}

	/**
	 * @return selection probabilities proportional to the interestingness indexes (missing or
	 * negative ones count 0); equal ones when all are 0
	 */
	public static List<Double> getSelectionProbabilitiesByInterestingnessIndex(List<Double> indexes) {
		List<Double> p = new ArrayList<Double>();
		double total = 0;
		for (Double d : indexes) {
			double v = d == null || d.isNaN() ? 0 : Math.max(0, d);
			p.add(v);
			total += v;
		}
		for (int i = 0; i < p.size(); i++) {
			p.set(i, total > 0 ? p.get(i) / total : 1.0 / p.size());
		}
		return p;
	}

	/**
	 * The predicted category of a leaf: the one of least expected misclassification cost, with
	 * the category shares reweighted by prior / share in the data when priors are given. Ties go
	 * to the lower index.
	 * @param costs costs[observed][predicted], 0/1 when null
	 */
	public static double computeClsScore(ClsSplitStatistics statistics, TargetCategoricalDistribute dist,
			double[] prior, double[][] costs, long[] freq) {
		int n = freq.length;
		double[] p = new double[n];
		for (int j = 0; j < n; j++) {
			p[j] = freq[j];
			if (prior != null && dist != null && dist.getProportion(j) > 0) {
				p[j] = freq[j] * prior[j] / dist.getProportion(j);
			}
		}
		int best = 0;
		double bestCost = Double.MAX_VALUE;
		for (int j = 0; j < n; j++) {
			double cost = 0;
			for (int i = 0; i < n; i++) {
				double c = costs != null && costs.length == n ? costs[i][j] : (i == j ? 0 : 1);
				cost += p[i] * c;
			}
			if (cost < bestCost) {
				bestCost = cost;
				best = j;
			}
		}
		return best;
	}

	public static Tuple2<String, InputStream> generateSharedData(String name, ACSerializable data) {
		return ACMapReduceUtils.generateSharedData(name, data);
	}

	/**
	 * @return the property as a whole number, null when absent or not a number
	 */
	public static Long getLongProperty(String key, Properties props) {
		if (props == null) {
			return null;
		}
		Object value = props.get(key);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value != null) {
			try {
				return Long.valueOf(value.toString().trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Reads and encodes every record of a channel.
	 * @param counts counts all records
	 * @param indexes receives the position of each returned case among all records, the key of
	 * its bootstrap draws
	 * @return the cases of the valid records
	 */
	public static List<double[]> readCases(RecordIterator it, VarList varList, SRFSettings settings,
			DataInformation dataInfo, CountStatistics counts, List<Long> indexes) {
		List<double[]> cases = new ArrayList<double[]>();
		long index = 0;
		while (it.hasNext()) {
			double[] c = encodeRecord(it.next(), varList, settings, dataInfo, counts);
			if (c != null) {
				cases.add(c);
				indexes.add(index);
			}
			index++;
		}
		return cases;
	}

	/**
	 * @return the weighted count of each target category in the cases, null for a continuous
	 * target
	 */
	public static TargetCategoricalDistribute targetDistribution(List<double[]> cases, VarList varList,
			SRFSettings settings) {
		Variable target = varList.getVar(settings.getTargetFieldIndex());
		if (!target.isCategorical()) {
			return null;
		}
		TargetCategoricalDistribute dist = new TargetCategoricalDistribute(target.getEncoder().getNumOfCategories());
		for (double[] c : cases) {
			dist.add((int) c[settings.getTargetFieldIndex()], frequency(c, settings));
		}
		return dist;
	}

	/**
	 * @return the frequency weight of a case, 1 without a weight field
	 */
	public static double frequency(double[] c, SRFSettings settings) {
		return settings.getFrequencyWeightFieldIndex() >= 0 ? c[settings.getFrequencyWeightFieldIndex()] : 1.0;
	}

	/**
	 * @return the probabilities of drawing each input when they are drawn by interestingness,
	 * null otherwise
	 */
	public static List<Double> selectionProbabilities(VarList varList, SRFSettings settings,
			DataInformation dataInfo) {
		if (!settings.isSelectVariablesByWeightedSamplingTag()) {
			return null;
		}
		List<Double> indexes = new ArrayList<Double>();
		for (int i : settings.getInputFieldsIndexes()) {
			indexes.add(dataInfo.getInterestness().get(varList.getVar(i).getName()));
		}
		return getSelectionProbabilitiesByInterestingnessIndex(indexes);
	}
}
