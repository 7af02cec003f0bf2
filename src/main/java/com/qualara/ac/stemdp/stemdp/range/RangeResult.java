/*
 * Gathers the min and max of the valid values of each field. init resolves the target, input and
 * coordinate field indexes from the regular-data settings, and must run before updateForRecord,
 * which widens each field's range per record and looks up names in the model given to the
 * constructor. merge folds in partial results from other tasks, and writeObject and readObject
 * carry the map between them.
 */
package com.qualara.ac.stemdp.stemdp.range;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmapreduce.MapReduceResult;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.stemdp.stemdp.base.RawRecordUpdatableResult;
import com.qualara.ac.stemdp.stemdp.settings.SettingParser;
import com.qualara.ac.stemdp.stemdp.settings.StemdpSettings;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The range of each input field, of the target and of the coordinates of the regular data (the
 * KDE mapper's extent of the regular points): field name to [min, max] of its valid values.
 */
public class RangeResult implements RawRecordUpdatableResult {

	/**
	 * Insertion order is kept, so entries appear in the order fields first got a valid value; each
	 * value is a two-element list, min then max.
	 */
	private Map<String, ArrayList<DataVal>> inputFieldsMap = new LinkedHashMap<String, ArrayList<DataVal>>();
	/**
	 * Counts merges of other results, not records.
	 */
	private int nMerged = 0;

	private DataModel dataModel;
	/**
	 * Filled in the order target, inputs, coordinates; a field in more than one list is simply
	 * visited again, which leaves its range unchanged.
	 */
	private List<Integer> fieldIdx = new ArrayList<Integer>();

	public RangeResult() {
	}

	public RangeResult(DataModel dataModel) {
		this.dataModel = dataModel;
	}

	@Override
	public void init(Parameters parameters, VarList varList, DataInput sharedData) {
		StemdpSettings settings = new SettingParser(varList, parameters, dataModel)
				.parse(SettingParser.DataSetType.REGULAR_DATA);
		// A negative index means the settings name no target.
		if (settings.getRegularTargetField() >= 0) {
			fieldIdx.add(settings.getRegularTargetField());
		}
		if (settings.getRegularInputFieldIdxList() != null) {
			fieldIdx.addAll(settings.getRegularInputFieldIdxList());
		}
		if (settings.getRegularCoorFieldIdxList() != null) {
			fieldIdx.addAll(settings.getRegularCoorFieldIdxList());
		}
	}

	@Override
	public void updateForRecord(Record record) {
		for (int idx : fieldIdx) {
			double v = ACUtils.doubleValue(record.getField(idx));
			// Missing values are skipped, so a field that never has a valid value gets no entry at
			// all.
			if (MissingValue.isMissing(v)) {
				continue;
			}
			update(dataModel.getFields().getField(idx).getName(), v, v);
		}
	}

	/**
	 * The first value creates the entry; later calls only widen it. With [2, 5], update(1, 7)
	 * gives [1, 7], and update(3, 4) changes nothing.
	 */
	private void update(String name, double min, double max) {
		ArrayList<DataVal> range = inputFieldsMap.get(name);
		if (range == null) {
			range = new ArrayList<DataVal>();
			range.add(new RealVal(min));
			range.add(new RealVal(max));
			inputFieldsMap.put(name, range);
		} else {
			if (min < ACUtils.doubleValue(range.get(0))) {
				range.set(0, new RealVal(min));
			}
			if (max > ACUtils.doubleValue(range.get(1))) {
				range.set(1, new RealVal(max));
			}
		}
	}

	public Map<String, ArrayList<DataVal>> getInputFieldsMap() {
		return inputFieldsMap;
	}

	public void merge(RangeResult other) {
		for (Map.Entry<String, ArrayList<DataVal>> e : other.inputFieldsMap.entrySet()) {
			// Passes the other range's min and max to update, so merging widens exactly as the
			// records themselves would.
			update(e.getKey(), ACUtils.doubleValue(e.getValue().get(0)), ACUtils.doubleValue(e.getValue().get(1)));
		}
		nMerged++;
	}

	@Override
	public void merge(MapReduceResult result) {
		merge((RangeResult) result);
	}

	@Override
	public int getNMerged() {
		return nMerged;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// Format: entry count, then per entry the name and its value list; readObject reads in the
		// same order.
		dataOutput.writeInt(inputFieldsMap.size());
		for (Map.Entry<String, ArrayList<DataVal>> e : inputFieldsMap.entrySet()) {
			dataOutput.writeUTF(e.getKey());
			ACSerializationUtils.writeDataValList(e.getValue(), dataOutput);
		}
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		int n = dataInput.readInt();
		for (int i = 0; i < n; i++) {
			String name = dataInput.readUTF();
			// put replaces an existing entry of the same name instead of widening it, and nMerged
			// is not read back.
			inputFieldsMap.put(name, ACSerializationUtils.readDataValArrayList(dataInput));
		}
		return this;
	}
}
