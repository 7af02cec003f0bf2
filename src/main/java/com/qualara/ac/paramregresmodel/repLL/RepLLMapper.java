/*
 * For each candidate distribution and its parameter values, computes an objective value over this
 * mapper's records and publishes the results for a reducer. initMapper must run first: it parses
 * settings, reads the optional redundancy bit set, picks AFT or RLT handling and builds one
 * accumulator per combination in list order. processRecords then feeds each accumulator and
 * appends one (distribution, value) pair per accumulator, in that order, under key "0".
 */
package com.qualara.ac.paramregresmodel.repLL;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.aclifetime.dp.record.SurvivalTimeEncodedRecordIterator;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.paramregresmodel.accumstats.AFTAccumStats;
import com.qualara.ac.paramregresmodel.accumstats.RLTAccumStats;
import com.qualara.ac.paramregresmodel.base.BaseAccumStats;
import com.qualara.ac.paramregresmodel.base.PRMUtility;
import com.qualara.ac.paramregresmodel.base.enums.AFTRLTType;
import com.qualara.ac.paramregresmodel.base.enums.DistributionType;
import com.qualara.ac.paramregresmodel.settings.PRMSettings;
import com.qualara.ac.paramregresmodel.settings.SettingParser;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.datarecord.DataVal;
import com.qualara.math.statistics.CCBitSet;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RepLLMapper {
	protected Parameters parameters;
	protected VarList varList;
	/**
	 * A single instance is handed to every accumulator built in initMapper.
	 */
	protected PRMSettings settings = new PRMSettings();
	protected ArrayList<BaseAccumStats> prmAccumStatsList;
	protected Map<String, ACSerializable> mapResMap = new HashMap<String, ACSerializable>();
	protected DistParamCombList distParamCombList = null;
	private CCBitSet redun = null;
	private RepLLResultList repLLResultList = null;
	/**
	 * Stays null unless the type is AFT and a _stratum parameter is present.
	 */
	private Map<ArrayList<DataVal>, Integer> stratumMap = null;
	/**
	 * Remains AFT when _AFTRLTTTYPE is absent or holds an unrecognised value.
	 */
	private AFTRLTType aftRLTType = AFTRLTType.AFT;

	public RepLLMapper(DistParamCombList distParamCombList) {
		this.distParamCombList = distParamCombList;
		prmAccumStatsList = new ArrayList<BaseAccumStats>();
		repLLResultList = new RepLLResultList();
	}

	public void initMapper(Parameters parameters, VarList varList,
			DataInput sharedData) {
		this.parameters = parameters;
		this.varList = varList;
		SettingParser.parse(settings, this.parameters, this.varList);
		// Without shared data, redun stays null and is passed as null to every AFT and RLT
		// accumulator.
		if (sharedData != null)
			try {
				// If the read fails, initialisation stops with an error.
				redun = ACSerializationUtils.readCCBitSet(sharedData);
			} catch (IOException e) {
				throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
			}

		// get AFT/RLT flag
		Parameter mtParam = parameters.getParameter("_AFTRLTTTYPE");
		if (mtParam != null) {
			String aftRltType = ((StringParamValue) mtParam.getValue()).getValue();
			if (aftRltType.equals("RLTAFT")) {
				aftRLTType = AFTRLTType.RLTAFT;
			} else if (aftRltType.equals("RLT")) {
				aftRLTType = AFTRLTType.RLT;
			} else if (aftRltType.equals("AFT")) {
				aftRLTType = AFTRLTType.AFT;
			}
		}

		// Stratum information is read only for plain AFT, so RLT and RLTAFT leave stratumMap null.
		if (aftRLTType == AFTRLTType.AFT) {
			mtParam = parameters.getParameter("_stratum");
			if (mtParam != null) {
				stratumMap = PRMUtility.fromStratumInfo(mtParam.getValue());
			}
		}

		// The same settings object goes to each accumulator while its distribution type is
		// overwritten per combination. After the loop it therefore holds the last combination's
		// type.
		for (DistParamComb comb : distParamCombList.getDistParamCombList()) {
			settings.setDistType(comb.getDist());

			// A subject field index of -1 selects AFT accumulation; any other value selects RLT,
			// which takes no stratum map.
			if (settings.getSubjectFieldIndex() == -1)
				prmAccumStatsList.add(new AFTAccumStats(settings, this.varList,
						comb.getParam(), 0, redun, stratumMap));
			else
				prmAccumStatsList.add(new RLTAccumStats(settings, this.varList,
						comb.getParam(), 0, redun));
		}
	}

	public Map<String, ACSerializable> getMapperResults() {
		return mapResMap;
	}

	// do mapper job here
	public void processRecords(RecordChannel recordChannel) {
		// Index i pairs each accumulator with the combination at the same position, since
		// initMapper built one accumulator per combination.
		for (int i = 0; i < prmAccumStatsList.size(); i++) {
			// Each pass asks the channel for its iterator and skips the update when no next record
			// is reported. The accumulator's current value is still recorded below.
			if (recordChannel.getRecordIterator().hasNext()) {
				if (settings.getSubjectFieldIndex() == -1) {
					// AFT accumulators read through a SurvivalTimeEncodedRecordIterator wrapped
					// around the channel's iterator, while RLT accumulators read that iterator
					// directly.
					SurvivalTimeEncodedRecordIterator surTimeEncRecIter = new SurvivalTimeEncodedRecordIterator(
							recordChannel.getRecordIterator(), settings,
							varList);
					((AFTAccumStats) prmAccumStatsList.get(i))
							.updateForIterator(surTimeEncRecIter);
				} else
					((RLTAccumStats) prmAccumStatsList.get(i))
							.updateForIterator(recordChannel.getRecordIterator());
			}

			DistributionType distributionType = distParamCombList
					.getDistParamCombList().get(i).getDist();
			double ll = 0;
			if (settings.getSubjectFieldIndex() == -1) {
				// As for RLT, the total adds the reported term (the log event times), so that the
				// value is minus the log-likelihood of the times.
				ll = ((AFTAccumStats) prmAccumStatsList.get(i)).getObjFun()
						+ ((AFTAccumStats) prmAccumStatsList.get(i)).getReportedObjFun();
			} else {
				ll = ((RLTAccumStats) prmAccumStatsList.get(i)).getObjFun()
						+ ((RLTAccumStats) prmAccumStatsList.get(i))
								.getReportedObjFun();
			}
			repLLResultList.getRepLLResultList().add(
					new Tuple2<DistributionType, Double>(distributionType, ll));
		}
		// A single entry under key "0" carries every pair, the same key the reducer uses for its
		// merged output.
		mapResMap.put(Integer.toString(0), repLLResultList);
	}
}
