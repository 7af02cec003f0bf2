/*
 * Static helpers for the time-series build and score steps. They cover a tagged binary format for
 * message parameters, the collection of warnings and status codes from component records, and
 * lookups that turn variable names and field values into indexes and FieldID codes. They also
 * score a series from its fitted models and export the built models as a PMML container, a
 * statistics XML container and a split-info JSON container. Each export opens its container,
 * closes the container and the open entry if anything fails, and adds the container to the
 * caller's output list only on success. ModelPMMLWriter visits each forecast state to write its
 * model element, so writeModel must store the current OutputStats before visiting.
 */
package com.qualara.ac.tsc.base;

import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.collections.VADouble;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acxml.PMMLHelper;
import com.qualara.ac.acxml.StatXMLHelper;
import com.qualara.ac.tsc.forecast.ARMAForecastState;
import com.qualara.ac.tsc.forecast.ESForecastState;
import com.qualara.ac.tsc.forecast.EstimationInfo;
import com.qualara.ac.tsc.forecast.ForecastStateVisitor;
import com.qualara.ac.tsc.forecast.StatsManager;
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.ac.tsc.model.BFSharedConst;
import com.qualara.ac.tsc.model.es.ESModel;
import com.qualara.ac.tsc.model.es.WIESSmState;
import com.qualara.ac.tsc.output.OutputStats;
import com.qualara.ac.tsc.output.TimeSeriesStatXMLTags;
import com.qualara.ac.tsc.output.TscParamFilter;
import com.qualara.ac.tsc.spec.AMModelSpec;
import com.qualara.ac.tsc.spec.ESModelSpec;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map.Entry;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import com.qualara.ac.tsc.forecast.TSHistoricalFit;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.ac.tsc.model.TSDataSeries;
import com.qualara.ac.tsc.model.TSDataSeriesArray;
import com.qualara.ac.tsc.score.output.OutRecordChannelFactory;
import com.qualara.ac.tsc.score.settings.TSScoreSettings;
import com.qualara.ac.tsc.settings.Settings;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers shared by the time-series modelling and scoring components.
 */
public class TSUtils {

	/**
	 * Type tags shared by writeObjectArray and readObjectArray. A reader turns any tag it does not
	 * know into null, so these values must stay as they are for data already written.
	 */
	private static final byte NULL = 0;
	private static final byte STRING = 1;
	private static final byte INT = 2;
	private static final byte LONG = 3;
	private static final byte DOUBLE = 4;
	private static final byte BOOLEAN = 5;

	private TSUtils() {
	}

	/**
	 * Writes the parameters of a message or code: the length (-1 for null), then each element as
	 * a type tag and its value. Integers, longs, doubles and booleans keep their type; anything
	 * else is written as its string.
	 */
	public static void writeObjectArray(Object[] array, DataOutput dataOutput) throws IOException {
		// A length of -1 marks a null array, which keeps it distinct from an empty array of length
		// 0.
		if (array == null) {
			dataOutput.writeInt(-1);
			return;
		}
		dataOutput.writeInt(array.length);
		for (Object o : array) {
			if (o == null) {
				dataOutput.writeByte(NULL);
			} else if (o instanceof Integer) {
				dataOutput.writeByte(INT);
				dataOutput.writeInt((Integer) o);
			} else if (o instanceof Long) {
				dataOutput.writeByte(LONG);
				dataOutput.writeLong((Long) o);
			} else if (o instanceof Double) {
				dataOutput.writeByte(DOUBLE);
				dataOutput.writeDouble((Double) o);
			} else if (o instanceof Boolean) {
				dataOutput.writeByte(BOOLEAN);
				dataOutput.writeBoolean((Boolean) o);
			} else {
				// Any other type loses its class here; for example, a Float 2.5f is read back as
				// the String "2.5". writeUTF throws UTFDataFormatException when the encoded string
				// is longer than 65535 bytes.
				dataOutput.writeByte(STRING);
				dataOutput.writeUTF(o.toString());
			}
		}
	}

	/**
	 * Reads what writeObjectArray wrote.
	 */
	public static Object[] readObjectArray(DataInput dataInput) throws IOException {
		int length = dataInput.readInt();
		// Any negative length reads as null, not just -1.
		if (length < 0) {
			return null;
		}
		Object[] result = new Object[length];
		for (int i = 0; i < length; i++) {
			byte tag = dataInput.readByte();
			switch (tag) {
			case INT:
				result[i] = dataInput.readInt();
				break;
			case LONG:
				result[i] = dataInput.readLong();
				break;
			case DOUBLE:
				result[i] = dataInput.readDouble();
				break;
			case BOOLEAN:
				result[i] = dataInput.readBoolean();
				break;
			case STRING:
				result[i] = dataInput.readUTF();
				break;
			// The NULL tag carries no value bytes, so nothing more is read for it; an unknown tag
			// is handled the same way.
			default:
				result[i] = null;
				break;
			}
		}
		return result;
	}

	/**
	 * Sends the messages the components recorded (each with the series it concerns) as warnings.
	 */
	public static void digestMessages(RecordIterator iterator, Settings settings) {
		// The records pass through RecordChannelHelper's filter, and each remaining record is then
		// deserialized as one ACLocMessages.
		RecordIterator records = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(iterator);
		while (records.hasNext()) {
			ACLocMessages messages = ACSerializationUtils.readObject(ACLocMessages.class, records.next());
			// A record that does not deserialize, or settings with no message service, is skipped
			// without a warning.
			if (messages != null && settings.getMessageService() != null) {
				messages.sendWarningMessages(settings.getMessageService());
			}
		}
	}

	/**
	 * Reads the status codes of the components: code 0 lists the series modelled, code 1 those
	 * that failed. When no series could be modelled, the build fails.
	 */
	public static void digestCodes(RecordIterator iterator, Settings settings, VarList varList) {
		RecordIterator records = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(iterator);
		int succeeded = 0;
		int failed = 0;
		while (records.hasNext()) {
			ACCodes codes = ACSerializationUtils.readObject(ACCodes.class, records.next());
			if (codes == null) {
				continue;
			}
			for (ACCodes.ACCode code : codes.getAll()) {
				// Each parameter of a code counts as one series; a code whose parameters are null
				// counts as none.
				int count = code.getParams() == null ? 0 : code.getParams().length;
				// Only code 0 counts as success; any other code adds to the failures.
				if (code.getCode() == 0) {
					succeeded += count;
				} else {
					failed += count;
				}
			}
		}
		// The build fails only when nothing succeeded and something failed. With no codes at all
		// both counts are 0 and the build goes on. For example, code 0 with no params and code 1
		// with three params give 0 and 3, so this throws.
		if (succeeded == 0 && failed > 0) {
			throw new ACException(Messages.EXP_NO_MODEL);
		}
	}

	/**
	 * The index of the named variable, -1 when there is none.
	 */
	public static int getVarIndex(VarList varList, String name) {
		// A null name gives -1 without looking in the list; any other name gives whatever
		// VarList.indexOf returns.
		return name == null ? -1 : varList.indexOf(name);
	}

	/**
	 * The indexes of the named variables (-1 for those not there); empty for no names.
	 */
	public static int[] getVarIndex(VarList varList, List<String> names) {
		// A null list gives an empty array rather than null, so callers can loop over the result
		// without a check.
		if (names == null) {
			return new int[0];
		}
		int[] result = new int[names.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = getVarIndex(varList, names.get(i));
		}
		return result;
	}

	public static boolean hasDuplicate(int[] values) {
		// Compares every pair, so the cost grows with the square of the length. For example, {3,
		// -1, -1} is true, so two names that were both not found count as duplicates.
		for (int i = 0; i < values.length; i++) {
			for (int j = i + 1; j < values.length; j++) {
				if (values[i] == values[j]) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The number of elements of a list variable (its time points).
	 */
	public static int getListVariableElementCount(VarList varList, int index) {
		Encoder encoder = varList.getVar(index).getEncoder();
		// A variable whose encoder is not a ListEncoder has 0 elements.
		return encoder instanceof ListEncoder ? ((ListEncoder) encoder).getElementCount() : 0;
	}

	/**
	 * length values of data from begin (missing past its end).
	 */
	public static double[] getPartData(double[] data, int begin, int length) {
		// A negative length gives an empty result instead of an exception.
		double[] result = new double[Math.max(length, 0)];
		for (int i = 0; i < result.length; i++) {
			int t = begin + i;
			// Positions outside data, before 0 or past its end, get the missing value. For
			// example, data of length 3 with begin 2 and length 3 gives data[2], missing, missing.
			result[i] = t >= 0 && t < data.length ? data[t] : MissingValue.getMissing();
		}
		return result;
	}

	/**
	 * first followed by second (either may be null).
	 */
	public static double[] mergeData(double[] first, double[] second) {
		// Null inputs act as empty arrays, so the result is never null; for example, {1, 2} and
		// null give {1, 2}.
		double[] a = first == null ? new double[0] : first;
		double[] b = second == null ? new double[0] : second;
		// copyOf pads the copy with zeros to the full length, and arraycopy then overwrites those
		// zeros with second.
		double[] result = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	public static double[][] toArrayArray(List<VADouble> list) {
		double[][] result = new double[list.size()][];
		for (int i = 0; i < result.length; i++) {
			// Each row is the array that VADouble's own toArray returns, in list order.
			result[i] = list.get(i).toArray();
		}
		return result;
	}

	/**
	 * The targets whose models use the predictor.
	 */
	public static List<String> getTargetListbyPredictor(Map<String, ArrayList<String>> arimaModels, String predictor) {
		List<String> result = new ArrayList<String>();
		// Scans every model's predictor list. The result follows the map's iteration order and is
		// empty when no model uses the predictor.
		for (Map.Entry<String, ArrayList<String>> entry : arimaModels.entrySet()) {
			if (entry.getValue().contains(predictor)) {
				result.add(entry.getKey());
			}
		}
		return result;
	}

	/**
	 * The targets among the given ones (all when the list is empty) whose models use the predictor.
	 */
	public static List<String> getTargetListbyPredictor(Map<String, ArrayList<String>> arimaModels, String predictor,
			List<FieldID> targets) {
		List<String> result = new ArrayList<String>();
		for (String target : getTargetListbyPredictor(arimaModels, predictor)) {
			// A null or empty targets list means no filtering. Otherwise each target name is
			// wrapped in a new FieldID for the contains check, which depends on FieldID equality.
			if (targets == null || targets.isEmpty() || targets.contains(new FieldID(target))) {
				result.add(target);
			}
		}
		return result;
	}

	public static void sendWarningMessage(ACMessageService messageService, Messages msg, Object... params) {
		// A null service drops the warning without an error, so callers need not check for one.
		if (messageService != null) {
			messageService.sendWarningMessage(msg, params);
		}
	}

	/**
	 * The series named by values (or value labels) of the fields, one per field; "*" and "" stand
	 * for any value. Null, with a warning, when a value is not one of its field's.
	 */
	public static FieldID parseFieldID(VarList varList, List<String> names, int[] dimMetricFieldIndex,
			ACMessageService msg) {
		// Each name must line up with one dimension or metric field; on a count mismatch the whole
		// list is reported.
		if (names.size() != dimMetricFieldIndex.length) {
			sendWarningMessage(msg, Messages.INVALID_SERIES, names.toString());
			return null;
		}
		int[] codes = new int[names.size()];
		for (int i = 0; i < codes.length; i++) {
			String name = names.get(i);
			// Null, empty and "*" all become the wildcard code without looking at the field's
			// encoder.
			if (name == null || name.isEmpty() || name.equals("*")) {
				codes[i] = FieldID.encodedWildcard;
				continue;
			}
			Encoder encoder = varList.getVar(dimMetricFieldIndex[i]).getEncoder();
			// -2 means no match yet; it cannot clash with a category, because categories count
			// from 0.
			codes[i] = -2;
			for (int c = 0; c < encoder.getNumOfCategories(); c++) {
				Object value = encoder.decode(c);
				String label = encoder.getLabelOfValue(c);
				// A category matches on the string of its decoded value, on its label, or on an
				// equal number. For example, the name "3" matches a decoded 3.0 through
				// sameNumber. The first matching category wins.
				if (name.equals(String.valueOf(value)) || name.equals(label)
						|| (value != null && sameNumber(name, value.toString()))) {
					codes[i] = c;
					break;
				}
			}
			// One name that matches nothing rejects the whole id.
			if (codes[i] == -2) {
				sendWarningMessage(msg, Messages.INVALID_SERIES, names.toString());
				return null;
			}
		}
		return new FieldID(codes);
	}

	private static boolean sameNumber(String a, String b) {
		// Returns false when either string is not a number, so text values fall through without an
		// exception escaping.
		try {
			return Double.parseDouble(a) == Double.parseDouble(b);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Every series the wildcards of the id stand for: each wildcard replaced by each category of
	 * its field.
	 */
	public static List<FieldID> expandWildcardFieldID(VarList varList, FieldID fieldID, int[] dimMetricFieldIndex) {
		List<int[]> result = new ArrayList<int[]>();
		// Starts from a copy of the codes, so the caller's id is never changed.
		result.add(fieldID.getDimMetricValue().clone());
		// Each wildcard field multiplies the list by its number of categories. For example, codes
		// {W, 1, W} with 2 categories in field 0 and 3 in field 2 give 2 x 3 = 6 ids.
		for (int i = 0; i < dimMetricFieldIndex.length; i++) {
			if (fieldID.getDimMetricValue()[i] != FieldID.encodedWildcard) {
				continue;
			}
			// A wildcard field with zero categories leaves the result empty.
			int count = varList.getVar(dimMetricFieldIndex[i]).getEncoder().getNumOfCategories();
			List<int[]> next = new ArrayList<int[]>();
			for (int[] one : result) {
				for (int c = 0; c < count; c++) {
					int[] copy = one.clone();
					copy[i] = c;
					next.add(copy);
				}
			}
			result = next;
		}
		List<FieldID> ids = new ArrayList<FieldID>(result.size());
		for (int[] one : result) {
			ids.add(new FieldID(one, true));
		}
		return ids;
	}

	/**
	 * The series as people read it: the values (labels when there are) of its fields joined by
	 * "_".
	 */
	public static String getDimMetricFieldValue(VarList varList, FieldID fieldID, int[] dimMetricFieldIndex) {
		StringBuilder result = new StringBuilder();
		int[] codes = fieldID.getDimMetricValue();
		// Stops at the shorter of the codes and the field indexes.
		for (int i = 0; i < codes.length && i < dimMetricFieldIndex.length; i++) {
			if (i > 0) {
				result.append("_");
			}
			Encoder encoder = varList.getVar(dimMetricFieldIndex[i]).getEncoder();
			String label = codes[i] >= 0 ? encoder.getLabelOfValue(codes[i]) : null;
			// A label is used when one exists, else the decoded value, and a negative code prints
			// as "*". For example, codes {0, -1}, where category 0 of the first field has the
			// label "East", give "East_*".
			result.append(label != null ? label : codes[i] >= 0 ? String.valueOf((Object) encoder.decode(codes[i])) : "*");
		}
		return result.toString();
	}

	public static void writeMapFieldID2DArray(Map<FieldID, double[]> map, DataOutput dataOutput) throws IOException {
		// A size of -1 marks a null map; each entry follows as its id and then its values, in the
		// map's iteration order.
		dataOutput.writeInt(map == null ? -1 : map.size());
		if (map != null) {
			for (Map.Entry<FieldID, double[]> entry : map.entrySet()) {
				ACSerializationUtils.writeObject(FieldID.class, entry.getKey(), dataOutput);
				ACSerializationUtils.writeDoubleArray(entry.getValue(), dataOutput);
			}
		}
	}

	public static Map<FieldID, double[]> readMapFieldID2DArray(DataInput dataInput) throws IOException {
		int size = dataInput.readInt();
		// Mirrors the writer: a negative size returns null, and the entries go into a new HashMap,
		// so the written order is not kept.
		if (size < 0) {
			return null;
		}
		Map<FieldID, double[]> map = new HashMap<FieldID, double[]>(size);
		for (int i = 0; i < size; i++) {
			map.put(ACSerializationUtils.readObject(FieldID.class, dataInput), ACSerializationUtils.readDoubleArray(dataInput));
		}
		return map;
	}

	/**
	 * Scores the models of a series without predictors; see the other doScore.
	 */
	public static Map<FieldID, double[]> doScore(VarList varList, FieldID fid, double[] ySeries, TSFModel[] models,
			List<TSHistoricalFit> fits, TSScoreSettings settings, Map<FieldID, double[]> scoreResults) {
		// Passes null for predictors, their types and their models, so all future predictor values
		// are left empty.
		return doScore(varList, fid, ySeries, models, fits, settings, scoreResults, null, null, null);
	}

	/**
	 * Puts what the score settings ask for a series into the results: its values, the fitted
	 * values of its models over its span (with limits and residuals) and their forecasts past its
	 * end (with limits at the confidence level). Predictors named "event" have no future effect
	 * (0); the others are forecast by their own models. Several models give their weighted
	 * combination, and with mining-model results each model's outputs too, numbered from 1.
	 */
	public static Map<FieldID, double[]> doScore(VarList varList, FieldID fid, double[] ySeries, TSFModel[] models,
			List<TSHistoricalFit> fits, TSScoreSettings settings, Map<FieldID, double[]> scoreResults,
			List<FieldID> predictors, List<String> seriesTypes, Map<FieldID, TSFModel> predictorModels) {
		// When nothing is asked for, the given map is returned untouched, even if it is null.
		if (!settings.isForecastRequired() && !settings.isFitRequired() && !settings.isOutUsedData()) {
			return scoreResults;
		}
		// Results go into the caller's map when one is given, so several series can share one map.
		Map<FieldID, double[]> results = scoreResults == null ? new HashMap<FieldID, double[]>() : scoreResults;
		int span = settings.getForecastSpan();
		double level = settings.getConfidenceLevel();
		// Per-model outputs are added only when there is more than one model; a single model gives
		// only the combined entry.
		boolean numbered = settings.isOutputMiningMOdelsResult() && models.length > 1;
		TSDataSeriesArray future = new TSDataSeriesArray();
		if (predictors != null) {
			for (int i = 0; i < predictors.size(); i++) {
				// seriesTypes is indexed in step with predictors, so when it is not null it must
				// be at least as long.
				boolean event = seriesTypes != null && "event".equals(seriesTypes.get(i));
				TSFModel predictorModel = predictorModels == null ? null : predictorModels.get(predictors.get(i));
				// Starts as zeros, so an event predictor, or one with no model, has zeros over the
				// whole span.
				double[] values = new double[span];
				if (!event && predictorModel != null) {
					// Forecasts the predictor from its own model without predictors of its own;
					// its limits are not needed, hence the nulls.
					values = predictorModel.Forecast(new TSDataSeriesArray(), span, level, null, null);
				}
				future.add(new TSDataSeries(values));
			}
		}
		// When no series is given, the history kept in the first model's estimation info serves as
		// the actual values.
		double[] actual = ySeries != null ? ySeries : models[0].GetEstimationInfo().getHistotyValues();
		int length = actual.length;
		// [model][output]: forecast, lower, upper, fitted, fitted lower, fitted upper, residual
		double[][][] outputs = new double[models.length][][];
		for (int m = 0; m < models.length; m++) {
			TSHistoricalFit fit = fits.get(m);
			// Forecast fills these as out parameters; they are kept only when forecast intervals
			// are asked for.
			double[] lower = new double[span];
			double[] upper = new double[span];
			// fits must line up with models by index.
			double[] forecast = settings.isForecastRequired() ? models[m].Forecast(future, span, level, lower, upper)
					: null;
			outputs[m] = new double[][] { forecast, settings.isForecastInterval() ? lower : null,
					settings.isForecastInterval() ? upper : null, settings.isFit() ? fit.GetFittedValues(length) : null,
					settings.isFitInterval() ? fit.GetFitLimits(length, level, false) : null,
					settings.isFitInterval() ? fit.GetFitLimits(length, level, true) : null,
					settings.isFitResidual() ? fit.GetResiduals(actual) : null };
		}
		// k = 0 is the combined result, and k = 1..n are the single models when numbered is set.
		// For example, 3 models with mining-model results give 4 passes; otherwise there is 1.
		for (int k = 0; k < (numbered ? models.length + 1 : 1); k++) {
			double[][] out = k > 0 ? outputs[k - 1] : combine(models, outputs);
			// For k = 0 the first model's forecast state supplies the noise, variance and
			// transfer-function values.
			TSFModel model = models[Math.max(k - 1, 0)];
			double[] noise = null, variance = null, tf = null;
			// The extra outputs are built only when a forecast exists; the forecast state is run
			// again here for its variance.
			if (settings.isOutputOthers() && out[0] != null) {
				TSDataSeries f = new TSDataSeries();
				TSDataSeries v = new TSDataSeries();
				model.GetForecastState().Forecast(future, span, f, v);
				variance = v.toArray();
				TSDataSeries n = model.GetForecastState().getPredNoise();
				// A missing noise or transfer series becomes zeros over the span.
				noise = n == null ? new double[span] : n.toArray();
				TSDataSeries t = model.GetForecastState().getFutureTF();
				tf = t == null ? new double[span] : t.toArray();
			}
			// Index -1 marks the combined record, and only that record carries the actual values.
			OutRecordChannelFactory.putScoredResult(settings, varList, fid, k > 0 ? k : -1, k == 0 ? actual : null,
					out[0], out[1], out[2], out[3], out[4], out[5], out[6], noise, variance, tf, results);
		}
		return results;
	}

	/**
	 * The outputs of several models weighted by their estimation weights (those of the one model
	 * as they are); an output a model lacks stays out.
	 */
	private static double[][] combine(TSFModel[] models, double[][][] outputs) {
		// With one model its outputs come back as they are, without its weight applied.
		if (models.length == 1) {
			return outputs[0];
		}
		double[][] result = new double[outputs[0].length][];
		for (int o = 0; o < result.length; o++) {
			// The first model decides which outputs exist and how long they are, so every model
			// must have the same outputs with the same lengths.
			if (outputs[0][o] == null) {
				continue;
			}
			result[o] = new double[outputs[0][o].length];
			for (int m = 0; m < models.length; m++) {
				double weight = models[m].GetEstimationInfo().getWeight();
				for (int i = 0; i < result[o].length; i++) {
					// A weighted sum: for example, weights 0.6 and 0.4 with forecasts 10 and 20
					// give 0.6*10 + 0.4*20 = 14.
					result[o][i] += weight * outputs[m][o][i];
				}
			}
		}
		return result;
	}

	/** The name of the model container and of its entries. */
	public static final String MODEL_CONTAINER = "PMML";
	public static final String TSDP_OUTPUT_ENTRY = "TSDPOutput.json";
	public static final String DATA_MODEL_ENTRY = "datamodel.xml";

	/**
	 * Exports the models: a container holding the TSDP output the series came from, the data
	 * model of the series and, per target, an entry "target id.xml" with its PMML (one
	 * TimeSeriesModel, or a MiningModel whose weighted segments are the models kept); the
	 * exponential smoothing models that forecast predictors go to "predictor id.es.xml".
	 */
	public static void exportPMML(ContainerService service, List<ReadableContainer> outputContainers,
			StatsManager statsManager, Settings settings, ApplicationInfo appInfo, DataModel dataModel,
			ContainerParser containerParser) {
		// With no predictor models, only the target entries are written.
		exportPMML(service, outputContainers, statsManager, settings, appInfo, dataModel, containerParser, null);
	}

	public static void exportPMML(ContainerService service, List<ReadableContainer> outputContainers,
			StatsManager statsManager, Settings settings, ApplicationInfo appInfo, DataModel dataModel,
			ContainerParser containerParser, StatsManager predictorStats) {
		exportPMML(service, outputContainers, statsManager, appInfo, dataModel, containerParser.getInputStream(),
				predictorStats);
	}

	/**
	 * As above, the TSDP output read from the first container of the channel holding one.
	 */
	public static void exportPMML(ContainerService service, List<ReadableContainer> outputContainers,
			StatsManager statsManager, Settings settings, ApplicationInfo appInfo, DataModel dataModel,
			ContainerChannel tsdpChannel, StatsManager predictorStats) {
		// The parser is closed in the finally block, so its stream is released whether or not the
		// export fails; the stream must be fully read before that.
		ContainerParser parser = new ContainerParser();
		parser.parse(tsdpChannel.getContainerIterator());
		try {
			exportPMML(service, outputContainers, statsManager, appInfo, dataModel, parser.getInputStream(),
					predictorStats);
		} finally {
			parser.close();
		}
	}

	private static void exportPMML(ContainerService service, List<ReadableContainer> outputContainers,
			StatsManager statsManager, ApplicationInfo appInfo, DataModel dataModel, InputStream tsdpOutput,
			StatsManager predictorStats) {
		// With no stats, no container is built and nothing is added to the output list.
		if (statsManager == null) {
			return;
		}
		MetaData meta = new MetaData(new Tuple2<String, String>("mime-type", MimeType.APPLICATION_VND_SPSS_PMML_XML
				.getMimeType()));
		WritableContainer container = service.buildContainer(MODEL_CONTAINER, meta);
		// The container is opened before the try block; on failure it is closed together with the
		// open entry stream by IOUtils.close.
		container.open();
		OutputStream os = null;
		try {
			os = container.createEntry(new ContainerEntry(TSDP_OUTPUT_ENTRY, meta));
			byte[] buffer = new byte[8192];
			// Copies the TSDP output in 8 KB chunks until read returns -1.
			for (int n = tsdpOutput.read(buffer); n > 0; n = tsdpOutput.read(buffer)) {
				os.write(buffer, 0, n);
			}
			os.close();
			os = container.createEntry(new ContainerEntry(DATA_MODEL_ENTRY, meta));
			// Each entry gets its own XML writer. XMLStreamWriter.close does not close the
			// underlying stream, hence the separate os.close.
			XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(os, "UTF-8");
			xml.writeStartDocument("UTF-8", "1.0");
			dataModel.write(xml);
			xml.writeEndDocument();
			xml.close();
			os.close();
			// Targets come first and predictors after them, so a position i below targets tells
			// which file suffix an entry gets.
			List<Entry<FieldID, OutputStats[]>> all = new ArrayList<Entry<FieldID, OutputStats[]>>(statsManager.entrySet());
			int targets = all.size();
			if (predictorStats != null) {
				all.addAll(predictorStats.entrySet());
			}
			for (int i = 0; i < all.size(); i++) {
				Entry<FieldID, OutputStats[]> entry = all.get(i);
				// A series with no kept models gets no entry.
				if (entry.getValue() == null || entry.getValue().length == 0) {
					continue;
				}
				// For example, a target id that prints as "sales" gives "sales.xml", and a
				// predictor "price" gives "price.es.xml".
				String name = entry.getKey().toString() + (i < targets ? ".xml" : ".es.xml");
				os = container.createEntry(new ContainerEntry(name, meta));
				xml = XMLOutputFactory.newInstance().createXMLStreamWriter(os, "UTF-8");
				new ModelPMMLWriter(xml).write(appInfo, entry.getKey(), entry.getValue());
				xml.close();
				os.close();
			}
			container.close();
		} catch (ACException e) {
			IOUtils.close(os, container);
			throw e;
		} catch (Exception e) {
			IOUtils.close(os, container);
			throw new ACException(e, com.qualara.ac.accode.i18n.ACMessages.PMML_EXPORT_ERROR);
		}
		// Reached only when no exception was thrown.
		outputContainers.add(container.asReadableContainer());
	}

	/**
	 * Writes the PMML of the models of one series.
	 */
	private static class ModelPMMLWriter implements ForecastStateVisitor {
		private final XMLStreamWriter xml;
		/**
		 * The model being written. writeModel sets it before visiting the forecast state, because
		 * Visit receives only the state.
		 */
		private OutputStats stats;

		ModelPMMLWriter(XMLStreamWriter xml) {
			this.xml = xml;
		}

		void write(ApplicationInfo appInfo, FieldID target, OutputStats[] models) throws XMLStreamException {
			xml.writeStartDocument("UTF-8", "1.0");
			xml.writeStartElement("PMML");
			PMMLHelper.writePMMLElementAttributre(xml);
			if (appInfo != null) {
				PMMLHelper.writeHeaderElement(xml, appInfo, "time series engine");
			}
			// The target first, then each distinct predictor in the order it is first used across
			// the models, so the sublist from index 1 holds just the predictors.
			List<String> fields = new ArrayList<String>();
			fields.add(target.toString());
			for (OutputStats one : models) {
				for (FieldID predictor : one.getPredictors()) {
					if (!fields.contains(predictor.toString())) {
						fields.add(predictor.toString());
					}
				}
			}
			xml.writeStartElement("DataDictionary");
			xml.writeAttribute("numberOfFields", String.valueOf(fields.size()));
			for (String name : fields) {
				xml.writeEmptyElement("DataField");
				xml.writeAttribute("name", name);
				xml.writeAttribute("optype", "continuous");
				xml.writeAttribute("dataType", "double");
			}
			xml.writeEndElement();
			// One model is written on its own; several are wrapped in a MiningModel with one
			// weighted segment each, with ids from 1.
			if (models.length == 1) {
				writeModel(target, models[0]);
			} else {
				xml.writeStartElement("MiningModel");
				xml.writeAttribute("functionName", "timeSeries");
				writeMiningSchema(target, fields.subList(1, fields.size()));
				xml.writeStartElement("LocalTransformations");
				writeExtension(TimeSeriesStatXMLTags.VAL_NUMBEROFSEGMENTS, String.valueOf(models.length));
				xml.writeEndElement();
				xml.writeStartElement("Segmentation");
				xml.writeAttribute("multipleModelMethod", "weightedAverage");
				for (int i = 0; i < models.length; i++) {
					xml.writeStartElement("Segment");
					xml.writeAttribute("id", String.valueOf(i + 1));
					xml.writeAttribute("weight", String.valueOf(models[i].getWeight()));
					xml.writeEmptyElement("True");
					writeModel(target, models[i]);
					xml.writeEndElement();
				}
				xml.writeEndElement();
				xml.writeEndElement();
			}
			xml.writeEndElement();
			xml.writeEndDocument();
		}

		private void writeMiningSchema(FieldID target, List<String> predictors) throws XMLStreamException {
			xml.writeStartElement("MiningSchema");
			xml.writeEmptyElement("MiningField");
			xml.writeAttribute("name", target.toString());
			xml.writeAttribute("usageType", "predicted");
			for (String predictor : predictors) {
				xml.writeEmptyElement("MiningField");
				xml.writeAttribute("name", predictor);
				xml.writeAttribute("usageType", "active");
			}
			xml.writeEndElement();
		}

		private void writeExtension(String name, String value) throws XMLStreamException {
			xml.writeEmptyElement("Extension");
			xml.writeAttribute("name", name);
			xml.writeAttribute("value", value);
		}

		/**
		 * A TimeSeriesModel: the series' values, the model (from its forecast state) and its error
		 * variance and degrees of freedom.
		 */
		private void writeModel(FieldID target, OutputStats model) throws XMLStreamException {
			stats = model;
			// Any state other than an ARMA state is labelled ExponentialSmoothing.
			boolean arima = model.getModel().GetForecastState() instanceof ARMAForecastState;
			xml.writeStartElement("TimeSeriesModel");
			xml.writeAttribute("functionName", "timeSeries");
			xml.writeAttribute("bestFit", arima ? "ARIMA" : "ExponentialSmoothing");
			xml.writeAttribute("modelName", model.getModelName());
			List<String> predictors = new ArrayList<String>();
			for (FieldID one : model.getPredictors()) {
				predictors.add(one.toString());
			}
			writeMiningSchema(target, predictors);
			writeTimeSeries(model.getHistotyValues());
			// The state calls back the Visit overload for its own type, which writes the model
			// element using stats.
			model.getModel().GetForecastState().Accept(this);
			EstimationInfo info = model.getEstimationInfo();
			writeExtension(TimeSeriesStatXMLTags.VAL_ERRVARIANCE, String.valueOf(info.GetErrorVariance()));
			writeExtension(TimeSeriesStatXMLTags.VAL_DEGREESOFFREEDOM, String.valueOf(info.GetDegreesOfFreedom()));
			xml.writeEndElement();
		}

		private void writeTimeSeries(double[] values) throws XMLStreamException {
			xml.writeStartElement("TimeSeries");
			xml.writeAttribute("usage", "original");
			xml.writeAttribute("startTime", "0");
			// endTime is the last index, so an empty array gives -1.
			xml.writeAttribute("endTime", String.valueOf(values.length - 1));
			for (int t = 0; t < values.length; t++) {
				// Missing points are left out, so indexes can skip values; the index attribute
				// keeps each value's position.
				if (!MissingValue.isMissing(values[t])) {
					xml.writeEmptyElement("TimeValue");
					xml.writeAttribute("index", String.valueOf(t));
					xml.writeAttribute("value", String.valueOf(values[t]));
				}
			}
			xml.writeEndElement();
		}

		private void writeArray(double[] values) throws XMLStreamException {
			xml.writeStartElement("Array");
			xml.writeAttribute("n", String.valueOf(values.length));
			xml.writeAttribute("type", "real");
			StringBuilder text = new StringBuilder();
			for (double v : values) {
				// Values are separated by single spaces; for example, {0.5, 1.0} gives "0.5 1.0".
				text.append(text.length() > 0 ? " " : "").append(v);
			}
			xml.writeCharacters(text.toString());
			xml.writeEndElement();
		}

		/**
		 * ExponentialSmoothing: the level (alpha and its value after the last point), the trend
		 * (gamma, phi when damped, its value), the seasonal factors (delta, the period, the position
		 * of the next point in the cycle).
		 */
		public void Visit(ESForecastState state) {
			try {
				ESModelSpec spec = (ESModelSpec) state.GetModelSpec();
				double[] parms = state.GetParmVector();
				WIESSmState sm = state.GetSmState();
				// Trend and season kinds are single letters, and 'N' leaves out the matching
				// element.
				char trend = ESModel.TrendKind(spec.GetESModelType());
				char season = ESModel.SeasonKind(spec.GetESModelType());
				xml.writeStartElement("ExponentialSmoothing");
				xml.writeAttribute("RMSE", String.valueOf(stats.getRMSE()));
				xml.writeAttribute("transformation", spec.GetYTransformSpec().GetFunctionType().toString());
				xml.writeEmptyElement("Level");
				xml.writeAttribute("alpha", String.valueOf(parms[0]));
				xml.writeAttribute("smoothedValue", String.valueOf(sm.Level()));
				if (trend != 'N') {
					xml.writeEmptyElement("Trend_ExpoSmooth");
					// 'D' is damped, 'M' multiplicative and 'B' polynomial exponential; any other
					// letter is written as additive.
					xml.writeAttribute("trend", trend == 'D' ? "damped_additive" : trend == 'M' ? "multiplicative"
							: trend == 'B' ? "polynomial_exponential" : "additive");
					// For 'B' the gamma comes from the first parameter, otherwise from the second.
					xml.writeAttribute("gamma", String.valueOf(trend == 'B' ? parms[0] : parms[1]));
					if (trend == 'D') {
						xml.writeAttribute("phi", String.valueOf(parms[2]));
					}
					xml.writeAttribute("smoothedValue", String.valueOf(sm.Trend()));
				}
				if (season != 'N') {
					xml.writeStartElement("Seasonality_ExpoSmooth");
					xml.writeAttribute("type", season == 'M' ? "multiplicative" : "additive");
					xml.writeAttribute("period", String.valueOf(sm.CycleLength()));
					xml.writeAttribute("phase", String.valueOf(sm.Phase()));
					// Delta is the last of the spec's parameters; for example, with 3 parameters
					// it is parms[2].
					xml.writeAttribute("delta", String.valueOf(parms[spec.ParmCount(false) - 1]));
					double[] factors = new double[sm.CycleLength()];
					for (int i = 0; i < factors.length; i++) {
						factors[i] = sm.Season(i);
					}
					writeArray(factors);
					xml.writeEndElement();
				}
				xml.writeEndElement();
			} catch (XMLStreamException e) {
				// XML errors are wrapped as a PMML export error, which ends the export.
				throw new ACException(e, com.qualara.ac.accode.i18n.ACMessages.PMML_EXPORT_ERROR);
			}
		}

		/**
		 * ARIMA: the constant, transformation, the non-seasonal and seasonal AR and MA coefficients
		 * with the last innovations, and per predictor its transfer function and values.
		 */
		public void Visit(ARMAForecastState state) {
			try {
				AMModelSpec spec = (AMModelSpec) state.GetModelSpec();
				double[] v = state.GetParmVector();
				// The parameter vector is laid out as: the constant when present, then p
				// non-seasonal AR, P seasonal AR, q non-seasonal MA, Q seasonal MA, then each
				// predictor's numerator and denominator terms.
				int[] o = spec.GetOrders();
				// k shifts every index past the constant when there is one.
				int k = spec.HasConstant() ? 1 : 0;
				xml.writeStartElement("ARIMA");
				xml.writeAttribute("RMSE", String.valueOf(stats.getRMSE()));
				xml.writeAttribute("transformation", spec.GetYTransformSpec().GetFunctionType().toString());
				xml.writeAttribute("constantTerm", String.valueOf(spec.HasConstant() ? v[0] : 0.0));
				xml.writeAttribute("predictionMethod", "conditionalLeastSquares");
				xml.writeStartElement("NonseasonalComponent");
				xml.writeAttribute("p", String.valueOf(o[0]));
				xml.writeAttribute("d", String.valueOf(o[1]));
				xml.writeAttribute("q", String.valueOf(o[2]));
				// For example, a constant with p=2, P=1, q=1, Q=0 gives non-seasonal AR v[1..2],
				// seasonal AR v[3] and MA v[4].
				writeARMA(Arrays.copyOfRange(v, k, k + o[0]), Arrays.copyOfRange(v, k + o[0] + o[3], k + o[0] + o[3] + o[2]));
				xml.writeEndElement();
				// The seasonal component is written only for a season length above 1.
				if (spec.GetSeasonLength() > 1) {
					xml.writeStartElement("SeasonalComponent");
					xml.writeAttribute("P", String.valueOf(o[3]));
					xml.writeAttribute("D", String.valueOf(o[4]));
					xml.writeAttribute("Q", String.valueOf(o[5]));
					xml.writeAttribute("period", String.valueOf(spec.GetSeasonLength()));
					writeARMA(Arrays.copyOfRange(v, k + o[0], k + o[0] + o[3]),
							Arrays.copyOfRange(v, k + o[0] + o[3] + o[2], k + o[0] + o[3] + o[2] + o[5]));
					xml.writeEndElement();
				}
				List<double[]> xValues = stats.getEstimationInfo().getPredictorHistory();
				// Predictor terms start right after all the ARMA terms.
				int start = k + o[0] + o[3] + o[2] + o[5];
				for (int i = 0; i < spec.GetXSpecs().size(); i++) {
					AMModelSpec.XSpec xs = spec.GetXSpecs().get(i);
					xml.writeStartElement("DynamicRegressor");
					// The predictors of stats must line up with the spec's XSpecs by index.
					xml.writeAttribute("field", stats.getPredictors().get(i).toString());
					xml.writeAttribute("transformation", xs.function.toString());
					xml.writeAttribute("delay", String.valueOf(xs.delay));
					xml.writeStartElement("Numerator");
					xml.writeStartElement("NonseasonalFactor");
					xml.writeAttribute("difference", String.valueOf(xs.nonSeasonalDiff));
					xml.writeAttribute("maximumOrder", String.valueOf(xs.numerator));
					// There are numerator + 1 numerator coefficients (orders 0 through numerator),
					// followed by denominator coefficients.
					writeArray(Arrays.copyOfRange(v, start, start + xs.numerator + 1));
					xml.writeEndElement();
					if (xs.seasonalDiff > 0) {
						xml.writeEmptyElement("SeasonalFactor");
						xml.writeAttribute("difference", String.valueOf(xs.seasonalDiff));
					}
					xml.writeEndElement();
					xml.writeStartElement("Denominator");
					xml.writeStartElement("NonseasonalFactor");
					xml.writeAttribute("maximumOrder", String.valueOf(xs.denominator));
					writeArray(Arrays.copyOfRange(v, start + xs.numerator + 1, start + xs.numerator + 1 + xs.denominator));
					xml.writeEndElement();
					xml.writeEndElement();
					// Predictor history is written only when it was recorded for this predictor.
					if (xValues != null && i < xValues.size()) {
						xml.writeStartElement("RegressorValues");
						writeTimeSeries(xValues.get(i));
						xml.writeEndElement();
					}
					xml.writeEndElement();
					// Moves past this predictor's terms to the next predictor's.
					start += xs.numerator + 1 + xs.denominator;
				}
				xml.writeEndElement();
			} catch (XMLStreamException e) {
				throw new ACException(e, com.qualara.ac.accode.i18n.ACMessages.PMML_EXPORT_ERROR);
			}
		}

		private void writeARMA(double[] ar, double[] ma) throws XMLStreamException {
			xml.writeStartElement("AR");
			writeArray(ar);
			xml.writeEndElement();
			xml.writeStartElement("MA");
			xml.writeStartElement("MACoefficients");
			writeArray(ma);
			xml.writeEndElement();
			xml.writeEndElement();
		}
	}

	/**
	 * Exports a StatXML container: the build settings, the data model and, per target, each kept
	 * model with its name, weight, criterion, goodness-of-fit and Ljung-Box statistics, parameter
	 * estimates with standard errors, and the residual autocorrelations.
	 */
	public static void exportStatXML(ContainerService service, List<ReadableContainer> outputContainers,
			StatsManager statsManager, Settings settings, MutableParameters parameters, DataModel dataModel) {
		exportStatXML(service, outputContainers, statsManager, settings, parameters, dataModel, null);
	}

	public static void exportStatXML(ContainerService service, List<ReadableContainer> outputContainers,
			StatsManager statsManager, Settings settings, MutableParameters parameters, DataModel dataModel,
			StatsManager predictorStats) {
		// With no stats, nothing is built and nothing is added to the output list.
		if (statsManager == null) {
			return;
		}
		MetaData meta = new MetaData(new Tuple2<String, String>("mime-type", MimeType.APPLICATION_VND_SPSS_STAT_XML
				.getMimeType()));
		WritableContainer container = service.buildContainer("StatXML", meta);
		container.open();
		OutputStream os = null;
		try {
			os = container.createEntry(new ContainerEntry("StatXML.xml", meta));
			XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(os, "UTF-8");
			xml.writeStartDocument("UTF-8", "1.0");
			xml.writeStartElement("StatXML");
			StatXMLHelper.writeStatXMLElementAttributes(xml);
			// The build settings pass through TscParamFilter before they are written.
			StatXMLHelper.writeBuildSettingsElement(xml, parameters, new TscParamFilter());
			StatXMLHelper.writeDataModelElement(xml, dataModel);
			xml.writeStartElement("TimeSeriesModels");
			for (Entry<FieldID, OutputStats[]> entry : statsManager.entrySet()) {
				// Targets with null model lists are skipped. Each kept model gets its own element,
				// so one target can appear several times.
				if (entry.getValue() == null) {
					continue;
				}
				for (OutputStats one : entry.getValue()) {
					writeModelStats(xml, entry.getKey(), one);
				}
			}
			xml.writeEndElement();
			xml.writeEndElement();
			xml.writeEndDocument();
			xml.close();
			os.close();
			container.close();
		} catch (ACException e) {
			IOUtils.close(os, container);
			throw e;
		} catch (Exception e) {
			IOUtils.close(os, container);
			throw new ACException(e, com.qualara.ac.accode.i18n.ACMessages.STATXML_EXPORT_ERROR);
		}
		outputContainers.add(container.asReadableContainer());
	}

	private static void writeModelStats(XMLStreamWriter xml, FieldID target, OutputStats stats)
			throws XMLStreamException {
		EstimationInfo info = stats.getEstimationInfo();
		xml.writeStartElement("TimeSeriesModel");
		xml.writeAttribute("target", target.toString());
		xml.writeAttribute("model", stats.getModelName());
		xml.writeAttribute("weight", String.valueOf(info.getWeight()));
		xml.writeAttribute("criterion", String.valueOf(stats.getCriterionVal()));
		// types and names are parallel arrays: each goodness-of-fit type is written under the tag
		// at the same position, so both must change together.
		BFSharedConst.GOFStatType[] types = { BFSharedConst.GOFStatType.kGOFMSE, BFSharedConst.GOFStatType.kGOFRMSE,
				BFSharedConst.GOFStatType.kGOFRMSPE, BFSharedConst.GOFStatType.kGOFMAPE,
				BFSharedConst.GOFStatType.kGOFMAXAPE, BFSharedConst.GOFStatType.kGOFMAE,
				BFSharedConst.GOFStatType.kGOFMAXAE, BFSharedConst.GOFStatType.kGOFNRMBIC,
				BFSharedConst.GOFStatType.kGOFAIC, BFSharedConst.GOFStatType.kGOFRSQ,
				BFSharedConst.GOFStatType.kGOFSRSQ };
		String[] names = { TimeSeriesStatXMLTags.VAL_MSE, TimeSeriesStatXMLTags.VAL_RMSE,
				TimeSeriesStatXMLTags.VAL_RMSPE, TimeSeriesStatXMLTags.VAL_MAPE, TimeSeriesStatXMLTags.VAL_MAXAPE,
				TimeSeriesStatXMLTags.VAL_MAE, TimeSeriesStatXMLTags.VAL_MAXAE, TimeSeriesStatXMLTags.VAL_BIC,
				TimeSeriesStatXMLTags.VAL_AIC, TimeSeriesStatXMLTags.VAL_RSQUARED,
				TimeSeriesStatXMLTags.VAL_STATIONARYRSQUARED };
		for (int i = 0; i < types.length; i++) {
			StatXMLHelper.writeStatisticElement(xml, names[i], info.GetGOFStat(types[i]));
		}
		StatXMLHelper.writeStatisticElement(xml, TimeSeriesStatXMLTags.VAL_ERRVARIANCE, info.GetErrorVariance());
		xml.writeEmptyElement(TimeSeriesStatXMLTags.VAL_LJUNGBOXQTEST);
		xml.writeAttribute("statistic", String.valueOf(info.GetLBStat()));
		xml.writeAttribute("df", String.valueOf(info.GetLBDF()));
		xml.writeAttribute("pValue", String.valueOf(info.GetLBPValue()));
		double[] parms = stats.getModel().GetForecastState().GetParmVector();
		double[] se = stats.getModel().GetForecastState().GetParmSEVector();
		for (int i = 0; i + 1 < parms.length; i++) {
			xml.writeEmptyElement("Parameter");
			xml.writeAttribute("index", String.valueOf(i));
			xml.writeAttribute("estimate", String.valueOf(parms[i]));
			// A missing or too short standard-error vector gives NaN.
			xml.writeAttribute(TimeSeriesStatXMLTags.VAL_STDERR, String.valueOf(se != null && i < se.length ? se[i] : Double.NaN));
		}
		// ACF first and then PACF, with lags numbered from 1; both arrays must be non-null.
		double[][] correlations = { stats.getACF(), stats.getPACF() };
		String[] tags = { TimeSeriesStatXMLTags.VAL_ACF, TimeSeriesStatXMLTags.VAL_PACF };
		for (int c = 0; c < 2; c++) {
			for (int lag = 0; lag < correlations[c].length; lag++) {
				xml.writeEmptyElement(tags[c]);
				xml.writeAttribute("lag", String.valueOf(lag + 1));
				xml.writeAttribute("value", String.valueOf(correlations[c][lag]));
			}
		}
		xml.writeEndElement();
	}

	/**
	 * With split fields: a JSON container listing, per combination of split values, the targets
	 * modelled.
	 */
	public static void exportSplitJson(ContainerService service, List<ReadableContainer> outputContainers,
			StatsManager statsManager, Settings settings) {
		exportSplitJson(service, outputContainers, statsManager, settings, null);
	}

	public static void exportSplitJson(ContainerService service, List<ReadableContainer> outputContainers,
			StatsManager statsManager, Settings settings, StatsManager predictorStats) {
		if (statsManager == null) {
			return;
		}
		// The leading split-count codes of each id are joined with "-" into that id's group key.
		int splits = settings.getSplitFieldIndex().length;
		// A TreeMap sorts the groups by key string, so "10" comes before "2".
		Map<String, List<String>> bySplit = new java.util.TreeMap<String, List<String>>();
		for (Entry<FieldID, OutputStats[]> entry : statsManager.entrySet()) {
			int[] codes = entry.getKey().getDimMetricValue();
			StringBuilder key = new StringBuilder();
			for (int i = 0; i < splits; i++) {
				// For example, codes {2, 0, 5} with two split fields give the key "2-0".
				key.append(i > 0 ? "-" : "").append(codes[i]);
			}
			List<String> targets = bySplit.get(key.toString());
			if (targets == null) {
				targets = new ArrayList<String>();
				bySplit.put(key.toString(), targets);
			}
			targets.add(entry.getKey().toString());
		}
		MetaData meta = new MetaData(new Tuple2<String, String>("mime-type", MimeType.APPLICATION_JSON.getMimeType()));
		WritableContainer container = service.buildContainer("SplitInfo", meta);
		container.open();
		OutputStream os = null;
		try {
			os = container.createEntry(new ContainerEntry("SplitInfo.json", meta));
			StringBuilder json = new StringBuilder("{\"splits\":[");
			boolean first = true;
			for (Entry<String, List<String>> one : bySplit.entrySet()) {
				json.append(first ? "" : ",").append("{\"split\":\"").append(one.getKey()).append("\",\"targets\":[");
				for (int i = 0; i < one.getValue().size(); i++) {
					json.append(i > 0 ? "," : "").append('"').append(one.getValue().get(i)).append('"');
				}
				json.append("]}");
				first = false;
			}
			json.append("]}");
			// The whole document is written as UTF-8 bytes in one call.
			os.write(json.toString().getBytes("UTF-8"));
			os.close();
			container.close();
		} catch (IOException e) {
			IOUtils.close(os, container);
			throw new ACException(e, com.qualara.ac.accode.i18n.ACMessages.INTERNAL_ERROR);
		}
		outputContainers.add(container.asReadableContainer());
	}

	/**
	 * The id of a series in the codes of another variable list (the built model's): each field's
	 * value decoded with the first list and looked up in the second; a value the second does not
	 * know, or a wildcard, stays as it is.
	 */
	public static FieldID reencodeFieldID(FieldID fieldID, int[] dimMetricFieldIndex, VarList from, VarList to) {
		// Clones the codes, so the input id keeps its own.
		int[] codes = fieldID.getDimMetricValue().clone();
		for (int i = 0; i < codes.length && i < dimMetricFieldIndex.length; i++) {
			// Negative codes are kept as they are.
			if (codes[i] < 0) {
				continue;
			}
			Object value = from.getVar(dimMetricFieldIndex[i]).getEncoder().decode(codes[i]);
			// Fields are matched between the two lists by variable name; a field missing from the
			// second list keeps its code.
			int index = to.indexOf(from.getVar(dimMetricFieldIndex[i]).getName());
			if (index < 0) {
				continue;
			}
			Encoder encoder = to.getVar(index).getEncoder();
			for (int c = 0; c < encoder.getNumOfCategories(); c++) {
				// Values are compared by their string forms, so a decoded Integer 3 does not match
				// a Double 3.0, and in that case the old code stays.
				if (String.valueOf(value).equals(String.valueOf((Object) encoder.decode(c)))) {
					codes[i] = c;
					break;
				}
			}
		}
		return new FieldID(codes);
	}
}
