/*
 * Derives, from the current job type in the settings, which input fields the map step emits,
 * checks and sorts on, and builds the matching output data model. getSortConfig holds these
 * choices. getSortingFields and getSecondarySortingFields recompute it and turn its sort key
 * positions into variable names. createDataModel lists the variables in the same order in which
 * MapOutputRecordChannel writes fields, and can add generated discrete event value and time
 * interval variables.
 */
package com.qualara.ac.ebtspe.mr.mapper;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.ebtspe.base.MapReduceJob;
import com.qualara.ac.ebtspe.setting.Setting;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.utilities.functional.Tuple2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class OutputFactory {

	public final static String FIELDNAME_CONSTANT = "constant";
	private final static String FIELD_DISCRETE_EVENT_VALUE = "discreteEventValue";
	private final static String FIELD_DISCRETE_TIME_INTERVAL = "discreteTimeInterval";

	/**
	 * Sort keys hold positions 0..3 that stand for entity, time, event type and event value (see
	 * getInputVarlistIndex), not varlist indexes. For example, a pattern mining job with an event
	 * value field yields key1 {0} (entity) and key2 {1,2,3}. A job matching none of the branches
	 * leaves both keys null.
	 */
	public static SortConfig getSortConfig(Setting setting, int varSize) {

		MapReduceJob currentJob = setting.getCurrentJob();

		boolean isKey1Const = false;
		int[] sortKey1 = null;
		int[] sortKey2 = null;
		int[] outIdx = null;
		int[] checkIdx = null;

		if (currentJob.isTimeDiscretJob()) {
			isKey1Const = true;
			sortKey2 = new int[] { 0, 1 };
		} else if (currentJob.isValueDiscretJob()) {

			sortKey1 = new int[] { 2 };
			sortKey2 = new int[] { 0, 1 };
		} else if (currentJob.isPatternMiningJob() || currentJob.isDataOutputJob()) {

			sortKey1 = new int[] { 0 };
			if (setting.hasEventValueField())
				sortKey2 = new int[] { 1, 2, 3 };
			else
				sortKey2 = new int[] { 1, 2 };
		}

		// Data output jobs emit every variable but check only the event fields; other jobs emit
		// and check the same event fields.
		if (currentJob.isDataOutputJob()) {
			outIdx = new int[varSize];
			for (int i = 0; i < varSize; i++) {
				outIdx[i] = i;
			}

			if (setting.hasEventValueField())
				checkIdx = new int[] { setting.getEntityIDVarIdx(), setting.getEventTimeVarIdx(),
						setting.getEventTypeVarIdx(), setting.getEventValueVarIdx() };
			else
				checkIdx = new int[] { setting.getEntityIDVarIdx(), setting.getEventTimeVarIdx(),
						setting.getEventTypeVarIdx() };

		} else {

			if (setting.hasEventValueField())
				outIdx = new int[] { setting.getEntityIDVarIdx(), setting.getEventTimeVarIdx(),
						setting.getEventTypeVarIdx(), setting.getEventValueVarIdx() };
			else
				outIdx = new int[] { setting.getEntityIDVarIdx(), setting.getEventTimeVarIdx(),
						setting.getEventTypeVarIdx() };

			// Cloned so that the check and output arrays are separate objects.
			checkIdx = outIdx.clone();
		}

		return new SortConfig(isKey1Const, sortKey1, sortKey2, outIdx, checkIdx);

	}

	/**
	 * Maps a sort key position to the varlist index of its event field; any other position gives
	 * 0.
	 */
	private static int getInputVarlistIndex(Setting setting, int outInd) {
		int ret = 0;

		switch (outInd) {
		case 0:
			ret = setting.getEntityIDVarIdx();
			break;
		case 1:
			ret = setting.getEventTimeVarIdx();
			break;
		case 2:
			ret = setting.getEventTypeVarIdx();
			break;
		case 3:
			ret = setting.getEventValueVarIdx();
			break;
		default:
			break;
		}

		return ret;
	}

	public static Set<Tuple2<String, SortSpec.Direction>> getSortingFields(Setting setting, VarList varList) {

		Set<Tuple2<String, SortSpec.Direction>> result = new LinkedHashSet<Tuple2<String, SortSpec.Direction>>();

		SortConfig sortConfig = getSortConfig(setting, varList.size());

		// With a constant key 1, the generated constant name is the only primary field and
		// sortKey1 is ignored.
		if (sortConfig.isKey1Const()) {
			result.add(new Tuple2<String, SortSpec.Direction>(generateUniqueVarName(varList, FIELDNAME_CONSTANT),
					SortSpec.Direction.ASC));
		} else {

			if (sortConfig.getSortKey1() != null) {

				for (int ind : sortConfig.getSortKey1()) {
					result.add(new Tuple2<String, SortSpec.Direction>(
							varList.getVar(getInputVarlistIndex(setting, ind)).getName(), SortSpec.Direction.ASC));
				}

				return result;

			}
		}

		return result;
	}

	public static Set<Tuple2<String, SortSpec.Direction>> getSecondarySortingFields(Setting setting,
			VarList varList) {
		Set<Tuple2<String, SortSpec.Direction>> result = new LinkedHashSet<Tuple2<String, SortSpec.Direction>>();

		SortConfig sortConfig = getSortConfig(setting, varList.size());
		// Every secondary field sorts ascending; the LinkedHashSet keeps key order and drops
		// duplicate name and direction pairs.
		if (sortConfig.getSortKey2() != null) {

			for (int ind : sortConfig.getSortKey2()) {
				result.add(new Tuple2<String, SortSpec.Direction>(
						varList.getVar(getInputVarlistIndex(setting, ind)).getName(), SortSpec.Direction.ASC));
			}

			return result;

		}

		return result;
	}

	public static DataModel createDataModel(SortConfig sortConfig, VarList varList) {

		// Adds no generated event value or time interval variables.
		return createDataModel(sortConfig, varList, 0, 0);

	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static DataModel createDataModel(SortConfig sortConfig, VarList varList, int numEV, int numTime) {

		DataModel result = null;

		if (sortConfig != null && varList != null) {

			List<Variable> vars = new ArrayList<Variable>();

			// The constant variable comes first, matching the IntVal(1) that
			// MapOutputRecordChannel puts first in each record.
			if (sortConfig.isKey1Const()) {

				vars.add(new Variable() {

					private static final long serialVersionUID = 2803791820944126469L;

					{
						this.bConstant = true;
						this.name = generateUniqueVarName(varList, FIELDNAME_CONSTANT);
						this.label = name;
						this.storage = VariableStorage.Integer;
					}

				});
			}

			if (sortConfig.getOutVarIndex() != null) {
				for (int ind : sortConfig.getOutVarIndex()) {

					vars.add(varList.getVar(ind));
				}
			}

			// Each generated variable gets the categories 0..n-1; for example, numEV 3 gives the
			// values IntVal 0, 1 and 2, mapped to indexes 0, 1 and 2.
			if (numEV > 0) {

				HashMap<DataVal, Integer> valMap = new HashMap<DataVal, Integer>();

				ArrayList<DataVal> valuesEV = generateValues(numEV, valMap);
				vars.add(new EventValueVariable(varList, valuesEV, numEV, valMap));
			}

			if (numTime > 0) {

				HashMap<DataVal, Integer> valMap = new HashMap<DataVal, Integer>();

				ArrayList<DataVal> valuesTI = generateValues(numTime, valMap);
				vars.add(new TimeIntervalVariable(varList, valuesTI, numTime, valMap));
			}

			result = VarListHelper.createDataModel(new VarList(vars));
		}

		return result;
	}

	/**
	 * Fills valuesMap so that each generated value maps to its own position in the returned list.
	 */
	private static ArrayList<DataVal> generateValues(int number, HashMap<DataVal, Integer> valuesMap) {

		ArrayList<DataVal> res = new ArrayList<DataVal>();

		for (int i = 0; i < number; i++) {

			res.add(new IntVal(i));

			valuesMap.put(res.get(i), i);
		}

		return res;
	}

	// Appends "_1", "_2", ... to the base name until no variable in the list has that name.
	static String generateUniqueVarName(VarList varList, String string) {

		String ret = string;

		int i = 1;

		while (varList.getVar(ret) != null) {

			ret = string + "_" + (i++);

		}

		return ret;
	}

}
