/*
 * Counts weighted life-table events per time bin and per stratum/group pair, then packages them as
 * one map result per bin. initMapper parses the settings and picks the bin edges, either from the
 * settings or from cut points in the shared data. It then allocates three parallel lists of
 * per-bin maps. processRecords must run after it; it reads the record fields that preprocessRecord
 * fills in and spreads each record's weight over the bins. It stores the results in mapResMap,
 * which getMapperResults returns.
 */
package com.qualara.ac.km.lifetable;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.tuple.IIPair;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acbase.tuple.Tuple3;
import com.qualara.ac.aclifetime.dp.DPSharedData;
import com.qualara.ac.aclifetime.dp.base.DPUtils;
import com.qualara.ac.aclifetime.dp.binning.Binning;
import com.qualara.ac.aclifetime.dp.binning.PointsBinning;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.aclifetime.dp.mr.km.LTTimePointsCollector;
import com.qualara.ac.aclifetime.shared.LifeTimeBaseMapper;
import com.qualara.ac.aclifetime.shared.LifeTimeBaseSummary;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.km.settings.SettingParser;
import com.qualara.ac.km.settings.Settings;
import com.qualara.ac.km.slice.StratumGroupManager;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LTMapper extends LifeTimeBaseMapper {

	/**
	 * One map per bin, from (stratum/group pair, exact time) to summed weight of right-censored
	 * records; kept only while the distinct-point count stays within maxTestPoints.
	 */
	private ArrayList<HashMap<Tuple2<IIPair, Double>, Double>> censoredCounts = null;
	/**
	 * Same layout as censoredCounts but for failures and for the pieces of left- and
	 * interval-censored records.
	 */
	private ArrayList<HashMap<Tuple2<IIPair, Double>, Double>> uncensoredCounts = null;
	/**
	 * Per bin and pair, the triple holds right-censored weight, other event weight, and truncation
	 * weight, in that order.
	 */
	private ArrayList<Map<IIPair, Tuple3<Double, Double, Double>>> intervalCounts = null; // for survival and
																						  // condition prob calculation
	private Binning binning = null;
	/**
	 * Reused key for the current record; its pair is filled by collectStratumGroup and its time is
	 * overwritten by each addCount call.
	 */
	Tuple2<IIPair, Double> key = null;
	Tuple2<IIPair, Double> stratumKey = null;
	private Map<IIPair, LifeTimeBaseSummary> summary = null;
	StratumGroupManager sliceManager = new StratumGroupManager();
	/**
	 * Limit on distinct (pair, time) entries before the exact-time maps are dropped.
	 */
	private int maxTestPoints = 0;
	/**
	 * Number of distinct (pair, time) keys added across all bins; reset at the start of
	 * processRecords.
	 */
	private int uniquePoints = 0;

	public LTMapper() {
		settings = new Settings();
	}

	public void initMapper(Parameters pararms, VarList varList, DataInput sharedData) {
		this.parameters = pararms;
		this.varList = varList;
		// settings and encoder
		Settings settings = new Settings();
		this.settings = settings;
		SettingParser.parse(this.settings, pararms, varList);
		this.initFromSettings(settings);
		this.initEncoder();

		maxTestPoints = settings.getMaxTestPointsOfLifetable();

		// Stays -1 when no binning is available. In that case no count lists are allocated and
		// processRecords returns at once.
		int nBins = -1;

		if (settings.getBinning() != null) {
			binning = settings.getBinning();
			// Only this branch builds per-pair summaries. With shared-data binning, processRecords
			// keeps a single running summary instead.
			summary = new HashMap<IIPair, LifeTimeBaseSummary>();
			// init sliceManager
			sliceManager.init(settings, varList, null);
		} else {
			if (sharedData != null) {
				DPSharedData dpSharedData = ACSerializationUtils.readObjectDirect(DPSharedData.class,
						sharedData);
				this.binning = new PointsBinning(
						((LTTimePointsCollector) dpSharedData.getTimePointsCollector()).getCutPoints());
				sliceManager.init(settings, varList, dpSharedData);
			}
		}

		if (binning != null) {
			nBins = this.binning.Count();
			censoredCounts = new ArrayList<HashMap<Tuple2<IIPair, Double>, Double>>(nBins);
			uncensoredCounts = new ArrayList<HashMap<Tuple2<IIPair, Double>, Double>>(nBins);
			intervalCounts = new ArrayList<Map<IIPair, Tuple3<Double, Double, Double>>>(nBins);
			for (int i = 0; i < nBins; i++) {
				censoredCounts.add(new HashMap<Tuple2<IIPair, Double>, Double>());
				uncensoredCounts.add(new HashMap<Tuple2<IIPair, Double>, Double>());
				intervalCounts.add(new HashMap<IIPair, Tuple3<Double, Double, Double>>());
			}
		}
	}

	/**
	 * Adds weight at one time point. Because key is mutated in place, put stores a clone so that
	 * later changes to key.second do not alter keys already in the map. theMap is read only when
	 * hasTest is true, so callers may pass null otherwise. The triple slot is chosen by the status
	 * field of the current record, not by the map passed in.
	 */
	private void addCount(Map<Tuple2<IIPair, Double>, Double> theMap, Map<IIPair, Tuple3<Double, Double, Double>> intCounts,
			double weight, double time, boolean hasTest) {

		key.second = new Double(time);
		if (hasTest) {
			Double value = theMap.get(key);
			double oldCount = 0;
			if (value != null) {
				oldCount = value.doubleValue();
			} else {
				uniquePoints++;
			}

			theMap.put(key.clone(), new Double(weight + oldCount));
		}

		Tuple3<Double, Double, Double> triple = intCounts.get(key.first);
		if (triple == null) {
			triple = new Tuple3<Double, Double, Double>(0.0, 0.0, 0.0);
			intCounts.put(key.first, triple);
		}
		if (status == StatusType.RightCensored) {
			triple.first += weight;
		} else {
			triple.second += weight;
		}
	}

	/**
	 * Splits fValue over the bins that [beginTime, endTime] overlaps, in proportion to the length
	 * covered; bin i spans timepoints[i-1] to timepoints[i], and bin 0 starts at 0. Example:
	 * points 10,20,30, begin 5 in bin 0, end 25 in bin 2, fValue 1 gives 0.25 at 7.5, 0.5 at 15
	 * and 0.25 at 22.5.
	 */
	private void handleIntervalCensored(double beginTime, double endTime, boolean hasTest) {
		Map<Tuple2<IIPair, Double>, Double> theMap = null;
		double[] timepoints = binning.getPoints();
		Map<IIPair, Tuple3<Double, Double, Double>> intCounts = null;

		double weight = 0;
		double intervalBegin = 0.0, intervalEnd = 0.0;

		int beginIndex = binning.indexOf(beginTime);
		int endIndex = binning.indexOf(endTime);

		// When both ends fall in one bin, the whole weight goes to the interval midpoint.
		if (beginIndex == endIndex) {
			weight = this.fValue;
			if (hasTest) {
				theMap = uncensoredCounts.get(beginIndex);
			}
			intCounts = intervalCounts.get(beginIndex);

			addCount(theMap, intCounts, this.fValue, (beginTime + endTime) / 2, hasTest);
		} else {

			// A begin of 0, as passed for left-censored records, has no partial first bin. Setting
			// beginIndex to -1 makes the loop below cover every whole bin from bin 0 up to the end
			// bin.
			if (beginTime == 0) {
				beginIndex = -1;
			} else {
				beginIndex = binning.indexOf(beginTime);

				intervalEnd = timepoints[beginIndex];
				weight = (intervalEnd - beginTime) * this.fValue / (endTime - beginTime);
				if (hasTest) {
					theMap = uncensoredCounts.get(beginIndex);
				}
				intCounts = intervalCounts.get(beginIndex);
				addCount(theMap, intCounts, weight, (beginTime + intervalEnd) / 2, hasTest);
			}

			if (endIndex == 0) {
				intervalBegin = 0;
			} else {
				intervalBegin = timepoints[endIndex - 1];
			}

			weight = (endTime - intervalBegin) * this.fValue / (endTime - beginTime);
			if (hasTest) {
				theMap = uncensoredCounts.get(endIndex);
			}
			intCounts = intervalCounts.get(endIndex);

			addCount(theMap, intCounts, weight, (endTime + intervalBegin) / 2, hasTest);

			// Full bins strictly between the end bins each get their whole width, credited at the
			// bin midpoint.
			for (int i = beginIndex + 1; i < endIndex; i++) {
				intervalBegin = i == 0 ? 0 : timepoints[i - 1];
				intervalEnd = timepoints[i];
				weight = (intervalEnd - intervalBegin) * this.fValue / (endTime - beginTime);
				if (hasTest) {
					theMap = uncensoredCounts.get(i);
				}
				intCounts = intervalCounts.get(i);
				addCount(theMap, intCounts, weight, (intervalEnd + intervalBegin) / 2, hasTest);
			}
		}
	}

	public void processRecords(RecordIterator records) {
		Record record = null;
		int binIndex = 0;
		uniquePoints = 0;
		boolean hasTest = true;

		if (binning == null) {
			return;
		}

		while (records.hasNext()) {
			// A fresh key per record with placeholder -1 values, which collectStratumGroup
			// overwrites.
			key = new Tuple2(new IIPair(-1, -1), new Double(-1));

			record = records.next();

			if (collectStratumGroup(record, key) == false) {
				continue;
			}

			// With settings binning, each pair gets its own summary. Otherwise one summary
			// accumulates every record.
			if (settings.getBinning() != null) {
				stratumGroupSum = summary.get(key.first);
				if (stratumGroupSum == null) {
					stratumGroupSum = new LifeTimeBaseSummary();
					summary.put(key.first, stratumGroupSum);
				}
			} else {
				if (stratumGroupSum == null) {
					stratumGroupSum = new LifeTimeBaseSummary();
				}
			}

			if (super.preprocessRecord(record) == false) {
				continue;
			}

			stratumKey = new Tuple2(new IIPair(key.first.first, key.first.second), new Double(-1));

			binIndex = this.binning.indexOf(beginTime);

			Map<Tuple2<IIPair, Double>, Double> theMap = null;
			Map<IIPair, Tuple3<Double, Double, Double>> intCounts = null;

			// The cast truncates fractional weights, so 2.7 adds 2.
			this.stratumGroupSum.addTotalWeight((long) this.fValue);

			// Once the distinct-point limit is passed, the exact-time lists are emptied and
			// hasTest stays false for the rest of the run. Later records then touch only
			// intervalCounts, so the emptied lists are never indexed.
			if (hasTest && uniquePoints > maxTestPoints) {
				censoredCounts.clear();
				uncensoredCounts.clear();
				hasTest = false;
			}

			switch (status) {
			case RightCensored:
				binIndex = this.binning.indexOf(this.beginTime);
				if (hasTest) {
					theMap = censoredCounts.get(binIndex);
				}
				intCounts = intervalCounts.get(binIndex);
				addCount(theMap, intCounts, this.fValue, this.beginTime, hasTest);
				this.stratumGroupSum.addUnwRightcensored(1);
				break;
			case Failure:
				binIndex = this.binning.indexOf(this.beginTime);
				if (hasTest) {
					theMap = uncensoredCounts.get(binIndex);
				}
				intCounts = intervalCounts.get(binIndex);
				addCount(theMap, intCounts, this.fValue, this.beginTime, hasTest);
				this.stratumGroupSum.addUnwUncensored(1);
				break;
			case LeftCensored:
				handleIntervalCensored(0, this.endTime, hasTest);
				this.stratumGroupSum.addUnwLeftcensored(1);
				break;
			case IntervalCensored:
				handleIntervalCensored(this.beginTime, this.endTime, hasTest);
				this.stratumGroupSum.addUnwIntervalcensored(1);
				break;
			}
			// The truncation weight goes into the third slot of the bin holding truncateTime, and
			// only while exact-time counting is still active.
			if (settings.getTruncationFieldIndex() != -1 && MissingValue.isMissing(this.truncateTime) == false) {
				Tuple3<Double, Double, Double> triple = intCounts.get(key.first);
				if (triple == null) {
					triple = new Tuple3<Double, Double, Double>(0.0, 0.0, 0.0);
					intCounts.put(key.first, triple);
				}
				if (hasTest) {
					int truncatedIndex = this.binning.indexOf(this.truncateTime);
					intCounts = intervalCounts.get(truncatedIndex);
					triple = intCounts.get(key.first);
					if (triple == null) {
						triple = new Tuple3<Double, Double, Double>(0.0, 0.0, 0.0);
						intCounts.put(key.first, triple);
					}
					triple.third += this.fValue;
				}
			}

		}

		LifeTimeBaseSummary totalSum = new LifeTimeBaseSummary();
		LifeTimeBaseSummary sg;

		// The per-pair summaries are finalised and merged into a total stored under pair (-1,-1).
		// Without settings binning, the total copies the counters from the single running summary
		// and totalW.
		if (settings.getBinning() != null) {
			for (Map.Entry<IIPair, LifeTimeBaseSummary> it : summary.entrySet()) {
				sg = it.getValue();
				sg.calcStatistic();
				totalSum.merge(sg);
			}
			totalSum.setConflicted(this.conflicted);
			totalSum.setExcludedUW(this.excludedUW);
			totalSum.setExcludedW(this.excludedW);
			summary.put(new IIPair(-1, -1), totalSum);
		} else {
			totalSum.setConflicted(this.conflicted);
			totalSum.setExcludedUW(this.excludedUW);
			totalSum.setExcludedW(this.excludedW);
			totalSum.setTotalWeight(this.totalW);
			totalSum.setUnwCensored(this.stratumGroupSum.getUnwCensored());
			totalSum.setUnwRightcensored(this.stratumGroupSum.getUnwRightcensored());
			totalSum.setUnwLeftcensored(this.stratumGroupSum.getUnwLeftcensored());
			totalSum.setUnwIntervalcensored(this.stratumGroupSum.getUnwIntervalcensored());
			totalSum.calcStatistic();
		}

		// add to result
		Map<Integer, ArrayList<DataVal>> index2Stratum = DPUtils.swapKeyAndValue(this.sliceManager.getStratum2Index());
		Map<Integer, ArrayList<DataVal>> index2Group = DPUtils.swapKeyAndValue(this.sliceManager.getGroup2Index());

		// The bin 0 result alone carries the totals and the summary map. Every bin's result shares
		// the same intervalCounts list.
		LTMapResult res = new LTMapResult(this.sliceManager, maxTestPoints);
		res.setConflicted(totalSum.getConflicted());
		res.setExcludedUW(totalSum.getExcludedUW());
		res.setExcludedW(totalSum.getExcludedW());
		res.setUnwCensored(totalSum.getUnwCensored());
		res.setUnwUncensored(totalSum.getUnwUncensored());
		res.setTimeIndex(0);
		res.setIndex2Stratum(index2Stratum);
		res.setIndex2Group(index2Group);
		res.setIntervalCounts(intervalCounts);
		res.setSummary(summary);
		if (hasTest) {
			res.setCensoredCounts(censoredCounts.get(0));
			res.setUncensoredCounts(uncensoredCounts.get(0));
		}

		res.setTest(hasTest);
		res.setMaxTestPoints(maxTestPoints);

		mapResMap.put("0", res);

		int nBins = this.binning.Count();
		for (int i = 1; i < nBins; i++) {
			res = new LTMapResult(this.sliceManager, maxTestPoints);
			res.setTimeIndex(i);
			res.setIndex2Stratum(index2Stratum);
			res.setIndex2Group(index2Group);
			res.setIntervalCounts(intervalCounts);
			if (hasTest) {
				res.setCensoredCounts(censoredCounts.get(i));
				res.setUncensoredCounts(uncensoredCounts.get(i));
			}

			res.setTest(hasTest);
			// Bins 1 to 9 get two-digit keys ("01" to "09"), and bin 0 gets "0".
			String theKey = i < 10 ? "0" + Integer.toString(i) : Integer.toString(i);
			mapResMap.put(theKey, res);
		}
	}

	/**
	 * Fills key's pair with the encoded stratum and group and returns true. If either encoding is
	 * null, it adds the record to the excluded counts and returns false. excludedW is truncated to
	 * a long after each addition, so 3 plus a weight of 1.5 becomes 4.
	 */
	private boolean collectStratumGroup(Record record, Tuple2<IIPair, Double> key) {
		// encod stratum
		Integer encodedStratum = this.sliceManager.encodeStratum(record);
		if (encodedStratum == null) {
			this.excludedW = (long) ((double) this.excludedW + this.fValue);
			this.excludedUW += 1;
			// skip record
			return false;
		}
		// encode group
		Integer encodedGroup = this.sliceManager.encodeGroup(record);
		if (encodedGroup == null) {
			this.excludedW = (long) ((double) this.excludedW + fValue);
			this.excludedUW += 1;
			// skip record
			return false;
		}

		key.first.first = encodedStratum.intValue();
		key.first.second = encodedGroup.intValue();
		return true;
	}

	@Override
	public Map<String, ACSerializable> getMapperResults() {
		return (Map<String, ACSerializable>) mapResMap;
	}

	@Override
	public boolean isCensoredStatus(StatusType status) {
		// Returns false for every status.
		return false;
	}

	@Override
	public boolean isExcludedTime(double b, double e) {
		// Returns false for every time range, so no time range is excluded.
		return false;
	}

	@Override
	public boolean isExcludedStatus(StatusType status) {
		// Returns false for every status, so no status is excluded.
		return false;
	}

}
