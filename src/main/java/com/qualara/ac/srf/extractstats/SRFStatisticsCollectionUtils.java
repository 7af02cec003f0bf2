package com.qualara.ac.srf.extractstats;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.stats.ContinuousStats;
import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.RecordCounts;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * Gathers the descriptive statistics a forest needs: from the data model's summaries when it
 * has them, else from a descriptives run whose parameters this class builds.
 */
public class SRFStatisticsCollectionUtils {
	public String copyright() {
		return "Copyright Example Company 2011";
	}

	/**
	 * Takes the statistics the data model's summaries give (through the variable list): counts,
	 * range, mean and standard deviation of continuous fields and the categories of categorical
	 * ones. Category counts are not among them, so categorical fields still need descriptives.
	 */
	public static void getStatisticsFromDataModel(StatsInfo statsInfo, DataModel dataModel,
			VarList varList, SRFSettings settings) {
		if (dataModel.getDataSummaries() == null) {
			return;
		}
		RecordCounts recordCounts = dataModel.getRecordCounts();
		if (recordCounts != null && recordCounts.getUnweightedCounts() != null) {
			statsInfo.setRecordCounts(recordCounts.getUnweightedCounts(), Double.NaN);
		}
		for (Variable var : varList) {
			if (var.getSummary() == null) {
				continue;
			}
			StatsInfo.FieldStats fs = statsInfo.addField(var.getName(), var.isCategorical());
			fs.validCount = var.getSummary().getValidCount();
			fs.missingCount = var.getSummary().getMissingCount();
			if (var.isContinuous() && var.getStats() instanceof ContinuousStats) {
				ContinuousStats cs = (ContinuousStats) var.getStats();
				fs.min = cs.getMin();
				fs.max = cs.getMax();
				fs.mean = cs.getMean();
				fs.stdDev = cs.getStdDev();
			} else if (var.isCategorical()) {
				for (int i = 0, n = var.getEncoder().getNumOfCategories(); i < n; i++) {
					fs.categories.add(var.getEncoder().decode(i).toString());
				}
			}
		}
	}

	/**
	 * Parameters of the descriptives run: the inputs, the target and the frequency weight of the
	 * forest, with every target-input pair tested (for the interestingness of the inputs) and
	 * equal-frequency binning of continuous inputs.
	 */
	public static Parameters generateDescriptiveParameters(MutableParameters parameters,
			List<String> inputs) {
		ParamParser parser = ParamParser.getParser(parameters);
		MutableParameters de = new MutableParameters(new Parameter[0]);
		StringParamValue[] names = new StringParamValue[inputs.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = new StringParamValue(inputs.get(i));
		}
		de.setParameter(new Parameter("inputFieldList", new ListParamValue(names)));
		de.setParameter(Parameter.makeStringParam("targetField", parser.getString("targetField")));
		String freq = parser.getString("frequencyWeightField");
		if (freq != null && !freq.isEmpty()) {
			de.setParameter(Parameter.makeStringParam("frequencyWeightField", freq));
		}
		de.setParameter(Parameter.makeBoolParam("computeAllTargetInputPairs", true));
		de.setParameter(Parameter.makeBoolParam("useEqualFreqBinning", true));
		return de;
	}

	public static <T extends ACSerializable> void writeObject(Class<T> clazz, T obj, DataOutput out)
			throws IOException {
		ACSerializationUtils.writeObject(clazz, obj, out);
	}

	public static <T extends ACSerializable> T readObject(Class<T> clazz, DataInput in)
			throws IOException {
		return ACSerializationUtils.readObject(clazz, in);
	}
}
