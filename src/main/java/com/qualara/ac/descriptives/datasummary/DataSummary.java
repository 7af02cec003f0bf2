/*
 * Declares a class that takes part in the MapReduce framework as both a Mapper and a Reducer. Its
 * fields hold per-variable count, scale, approximate-order and categorical statistics, categorical
 * encoders, time-field samples and sort-type trackers, the parsed calculation, field, UDP and
 * time-detection settings, and the variable list with its scale and categorical counts. The
 * constructor and every method body throw an Error when they run, so no instance can be built and
 * no interface method returns normally. Because of this, nothing in the class assigns or reads
 * these fields.
 */
package com.qualara.ac.descriptives.datasummary;

import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.actimeseries.datetime.detect.TIDetectorSettings;
import com.qualara.ac.actimeseries.datetime.detect.TimeVarSortType;
import com.qualara.ac.actimeseries.datetime.detect.samples.MinNSamples;
import com.qualara.ac.descriptives.base.DEVarList;
import com.qualara.ac.descriptives.base.UniqueVarNameGenerator;
import com.qualara.ac.descriptives.settings.FieldSettings;
import com.qualara.ac.descriptives.settings.StatCalcSettings;
import com.qualara.ac.descriptives.settings.UDPSettings;
import com.qualara.ac.descriptives.statistics.univariate.CountStat;
import com.qualara.ac.descriptives.statistics.univariate.MRApprOrdStat;
import com.qualara.ac.descriptives.statistics.univariate.MRCatUniStat;
import com.qualara.ac.descriptives.statistics.univariate.MRScaUniStat;
import com.qualara.ac.descriptives.udp.DerivedStatHelper;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;

import java.io.DataInput;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Implements MapReduce Mapper and Reducer for Descriptives Data Summary.
 */
public class DataSummary implements Mapper, Reducer {
	private static Logger log;

	/** Map output */
	private int numOfMapperResults;
	/**
	 * These six lists split by variable kind: three are typed for scale statistics (count,
	 * univariate, approximate-order) and three for categorical ones (count, univariate, encoder).
	 */
	private List<CountStat> mrScaCountStatList;
	private List<MRScaUniStat> mrScaUniStatList;
	private List<MRApprOrdStat> mrScaOrdStatList;
	private List<CountStat> mrCatCountStatList;
	private List<MRCatUniStat> mrCatUniStatList;
	private List<Encoder> mrCatEncoderList;

	/**
	 * These are typed like the time-detection lists that DataSummaries keeps, one element per time
	 * field or standard time variable.
	 */
	private List<MinNSamples> timeMinNSamplesList;
	private List<TimeVarSortType> timeVarSortTypeList;

	private CancelInfo cancelInfo;

	/** Inputs. */
	private StatCalcSettings statCalcSettings;
	private FieldSettings fieldSettings;
	private UDPSettings udpSettings;
	private TIDetectorSettings tidSettings;

	/** Variables. */
	private DEVarList varList;
	private int numScaVar;
	private int numCatVar;

	/**
	 * This is declared as a list of per-partition lists of approximate-order statistics, so it can
	 * hold one inner list per map result.
	 */
	private DerivedStatHelper derivedStatHelper;
	private List<List<MRApprOrdStat>> ordStatMapResults;

	private UniqueVarNameGenerator varNameGenerator;

	public DataSummary() {
		throw new Error("Unresolved compilation problems: \n\tThe import com.qualara.ac.descriptives.i18n.Messages cannot be resolved\n\tMessages cannot be resolved to a variable\n\tMessages cannot be resolved to a variable\n\tMessages cannot be resolved to a variable\n\tMessages cannot be resolved to a variable\n");
	}

	@Override
	public void initMapper(Parameters parameters, VarList varList,
			DataInput sharedData) {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	public void processRecords(RecordIterator recordIterator) {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	public Map<String, ACSerializable> getMapperResults() {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	public void initReducer(Parameters parameters, VarList varList,
			DataInput sharedData) {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	public void mergeMapperResults(RecordIterator iterator) {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	public Map<String, ACSerializable> getReduceResults() {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * This takes a single DataSummaryMapResult, unlike mergeMapperResults, which takes a
	 * RecordIterator.
	 */
	public void mergeObject(DataSummaryMapResult mapResult) {
		throw new Error("Unresolved compilation problem: \n\tMessages cannot be resolved to a variable\n");
	}

	/**
	 * This is package-private and receives already-parsed settings, a DEVarList and a name
	 * generator instead of raw Parameters.
	 */
	void initInReducer(FieldSettings fieldSettings, UDPSettings udpSettings,
			StatCalcSettings statCalcSettings, TIDetectorSettings tidSettings,
			DEVarList varList, UniqueVarNameGenerator varNameGenerator) {
		throw new Error("Unresolved compilation problem: \n");
	}

	int getNumVars() {
		throw new Error("Unresolved compilation problem: \n");
	}

	int getNumScaVar() {
		throw new Error("Unresolved compilation problem: \n");
	}

	int getNumCatVar() {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void initialize(Parameters parameters, VarList inVarList) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void setCancelInfo(CancelInfo cancelInfo) {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void createStatistics() {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void mergeCatUniStats(List<MRCatUniStat> inCatUniStats,
			List<Encoder> inCatEncoderList) {
		throw new Error("Unresolved compilation problem: \n\tMessages cannot be resolved to a variable\n");
	}

	private void mergeScaUniStats(List<MRScaUniStat> scale) {
		throw new Error("Unresolved compilation problem: \n\tMessages cannot be resolved to a variable\n");
	}

	private void mergeCountStats(List<CountStat> current,
			List<CountStat> inStats) {
		throw new Error("Unresolved compilation problem: \n\tMessages cannot be resolved to a variable\n");
	}

	private void discoveryStorage() {
		throw new Error("Unresolved compilation problem: \n");
	}

}
