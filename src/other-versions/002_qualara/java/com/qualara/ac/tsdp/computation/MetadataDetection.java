/*
 * Collects input metadata in one pass over records: the range of normalized date-time values, the
 * number of records whose normalized time is missing, and the distinct categories of each
 * dimension index listed in the settings. A map task builds an instance from settings and a var
 * list, then calls processRecords. A reduce task builds its own instance and calls
 * mergeMapperResults on records that each hold one serialized instance. Only the time range,
 * missing count and encoder list are serialized, so settings, var list and normalizer are null on
 * a deserialized copy, and such a copy can only be read and merged, not used to process records.
 */
package com.qualara.ac.tsdp.computation;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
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
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class is responsible to determine the <b>categorical measures</b>, <b>date-time</b>
 * range etc.. based on user input. These information is helpful for later computing
 *
 */
public class MetadataDetection implements ACSerializable {

	private static final long serialVersionUID = 1L;

	// prepared for internal use
	protected transient TSDPSettings settings;
	/**
	 * Transient fields are not written by writeObject, so they are set only by the two-argument
	 * constructor.
	 */
	protected transient VarList varList;

	/**
	 * Summed across instances in mergeMapperResults, so after a reduce it is the total over all
	 * mappers.
	 */
	protected long numOfMissingTP = 0;

	// member to hold statistics information for time-series format
	protected Range timeRange;

	// member to hold categorical measures
	protected List<CategoricalEncoder> dimValues;

	// member to normalize date time
	protected transient TSDPDateTimeNormalizer dateTimeNormalizer;

	/**
	 * Default constructor
	 */
	public MetadataDetection() {

	}

	/**
	 * Constructor
	 *
	 * @param settings
	 *            TSDP settings
	 * @param varList
	 *            mediom var list
	 */
	public MetadataDetection(TSDPSettings settings, VarList varList) {
		this.settings = settings;
		this.varList = varList;
		this.dateTimeNormalizer = new TSDPDateTimeNormalizer(settings, varList);

		createStatistics(settings);

		// One encoder per index in getDimIndexNeedToCollect, in the same order, so position i of
		// this list belongs to the i-th collected index.
		dimValues = new ArrayList<>(settings.getDimIndexNeedToCollect().size());
		for (Integer index : settings.getDimIndexNeedToCollect()) {
			Encoder encoder = varList.getVar(index).getEncoder();
			// The cap is one above the configured maximum of distinct values; a maximum of 10
			// gives a cap of 11.
			encoder.setMaxNumOfCategories(settings.getMaxNOfDistinctValues() + 1);
			// The cast requires the var's encoder to be a CategoricalEncoder, otherwise a
			// ClassCastException is thrown here.
			dimValues.add((CategoricalEncoder) encoder);
		}

	}

	public void processRecords(RecordIterator inputIt) {
		while (inputIt.hasNext()) {
			Record record = inputIt.next();
			double time = dateTimeNormalizer.getNormDateTime(record);

			// A missing time is counted and still passed to timeRange.update, so Range alone
			// decides how a missing value affects the range.
			if (MissingValue.isMissing(time)) {
				numOfMissingTP += 1;
			}

			// update time range
			timeRange.update(time);

			// update categoricals
			for (Integer index : settings.getDimIndexNeedToCollect()) {
				DataVal var = record.getField(index);
				// indexOf maps the var index back to its position in the collect list, matching
				// the constructor's order; if an index were listed twice, both passes would use
				// the encoder at its first position.
				Encoder encoder = dimValues.get(settings.getDimIndexNeedToCollect().indexOf(index));
				encoder.encode(var);
			}
		}
	}

	/**
	 * One HashSet per local encoder gathers the union of categories from every incoming instance,
	 * so a value seen by several mappers is kept once.
	 */
	public void mergeMapperResults(RecordIterator mapOutIt) {
		// create memory space for set value
		List<Set<DataVal>> dimValueSet = new ArrayList<>(dimValues.size());
		for (int i = 0; i < dimValues.size(); i++) {
			Set<DataVal> cateSet = new HashSet<DataVal>();
			dimValueSet.add(cateSet);
		}

		while (mapOutIt.hasNext()) {
			Record record = mapOutIt.next();
			// Each record holds one serialized MetadataDetection, as written by writeObject.
			MetadataDetection other = ComponentUtils.readObject(MetadataDetection.class, record);
			numOfMissingTP += other.getNumOfMissingTP();

			// update time range
			timeRange.merge(other.timeRange);

			// update categoricals
			List<CategoricalEncoder> dimVals = other.getDimValues();
			// The other instance's encoder list is assumed to be no longer than this one's, since
			// dimValueSet.get(i) fails for a position past its size.
			for (int i = 0; i < dimVals.size(); i++) {
				CategoricalEncoder encoder = dimVals.get(i);
				// Decoding codes 0 to getNumOfCategories() - 1 recovers every value that encoder
				// has seen.
				for (int j = 0; j < encoder.getNumOfCategories(); j++) {
				    dimValueSet.get(i).add(encoder.decode(j));
				}
			}
		}

		// Values reach encode in sorted order, so a set holding c, a, b is fed as a, then b, then
		// c, and the result does not depend on HashSet iteration order.
		for (int i = 0; i < dimValueSet.size(); i++) {
		    CategoricalEncoder encoder = dimValues.get(i);
			
			List<DataVal> categories = new ArrayList<DataVal>();
			Iterator<DataVal> it = dimValueSet.get(i).iterator();
			while (it.hasNext()) {
				categories.add(it.next());
			}
			
			//sort categories
			Collections.sort(categories);

			//rebuild the category mapping
			for (DataVal dataVal : categories) {
				encoder.encode(dataVal);
			}
		}
	}

	/**
	 * Reducer outputs have the same serialized form as mapper outputs, so the same union-and-sort
	 * merge applies.
	 */
	public void mergeReducerResults(RecordIterator redOutIt) {
		mergeMapperResults(redOutIt);
	}

	/**
	 * writeObject and readObject must keep the same field order: range, missing count, encoder
	 * list.
	 */
	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		ACSerializationUtils.writeObject(Range.class, timeRange, dataOutput);
		dataOutput.writeLong(numOfMissingTP);
		ACSerializationUtils.writeObjectList(CategoricalEncoder.class, dimValues, dataOutput);
	}

	@Override
	public MetadataDetection readObject(DataInput dataInput) throws IOException {
		timeRange = ACSerializationUtils.readObject(Range.class, dataInput);
		numOfMissingTP = dataInput.readLong();
		dimValues = ACSerializationUtils.readObjectArrayList(CategoricalEncoder.class, dataInput);
		return this;
	}

	/*
	 * ======================== Accessors===========================
	 */

	public long getNumOfMissingTP() {
		return numOfMissingTP;
	}

	public Range getTimeRange() {
		return timeRange;
	}

	public List<CategoricalEncoder> getDimValues() {
		return dimValues;
	}

	private void createStatistics(TSDPSettings settings) {
		timeRange = new Range();
	}
}
