/*
 * Turns a StatsInfo into the per-variable facts the tree growers encode with: record counts,
 * continuous-input bin bounds, category lists, missing-value replacements and interestingness.
 * parse() fills the maps once from the statistics, varList and settings given to the
 * three-argument constructor. The getters then read the maps by variable name. writeObject and
 * readObject carry only the counts and the four maps, so a deserialized copy serves the getters
 * but cannot run parse().
 */
package com.qualara.ac.srf.base;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.BinningEncoder;
import com.qualara.ac.srf.extractstats.AbstractImputingMissingValue;
import com.qualara.ac.srf.extractstats.StatsInfo;
import com.qualara.ac.srf.settings.SRFSettings;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the mappers need to know of the data, taken from the descriptive statistics: the record
 * counts, the bins of each continuous input (those descriptives derived, else numberOfBins equal
 * bins between minimum and maximum), the categories of each categorical input and of the
 * target, the value replacing missing values of each input, and each input's interestingness.
 */
public class DataInformation implements ACSerializable {
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}

	private StatsInfo statsInfo;
	private VarList varList;
	private SRFSettings settings;

	private long totalCase;
	private double totalFreq;
	/**
	 * Each map is keyed by variable name as given by Variable.getName(); a name absent from a map
	 * makes the matching getter return null.
	 */
	private Map<String, double[]> cutpoints = new HashMap<String, double[]>();
	private Map<String, List<String>> categories = new HashMap<String, List<String>>();
	private Map<String, String> imputations = new HashMap<String, String>();
	private Map<String, Double> interestness = new HashMap<String, Double>();

	/**
	 * Leaves statsInfo, varList and settings null, so it is only for readObject.
	 */
	public DataInformation() {
	}

	public DataInformation(StatsInfo statsInfo, VarList varList, SRFSettings settings) {
		this.statsInfo = statsInfo;
		this.varList = varList;
		this.settings = settings;
	}

	/**
	 * Derives the information from the statistics.
	 */
	public void parse() {
		double total = statsInfo.getTotalCount();
		double weighted = statsInfo.getTotalWeightedCount();
		// A NaN count becomes 0, and the cast truncates, so 500.7 gives 500.
		totalCase = Double.isNaN(total) ? 0 : (long) total;
		// Without a weighted count the unweighted one stands in, so NaN weighted with 500 cases
		// gives 500.0.
		totalFreq = Double.isNaN(weighted) ? totalCase : weighted;
		interestness.putAll(statsInfo.getAssociationInterestnessIndexes());
		// The target is appended so its categories are gathered too; it is kept out of cutpoints
		// and imputations by the index checks below.
		List<Integer> vars = new ArrayList<Integer>(settings.getInputFieldsIndexes());
		vars.add(settings.getTargetFieldIndex());
		for (int index : vars) {
			Variable var = varList.getVar(index);
			StatsInfo.FieldStats fs = statsInfo.getField(var.getName());
			// Variables the statistics do not cover get no entry in any map.
			if (fs == null) {
				continue;
			}
			// Categorical inputs and a categorical target both land here.
			if (var.isCategorical()) {
				categories.put(var.getName(), new ArrayList<String>(fs.categories));
			} else if (index != settings.getTargetFieldIndex()) {
				double[] cuts = fs.cutpoints;
				// Bins the descriptives derived win, and are used as they stand.
				if (cuts == null || cuts.length == 0) {
					// When max is not above min, including when either is NaN, a single cutpoint
					// at min is stored instead of calling BinningEncoder.
					cuts = fs.max > fs.min ? new BinningEncoder(fs.min, fs.max, settings.getNumberOfBins())
							.getBinningCutpoints() : new double[] { fs.min };
				}
				cutpoints.put(var.getName(), cuts);
			}
			if (index != settings.getTargetFieldIndex()) {
				AbstractImputingMissingValue missing = statsInfo.getMissingValue(var.getName());
				// A mean-less continuous field or a category-less categorical one yields a null
				// replacement and is left out.
				if (missing != null && missing.getReplacement() != null) {
					imputations.put(var.getName(), missing.getReplacement());
				}
			}
		}
	}

	public long getTotalCase() {
		return totalCase;
	}

	public void setTotalCase(long totalCase) {
		this.totalCase = totalCase;
	}

	public double getTotalFreq() {
		return totalFreq;
	}

	public Map<String, Double> getInterestness() {
		return interestness;
	}

	/**
	 * @return the upper bounds of the bins of a continuous input, null when unknown
	 */
	public double[] getCutpoints(String varName) {
		return cutpoints.get(varName);
	}

	/**
	 * @return the categories of a categorical input or target, null when unknown
	 */
	public List<String> getCategories(String varName) {
		return categories.get(varName);
	}

	/**
	 * @return the value replacing a missing value of an input, null when none
	 */
	public String getImputation(String varName) {
		return imputations.get(varName);
	}

	/**
	 * Write order fixes the format: longs and doubles first, then each map as a count followed by
	 * its entries.
	 */
	public void writeObject(DataOutput out) throws IOException {
		out.writeLong(totalCase);
		out.writeDouble(totalFreq);
		out.writeInt(cutpoints.size());
		for (Map.Entry<String, double[]> e : cutpoints.entrySet()) {
			ACSerializationUtils.writeString(e.getKey(), out);
			ACSerializationUtils.writeDoubleArray(e.getValue(), out);
		}
		out.writeInt(categories.size());
		for (Map.Entry<String, List<String>> e : categories.entrySet()) {
			ACSerializationUtils.writeString(e.getKey(), out);
			ACSerializationUtils.writeStringList(e.getValue(), out);
		}
		out.writeInt(imputations.size());
		for (Map.Entry<String, String> e : imputations.entrySet()) {
			ACSerializationUtils.writeString(e.getKey(), out);
			ACSerializationUtils.writeString(e.getValue(), out);
		}
		out.writeInt(interestness.size());
		for (Map.Entry<String, Double> e : interestness.entrySet()) {
			ACSerializationUtils.writeString(e.getKey(), out);
			out.writeDouble(e.getValue());
		}
	}

	/**
	 * Entries are put into the existing maps without clearing them, so reading into a filled
	 * object adds to what it holds.
	 */
	public Object readObject(DataInput in) throws IOException {
		totalCase = in.readLong();
		totalFreq = in.readDouble();
		for (int i = 0, n = in.readInt(); i < n; i++) {
			cutpoints.put(ACSerializationUtils.readString(in), ACSerializationUtils.readDoubleArray(in));
		}
		for (int i = 0, n = in.readInt(); i < n; i++) {
			categories.put(ACSerializationUtils.readString(in), ACSerializationUtils.readStringArrayList(in));
		}
		for (int i = 0, n = in.readInt(); i < n; i++) {
			imputations.put(ACSerializationUtils.readString(in), ACSerializationUtils.readString(in));
		}
		for (int i = 0, n = in.readInt(); i < n; i++) {
			interestness.put(ACSerializationUtils.readString(in), in.readDouble());
		}
		return this;
	}
}
