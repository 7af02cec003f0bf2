/*
 * Describes a map-only parallel job that forecasts AR entries. The map stream holds a single
 * "ar_mapper" component in module "tcm", which reads the container channel as application input.
 * getMapperTargetComponent names the same component. setProperties supplies the map capacity,
 * which getMapperInstructions uses to split the entry names into one instruction per mapper. Every
 * mapper receives an ARSharedData marker as its shared data.
 */
package com.qualara.ac.tcm.ar.mr;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.tcm.ar.parameter.ARSetting;
import com.qualara.ac.tcm.score.base.TCMScoreUtils;
import com.qualara.ac.tcm.score.mr.MapInstruction;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.TaskParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.MappersShareDataSource;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ForecastMRPlan implements TaskParallelPlan, MapperSharedData,
		MappersShareDataSource, JobAware, JobDimension {

	private static final Logger log = Logger.getLogger(ForecastMRPlan.class);

	private Parameters parameters = null;
	private ARSetting settings = null;
	protected Properties properties;
	protected int maxMapCapacity = 1;
	protected int maxReduceCapacity = 1;

	/**
	 * Upper limit on how many entries a single map instruction may carry.
	 */
	private int maxMapForecastAbility = 200;

	private List<String> arEntryNameList;

	private ContainerChannel containerChannel;

	public ForecastMRPlan(Parameters parameters, ARSetting settings,
			List<String> arEntryNameList, ContainerChannel containerChannel,
			ACSerializable mapSharedData) {
		this.parameters = parameters;
		this.settings = settings;
		this.arEntryNameList = arEntryNameList;
		this.containerChannel = containerChannel;
		settings.getMaxLag();
	}

	public ExecutionStream getMapStream() {
		final ExecutionStream.Builder builder = new ExecutionStream.Builder();
		builder.setComponents(createMapComponents());
		builder.setDataConnections(createMapDataConnections());

		// Anonymous subclass with an instance initializer; it binds the container channel to
		// component input id "0".
		IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {
			{
				mapId("0", ForecastMRPlan.this.containerChannel);
			}
		};
		builder.setApplicationInputContainers(contMap);
		builder.setApplicationInputData(null);

		return builder.build();
	}

	/**
	 * With no reduce stream, the job consists of the map phase only.
	 */
	public ExecutionStream getReduceStream() {
		return null;
	}

	public Integer getNumMappersHint() {
		return null;
	}

	public Integer getNumReducersHint() {
		return null;
	}

	/**
	 * Values override the defaults only when they are stored as Integer objects; other types, such
	 * as strings, leave the defaults of 1 in place.
	 */
	public void setProperties(final Properties props) {
		this.properties = props;
		if (properties != null) {
			Object value = this.properties.get("max.map.parallel.tasks");
			if (value != null && value instanceof Integer) {
				maxMapCapacity = (Integer) value;
			}
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("Max map capacity: " + maxMapCapacity);
			}
			value = this.properties.get("max.reduce.parallel.tasks");
			if (value != null && value instanceof Integer) {
				maxReduceCapacity = (Integer) value;
			}
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("Max reduce capacity: " + maxReduceCapacity);
			}
		}
	}

	public Tuple2<String, java.io.InputStream> getMapperSharedData() {
		return TCMScoreUtils.generateSharedData("mapSharedData",
				new ARSharedData());
	}

	public ComponentId getMapperTargetComponent() {
		return new ComponentId() {
			public String getModuleId() {
				return "tcm";
			}

			public String getComponentId() {
				return "ar_mapper";
			}
		};
	}

	/**
	 * Chunk size is the entry count divided by capacity minus one, or by 1 when capacity is 1,
	 * capped at maxMapForecastAbility. Example: 10 entries and capacity 4 give 10/3 = 3, which
	 * yields chunks of 3, 3, 3 and 1. If the division gives 0, num >= 0 holds after every entry,
	 * so each entry gets its own instruction.
	 */
	public Tuple2<String, Collection<java.io.InputStream>> getMapperInstructions() {
		List<ACSerializable> instructions = new ArrayList<ACSerializable>(0);
		int entriesOfEachMapper = 0;
		if (maxMapCapacity == 1) {
			entriesOfEachMapper = arEntryNameList.size() / maxMapCapacity;
		} else {
			entriesOfEachMapper = arEntryNameList.size() / (maxMapCapacity - 1);
		}

		if (entriesOfEachMapper > maxMapForecastAbility) {
			entriesOfEachMapper = maxMapForecastAbility;
		}

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("Each mapper targets:" + entriesOfEachMapper);
		}
		int num = 0;
		MapInstruction mapInstruction = null;
		for (String name : arEntryNameList) {
			// A new instruction starts each time the counter has been reset, and it is added to
			// the list before any names go into it.
			if (num == 0) {
				mapInstruction = new MapInstruction();
				instructions.add(mapInstruction);
			}
			++num;
			// Both branches add the name; reaching the chunk size only resets the counter so the
			// next entry opens a new instruction.
			if (num >= entriesOfEachMapper) {
				mapInstruction.addEntryName(name);
				num = 0;
			} else {
				mapInstruction.addEntryName(name);
			}
		}
		return ComponentUtils.asInstructions("mapInstructions", instructions);
	}

	/**
	 * The entry count serves as the job's target count, with 0 when no list was given.
	 */
	public int getNumberOfTargets() {
		int num = 0;
		if (arEntryNameList != null) {
			num += arEntryNameList.size();
		}
		return num;
	}

	private Components createMapComponents() {
		return new Components(new StreamComponent[] { ComponentUtils
				.createStreamComponent("0", "ar_mapper", "tcm", parameters) });
	}

	private DataConnections createMapDataConnections() {
		DataConnections result = new DataConnections();
		result = result.connect("0", "application");

		return result;
	}

}
