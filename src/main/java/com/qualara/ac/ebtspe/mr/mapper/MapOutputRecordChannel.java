/*
 * Wraps an input record channel and exposes, through a lazy pull iterator, only the records that
 * pass validation, reshaped into MultiKeySortRecord rows for sorting. The constructor works out
 * the filtering rules from the sort configuration, settings and shared job data: which fields to
 * check, which categorical encoders to validate against, an optional time window for pattern
 * mining jobs, and sets of invalid entity and event type codes. hasNext pulls and filters input
 * until one record passes and caches it in rec. next hands that cached record out and clears the
 * cache, so each next call must follow a hasNext that returned true.
 */
package com.qualara.ac.ebtspe.mr.mapper;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.ebtspe.base.JobShareData;
import com.qualara.ac.ebtspe.setting.Setting;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MapOutputRecordChannel implements RecordChannel {

	private MultiKeySortRecord rec = null;
	private RecordIterator recordIter = null;
	private SortConfig sortConfig;
	private VarList varList;
	/**
	 * Variable indexes whose values are rejected when their encoder reports them as user-missing;
	 * filled in the constructor.
	 */
	private Set<Integer> userMissingCheckIndex = new HashSet<Integer>();

	/**
	 * Integer codes, as produced by encodeConst on the entity or event type encoder, that mark
	 * records to drop.
	 */
	private Set<Integer> invalidEntities = new HashSet<Integer>();
	private Set<Integer> invalidEventTypes = new HashSet<Integer>();

	private boolean checkInvalidEntity = false;
	private boolean checkInvalidEventType = false;

	private int entityIndex = -1;
	private int eventTypeIndex = -1;

	@SuppressWarnings("rawtypes")
	private Encoder timeEncoder = null;
	@SuppressWarnings("rawtypes")
	private Encoder entityEncoder = null;
	@SuppressWarnings("rawtypes")
	private Encoder eventTypeEncoder = null;

	@SuppressWarnings("rawtypes")
	private Encoder[] inputEncodes = null;

	private boolean usingTimeSpan = false;

	private int timeIndex = -1;

	/**
	 * With these defaults every time value falls inside the window; the bounds are only read when
	 * usingTimeSpan is set.
	 */
	private double startTime = Double.NEGATIVE_INFINITY;

	private double endTime = Double.MAX_VALUE;

	@SuppressWarnings("unchecked")
	public MapOutputRecordChannel(SortConfig sortConfig, RecordChannel recordChannel, JobShareData jobShareData,
			Setting setting, VarList origVarList) {

		this.sortConfig = sortConfig;
		this.recordIter = recordChannel.getRecordIterator();
		this.varList = jobShareData.getVarList();

		if (sortConfig.getCheckVarIndex() != null) {

			// inputEncodes runs parallel to getCheckVarIndex(): slot i holds the encoder of the
			// i-th checked variable from origVarList, or stays null when that variable is not
			// categorical or has no categories, and then no value-validity check is done for it.
			this.inputEncodes = new Encoder[sortConfig.getCheckVarIndex().length];
			for (int i = 0; i < inputEncodes.length; i++) {
				if (origVarList.getVar(sortConfig.getCheckVarIndex()[i]).isCategorical()
						&& origVarList.getVar(sortConfig.getCheckVarIndex()[i]).getEncoder() != null
						&& origVarList.getVar(sortConfig.getCheckVarIndex()[i]).getEncoder().getNumOfCategories() > 0) {

					inputEncodes[i] = origVarList.getVar(sortConfig.getCheckVarIndex()[i]).getEncoder();
				}
			}

		}

		this.usingTimeSpan = setting.getCurrentJob().isPatternMiningJob();
		if (usingTimeSpan) {
			this.timeIndex = setting.getEventTimeVarIdx();

			this.startTime = setting.getStartTime();
			this.endTime = setting.getEndTime();

			this.timeEncoder = varList.getVar(timeIndex).getEncoder();
		}

		// The entity and event type encoders are fetched only when there are invalid codes to
		// compare against.
		invalidEntities.addAll(jobShareData.getInvalidEntityIDList());
		invalidEventTypes.addAll(jobShareData.getInvalidEventTypeList());
		checkInvalidEntity = invalidEntities.size() > 0;
		checkInvalidEventType = invalidEventTypes.size() > 0;
		entityIndex = setting.getEntityIDVarIdx();
		eventTypeIndex = setting.getEventTypeVarIdx();
		if (checkInvalidEntity) {
			this.entityEncoder = varList.getVar(entityIndex).getEncoder();
		}
		if (checkInvalidEventType) {
			this.eventTypeEncoder = varList.getVar(eventTypeIndex).getEncoder();
		}

		if (jobShareData != null) {

			// A field joins the user-missing check only when the shared data asks for it and the
			// variable has an encoder, since validation calls that encoder without a null test;
			// the event value field is also skipped when its index is negative.
			if (jobShareData.isCheckEntityIDUserMissing()
					&& varList.getVar(setting.getEntityIDVarIdx()).getEncoder() != null) {
				userMissingCheckIndex.add(setting.getEntityIDVarIdx());
			}

			if (jobShareData.isCheckEventTypeUserMissing()
					&& varList.getVar(setting.getEventTypeVarIdx()).getEncoder() != null) {
				userMissingCheckIndex.add(setting.getEventTypeVarIdx());
			}
			if (setting.getEventValueVarIdx() >= 0 && jobShareData.isCheckEventValueUserMissing()
					&& varList.getVar(setting.getEventValueVarIdx()).getEncoder() != null) {
				userMissingCheckIndex.add(setting.getEventValueVarIdx());
			}
			if (jobShareData.isCheckEventTimeUserMissing()
					&& varList.getVar(setting.getEventTimeVarIdx()).getEncoder() != null) {
				userMissingCheckIndex.add(setting.getEventTimeVarIdx());
			}

		}

	}

	@Override
	public String getName() {
		return "mapResultsChannel";
	}

	@Override
	public RecordIterator getRecordIterator() {

		return new RecordIterator() {

			@Override
			public boolean hasNext() {
				// Reads ahead only when nothing is cached, so repeated hasNext calls do not
				// consume input.
				if (rec == null) {
					rec = precessRecord(recordIter);
				}

				if (rec != null)
					return true;

				return false;
			}

			@Override
			public Record next() {

				// Captures the cached record and clears the cache so that the next hasNext fetches
				// a fresh one; this relies on a prior hasNext having filled rec.
				final MultiKeySortRecord oneRec = rec;
				rec = null;
				return new Record() {

					@Override
					public int getNumFields() {
						return oneRec.getNumFields();
					}

					@Override
					public DataVal getField(int pos) {
						return oneRec.getField(pos);
					}
				};
			}

			@Override
			public float getProgress() {
				return 0.1f;
			}
		};

	}

	@Override
	public DataModel getDataModel() {

		return OutputFactory.createDataModel(sortConfig, varList);
	}

	/**
	 * Reads input until the first record that passes validation and returns it reshaped, or
	 * returns null once the input is exhausted. The output is the constant 1 when key 1 is
	 * constant, followed by the fields at getOutVarIndex() in that order; for example, out indexes
	 * {3,0,5} with a constant key give [1, f3, f0, f5].
	 */
	private MultiKeySortRecord precessRecord(RecordIterator recordIter) {

		MultiKeySortRecord res = null;
		while (recordIter != null && recordIter.hasNext()) {

			Record rc = recordIter.next();

			if (!validation(sortConfig.getCheckVarIndex(), rc))
				continue;

			List<DataVal> values = new ArrayList<DataVal>();
			if (sortConfig.isKey1Const()) {

				values.add(new IntVal(1));
			}

			if (sortConfig.getOutVarIndex() != null) {
				for (int varIdx : sortConfig.getOutVarIndex()) {

					values.add(rc.getField(varIdx));
				}
			}

			res = new MultiKeySortRecord(values);

			break;

		}

		return res;
	}

	@SuppressWarnings("unchecked")
	private boolean validation(int[] checkIndexes, Record rc) {

		int index = 0;
		for (int varIdx : checkIndexes) {
			if (rc.getField(varIdx).isNull())
				return false;

			// index tracks the position within checkIndexes and so selects the matching
			// inputEncodes slot.
			if (inputEncodes[index] != null && !inputEncodes[index].isValidValue(rc.getField(varIdx)))
				return false;

			// Check usermissing
			index++;
			if (userMissingCheckIndex.contains(varIdx)
					&& varList.getVar(varIdx).getEncoder().isMissingValue(rc.getField(varIdx))) {

				return false;
			}

		}

		if (usingTimeSpan) {
			double timeval = timeEncoder.encodeConst((rc.getField(timeIndex)));
			// Both bounds are inclusive, so a time equal to startTime or endTime is kept.
			if (timeval < startTime || timeval > endTime)
				return false;
		}

		if (checkInvalidEntity) {
			// The encoded value is truncated to int to compare with the integer codes in
			// invalidEntities.
			int ent = (int) entityEncoder.encodeConst((rc.getField(entityIndex)));

			if (invalidEntities.contains(ent)) {
				return false;
			}
		}

		if (checkInvalidEventType) {
			int eventType = (int) eventTypeEncoder.encodeConst((rc.getField(eventTypeIndex)));

			if (invalidEventTypes.contains(eventType)) {
				return false;
			}
		}

		return true;
	}

}
