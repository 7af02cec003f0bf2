/*
 * Builds a descriptives plan that names the mapper and reducer components to run and gives each
 * its own serialized shared data. The constructor hands the parameters to DEPlan and keeps the two
 * ACSerializable payloads. getMapperSharedData and getReducerSharedData pass those payloads to
 * DEUtility.generateSharedData under separate channel names.
 */
package com.qualara.ac.descriptives.datadescriptive;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.descriptives.base.DEPlan;
import com.qualara.ac.descriptives.base.DEUtility;
import com.qualara.ac.descriptives.base.MutableParameters;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.ReducerSharedData;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;

public class DataDescriptivePlan extends DEPlan implements MapperSharedData, ReducerSharedData
{

	private ACSerializable mapSharedData;
	private ACSerializable redSharedData;

	/**
	 * Each call returns a new anonymous ComponentId for module "descriptives" and component
	 * "descriptives_reducer"; the mapper variant below differs only in the component name.
	 */
	public ComponentId getReducerTargetComponent()
	{
		return new ComponentId()
		{
			public String getModuleId()
			{
				return "descriptives";
			}

			public String getComponentId()
			{
				return "descriptives_reducer";
			}
		};
	}

	public ComponentId getMapperTargetComponent()
	{
		return new ComponentId()
		{
			public String getModuleId()
			{
				return "descriptives";
			}

			public String getComponentId()
			{
				return "descriptives_mapper";
			}
		};
	}

	public DataDescriptivePlan(MutableParameters pars, ACSerializable mapSharedData, ACSerializable redSharedData)
	{
		super(pars);
		this.mapSharedData = mapSharedData;
		this.redSharedData = redSharedData;
	}

	/**
	 * The channel name travels with the stream in the returned Tuple2. Mapper and reducer use
	 * different names so that their payloads stay apart.
	 */
	public Tuple2<String, InputStream> getReducerSharedData()
	{
		return DEUtility.generateSharedData("redSharedDataChannel", redSharedData);
	}

	public Tuple2<String, InputStream> getMapperSharedData()
	{
		return DEUtility.generateSharedData("mapSharedDataChannel", mapSharedData);
	}

}
