package com.qualara.ac.tsdp.computation;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.tsdp.base.TSDPDateTimeNormalizer;
import com.qualara.ac.tsdp.settings.TSDPSettings;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * MetadataDetection is to hold the meta data collected from the source TS data.
 * 
 */
public class MetadataDetection implements ACSerializable {
	/**
	 * This method always returns a fixed copyright string.
	 * 
	 * @return the fixed copyright string.
	 */
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}

	private static final long serialVersionUID = 1L;

	/**
	 * Transient fields are not serialized. An instance filled by readObject has them null and can
	 * only supply data to a merge, not process records.
	 */
	protected transient TSDPSettings settings;
	protected transient VarList varList;

	/* Number of missing time points */
	protected long numOfMissingTP = 0;

	/* Number of invalid values in each dimension field */
	protected long[] missingCountInDim;

	/* Time range */
	protected Range timeRange;

	/* Existing dimension values */
	protected List<CategoricalEncoder> dimValues;

	protected transient TSDPDateTimeNormalizer dateTimeNormalizer;

	/**
	 * Default constructor.
	 */
	public MetadataDetection() {
	}

	/**
	 * Constructor with settings and varList.
	 * 
	 * @param settings the TSDP settings.
	 * @param varList the varList from the Analytic component.
	 */
	public MetadataDetection(TSDPSettings settings, VarList varList) {
		this.settings = settings;
		this.varList = varList;

		dateTimeNormalizer = new TSDPDateTimeNormalizer(settings, varList);

		createStatistics(settings);

		missingCountInDim = new long[settings.getDimFieldIndexList().size()];
		Arrays.fill(missingCountInDim, 0);

		dimValues = new ArrayList<CategoricalEncoder>(settings.getDimIndexNeedToCollect().size());
		for (Integer index : settings.getDimIndexNeedToCollect()) {
			Encoder encoder = varList.getVar(index).getEncoder();
			// The cap is one above the configured maximum, so an encoder with more categories than
			// getMaxNOfDistinctValues shows that the limit was exceeded.
			encoder.setMaxNumOfCategories(settings.getMaxNOfDistinctValues() + 1);
			// These are the variables' own encoders, so encoding values here also changes the
			// encoders held by varList. dimValues follows the order of getDimIndexNeedToCollect.
			dimValues.add((CategoricalEncoder) encoder);
		}
	}

	/**
	 * Collect the meta data of the current block.
	 * 
	 * @param inputIt the inputIt.
	 */
	public void processRecords(RecordIterator inputIt) {
		while (inputIt.hasNext()) {
			Record record = inputIt.next();
			double time = dateTimeNormalizer.getNormDateTime(record);

			if (MissingValue.isMissing(time)) {
				numOfMissingTP++;
			}

			// Missing times are counted above but still passed to the range update.
			timeRange.update(time);

			for (Integer index : settings.getDimIndexNeedToCollect()) {
				DataVal var = record.getField(index);
				Encoder encoder = dimValues.get(settings.getDimIndexNeedToCollect().indexOf(index));
				encoder.encode(var);
			}

			for (int i = 0; i < settings.getDimFieldIndexList().size(); ++i) {
				String dimName = settings.getDimFieldNameList().get(i);
				int dimIndex = settings.getDimFieldIndexList().get(i);

				DataVal var = record.getField(dimIndex);
				Encoder dimEncoder = varList.getVar(dimName).getEncoder();
				if (!dimEncoder.isValidValue(var)) {
					++missingCountInDim[i];
				}
			}

			// A record with a valid time and at least one invalid metric counts as one missing
			// point. The break stops it from being counted once per metric. A missing time skips
			// this check, so no record is counted twice.
			if (settings.isTransactional() && !MissingValue.isMissing(time)) {
				for (int i = 0; i < settings.getMetricFieldIndexList().size(); ++i) {
					String metricName = settings.getMetricFieldNameList().get(i);
					int metricIndex = settings.getMetricFieldIndexList().get(i);
					DataVal var = record.getField(metricIndex);
					Encoder metricEncoder = varList.getVar(metricName).getEncoder();
					if (!metricEncoder.isValidValue(var)) {
						++numOfMissingTP;
						break;
					}
				}
			}
		}
	}

	/**
	 * Merge the partial meta data results from the map step.
	 * 
	 * @param mapOutIt the map step output iterator.
	 */
	public void mergeMapperResults(RecordIterator mapOutIt) {
		// One set per collected dimension removes values that appear in several partial results.
		List<Set<DataVal>> dimValueSet = new ArrayList<Set<DataVal>>(dimValues.size());
		for (int i = 0; i < dimValues.size(); ++i) {
			Set<DataVal> cateSet = new HashSet<DataVal>();
			dimValueSet.add(cateSet);
		}
		while (mapOutIt.hasNext()) {
			Record record = mapOutIt.next();
			MetadataDetection other = ComponentUtils.readObject(MetadataDetection.class, record);
			numOfMissingTP += other.getNumOfMissingTP();

			long[] missingCounts = other.getMissingCountInDim();
			// Assumes each partial result has the same dimension count and order as this instance.
			for (int i = 0; i < missingCounts.length; ++i) {
				missingCountInDim[i] += missingCounts[i];
			}

			timeRange.merge(other.timeRange);

			List<CategoricalEncoder> dimVals = other.getDimValues();
			for (int i = 0; i < dimVals.size(); ++i) {
				CategoricalEncoder encoder = dimVals.get(i);
				for (int j = 0; j < encoder.getNumOfCategories(); ++j) {
					dimValueSet.get(i).add(encoder.decode(j));
				}
			}
		}

		for (int i = 0; i < dimValueSet.size(); ++i) {
			CategoricalEncoder encoder = dimValues.get(i);
			List<DataVal> categories = new ArrayList<DataVal>();
			Iterator<DataVal> it = dimValueSet.get(i).iterator();
			while (it.hasNext()) {
				categories.add(it.next());
			}
			// Sorting before encoding assigns category codes in value order, so the codes do not
			// depend on the order in which partial results arrive.
			Collections.sort(categories);
			for (DataVal dataVal : categories) {
				encoder.encode(dataVal);
			}
		}
	}

	/**
	 * Merge the partial meta data results from the reduce step.
	 * 
	 * @param redOutIt the reduce step output iterator.
	 */
	public void mergeReducerResults(RecordIterator redOutIt) {
		// Reducer output has the same record format as mapper output, so it merges the same way.
		mergeMapperResults(redOutIt);
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// Write order must match readObject exactly: time range, missing count, per-dimension
		// counts, then encoders.
		ACSerializationUtils.writeObject(Range.class, timeRange, dataOutput);
		dataOutput.writeLong(numOfMissingTP);
		ACSerializationUtils.writeLongArray(missingCountInDim, dataOutput);
		ACSerializationUtils.writeObjectList(CategoricalEncoder.class, dimValues, dataOutput);
	}

	@Override
	public MetadataDetection readObject(DataInput dataInput) throws IOException {
		this.timeRange = ACSerializationUtils.readObject(Range.class, dataInput);
		this.numOfMissingTP = dataInput.readLong();
		this.missingCountInDim = ACSerializationUtils.readLongArray(dataInput);
		this.dimValues = ACSerializationUtils.readObjectArrayList(CategoricalEncoder.class, dataInput);

		return this;
	}

	/**
	 * @return the numOfMissingTP
	 */
	public long getNumOfMissingTP() {
		return numOfMissingTP;
	}

	/**
	 * @return the timeRange
	 */
	public Range getTimeRange() {
		return timeRange;
	}

	/**
	 * @return the missingCountInDim
	 */
	public long[] getMissingCountInDim() {
		return missingCountInDim;
	}

	/**
	 * @return the dimValues
	 */
	public List<CategoricalEncoder> getDimValues() {
		return dimValues;
	}

	/**
	 * Create the statistics to collect.
	 * 
	 * @param settings the TSDP settings.
	 */
	private void createStatistics(TSDPSettings settings) {
		timeRange = new Range();
	}
}
