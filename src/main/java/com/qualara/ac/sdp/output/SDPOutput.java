/*
 * Serializes one analysis run into a single JSON entry inside a newly built framework container.
 * export writes a settings object from the filtered run parameters and an output object holding
 * the RA and/or RRA results, then hands the finished container back through the caller's list.
 * exportParameter writes parameter values and recurses through parameters, lists and structs. A
 * chain of helpers writes the result sections, each emitting one key followed by a nested array or
 * object. All helpers share one JsonWriter, so each must leave its nesting balanced, except
 * exportRedundantInsights, whose array its caller closes.
 */
package com.qualara.ac.sdp.output;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.sdp.analysis.ra.RAResults;
import com.qualara.ac.sdp.analysis.rra.Insights;
import com.qualara.ac.sdp.analysis.rra.RRAResults;
import com.qualara.ac.sdp.analysis.rra.RedundantInsights;
import com.qualara.ac.sdp.base.MutableParameters;
import com.qualara.ac.sdp.settings.SDPSettings;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.datamodel.DataModel;
import com.qualara.json.JsonWriter;
import com.qualara.json.exception.JsonWriteException;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

/** Defines {@code SDPOutput}. */
public class SDPOutput {

	public String copyright() {
		return "Copyright Example Vendor 2011";
	}
	
    /**
     * Steps run in a fixed order: build and open the container, create the entry named after the
     * run, write the JSON, flush and close the writer, close the container, then publish it. The
     * document has the shape {"settings":{...},"output":{"RA":[...],"RRA":{...}}}, and either
     * result key is absent when that result is null.
     */
    public static void export(ContainerService sourceContainerService, DataModel mdModel, String runName,
    		SDPSettings settings, MutableParameters mainParams, SDPParamFilter sdpParamFilter, VarList targetFields, 
    		SDPResults sdpResults, List<ReadableContainer> outputContainers) {
    	// This one mime-type pair tags both the container and its single entry.
    	MetaData outputMD = new MetaData(new Tuple2<String, String>("mime-type", MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType()));
    	WritableContainer wContainer= sourceContainerService.buildContainer(SDPOutputConstants.SDP_CONTAINER_NAME, outputMD);
        wContainer.open();
        
        //create the JSON output entry
        OutputStream outputStream = wContainer.createEntry(new ContainerEntry(runName, outputMD));
        try 
        {
        	// Characters are encoded as UTF-8 onto the entry stream; an unsupported-encoding
        	// failure would also be caught by the handler below.
        	Writer stream = new OutputStreamWriter(outputStream, "UTF-8");
        	JsonWriter jsonWriter = new JsonWriter(stream, false);
        	jsonWriter.openObject();
	        jsonWriter.field(SDPOutputConstants.SDP_SETTINGS);
	        jsonWriter.openObject();
	        
	        // Parameters are written in iteration order, and those the filter rejects are left out
	        // entirely rather than written as null.
	        for (Parameter param : mainParams)
	        {
	            if (sdpParamFilter.accept(param))
	            {
	            	exportParameter(jsonWriter, param);
	            }
	        }	        
	        
	        jsonWriter.closeObject(); //settings
	        
	        jsonWriter.field(SDPOutputConstants.SDP_OUTPUT);
	        jsonWriter.openObject();

	        //export RA or RRA results to json
	        exportSDPResult(jsonWriter, sdpResults);
	        
	        jsonWriter.closeObject(); //output
	        
	        jsonWriter.closeObject(); //SDPOutput
	        
	        // Flushing pushes characters still buffered in the OutputStreamWriter into the entry
	        // stream. Closing the writer then closes that entry stream as well, before the
	        // container itself is closed.
	        stream.flush();
	        stream.close();
        	
			wContainer.close();
			
		} catch (Exception e) {
			// On failure the entry stream and the container are both closed and the exception
			// propagates, so the container is never added to outputContainers. Errors thrown by
			// buildContainer, open or createEntry occur before the try and are not wrapped.
			IOUtils.close(outputStream, wContainer);
			throw new ACException(e, ACMessages.INTERNAL_ERROR, new Object[] {});
		}

        // Reached only when writing succeeded; the caller receives a readable view of the finished
        // container.
        outputContainers.add(wContainer.asReadableContainer());
    }
    
    /**
     * A Parameter becomes its name as a JSON key followed by its value, written by recursing on
     * getValue. A Parameter with a null name raises JsonWriteException, which export wraps in an
     * ACException. Scalar values are rendered through their raw value's toString and parsed back
     * into the matching JSON type.
     */
    private static void exportParameter(JsonWriter jsonWriter, ParamValue paramValue) throws JsonWriteException 
    {
    	if (paramValue instanceof Parameter)
    	{
    		Parameter param = (Parameter)paramValue;
    		if (null != param.getName()) {
	    		jsonWriter.field(param.getName());
	    		exportParameter(jsonWriter, param.getValue());
    		} else {
    			throw new JsonWriteException();
    		}
    	}
    	else if (paramValue instanceof StringParamValue)
    	{
    		jsonWriter.value(paramValue.getRawValue().toString());
    	}
    	else if (paramValue instanceof RealParamValue)
    	{
    		// Example: raw text "3" is written as the number 3.0, while text that Double cannot
    		// parse throws NumberFormatException, which export also wraps.
    		String sParamValue = paramValue.getRawValue().toString();
    		jsonWriter.value(Double.valueOf(sParamValue));
    	}
    	else if (paramValue instanceof IntParamValue)
    	{
    		// Because the value goes through Integer parsing, text such as "2.5" or a number
    		// outside the int range throws NumberFormatException instead of being truncated.
    		String sParamValue = paramValue.getRawValue().toString();
    		jsonWriter.value(Integer.valueOf(sParamValue));
    	}
    	else if (paramValue instanceof BoolParamValue)
    	{
    		// Boolean.valueOf gives true only for the text "true" in any letter case, so text such
    		// as "yes" or "1" is written as false.
    		String sParamValue = paramValue.getRawValue().toString();
    		jsonWriter.value(Boolean.valueOf(sParamValue));
    	}    	
    	else if (paramValue instanceof ListParamValue)
    	{
    		ListParamValue listParamValue = (ListParamValue)paramValue;
    		
    		// A list becomes a JSON array, with its elements written in the list's iteration
    		// order.
    		jsonWriter.openArray();
    		
    		for (ParamValue pValue : listParamValue)
    		{
    			if (paramValue instanceof StringParamValue)
    	    	{
	    			jsonWriter.value(paramValue.getRawValue().toString());
    	    	}
    	    	else if (paramValue instanceof RealParamValue)
    	    	{
	    			String sParamValue = paramValue.getRawValue().toString();
	    			jsonWriter.value(Double.valueOf(sParamValue));
    	    	}
    	    	else if (paramValue instanceof IntParamValue)
    	    	{
    	    		String sParamValue = paramValue.getRawValue().toString();
	    			jsonWriter.value(Integer.valueOf(sParamValue));
    	    	}
    	    	else if (paramValue instanceof BoolParamValue)
    	    	{
    	    		String sParamValue = paramValue.getRawValue().toString();
	    			jsonWriter.value(Boolean.valueOf(sParamValue));
    	    	} 
    			else
    			{
    				exportParameter(jsonWriter, pValue);
    			}
    			
    		}
    	
    		jsonWriter.closeArray();
    	}
    	else if (paramValue instanceof StructParamValue)
    	{
    		// A struct becomes a nested JSON object whose keys are the names of its member
    		// parameters, each written by recursing through this method.
    		StructParamValue structParamValue = (StructParamValue)paramValue;
    		
    		jsonWriter.openObject();
    		
    		for (Parameter param : structParamValue)
    		{
    			exportParameter(jsonWriter, param);
    		}
    		    
    		jsonWriter.closeObject();
    	}
    	
    }
    
	/**
	 * The RA key is written before the RRA key, and each only when its result is present. If both
	 * are null, the output object stays empty ({}).
	 */
	private static void exportSDPResult(JsonWriter jsonWriter,
			SDPResults sdpResult) {
		RAResults raResults = sdpResult.getRaResults();
		RRAResults rraResults = sdpResult.getRraResults();
		if (raResults != null)
		{
			exportRAResult(jsonWriter, raResults);
		}
		if (rraResults != null)
		{
			exportRRAResult(jsonWriter, rraResults);
		}
		
	}

	/**
	 * targetNameList and relevanceFields are read as parallel lists: entry i of relevanceFields
	 * holds the relevant fields of target i, so it needs at least as many entries as there are
	 * targets. Example: targets [A, B] with [[x, y], [z]] give
	 * [{"targetName":"A","relevantFields":["x","y"]},{"targetName":"B","relevantFields":["z"]}].
	 */
	private static void exportRAResult(JsonWriter jsonWriter,
			RAResults raResult) {
		List<String> targetFields = raResult.getTargetNameList();
		List<List<String>> relevanceFields = raResult.getRelevanceFields();
		
		jsonWriter.field(SDPOutputConstants.RA);
		{
			jsonWriter.openArray();
		
			for (int i = 0; i < targetFields.size(); i++)
			{
				jsonWriter.openObject();
				
				String targetName = targetFields.get(i);
				jsonWriter.field(SDPOutputConstants.TARGET_NAME, targetName);
				
				List<String> relFieldsForOneTarget = relevanceFields.get(i);
				
				jsonWriter.field(SDPOutputConstants.RELEVANT_FIELDS);
				{
					jsonWriter.openArray();		
					
					for (String relField : relFieldsForOneTarget)
					{
						jsonWriter.value(relField);
					}
					
					jsonWriter.closeArray();
				}
			
				jsonWriter.closeObject();
			}
			
			jsonWriter.closeArray();
			
		}
		
	}

	/**
	 * Keys are written in a fixed order: per-target insights, total explore fields, then the
	 * selected, redundant and regular pairs. totalExpFields and selectedPairs are iterated without
	 * null checks, so they must be non-null, while null redundant or regular pairs become empty
	 * arrays.
	 */
	private static void exportRRAResult(JsonWriter jsonWriter,
			RRAResults rraResult) {

		jsonWriter.field(SDPOutputConstants.RRA);
		{
			jsonWriter.openObject();
			
			List<Insights> targetInsights = rraResult.getInsightsForEachTarget();
			List<String> totalExpFields = rraResult.getTotalExpFields();
			List<com.qualara.ac.acbase.tuple.Tuple2<String, String>> selectedPairs = rraResult.getSelectedPairs();
			List<com.qualara.ac.acbase.tuple.Tuple2<String, String>> redundantPairs = rraResult.getRedundantPairs();
			List<com.qualara.ac.acbase.tuple.Tuple2<String, String>> regularPairs = rraResult.getRegularPairs();
			
			exportTargetInsights(jsonWriter, targetInsights);

			jsonWriter.field(SDPOutputConstants.TOTAL_EXPLORE_FIELDS);
			{
				jsonWriter.openArray();
				for (String expField : totalExpFields)
				{
					jsonWriter.value(expField);
				}
				jsonWriter.closeArray();
			}
			
			jsonWriter.field(SDPOutputConstants.SELECTED_PAIRS);
			{
				jsonWriter.openArray();
				// Each pair becomes a two-element array; for example, the pair (a, b) is written
				// as ["a","b"].
				for (com.qualara.ac.acbase.tuple.Tuple2<String, String> tuple2 : selectedPairs)
				{
					jsonWriter.openArray();
					jsonWriter.value(tuple2.first);
					jsonWriter.value(tuple2.second);
					jsonWriter.closeArray();
				}
				jsonWriter.closeArray();
			}
			
			jsonWriter.field(SDPOutputConstants.REDUNDANT_PAIRS);
			{
				jsonWriter.openArray();
				// A null list still produces an empty array, so this key is present in every RRA
				// object.
				if (redundantPairs != null) {
					for (com.qualara.ac.acbase.tuple.Tuple2<String, String> tuple2 : redundantPairs)
					{
						jsonWriter.openArray();
						jsonWriter.value(tuple2.first);
						jsonWriter.value(tuple2.second);
						jsonWriter.closeArray();
					}
				}
				jsonWriter.closeArray();
			}
			
			jsonWriter.field(SDPOutputConstants.REGULAR_PAIRS);
			{
				jsonWriter.openArray();
				if (regularPairs != null) {
					for (com.qualara.ac.acbase.tuple.Tuple2<String, String> tuple2 : regularPairs)
					{
						jsonWriter.openArray();
						jsonWriter.value(tuple2.first);
						jsonWriter.value(tuple2.second);
						jsonWriter.closeArray();
					}
				}
				jsonWriter.closeArray();
			}

			
			jsonWriter.closeObject();
		}
	}

	/**
	 * One object is written per target insight, in list order, holding the target name, four
	 * field-name arrays and the redundant-insights array. None of these lists is null-checked
	 * here, so each getter must return a non-null list.
	 */
	private static void exportTargetInsights(JsonWriter jsonWriter,
			List<Insights> targetInsights) {

		jsonWriter.field(SDPOutputConstants.INSIGHT_FOR_TARGET);
		{
			jsonWriter.openArray();
			
			for (Insights insight : targetInsights)
			{
				jsonWriter.openObject();
				
				String targetName = insight.getTargetName();
				jsonWriter.field(SDPOutputConstants.TARGET_NAME, targetName);
				
				List<String> oRFields = insight.getRedundantFields();

				jsonWriter.field(SDPOutputConstants.OBVIOUS_REDUNDANT_FIELDS);
				{
					jsonWriter.openArray();		
					
					for (String oRField : oRFields)
					{
						jsonWriter.value(oRField);
					}
					
					jsonWriter.closeArray();
				}
				
				List<String> oRTargets = insight.getRedundantTargets();

				jsonWriter.field(SDPOutputConstants.OBVIOUS_REDUNDANT_TARGETS);
				{
					jsonWriter.openArray();		
					
					for (String oRTarget : oRTargets)
					{
						jsonWriter.value(oRTarget);
					}
					
					jsonWriter.closeArray();
				}
				
				List<String> modelFields = insight.getModelingFields();

				jsonWriter.field(SDPOutputConstants.MODELING_FIELDS);
				{
					jsonWriter.openArray();		
					
					for (String modelField : modelFields)
					{
						jsonWriter.value(modelField);
					}
					
					jsonWriter.closeArray();
				}
				
				List<String> expFields = insight.getExploreFields();

				jsonWriter.field(SDPOutputConstants.EXPLORE_FIELDS);
				{
					jsonWriter.openArray();		
					
					for (String expField : expFields)
					{
						jsonWriter.value(expField);
					}
					
					jsonWriter.closeArray();
				}
				
				List<RedundantInsights> redInsightList = insight.getRedundantInsights();
				
				exportRedundantInsights(jsonWriter, redInsightList);
				
				// closes the array opened by exportRedundantInsights
				jsonWriter.closeArray();
				
				jsonWriter.closeObject();
			}
			
			jsonWriter.closeArray();
		}

	}

	/**
	 * Writes the redundantInsights key and opens its array, with one object per modelling field,
	 * but leaves the array open. exportTargetInsights closes it right after the call, so any other
	 * caller must close it too. redInsightList itself must be non-null.
	 */
	private static void exportRedundantInsights(JsonWriter jsonWriter,
			List<RedundantInsights> redInsightList) {
		
		jsonWriter.field(SDPOutputConstants.REDUNDANT_INSIGHTS);
		{
			jsonWriter.openArray();
		
			for (RedundantInsights redInsight : redInsightList)
			{
				jsonWriter.openObject();
				
				String modelField = redInsight.getModelingField();
				jsonWriter.field(SDPOutputConstants.MODELING_FIELD, modelField);
				
				List<String> strongFields = redInsight.getStrongRelFields();

				jsonWriter.field(SDPOutputConstants.STRONG_RELEVANT_FIELDS);
				{
					jsonWriter.openArray();		
					
					// A null strong or high-correlation list is written as an empty array rather
					// than skipped, so both keys appear in every object.
					if (strongFields != null) {
						for (String field : strongFields)
						{
							jsonWriter.value(field);
						}
					}
					
					jsonWriter.closeArray();
				}
				
				List<String> highCorFields = redInsight.getHighCorFields();				

				jsonWriter.field(SDPOutputConstants.HIGH_CORRELATION_FIELDS);
				{
					jsonWriter.openArray();		
					if (highCorFields != null) {
						for (String field : highCorFields)
						{
							jsonWriter.value(field);
						}
					}
					
					jsonWriter.closeArray();
				}
				
				jsonWriter.closeObject();
			}
		}
		
	}
}
