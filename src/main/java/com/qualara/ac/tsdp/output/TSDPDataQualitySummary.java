package com.qualara.ac.tsdp.output;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.TSDPOutputConstants;
import com.qualara.ac.actimeseries.meta.SeriesID;
import com.qualara.ac.tsdp.settings.TSDPSettings;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.datarecord.DataVal;
import com.qualara.json.JsonWriter;
import com.qualara.math.MissingValue;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.mimetype.MimeType;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.regex.Pattern;

/**
 * The data quality of one series written by a TSDP reducer: the number of duplicate time points
 * (or, for transactional data, the imbalance of the frequencies), the number of missing values
 * and the quality score. When the series quality is exported it is written as one JSON entry of
 * the reducer's data quality container.
 */
public class TSDPDataQualitySummary {

	private static final Pattern NOT_PLAIN = Pattern.compile("[^A-Za-z0-9.-]");

	private TSDPSettings settings;

	private VarList varList;

	private WritableContainer outputContainer;

	public TSDPDataQualitySummary(TSDPSettings settings, VarList varList, WritableContainer outputContainer) {
		this.settings = settings;
		this.varList = varList;
		this.outputContainer = outputContainer;
	}

	/**
	 * Writes the quality of a series when export is true and there is a container to write to.
	 */
	public void processRecord(SeriesID id, double outputValue, boolean isTransactional, double missCount,
			double qualityScore, boolean export) {
		if (!export || outputContainer == null) {
			return;
		}
		MetaData meta = new MetaData(new Tuple2<String, String>("mime-type", MimeType.APPLICATION_JSON.getMimeType()));
		try (OutputStream os = outputContainer.createEntry(new ContainerEntry(
					TSDPOutputConstants.TSDP_DATA_QUALITY_INFO + "_" + entryKey(id) + ".json", meta))) {
			Writer writer = new OutputStreamWriter(os, "UTF-8");
			JsonWriter jsonWriter = new JsonWriter(writer, false);
			jsonWriter.openObject();
			jsonWriter.field("seriesID");
			jsonWriter.openArray();
			for (DataVal val : id.asList()) {
				jsonWriter.value(String.valueOf(val));
			}
			jsonWriter.closeArray();
			jsonWriter.field(isTransactional ? TSDPOutputConstants.TSDP_IMBALANCE_FREQ_COUNT
					: TSDPOutputConstants.TSDP_DUPLICATE_TP_COUNT, jsonNumber(outputValue));
			jsonWriter.field(TSDPOutputConstants.TSDP_MISSING_VALUE_COUNT, jsonNumber(missCount));
			jsonWriter.field(TSDPOutputConstants.TSDP_QUALITY_SCORE, jsonNumber(qualityScore));
			jsonWriter.closeObject();
			writer.flush();
		} catch (Exception e) {
			throw new ACException(e, ACMessages.INTERNAL_ERROR);
		}
	}

	public WritableContainer getOutputContainer() {
		return outputContainer;
	}

	private static String entryKey(SeriesID id) {
		StringBuilder key = new StringBuilder();
		for (DataVal val : id.asList()) {
			if (key.length() > 0) {
				key.append('_');
			}
			// Other characters become ~ and their code point in six hex digits, so values that differ
			// keep different names.
			key.append(NOT_PLAIN.matcher(String.valueOf(val))
					.replaceAll(m -> String.format("~%06X", m.group().codePointAt(0))));
		}
		return key.toString();
	}

	private static Double jsonNumber(double value) {
		return MissingValue.isMissing(value) || Double.isNaN(value) || Double.isInfinite(value) ? null : value;
	}
}
