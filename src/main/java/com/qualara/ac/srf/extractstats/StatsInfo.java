package com.qualara.ac.srf.extractstats;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.srf.VarFilteredReason;
import com.qualara.ac.srf.extractstats.saxhelper.DerivedVariable;
import com.qualara.ac.srf.extractstats.saxhelper.FieldSummariesSAXProcessor;
import com.qualara.ac.srf.extractstats.xmlUtils.PMML;
import com.qualara.ac.srf.extractstats.xmlUtils.PMMLParser;
import com.qualara.ac.srf.extractstats.xmlUtils.StatXML;
import com.qualara.ac.srf.extractstats.xmlUtils.StatXMLParser;
import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.utilities.io.IOUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The descriptive statistics of the fields of a forest: counts, range, mean and deviation of
 * continuous fields, category counts of categorical ones, the binning of continuous inputs and
 * the significance of each input against the target. They come from the data model or from
 * the StatXML and PMML containers of a descriptives run.
 */
public class StatsInfo {
	public String copyright() {
		return "Copyright Example Company 2011";
	}

	/**
	 * Statistics of one field; NaN or empty where unknown.
	 */
	public static class FieldStats {
		public final String name;
		public final boolean categorical;
		public double validCount = Double.NaN;
		public double missingCount = Double.NaN;
		public double min = Double.NaN;
		public double max = Double.NaN;
		public double mean = Double.NaN;
		public double stdDev = Double.NaN;
		public List<String> categories = new ArrayList<String>();
		/** weighted count of each category, parallel to categories; empty when unknown */
		public List<Double> categoryCounts = new ArrayList<Double>();
		/** upper bounds of the bins of a continuous field, null when not binned */
		public double[] cutpoints = null;

		FieldStats(String name, boolean categorical) {
			this.name = name;
			this.categorical = categorical;
		}

		boolean isComplete() {
			if (Double.isNaN(validCount)) {
				return false;
			}
			if (categorical) {
				return !categories.isEmpty() && categoryCounts.size() == categories.size();
			}
			return !Double.isNaN(min) && !Double.isNaN(max);
		}
	}

	private Map<String, FieldStats> fields = new LinkedHashMap<String, FieldStats>();
	private double totalCount = Double.NaN;
	private double totalWeightedCount = Double.NaN;
	private Map<String, Double> interestingness = new HashMap<String, Double>();
	private ContainerChannel container = null;

	FieldStats addField(String name, boolean categorical) {
		FieldStats fs = new FieldStats(name, categorical);
		fields.put(name, fs);
		return fs;
	}

	/**
	 * @return the statistics of the field, null when there are none
	 */
	public FieldStats getField(String name) {
		return fields.get(name);
	}

	void setRecordCounts(double unweighted, double weighted) {
		this.totalCount = unweighted;
		this.totalWeightedCount = weighted;
	}

	/**
	 * @return the number of records, NaN when unknown
	 */
	public double getTotalCount() {
		return this.totalCount;
	}

	/**
	 * @return the frequency-weighted number of records, NaN when unknown
	 */
	public double getTotalWeightedCount() {
		return this.totalWeightedCount;
	}

	public void setContainer(ContainerChannel container) {
		this.container = container;
	}

	/**
	 * @return for each input, 1 minus the significance of its test against the target
	 */
	public Map<String, Double> getAssociationInterestnessIndexes() {
		return this.interestingness;
	}

	/**
	 * @return the value replacing missing values of the field: the mode of a categorical field,
	 * the mean of a continuous one; null without statistics
	 */
	public AbstractImputingMissingValue getMissingValue(String varName) {
		FieldStats fs = fields.get(varName);
		if (fs == null) {
			return null;
		}
		if (fs.categorical) {
			String mode = null;
			double best = -1;
			for (int i = 0; i < fs.categoryCounts.size(); i++) {
				if (fs.categoryCounts.get(i) > best) {
					best = fs.categoryCounts.get(i);
					mode = fs.categories.get(i);
				}
			}
			return new CategoricaImputingMissingValue(varName, mode);
		}
		return new ContinousImputingMissingValue(varName, null,
				Double.isNaN(fs.mean) ? null : fs.mean);
	}

	/**
	 * Checks that there are statistics for the target and every input, and adds the inputs the
	 * settings filter out (too many missing values, constant, a dominant category, too many
	 * categories, too little variation) with their reasons.
	 * @param fromContainer read the statistics from the descriptives containers first
	 * @param withBinning also read the binning of continuous inputs from the PMML container
	 * @return false when statistics are missing
	 */
	public boolean checkStatistics(List<String> inputFields, VarList varList, SRFSettings settings,
			List<String> filteredVars, List<VarFilteredReason> reasons, boolean fromContainer,
			boolean withBinning) {
		if (fromContainer) {
			readContainers(varList, withBinning);
		}
		String targetName = varList.getVar(settings.getTargetFieldIndex()).getName();
		FieldStats target = fields.get(targetName);
		if (target == null || !target.isComplete()) {
			return false;
		}
		for (String input : inputFields) {
			FieldStats fs = fields.get(input);
			if (filteredVars.contains(input)) {
				continue;
			}
			if (fs == null || !fs.isComplete()) {
				return false;
			}
			VarFilteredReason reason = filterReason(fs, settings);
			if (reason != null) {
				filteredVars.add(input);
				reasons.add(reason);
			}
		}
		return true;
	}

	private static VarFilteredReason filterReason(FieldStats fs, SRFSettings settings) {
		double all = fs.validCount + (Double.isNaN(fs.missingCount) ? 0 : fs.missingCount);
		if (all > 0 && !Double.isNaN(fs.missingCount)
				&& fs.missingCount / all > settings.getMissingValueThreshold()) {
			return VarFilteredReason.TOO_MANY_MISSING_VALUES;
		}
		if (fs.categorical) {
			int nonEmpty = 0;
			double max = 0;
			double total = 0;
			for (double c : fs.categoryCounts) {
				if (c > 0) {
					nonEmpty++;
				}
				max = Math.max(max, c);
				total += c;
			}
			if (nonEmpty <= 1) {
				return VarFilteredReason.CONSTANT;
			}
			if (max / total > settings.getCategoryMajorityThreshold()) {
				return VarFilteredReason.DOMINANT_CATEGORY;
			}
			if (nonEmpty > settings.getCategoryCountThreshold()) {
				return VarFilteredReason.TOO_MANY_CATEGORIES;
			}
		} else {
			if (fs.max == fs.min) {
				return VarFilteredReason.CONSTANT;
			}
			if (!Double.isNaN(fs.stdDev) && !Double.isNaN(fs.mean) && fs.mean != 0
					&& Math.abs(fs.stdDev / fs.mean) < settings.getCoefficientThreshold()) {
				return VarFilteredReason.LOW_VARIATION;
			}
		}
		return null;
	}

	/**
	 * Reads every StatXML and PMML entry of the containers: field statistics, record counts,
	 * the significance of target-input pairs and, with binning, the bins descriptives derived
	 * for continuous fields.
	 */
	private void readContainers(VarList varList, boolean withBinning) {
		if (container == null) {
			return;
		}
		List<PMML> pmmls = new ArrayList<PMML>();
		ContainerIterator it = container.getContainerIterator();
		while (it.hasNext()) {
			ReadableContainer cont = it.next();
			cont.open();
			try {
			for (String entryName : cont.getEntriesSet()) {
				ContainerReadEntry entry = cont.getEntry(entryName);
				InputStream in = entry.getData();
				try {
					if (entryName.contains("StatXML")) {
						readStatXML((StatXML) new StatXMLParser().parseXML(in), varList);
					} else if (withBinning && entryName.contains("PMML")) {
						pmmls.add((PMML) new PMMLParser().parseXML(in));
					}
				} finally {
					IOUtils.close(in);
				}
			}
			} finally {
				IOUtils.close(cont);
			}
		}
		// The bins belong to fields of the StatXML, so they are read once every field is known.
		for (PMML pmml : pmmls) {
			readPMML(pmml);
		}
	}

	private void readStatXML(StatXML statXML, VarList varList) {
		setRecordCounts(statXML.getRecordCounts().getUnweightedCount(),
				statXML.getRecordCounts().getWeightedCount());
		FieldSummariesSAXProcessor summaries = statXML.getFieldsSummaries();
		String target = varList.getTarget() == null ? null : varList.getTarget().getName();
		for (Variable var : varList) {
			String name = var.getName();
			if (!summaries.contains(name)) {
				continue;
			}
			FieldStats fs = addField(name, var.isCategorical());
			double[] n = summaries.getNumbers(name);
			fs.validCount = n[0];
			fs.missingCount = n[1];
			fs.min = n[2];
			fs.max = n[3];
			fs.mean = n[4];
			fs.stdDev = n[5];
			if (var.isCategorical()) {
				fs.categories.addAll(summaries.getCategories(name));
				fs.categoryCounts.addAll(summaries.getCategoryCounts(name));
			}
			if (target != null && !name.equals(target)) {
				Double sig = statXML.getBivariateSummaries().getSignificance(name, target);
				if (sig != null && !sig.isNaN()) {
					interestingness.put(name, 1.0 - sig);
				}
			}
		}
	}

	private void readPMML(PMML pmml) {
		for (DerivedVariable dv : pmml.getLstDerivedVariable()) {
			if (dv.getExtension() == null || dv.getCutpoints().isEmpty()) {
				continue;
			}
			FieldStats fs = fields.get(dv.getExtension().getFieldRef());
			if (fs != null && !fs.categorical) {
				double[] cuts = new double[dv.getCutpoints().size()];
				for (int i = 0; i < cuts.length; i++) {
					cuts[i] = dv.getCutpoints().get(i);
				}
				fs.cutpoints = cuts;
			}
		}
	}
}
