/*
 * Describes one stp map-reduce pass to the framework. Map and reduce each run a single component
 * fed the shared Parameters, and each side's shared data is serialized into its own named channel.
 * The constructor captures the job kind and the time and location sizes. setProperties then reads
 * the framework capacities and fills an empty block list. computeReducerNum derives the reducer
 * count from that list and the job kind. getMapperSharedData uses the count to attach time blocks
 * to the mapper data when they are missing. Sort fields come from ResultFactory by job kind.
 */
package com.qualara.ac.stp.mr;

import com.qualara.ac.acbase.ACMapReduceUtils;
import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.stp.base.STTimeBlocks;
import com.qualara.ac.stp.mr.detectmissing.Span;
import com.qualara.ac.stp.mr.fitmodelcheckgoodness.FitModelCheckShareData;
import com.qualara.ac.stp.mr.refitregressionmodel.RefitRegressionMapShareData;
import com.qualara.ac.stp.parameters.STPSettings;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.ReducerSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class represents the execution plan for the STP mappers and reducers.
 */
public class STPPlan implements DataParallelPlan, MapperSharedData,
		ReducerSharedData, JobDimension, JobAware, ExecutionPlan, SortSpec {
	private static Logger log = Logger.getLogger(STPPlan.class);
	protected Properties properties;
	/**
	 * Both capacities stay at 1 unless setProperties finds an Integer value for the matching key.
	 */
	protected int maxMapCapacity = 1;
	protected int maxReduceCapacity = 1;
	/**
	 * Bounds of the time span taken from Span; they become the range of the generated
	 * STTimeBlocks.
	 */
	protected int largeTime = 0;
	protected int smallTime = 0;
	/**
	 * Read by computeReducerNum as [total blocks, reducer cap]. It is the caller's list, and
	 * setProperties appends to it when it is empty.
	 */
	protected List<Integer> totalBlockList;
	private long totalBlocks = 1;
	protected Parameters parameters;
	private VarList varList;
	private STPSettings settings;
	protected ACSerializable mapSharedData = null;
	protected ACSerializable redSharedData = null;
	private MapReduceJob mrJob;
	/**
	 * Point count of the time span, used for the reducer count of the fit and refit jobs.
	 */
	private int numberOfTime;
	private int numberOflocation;

	/**
	 * Only stores references and the span's count and bounds; no capacities are known until
	 * setProperties runs.
	 */
	public STPPlan(MapReduceJob mrJob, Parameters pars,
			STPSettings theSettings, VarList theVarList,
			ACSerializable mapSharedData, ACSerializable redSharedData,
			Span numberOfTime, int numberOflocation, List<Integer> totalBlocks) {
		this.parameters = pars;
		this.settings = theSettings;
		this.varList = theVarList;
		this.mapSharedData = mapSharedData;
		this.redSharedData = redSharedData;
		this.mrJob = mrJob;
		this.numberOfTime = numberOfTime.count();
		this.numberOflocation = numberOflocation;
		this.largeTime = numberOfTime.getLarge();
		this.smallTime = numberOfTime.getSmall();
		this.totalBlockList = totalBlocks;
	}

	public ExecutionStream getMapStream() {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("getMapStream");
		}
		// Single component with local id "0", whose output is connected to "application"; the
		// reduce stream below has the same shape.
		return new ExecutionStream("MAP", new Components(
				new StreamComponent[] { new StreamComponent() {
					{
						id = "0";
						componentId = "stp_mapper";
						moduleId = "stp";
						parameters = STPPlan.this.parameters;
					}
				} }), new DataConnections().connect("0", "application"), null);
	}

	public ExecutionStream getReduceStream() {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("getReduceStream");
		}
		return new ExecutionStream("REDUCE", new Components(
				new StreamComponent[] { new StreamComponent() {
					{
						id = "0";
						componentId = "stp_reducer";
						moduleId = "stp";
						parameters = STPPlan.this.parameters;
					}
				} }), new DataConnections().connect("0", "application"), null);
	}

	/**
	 * A null map leaves all capacity fields and the block list untouched.
	 */
	public void setProperties(Properties props) {
		if (log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG)) {
			log.debug("JobAware properties: " + props);
		}
		properties = props;
		if (properties != null) {
			Object value;
			value = properties.get("max.map.parallel.tasks");
			// A value of any other type, such as a String, is ignored and the previous value
			// stays.
			if (value != null && value instanceof Integer) {
				maxMapCapacity = ((Integer) value).intValue();
			}
			value = properties.get("max.reduce.parallel.tasks");
			if (value != null && value instanceof Integer) {
				maxReduceCapacity = ((Integer) value).intValue();
			}
			value = properties.get("total.blocks");
			if (value != null && value instanceof Integer) {
				totalBlocks = ((Integer) value).intValue();
			}
			// Filled only when empty, so a non-empty list from the constructor wins; with
			// total.blocks=16 and max.reduce.parallel.tasks=4 an empty list becomes [16, 4].
			if (totalBlockList.size() == 0) {
				totalBlockList.add(Long.valueOf(totalBlocks).intValue());
				totalBlockList.add(maxReduceCapacity);
			}
			if (log.isDebugEnabled()) {
				if (log.isEnabledFor(Level.DEBUG)) {
					log.debug("totalBlocks: " + totalBlocks);
				}
				if (log.isEnabledFor(Level.DEBUG)) {
					log.debug("Max map capacity: " + maxMapCapacity);
				}
				if (log.isEnabledFor(Level.DEBUG)) {
					log.debug("Max reduce capacity: " + maxReduceCapacity);
				}
			}
		}
	}

	/**
	 * Null gives the framework no mapper count.
	 */
	public Integer getNumMappersHint() {
		return null;
	}

	public Integer getNumReducersHint() {
		return this.computeReducerNum();
	}

	/**
	 * Null when no reducer data was set; otherwise the data is serialized under
	 * "redSharedDataChannel".
	 */
	public Tuple2<String, InputStream> getReducerSharedData() {
		if (redSharedData == null) {
			return null;
		} else
			return ACMapReduceUtils.generateSharedData("redSharedDataChannel",
					redSharedData);
	}

	public ComponentId getReducerTargetComponent() {
		return new ComponentId() {

			public String getModuleId() {
				return "stp";
			}

			public String getComponentId() {
				return "stp_reducer";
			}
		};
	}

	public Tuple2<String, InputStream> getMapperSharedData() {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("getMapperSharedData()");
		}
		if (mapSharedData == null) {
			return null;
		}
		// The casts require mapSharedData to match the job kind; any other job kind sends the data
		// unchanged.
		switch (mrJob) {
		case FIT_MODEL_CHECK_GOODNESS:
		case REFIT_AR_MODEL:
		case POST_ESTIMATION:
			// Blocks are set only when absent, so later calls reuse the first ones computed.
			if (((FitModelCheckShareData) mapSharedData).getTimeBlocks() == null) {
				((FitModelCheckShareData) mapSharedData)
						.setTimeBlocks(this.generateSTTimeBlocks());
			}
			break;
		case REFIT_REGRESSION_MODEL:
			if (((RefitRegressionMapShareData) mapSharedData).getTimeBlocks() == null) {
				((RefitRegressionMapShareData) mapSharedData)
						.setTimeBlocks(this.generateSTTimeBlocks());
			}
			break;
		}
		return ACMapReduceUtils.generateSharedData("mapSharedDataChannel",
				mapSharedData);
	}

	public ComponentId getMapperTargetComponent() {
		return new ComponentId() {

			public String getModuleId() {
				return "stp";
			}

			public String getComponentId() {
				return "stp_mapper";
			}
		};
	}

	public Set<Tuple2<String, Direction>> getSecondarySortingFields() {
		return ResultFactory.getSecondarySortingFields(mrJob);
	}

	public Set<Tuple2<String, Direction>> getSortingFields() {
		return ResultFactory.getSortingFields(mrJob, varList, settings);
	}

	public void setMapSharedData(ACSerializable mapSharedData) {
		this.mapSharedData = mapSharedData;
	}

	public void setRedSharedData(ACSerializable redSharedData) {
		this.redSharedData = redSharedData;
	}

	/**
	 * The reducer count is the third argument, so the time range is divided by it.
	 */
	private STTimeBlocks generateSTTimeBlocks() {
		if (log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG)) {
			log.debug("timeS:" + smallTime + "|timeL:" + largeTime
					+ "|reducerNumber:" + getNumReducersHint());
		}
		STTimeBlocks blocks = new STTimeBlocks(smallTime, largeTime,
				getNumReducersHint());
		return blocks;
	}

	/**
	 * With no list entries the defaults are 1 and 1. The default result, floor(sqrt(totalB)),
	 * applies to job kinds not in the switch. Example for a fit job: numberOfTime=100 gives 10;
	 * with arLag 3 it stays 10; with totalB 16 it stays 10; with redNumCap 4 it becomes 4.
	 */
	private int computeReducerNum() {
		int totalB = 1, redNumCap = 1;
		if (totalBlockList.size() > 0) {
			totalB = totalBlockList.get(0);
			redNumCap = totalBlockList.get(1);
		}
		int result = (int) Math.sqrt(totalB);
		switch (mrJob) {
		case FIT_MODEL_CHECK_GOODNESS:
		case REFIT_AR_MODEL:
		case REFIT_REGRESSION_MODEL:
			result = (int) Math.sqrt((double) this.numberOfTime);
			// A count no larger than the AR lag collapses to one reducer.
			if (result <= settings.getArLag()) {
				result = 1;
			} else if (result > totalB) {
				result = totalB;
			}
			break;
		case POST_ESTIMATION:
		case FIT_AR_MODEL:
			// Not clamped from below, so zero locations give zero.
			result = (int) Math.sqrt((double) this.numberOflocation);
			break;
		case TRAINING_INST:
			result = settings.getArLag();
			break;
		}
		// Every job kind is finally capped at the reducer capacity.
		if (result > redNumCap) {
			result = redNumCap;
		}
		if (log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG)) {
			log.debug("Reducers hint: " + result);
		}
		return result;
	}
}
