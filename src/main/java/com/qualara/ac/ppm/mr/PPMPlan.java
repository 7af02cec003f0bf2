/*
 * Describes a PPM map-reduce job to the analytic framework, choosing the job kind through the
 * given MapReduceJob value. The map and reduce streams each hold one "ppm" component that shares
 * the plan's parameters. The framework's setProperties call reads task limits and a block count,
 * and fills the block list when it is empty. computeReducerNum turns the job kind, time span,
 * location count and AR lag into a reducer hint capped by reduce capacity. The mapper shared data
 * gets time blocks built from that hint before it is serialized to its channel.
 */
package com.qualara.ac.ppm.mr;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.stp.mr.detectmissing.Span;
import com.qualara.ac.ppm.base.PPMTimeBlocks;
import com.qualara.ac.ppm.mr.estimatecovariance.EstimateCovMapShareData;
import com.qualara.ac.ppm.mr.refitregression.RefitRegressionMapShareData;
import com.qualara.ac.ppm.settings.PPMSettings;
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

import org.apache.log4j.Logger;

public class PPMPlan implements DataParallelPlan, MapperSharedData, ReducerSharedData,
		JobDimension, JobAware, ExecutionPlan, SortSpec {

	private static Logger log = Logger.getLogger(PPMPlan.class);

	protected Properties properties;

	/**
	 * Both capacities default to 1 and are replaced only by matching job properties.
	 */
	protected int maxMapCapacity = 1;
	protected int maxReduceCapacity = 1;
	
	protected int largeTime = 0;

	protected int smallTime = 0;

	/**
	 * Either empty or holding total blocks at index 0 and reducer capacity at index 1, as
	 * computeReducerNum reads it.
	 */
	protected List<Integer> totalBlockList;
	private long totalBlocks = 1;

	protected Parameters parameters;

	private VarList varList;

	private PPMSettings settings;

	protected ACSerializable mapSharedData = null;
	protected ACSerializable redSharedData = null;

	private MapReduceJob mrJob;

	private int numberOfTime;

	private int numberOflocation;

	public PPMPlan(final MapReduceJob mrJob, final Parameters pars, final PPMSettings theSettings,
			final VarList theVarList,
			final ACSerializable mapSharedData, final ACSerializable redSharedData,
			final Span numberOfTime, int numberOflocation,
			final List<Integer> totalBlocks) {

		this.parameters = pars;
		this.settings = theSettings;
		this.varList = theVarList;
		this.mapSharedData = mapSharedData;
		this.redSharedData = redSharedData;
		this.mrJob = mrJob;
		// The span gives the time count and its small and large ends, which are later used for
		// time blocks.
		this.numberOfTime = numberOfTime.count();
		this.numberOflocation = numberOflocation;
		this.smallTime = numberOfTime.getSmall();
		this.largeTime = numberOfTime.getLarge();

		this.totalBlockList = totalBlocks;
	}

	@Override
	public ExecutionStream getMapStream() {
		log.debug("getMapStream");
		// A single component "0" whose output is connected to "application".
		return new ExecutionStream(
				"MAP",
				new Components(
						new StreamComponent() {
							{
								this.id = "0";
								this.componentId = "ppm_mapper";
								this.moduleId = "ppm";
								this.parameters = PPMPlan.this.parameters;
							}
						}
						),
						new DataConnections()
								.connect("0", "application"),
								null);
	}

	@Override
	public ExecutionStream getReduceStream() {
		log.debug("getReduceStream");
		return new ExecutionStream(
				"REDUCE",
				new Components(
						new StreamComponent() {
							{
								this.id = "0";
								this.componentId = "ppm_reducer";
								this.moduleId = "ppm";
								this.parameters = PPMPlan.this.parameters;
							}
						}
						),
						new DataConnections().connect("0", "application"),
						null);
	}

	@Override
	public void setProperties(Properties props) {
		log.debug("JobAware properties: " + props);
		this.properties = props;

		// With null properties the defaults stay and the block list is left as given.
		if (properties != null) {
			Integer value = ACMapReduceUtils.getIntProperty("max.map.parallel.tasks", properties);
			if (value != null) {
				maxMapCapacity = value;
			}
			log.debug("Max map capacity: " + maxMapCapacity);
			value = ACMapReduceUtils.getIntProperty("max.reduce.parallel.tasks", properties);
			if (value != null) {
				maxReduceCapacity = value;
			}
			log.debug("Max reduce capacity: " + maxReduceCapacity);

			value = ACMapReduceUtils.getIntProperty("total.blocks", properties);
			if (value != null) {
				totalBlocks = value;
			}
			log.debug("Total blocks: " + totalBlocks);

			// The stored list is the caller's object, so this fill is seen by every holder of it;
			// a non-empty list is kept as is. The list must not be null here.
			if (totalBlockList.size() == 0) {
				// totalBlocks was set from an Integer property or the default 1, so narrowing it
				// keeps its value.
				totalBlockList.add(((Long) totalBlocks).intValue());
				totalBlockList.add(maxReduceCapacity);
			}
		}

	}

	@Override
	public Integer getNumMappersHint() {
		return null;
	}

	@Override
	public Integer getNumReducersHint() {
		// Recomputed on every call; it reads the block list, so before setProperties fills an
		// empty list it uses 1 block and a capacity of 1.
		return computeReducerNum();
	}

	@Override
	public Tuple2<String, InputStream> getReducerSharedData() {
		// Without reducer data no shared channel is offered.
		if (this.redSharedData == null) {
			return null;
		}
		return ACMapReduceUtils.generateSharedData("redSharedDataChannel",
				this.redSharedData);
	}

	@Override
	public ComponentId getReducerTargetComponent() {
		return new ComponentId() {

			@Override
			public String getModuleId() {
				return "ppm";
			}

			@Override
			public String getComponentId() {
				return "ppm_reducer";
			}
		};
	}

	@Override
	public Tuple2<String, InputStream> getMapperSharedData() {
		if (this.mapSharedData == null) {
			return null;
		}
		// Time blocks are built at most once and then reused on later calls. The casts require the
		// shared data to match the job kind. Other job kinds send the data unchanged.
		switch (mrJob) {
		case ESTIMATE_COVARIANCE:
		case REFIT_AR_MODEL:
		case POST_ESTIMATION:
			if (((EstimateCovMapShareData) this.mapSharedData).getTimeBlocks() == null) {
				((EstimateCovMapShareData) this.mapSharedData).setTimeBlocks(generateSTTimeBlocks());
			}
			break;
		case REFIT_REGRESSION:
			if (((RefitRegressionMapShareData) this.mapSharedData).getTimeBlocks() == null) {
				((RefitRegressionMapShareData) this.mapSharedData).setTimeBlocks(generateSTTimeBlocks());
			}
			break;
		}

		return ACMapReduceUtils.generateSharedData("mapSharedDataChannel",
				this.mapSharedData);
	}

	@Override
	public ComponentId getMapperTargetComponent() {
		return new ComponentId() {

			@Override
			public String getModuleId() {
				return "ppm";
			}

			@Override
			public String getComponentId() {
				return "ppm_mapper";
			}
		};
	}

	@Override
	public Set<Tuple2<String, Direction>> getSecondarySortingFields() {
		return ResultFactory.getSecondarySortingFields(mrJob);
	}

	@Override
	public Set<Tuple2<String, Direction>> getSortingFields() {
		return ResultFactory.getSortingFields(mrJob, varList, settings);
	}

	private PPMTimeBlocks generateSTTimeBlocks() {
		log.debug("timeS:" + smallTime + "|timeL:" + largeTime + "|reducerNumber:"
				+ getNumReducersHint() + "");

		// Passes the span ends and the current reducer hint.
		PPMTimeBlocks theTimeBlocks = new PPMTimeBlocks(smallTime, largeTime,
				getNumReducersHint());
		return theTimeBlocks;
	}

	private int computeReducerNum() {

		int totalB = 1;
		int redNumCap = 1;

		// A non-empty list must hold at least two entries, or get(1) throws.
		if (totalBlockList.size() > 0) {
			totalB = totalBlockList.get(0);
			redNumCap = totalBlockList.get(1);
		}

		// Job kinds not listed below keep sqrt of total blocks, truncated: 10 blocks give 3.
		int result = (int) Math.sqrt(totalB);
		switch (mrJob) {
		case FIT_AR_MODEL:
		case POST_ESTIMATION:
			// sqrt of location count, truncated: 50 locations give 7.
			result = (int) Math.sqrt(this.numberOflocation);
			break;
		case ESTIMATE_COVARIANCE:
		case REFIT_AR_MODEL:
		case REFIT_REGRESSION:
			// Uses sqrt of the time count, capped by total blocks, but only while it exceeds the
			// AR lag. For example, 100 times, lag 3 and 4 blocks give sqrt 10, which is capped to
			// 4. A lag of 12 instead gives 1.
			result = (int) Math.sqrt(this.numberOfTime);
			if (result > settings.getArLag()) {
				if (result > totalB) {
					result = totalB;
				}
			}
			else {
				result = 1;
			}
			break;
		case TRAINING_INST:
			// The AR lag itself is the hint; the capacity cap below still applies.
			result = settings.getArLag();
			break;
		}
		
		// The reducer capacity bounds every case: a hint of 7 with capacity 5 becomes 5.
		if (result > redNumCap) {
			result = redNumCap;
		}
		log.debug("Reducers hint: " + result);
		return result;
	}

}
