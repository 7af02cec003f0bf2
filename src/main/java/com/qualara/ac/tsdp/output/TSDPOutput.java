/*
 * Builds one JSON document per run and adds its container to the caller's outputs. export opens
 * the container and creates a single entry, and every private helper receives the same JsonWriter.
 * The helpers each write one named section into the root object, so they only work when called
 * between its openObject and closeObject, in the order export uses. writeValue recurses through
 * list and struct parameter values. number turns values that JSON cannot hold into null. A failure
 * anywhere ends the run with an ACException, and the container is still closed.
 */
package com.qualara.ac.tsdp.output;

import com.qualara.ac.acbase.parameter.ParamFilter;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.actimeseries.TSDPOutputConstants;
import com.qualara.ac.actimeseries.datetime.ConvertorSettings;
import com.qualara.ac.actimeseries.datetime.CyclicValidRange;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.actimeseries.datetime.DateTimeNormalizer;
import com.qualara.ac.actimeseries.datetime.TimeInterval;
import com.qualara.ac.tsdp.computation.MetadataDetection;
import com.qualara.ac.tsdp.descriptives.SeriesSummaries;
import com.qualara.ac.tsdp.settings.TSDPSettings;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.datamodel.DataModel;
import com.qualara.json.JsonWriter;
import com.qualara.math.MissingValue;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.mimetype.MimeType;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

/**
 * Writes the TSDP output: the container "JSON" with the entry TSDPOutput.json, which the
 * modelling and scoring jobs read (com.qualara.ac.actimeseries.meta.TSDPOutput and
 * ConvertorHelper): the field names of the series data, the settings the series were made with,
 * the time axis of the series and the summaries of the run.
 */
public class TSDPOutput {

	/**
	 * Every member is static, so there is never an instance.
	 */
	private TSDPOutput() {
	}

	/**
	 * Builds the output container and adds it to outputs.
	 */
	public static void export(ContainerService containerService, DataModel dataModel, TSDPSettings settings,
			Parameters params, ParamFilter filter, VarList varList, MetadataDetection metadata,
			SeriesSummaries summaries, List<ReadableContainer> outputs) {
		// The container and its single entry are both tagged with the JSON mime type.
		MetaData meta = new MetaData(new Tuple2<String, String>("mime-type", MimeType.APPLICATION_JSON.getMimeType()));
		WritableContainer container = containerService.buildContainer(TSDPOutputConstants.TSDP_CONTAINER_NAME, meta);
		// The container must be open before createEntry; the finally block closes it whether
		// writing succeeds or fails.
		container.open();
		// Try-with-resources closes the entry stream before the finally block closes the
		// container.
		try (OutputStream os = container.createEntry(new ContainerEntry(TSDPOutputConstants.TSDP_OUTPUT_JSON, meta))) {
			Writer writer = new OutputStreamWriter(os, "UTF-8");
			JsonWriter jsonWriter = new JsonWriter(writer, true);
			jsonWriter.openObject();
			// The four helpers write the root object's sections in this order: field names,
			// settings, output and inner info.
			writeFieldNames(jsonWriter, settings);
			writeSettings(jsonWriter, params, filter);
			writeOutput(jsonWriter, settings, varList, metadata, summaries);
			writeInnerInfo(jsonWriter, settings, params);
			jsonWriter.closeObject();
			// OutputStreamWriter buffers characters, and closing the underlying stream does not
			// flush them, so without this the end of the JSON could be lost.
			writer.flush();
		} catch (ACException e) {
			// An ACException passes through unchanged so its message is kept; any other failure is
			// wrapped as INTERNAL_ERROR.
			throw e;
		} catch (Exception e) {
			throw new ACException(e, ACMessages.INTERNAL_ERROR);
		} finally {
			container.close();
		}
		// This is reached only when writing succeeded; after an exception the closed container is
		// not added.
		outputs.add(container.asReadableContainer());
	}

	/**
	 * The metric and values names are the same constants OutDataModelHelper gives the output
	 * fields, so readers can find those fields by these names.
	 */
	private static void writeFieldNames(JsonWriter jsonWriter, TSDPSettings settings) {
		jsonWriter.field(TSDPOutputConstants.TSDP_FIELDNAME);
		jsonWriter.openObject();
		jsonWriter.field(TSDPOutputConstants.TSDP_DIMFIELDNAME);
		jsonWriter.openArray();
		for (String name : settings.getDimFieldNameList()) {
			jsonWriter.value(name);
		}
		jsonWriter.closeArray();
		jsonWriter.field(TSDPOutputConstants.TSDP_METRICFIELDNAME, OutDataModelHelper.METRIC_FIELD_NAME);
		jsonWriter.field(TSDPOutputConstants.TSDP_VALUESFIELDNAME, OutDataModelHelper.VALUES_FIELD_NAME);
		jsonWriter.closeObject();
	}

	private static void writeSettings(JsonWriter jsonWriter, Parameters params, ParamFilter filter) {
		jsonWriter.field(TSDPOutputConstants.TSDP_SETTINGS);
		jsonWriter.openObject();
		for (Parameter param : params) {
			// With no filter, every parameter is written.
			if (filter == null || filter.accept(param)) {
				jsonWriter.field(param.getName());
				writeValue(jsonWriter, param.getValue());
			}
		}
		jsonWriter.closeObject();
	}

	/**
	 * Each raw value is turned to text and parsed into the JSON type. For example, a
	 * RealParamValue whose raw value prints as 2.5 is written as the number 2.5, and an
	 * IntParamValue is written as a Long. List elements and struct members recurse with no depth
	 * limit.
	 */
	private static void writeValue(JsonWriter jsonWriter, ParamValue value) {
		if (value instanceof StringParamValue) {
			jsonWriter.value(value.getRawValue().toString());
		} else if (value instanceof RealParamValue) {
			jsonWriter.value(Double.valueOf(value.getRawValue().toString()));
		} else if (value instanceof IntParamValue) {
			jsonWriter.value(Long.valueOf(value.getRawValue().toString()));
		} else if (value instanceof BoolParamValue) {
			jsonWriter.value(Boolean.valueOf(value.getRawValue().toString()));
		} else if (value instanceof ListParamValue) {
			jsonWriter.openArray();
			for (ParamValue element : (ListParamValue) value) {
				writeValue(jsonWriter, element);
			}
			jsonWriter.closeArray();
		} else if (value instanceof StructParamValue) {
			jsonWriter.openObject();
			for (Parameter param : (StructParamValue) value) {
				jsonWriter.field(param.getName());
				writeValue(jsonWriter, param.getValue());
			}
			jsonWriter.closeObject();
		} else {
			// Any other kind of value becomes JSON null; the cast only picks the String overload.
			jsonWriter.value((String) null);
		}
	}

	/*
	 * The time axis: the storage of the time points ("date", "timestamp", ... or PERIOD for series
	 * indexed by cyclic fields), the time of each output point in that storage, and the settings
	 * of the output convertor, which ConvertorHelper reads back.
	 */
	private static void writeOutput(JsonWriter jsonWriter, TSDPSettings settings, VarList varList,
			MetadataDetection metadata, SeriesSummaries summaries) {
		DateTimeConvertor convertor = settings.getOutputConvertor();
		ConvertorSettings outSettings = settings.getOutputConvertorSettings();
		TimeInterval interval = outSettings.getTimeInterval();
		// For a standard date-time interval, the time format is the storage name and times are
		// converted back to that storage. Otherwise the interval's own name is used and the
		// convertor's times are written unchanged.
		boolean std = TimeInterval.isStdDateTime(interval);
		// This Integer storage is kept when the date-time field index is negative, meaning there
		// is no date-time field.
		VariableStorage storage = VariableStorage.Integer;
		if (settings.getDateTimeFieldIndex() >= 0) {
			storage = varList.getVar(settings.getDateTimeFieldIndex()).getStorage();
		}
		jsonWriter.field(TSDPOutputConstants.TSDP_OUTPUT);
		jsonWriter.openObject();
		jsonWriter.field(TSDPOutputConstants.TSDP_TIMEFORMAT, std ? storage.toString() : interval.toString());
		jsonWriter.field(TSDPOutputConstants.TSDP_TIMEVAR);
		jsonWriter.openArray();
		DateTimeNormalizer normalizer = new DateTimeNormalizer(outSettings, storage);
		// One time is written for each output point, from index 0 to getNumOfPoints() - 1.
		for (int i = 0; i < convertor.getNumOfPoints(); i++) {
			double time = convertor.mapIndex2Time(i);
			jsonWriter.value(std ? normalizer.back2StdDateTime(time) : time);
		}
		jsonWriter.closeArray();
		jsonWriter.field(TSDPOutputConstants.TSDP_DATETIMECONVERTOR);
		jsonWriter.openObject();
		jsonWriter.field(TSDPOutputConstants.TSDP_OUTPUT_TIMEINTERVAL, interval.toString());
		jsonWriter.field(TSDPOutputConstants.TSDP_OUTPUT_CONVERTOR_SETTINGS);
		jsonWriter.openObject();
		jsonWriter.field(TSDPOutputConstants.TSDP_INCREMENTS, outSettings.getIncrements());
		jsonWriter.field(TSDPOutputConstants.TSDP_DAYS_PER_WEEK, outSettings.getNumOfDaysPerWeek());
		// The key is left out entirely when there is no start day.
		if (outSettings.getStartDayOfWeek() != null) {
			jsonWriter.field(TSDPOutputConstants.TSDP_START_DAY_OF_WEEK, outSettings.getStartDayOfWeek().toString());
		}
		jsonWriter.field(TSDPOutputConstants.TSDP_NUM_OF_VALID_POINTS_PER_DAY, outSettings.getNumOfValidPointsPerDay());
		jsonWriter.field(TSDPOutputConstants.TSDP_NUM_OF_HOURS_PER_DAY, outSettings.getNumOfHoursPerDay());
		jsonWriter.field(TSDPOutputConstants.TSDP_START_HOUR_OF_DAY, outSettings.getStartHourOfDay());
		jsonWriter.field(TSDPOutputConstants.TSDP_AGGRE_LEVEL, outSettings.getAggreLevel());
		List<CyclicValidRange> ranges = outSettings.getCyclicRangeList();
		// Example: with three ranges, two periods and two offsets (the mins) are written, taken
		// from ranges 1 and 2. With one range or none, both lists are left out.
		if (ranges != null && ranges.size() > 1) {
			// The first range is the leading one; each further range is one cyclic level.
			jsonWriter.field(TSDPOutputConstants.TSDP_CYCLIC_PERIOD_LIST);
			jsonWriter.openArray();
			for (int i = 1; i < ranges.size(); i++) {
				jsonWriter.value(ranges.get(i).getPeriod());
			}
			jsonWriter.closeArray();
			jsonWriter.field(TSDPOutputConstants.TSDP_CYCLIC_OFFSET_LIST);
			jsonWriter.openArray();
			for (int i = 1; i < ranges.size(); i++) {
				jsonWriter.value(ranges.get(i).getMin());
			}
			jsonWriter.closeArray();
		}
		jsonWriter.closeObject();
		jsonWriter.closeObject();
		// The series count is written as an int.
		jsonWriter.field(TSDPOutputConstants.TSDP_NUM_OF_SERIES, (int) summaries.getSeriesCount());
		jsonWriter.field(TSDPOutputConstants.TSDP_PERIODS, convertor.getPeriod());
		// Missing, NaN or infinite scores become JSON null.
		jsonWriter.field(TSDPOutputConstants.TSDP_TOTAL_SCORE, number(summaries.getTotalQualityScore()));
		jsonWriter.field(TSDPOutputConstants.TSDP_DATA_QUALITY_INFO);
		jsonWriter.openObject();
		// Total series is the sum of valid and skipped series; for example, 90 valid and 10
		// skipped gives 100.
		jsonWriter.field(TSDPOutputConstants.TSDP_TOTAL_NUM_OF_SERIES,
				summaries.getSeriesCount() + summaries.getSkippedCount());
		jsonWriter.field(TSDPOutputConstants.TSDP_VALID_NUM_OF_SERIES, summaries.getSeriesCount());
		jsonWriter.field(TSDPOutputConstants.TSDP_MEAN_INCOMPLETENESS, number(summaries.getMeanIncompleteness()));
		jsonWriter.field(TSDPOutputConstants.TSDP_MISSING_TP_COUNT, metadata.getNumOfMissingTP());
		jsonWriter.closeObject();
		jsonWriter.closeObject();
	}

	/**
	 * Records the times of the first and last output points.
	 */
	private static void writeInnerInfo(JsonWriter jsonWriter, TSDPSettings settings, Parameters params) {
		DateTimeConvertor convertor = settings.getOutputConvertor();
		jsonWriter.field(TSDPOutputConstants.TSDP_INNER_USED_INFO);
		jsonWriter.openObject();
		jsonWriter.field(TSDPOutputConstants.TSDP_STARTTIME, convertor.mapIndex2Time(0));
		jsonWriter.field(TSDPOutputConstants.TSDP_ENDTIME, convertor.mapIndex2Time(convertor.getNumOfPoints() - 1));
		// The offset is written only when the parameter exists, parsed from its raw value as an
		// Integer.
		Parameter offset = params.getParameter(TSDPOutputConstants.TSDP_INNER_PERIOD_OFFSET);
		if (offset != null) {
			jsonWriter.field(TSDPOutputConstants.TSDP_INNER_PERIOD_OFFSET,
					Integer.valueOf(offset.getValue().getRawValue().toString()));
		}
		jsonWriter.closeObject();
	}

	/**
	 * Returns null, which is written as JSON null, for the missing value, NaN and either infinity;
	 * any other value is boxed unchanged.
	 */
	private static Double number(double value) {
		return MissingValue.isMissing(value) || Double.isNaN(value) || Double.isInfinite(value) ? null : value;
	}
}
