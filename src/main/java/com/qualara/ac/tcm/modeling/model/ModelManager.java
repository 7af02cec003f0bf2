/*
 * Keeps the shared pool of time series by FieldID and one TCM model per usable target. The
 * constructor creates a model for each listed target that has data and is not constant, and warns
 * about the others. During the iterative rounds, addData grows the pool and addPredictor extends a
 * target's model. updateModel then moves finished models from the incomplete map to the completed
 * map, and getModelParameters serves only the incomplete ones. At the end buildARModel fits one AR
 * model per selected predictor that is not itself a target.
 */
package com.qualara.ac.tcm.modeling.model;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.modeling.mr.ArgMinParameter;
import com.qualara.ac.tcm.modeling.parameter.ComplexField;
import com.qualara.ac.tcm.modeling.parameter.ParameterParser;
import com.qualara.ac.tcm.modeling.parameter.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Manager that generates TCMModels.
 * 
 * 
 */
public class ModelManager
{
	public String copyright()
	{
		return "Copyright Example Vendor 2011";
	}

	private static final Logger log = Logger.getLogger(ModelManager.class);

	private Settings setting = null;
	
	/** Map from FieldID to data */
	private Map<FieldID, TimeSeriesData> allData = new HashMap<FieldID, TimeSeriesData>();

	/** Incomplete TCM models by target */
	private Map<FieldID, TCMModel> incompleteModelInfo = null;

	private Map<FieldID, TCMModel> completedModelInfo = new HashMap<FieldID, TCMModel>();

	private Map<FieldID, ARModel> predictorARModel = new HashMap<FieldID, ARModel>();

	public ModelManager(Settings setting, VarList varList, Map<FieldID, TimeSeriesData> data)
	{
		this.setting = setting;
		// The given map is kept without copying, so later addData calls write into it.
		this.allData = data;
		// create models
		List<ComplexField> cfs = setting.getFieldList();
		this.incompleteModelInfo = new HashMap<FieldID, TCMModel>(cfs.size());
		for (ComplexField cf : cfs)
		{
			FieldID target = cf.getTarget();
			if (this.allData.containsKey(target))
			{
				// check whether the target variable is a constant
				if (Utility.isConstant(this.allData.get(target).toArray(), setting.getMaxLag() + 1))
				{
					// A constant target gets only a warning and no model, so it never appears in
					// either model map.
					ParameterParser.sendWarningMessage(setting.getMessageService(), Messages.TARGET_CONSTANT_LAG, 
							Utility.getDimMetricFieldValue(varList, target, setting.getDimensionMetricFieldIndex()));
				}
				else
				{
					ArgMinParameter r = new ArgMinParameter(cf);
					TCMModel m = new TCMModel(setting, varList, r, this.allData);
					this.incompleteModelInfo.put(target, m); 
				}
			}
			else
			{
				// A missing target that came from a wildcard is skipped silently; an explicitly
				// listed one produces a warning.
				if (target.isFromWildcard())
				{
					continue;
				}
				ParameterParser.sendWarningMessage(setting.getMessageService(), Messages.FIELD_NOT_FIND_IN_DATA, 
						Utility.getDimMetricFieldValue(varList, target, setting.getDimensionMetricFieldIndex()));
			}
			
		}
		
	}

	public void addData(TimeSeriesData data)
	{
		this.allData.put(data.getFieldID(), data);
	}

	public void addPredictor(FieldID target, FieldID predictor)
	{
		// The target must still be incomplete. Otherwise get returns null and the call throws a
		// NullPointerException.
		this.incompleteModelInfo.get(target).addPredictor(predictor);
	}

	public void updateModel()
	{
		List<FieldID> newCompletedModel = new ArrayList<FieldID>();
		for (TCMModel m : this.incompleteModelInfo.values())
		{
			// Every incomplete model is updated each round before its completion is checked.
			m.updateModel();
			if (m.isModelComplete())
			{
				FieldID t = m.getTarget();
				this.completedModelInfo.put(t, m);
				
				// removed afterwards so the map is not modified while iterating
				newCompletedModel.add(t);
			}
		}
		
		// remove complete items
		for (FieldID i: newCompletedModel)
		{
			this.incompleteModelInfo.remove(i);
		}
		
	}

	/** Whether the model of the target is still incomplete */
	public boolean isIncompleteModel(FieldID target)
	{
		return this.incompleteModelInfo.containsKey(target);
	}

	/** Whether all models are complete. */
	public boolean isAllModelComplete()
	{
		// Also true when no model was ever created.
		return this.incompleteModelInfo.size() == 0;
	}

	/** get all parameters of the model */
	public List<ArgMinParameter> getModelParameters()
	{
		List<ArgMinParameter> args = new ArrayList<ArgMinParameter>(this.incompleteModelInfo.size());
		for (TCMModel m : this.incompleteModelInfo.values())
		{
			args.add(m.getModelParameter());
		}
		return args;
	}

	/** get the parameter of one model */
	public ArgMinParameter getModelParameter(FieldID target)
	{
		return this.incompleteModelInfo.get(target).getModelParameter();
	}

	/**
	 * Generate AR models for the selected predictors of all complete TCM
	 * models that are not targets themselves
	 */
	public void buildARModel()
	{
		Set<FieldID> globalTarget = setting.getGlobalTargetList();
		// This is a live view of the completed map's keys.
		Set<FieldID> allTarget = completedModelInfo.keySet(); 
		for (TCMModel m : this.completedModelInfo.values())
		{
			// exclude all models target data
			for (FieldID field : m.getSelectedPredictorList())
			{
				// Each predictor gets at most one AR model, even when several TCM models select
				// it. A predictor that is a global target or the target of a completed model gets
				// none.
				if ( !globalTarget.contains(field)  
						&& !allTarget.contains(field) 
						&& !this.predictorARModel.containsKey(field))
				{
					ARModel ar = new ARModel(this.setting, this.allData.get(field));
					this.predictorARModel.put(field, ar);
				}
			}
		}
		
		if (log.isEnabledFor(Level.DEBUG)) log.debug("TCMModels: " + this.completedModelInfo.size());
		if (log.isEnabledFor(Level.DEBUG)) log.debug("ARModels: " + this.predictorARModel.size());
	}
	
	/**
	 * Get TCM model.
	 */
	public Map<FieldID, TCMModel> getTCMModel()
	{
		// Returns the manager's own map rather than a copy, as do the other map getters below.
		return this.completedModelInfo;
	}
	
	/**
	 * Get AR model.
	 */
	public Map<FieldID, ARModel> getARModel()
	{
		return this.predictorARModel;
	}
	
	public Map<FieldID, TimeSeriesData> getAllUsedData()
	{
		return this.allData;
	}
}
