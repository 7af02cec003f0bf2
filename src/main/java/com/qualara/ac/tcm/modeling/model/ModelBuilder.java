/*
 * Drives model building as a series of map-reduce rounds whose kind is held in jobType. It starts
 * in data preparation, where only mappers run. Then postMR gathers the prepared series into a
 * ModelManager and switches to GOMP rounds, which run mappers and a reducer. It repeats those
 * rounds until every model is complete and then switches to post-model building. modelManager
 * exists only after the first postMR call, so GOMP mapper input and postModelBuild depend on that
 * call having happened.
 */
package com.qualara.ac.tcm.modeling.model;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tcm.modeling.mr.ArgMinMapper;
import com.qualara.ac.tcm.modeling.mr.ArgMinParameterList;
import com.qualara.ac.tcm.modeling.mr.ArgMinReducer;
import com.qualara.ac.tcm.modeling.mr.ArgMinResult;
import com.qualara.ac.tcm.modeling.mr.DataPreparationMapper;
import com.qualara.ac.tcm.modeling.mr.Mapper;
import com.qualara.ac.tcm.modeling.mr.Reducer;
import com.qualara.ac.tcm.modeling.parameter.JobType;
import com.qualara.ac.tcm.modeling.parameter.Settings;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ModelBuilder
{
	public String copyright()
	{
		return "Copyright Example Vendor 2011";
	}
	
	private static final Logger log = Logger.getLogger(ModelBuilder.class);

	/**
	 * Current phase. postMR advances it and also stores it in the settings.
	 */
	private JobType jobType = JobType.DataPreparationMR;
	// setting 
	private Settings setting = new Settings();
	private VarList varList = null;
	private CancelInfo cancelInfo = null;
	private ModelManager modelManager = null;

	public ModelBuilder(Settings setting, VarList varList, CancelInfo cancelInfo)
	{
		this.setting = setting;
		this.varList = varList;
		this.cancelInfo = cancelInfo;
		this.jobType = setting.getJobType();
	}

	public void init()
	{
	}

	// ////////////////////////////////////////////////////////////////
	// Mapper

	/**
	 * Get the additional mapper's shared information for each specific job type.
	 */
	public ACSerializable getMapperInput()
	{
		log.trace("+");

		ACSerializable mapperInput = null;
		if (jobType == JobType.DataPreparationMR)
		{
			// no shared input for data preparation
		}
		else if (jobType == JobType.GOMPMR)
		{
			// Only models still incomplete contribute parameters, so the shared input shrinks as
			// models finish.
			mapperInput = new ArgMinParameterList(modelManager
					.getModelParameters());
		}
		else
		{
			// Post-model building and any other phase have no mapper input, so asking for it then
			// is an error.
			throw new ACException("wrong job type",
					ACMessages.INTERNAL_ERROR);
		}

		return mapperInput;
	}

	/**
	 * Run the mapper of the current job type.
	 */
	public Map<String, ACSerializable> runMapper(
			RecordIterator mapperSharedData, RecordChannel recordChannel)
	{
		log.trace("+");
		Mapper mapper = null;
		if (jobType == JobType.DataPreparationMR)
		{
			mapper = new DataPreparationMapper(setting, this.varList,
					this.cancelInfo);
		}
		else if (jobType == JobType.GOMPMR)
		{
			mapper = new ArgMinMapper(setting, this.varList, this.cancelInfo);
		}
		else
		{
			throw new ACException("wrong job type",
					ACMessages.INTERNAL_ERROR);
		}

		RecordIterator recordIterator = recordChannel.getRecordIterator();
		// AF may load empty partition
		if (recordIterator.hasNext())
		{
			// For an empty partition init is skipped, but processData and getResult are still
			// called on the mapper.
			mapper.init(mapperSharedData);
		}

		mapper.processData(recordIterator);

		return mapper.getResult();
	}

	// ////////////////////////////////////////////////////////////////
	// Reducer

	/**
	 * Whether the builder has a Reducer job 
	 */
	public boolean hasReducerJob()
	{
		// True for every phase other than data preparation.
		return jobType != JobType.DataPreparationMR;
		
	}

	public Map<String, ACSerializable> runReducer(RecordIterator iterator)
	{
		log.trace("+");

		Reducer reducer = null;
		if (jobType == JobType.GOMPMR)
		{
			reducer = new ArgMinReducer(setting, this.varList,
					this.cancelInfo);
			// All reducer records are merged before the result is read.
			reducer.merge(iterator);
			return reducer.getResult();
		}
		else
		{
			throw new ACException("wrong job type",
					ACMessages.INTERNAL_ERROR);
		}

	}

	// ////////////////////////////////////////////////////////////////
	// Post Process

	/**
	 * Prepare the next job type.
	 * 
	 * @param reducerResultIterator
	 * @return whether all models are complete
	 */
	@SuppressWarnings("unchecked")
	public boolean postMR(RecordIterator reducerResultIterator)
	{
		log.trace("+");

		boolean stop = false;
		if (jobType == JobType.DataPreparationMR)
		{
			// read the time series data
			Map<FieldID, TimeSeriesData> allData = new HashMap<FieldID, TimeSeriesData>();
			// A null iterator is treated the same as an empty one.
			while (reducerResultIterator != null
					&& reducerResultIterator.hasNext())
			{
				TimeSeriesData data = ACSerializationUtils.readObject(
						TimeSeriesData.class, reducerResultIterator.next());
				// A later record with the same FieldID replaces an earlier one.
				allData.put(data.getFieldID(), data);
			}
			// The manager decides from these series which targets get a model.
			this.modelManager = new ModelManager(this.setting, this.varList, allData);
			
			jobType = JobType.GOMPMR;
		}
		else if (jobType == JobType.GOMPMR)
		{
			while (reducerResultIterator != null
					&& reducerResultIterator.hasNext())
			{
				ArgMinResult r = ACSerializationUtils.readObject(
						ArgMinResult.class, reducerResultIterator.next());
				// Each GOMP result either carries a series to add to the shared data pool or names
				// one predictor chosen for one target.
				if (r.isData())
				{
					TimeSeriesData d = r.getData();
					modelManager.addData(d);
				}
				else
				{
					modelManager.addPredictor(r.getTargetFieldID(), r.getPredictorFieldID());
				}
			}
		}
		else
		{
			throw new ACException("wrong job type",
					ACMessages.INTERNAL_ERROR);
		}

		// Runs after either phase. Models that report completion move to the completed set, and
		// stop becomes true once none remain. This can already happen right after data
		// preparation, for example when every listed target is constant or missing from the data.
		this.modelManager.updateModel();
		
		stop = this.modelManager.isAllModelComplete();
		
		if (stop)
		{
			jobType = JobType.PostModelBuilding;
		}

		// The settings carry the phase chosen here, including PostModelBuilding once all models
		// are complete.
		setting.setJobType(jobType);
		
		log.trace("-");
		
		return stop;
	}
	
	public void postModelBuild()
	{
		log.trace("+");
		jobType = JobType.PostModelBuilding;
		// Relies on postMR having created the manager; the resulting models are then dumped by
		// TCMLogger at trace level.
		this.modelManager.buildARModel();
		log.trace("-");
		
		TCMLogger.log(this.modelManager);
	}

	/**
	 * Get the model manager.
	 */
	public ModelManager getModelManager()
	{
		return this.modelManager;
	}
	
	
}
