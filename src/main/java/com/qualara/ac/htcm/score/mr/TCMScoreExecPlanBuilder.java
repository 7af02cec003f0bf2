/*
 * Maps each scoring target, a list of values with one per dimension field, to the segment whose
 * encoded dimension values accept it. It then builds one delegate plan per segment for the score
 * director of the tcm module. All the work happens in the constructor: getSeriesListOfSegment
 * groups targets by segment FieldID and collects unmatched targets in invalidTargetList. Each
 * group becomes a plan whose parameters come from TCMScoreParameterBuilder and whose input is that
 * segment's container channel. When no target matches any segment, getPlans returns an empty list.
 */
package com.qualara.ac.htcm.score.mr;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.htcm.hierarchy.DimensionHierarchy;
import com.qualara.ac.htcm.hierarchy.Hierarchy;
import com.qualara.ac.htcm.score.setting.Setting;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.directorapi.plans.DelegateExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datarecord.DataVal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds one TCM score execution plan per segment that has scoring targets.
 */

public class TCMScoreExecPlanBuilder
{
    public String copyright()
    {
        return "Copyright IBM Corp. 2011"; //$NON-NLS-1$
    }
	private List<ExecutionPlan> plan = new ArrayList<ExecutionPlan>();
	private Setting settings = null;
	private Parameters parameter = null;
	private InputContainerParser inputContainerParser = null;
	private Map<FieldID, List<List<String>>> seriesIDList4SegmentID = null;
	private List<List<String>> invalidTargetList = new ArrayList<List<String>>();

	public TCMScoreExecPlanBuilder(Setting settings, Parameters parameter, InputContainerParser inputContainerParser)
	{
		this.settings = settings;
		this.parameter = parameter;
		this.inputContainerParser = inputContainerParser;
		// Fills invalidTargetList as a side effect; a null result means no target matched any
		// segment, so no plans are built.
		this.seriesIDList4SegmentID = getSeriesListOfSegment(invalidTargetList);

		if(this.seriesIDList4SegmentID == null)
		{
			return;
			
		}
		Set<FieldID> segmentList = seriesIDList4SegmentID.keySet();
		// The keys come from a HashMap, so plan order follows hash iteration rather than segment
		// order.
		for(FieldID segmentID: segmentList)
		{
			TCMScoreParameterBuilder tcmScoreParamBuilder = new TCMScoreParameterBuilder(settings, this.parameter, this.seriesIDList4SegmentID.get(segmentID), false);
			// Building the channel now writes this segment's zip file into the working directory.
			this.plan.add(generateExecutionPlan(tcmScoreParamBuilder.getParameters(), this.inputContainerParser.getTCMScoreContainerChannel(segmentID.toString())));
		}	
	}	
	
	public List<ExecutionPlan> getPlans()
	{
		return this.plan;
	}
	
	public List<List<String>> getInvalidTargets()
	{
		return this.invalidTargetList;
	}

	private ExecutionPlan generateExecutionPlan(final Parameters parameter,
			final ContainerChannel inputContainer) {
		// The plan captures the segment's own parameters and channel and sends them to director
		// "score" of module "tcm".
		ExecutionPlan plan = new DelegateExecutionPlan() {
			@Override
			public String getModuleId() {
				return "tcm";
			}

			@Override
			public String getDirectorId() {
				return "score";
			}

			@Override
			public Parameters getParameters() {
				return parameter;
			}

			@Override
			public ContainerChannel getInputContainers() {
				return inputContainer;
			}
		};
		return plan;
	}

	/**
	 * For each target, walks the dimension fields in order. For dimension d it takes the first
	 * segment whose d-th encoded value accepts target value d and stores that value in
	 * fieldIdx[d]. A dimension no segment accepts marks the target invalid. The combined fieldIdx
	 * must also match an entry of segmentIDList, because values taken from different segments may
	 * form a combination that does not exist. Each target must hold a value for every dimension
	 * field, in dimension-field order.
	 */
	private Map<FieldID, List<List<String>>> getSeriesListOfSegment(List<List<String>> invalidSeriesList)
	{
		Map<FieldID, List<List<String>>> segmentMapSeriesList = new HashMap<FieldID, List<List<String>>>();
		List<List<String>> targetList = this.settings.getTargetList(); 
		List<String> dimFieldNameList = this.settings.getDimFieldList();
		
		Hierarchy hierarchyInfo = inputContainerParser.getHierarchyInfo();
		List<FieldID> segmentIDList = inputContainerParser.getSegmentIDList();
		VarList varList = inputContainerParser.getStatXMLPaser().getVarList();

		/**
		 * Scoring target is a collection of leaf
		 */

		for(List<String> target : targetList)
		{
			// Example with segments (1,-1) and (2,-1): a first value matching code 2 skips (1,-1),
			// so fieldIdx[0] is 2; the second dimension is accepted by the -1 of (1,-1), so
			// fieldIdx[1] is -1, giving (2,-1), which exists.
			int[] fieldIdx = new int[dimFieldNameList.size()];
			int dimIndx = 0;
			for(dimIndx = 0; dimIndx < dimFieldNameList.size(); dimIndx++)
			{
				int segIndex = 0;
				for(segIndex = 0; segIndex < segmentIDList.size(); segIndex++)
				{					
					if(isInSegment(dimIndx, target.get(dimIndx), segmentIDList.get(segIndex).getDimMetricValue()[dimIndx], hierarchyInfo.getDimensionHierarchy(dimFieldNameList.get(dimIndx)), varList.getVar(dimIndx)))
					{
						fieldIdx[dimIndx] = segmentIDList.get(segIndex).getDimMetricValue()[dimIndx];
						break;
					}
				}
				// The inner loop ended without a break, so no segment accepts this dimension's
				// value.
				if(segIndex == segmentIDList.size())
				{
					invalidSeriesList.add(target);
					break;
				}
			}
			// Reached only when every dimension found a segment; an early break leaves dimIndx
			// below the size.
			if(dimIndx == dimFieldNameList.size())
			{
				FieldID selectedSegmentID = new FieldID(fieldIdx);

				if(segmentIDList.contains(selectedSegmentID))
				{

					if(segmentMapSeriesList.get(selectedSegmentID) != null)
					{
						segmentMapSeriesList.get(selectedSegmentID).add(target);
					}
					else
					{
						List<List<String>> tmpTargetList = new ArrayList<List<String>>();
						tmpTargetList.add(target);
						segmentMapSeriesList.put(selectedSegmentID, tmpTargetList);
					}
				}
				else
				{	
					invalidSeriesList.add(target);
				}
			}
		}
		// Returning null instead of an empty map makes the constructor skip plan building.
		if(segmentMapSeriesList.size() == 0)
		{
			return null;
		}
		return segmentMapSeriesList;
	}

	/**
	 * A value is accepted in three cases: the segment code is -1; the value equals the decoded
	 * segment value and the dimension is both segmented and aggregated; or the dimension is not
	 * aggregated and the value appears at its leaf level in the hierarchy. ret only ever becomes
	 * true, so a later check cannot undo an earlier acceptance.
	 */
	private boolean isInSegment(int index, String value, int segmentEncodedVal, DimensionHierarchy dimHierarchy, Variable var)
	{
		boolean ret = false;

		/**
		 * If segment for this dimension is -1, this dimension is not split into segment, so it can be ignored.
		 */
		if(segmentEncodedVal == -1)
		{
			ret = true;
		}


		DataVal segVal = var.getEncoder().decode(segmentEncodedVal);
		// The comparison uses the decoded value's string form, so the target value must match
		// exactly what toString produces.
		if(value.equals(segVal.toString()) && this.settings.getToSegment()[index] && this.settings.getToAggregate()[index])
		{
			ret = true;
		}
		else if(!this.settings.getToAggregate()[index] && dimHierarchy.getValuesofLevel(this.settings.getLeafLevel()[index]).contains(value))
		{
			ret = true;
		}

		return ret;
	}
}
