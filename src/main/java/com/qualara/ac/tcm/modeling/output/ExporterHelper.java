/*
 * Writes modeling results into container entries. exportTCMXMLGraph is the combined step: it
 * writes per-target TCM and AR model XML, a binary graph entry per TCM target listing its selected
 * predictors, and a binary warning entry, and wraps any failure in ACException. The remaining
 * public methods each write one separate output: StatXML with internal parameters stripped, the
 * predictor graph as JSON, or a copy of a JSON stream.
 */
package com.qualara.ac.tcm.modeling.output;

import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acbase.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.modeling.model.ARModel;
import com.qualara.ac.tcm.modeling.model.ModelManager;
import com.qualara.ac.tcm.modeling.model.TCMModel;
import com.qualara.ac.tcm.modeling.parameter.ParameterBuilder;
import com.qualara.ac.tcm.modeling.parameter.Settings;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * 
 * TCM XML/Graph exporter
 * 
 * @spssinterface 
 * 
 */

public class ExporterHelper {
	@SuppressWarnings("nls")
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}
	
	private static final Logger log = Logger.getLogger(ExporterHelper.class);
	
	/**
	 * Export the tcm models(tcm, ar) to the container entries, after the all models are updated  
	 * @param writableContainer
	 * @param metaData
	 * @param setting
	 * @param varList
	 * @param appInfo
	 * @param modelManager
	 */
	public static void exportTCMXMLGraph(WritableContainer writableContainer,MetaData metaData,Settings setting,VarList varList,ApplicationInfo appInfo,ModelManager modelManager){
		
		try{
		
			// The model maps are read from ModelManager, so they should be read only after model
			// building has finished.
			Map<FieldID, TCMModel> TCMModels = modelManager.getTCMModel();
			Map<FieldID, ARModel> ARModels = modelManager.getARModel();
				
			exportTCMXML(metaData, writableContainer, setting, varList, appInfo, TCMModels, ARModels);
			exportGraphInfoToContainerEntry(metaData, writableContainer,TCMModels);
			exportWarningToContainerEntry(metaData, writableContainer,setting);
			
		}
		catch(Exception e){
			throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
		}
	}

	/**
	 * export target/predictor list from models
	 * @param metaData
	 * @param writableContainer
	 * @param TCMModels
	 * @throws IOException
	 */
	@SuppressWarnings("nls")
	private static void exportGraphInfoToContainerEntry(MetaData metaData,WritableContainer writableContainer,Map<FieldID, TCMModel> TCMModels) throws IOException{
		
		Collection<TCMModel> models = TCMModels.values();
		for (TCMModel m : models) {
			
			String target = m.getTarget().toString();
			
			// Entries are named "grap_<target>.bin" and hold the target string followed by the
			// string list of its selected predictors.
			String containEntryName = "grap_"+target+".bin"; //$NON-NLS-1$ //$NON-NLS-2$
			DataOutputStream dataOutput = new DataOutputStream(Utility.createContainerEntry(writableContainer, containEntryName, metaData));
			try {
			ACSerializationUtils.writeString(target, dataOutput);
			
			List<String> predictors = new ArrayList<String>();
			for (FieldID p : m.getSelectedPredictorList()) {
				predictors.add(p.toString());
			}
			
			ACSerializationUtils.writeStringList(predictors, dataOutput);
			} finally {
			// The entry stream is closed even when serialization throws.
			IOUtils.close(dataOutput);
			}
		}
	}
	
	/**
	 * export the warning messages as a binary file
	 * @param metaData
	 * @param writableContainer
	 * @param setting
	 * @throws IOException
	 */
	@SuppressWarnings({"nls" })
	private static void exportWarningToContainerEntry(MetaData metaData,WritableContainer writableContainer,Settings setting) throws IOException{
		
		if (setting.getMessageService() != null) {
			Set<LocMsg>  msgs = setting.getMessageService().getWarningMessages();
			
			// If there is no message service or no warnings, no message entry is written.
			if(msgs != null && msgs.size() > 0 ){
				
				String containEntryName = "msg_.bin"; 
				DataOutputStream dataOutput = new DataOutputStream(Utility.createContainerEntry(writableContainer, containEntryName, metaData));
				try {
				List<MessageWraper> msgList = new ArrayList<MessageWraper>();
				
				for (LocMsg m : msgs) {
					if (log.isEnabledFor(Level.DEBUG)) {
	                    log.debug("export warning message:" + m.getCode());
	                }
					// The message parameters are copied into a serializable wrapper, which casts
					// each one to String.
					msgList.add(new MessageWraper(m.getCode(), m.getParams()));
				}
				ACSerializationUtils.writeObjectList(MessageWraper.class,msgList, dataOutput);
				} finally {
				IOUtils.close(dataOutput);
				}
			}
		}
	}
	
	/**
	 * export the TCM/AR model in XML format
	 * @param metaData
	 * @param writableContainer
	 * @param setting
	 * @param varList
	 * @param appInfo
	 * @param TCMModels
	 * @param ARModels
	 * @throws IOException
	 */
	@SuppressWarnings({"nls" })
	private static void exportTCMXML(MetaData metaData,WritableContainer writableContainer,Settings setting,VarList varList,ApplicationInfo appInfo,Map<FieldID, TCMModel> TCMModels,Map<FieldID, ARModel> ARModels) throws IOException{
		
		TCMXMLExporter exporter = new TCMXMLExporter(appInfo,setting.getMaxLag());
		String containEntryName = null;
		
		// Worker and task-parallel-mapper runs prefix entry names. For example, target "sales"
		// gives "tcm_sales.xml" and "ar_sales.xml"; otherwise both are named "sales.xml".
		boolean addEntryNamePrefix = setting.isWorker() || setting.isTaskParallelMapper();
		
		List<FieldID> allTarget = new ArrayList<FieldID>(TCMModels.keySet());
		for(int i=0;i<allTarget.size();i++){
			
			FieldID target = allTarget.get(i);
			containEntryName = target.toString()+".xml";
			
			if (addEntryNamePrefix){
				containEntryName = "tcm_"+containEntryName;
			}
			
			exporter.exportTCMModel(metaData, writableContainer, containEntryName, TCMModels.get(target),setting.isExportCovarianceMatrix());
		}
		
		String suffix = "";
		if(setting.isTaskParallelMapper())
		{
			// Only AR entry names get the job suffix, so in a task-parallel mapper run an AR entry
			// becomes "ar_sales.xml.<jobID>".
			suffix += "." + setting.getJobID();
		}

		List<FieldID> allTarget1 = new ArrayList<FieldID>(ARModels.keySet());
		for(int i=0;i<allTarget1.size();i++){
			
			FieldID target = allTarget1.get(i);
			containEntryName = target.toString()+".xml";
			
			if (addEntryNamePrefix){
				containEntryName = "ar_"+containEntryName;
			}
			
			containEntryName += suffix;
			
			exporter.exportARModel(metaData, writableContainer, containEntryName, ARModels.get(target));
		}
		
	}
	/**
	 * export the StatXML, without the internal "_ISP_..._ISS_" parameters
	 * @param writableContainer
	 * @param varList
	 * @param dataModel
	 * @param exportParam
	 * @param setting
	 */
	@SuppressWarnings({"nls", "unchecked" })
	public static void exportStatXML(WritableContainer writableContainer,VarList varList,DataModel dataModel,MutableParameters exportParam, Settings setting){
		
		// The parameters are refreshed from the settings first, so the stripping below also
		// removes any internal parameters that this update set.
		ParameterBuilder.updateParameterFromSetting(exportParam, setting, varList);
					
		for (Iterator<Parameter> iterator = exportParam.iterator(); iterator.hasNext();) {
			Parameter p = iterator.next();
			String parameterName =p.getName();
			// Removal goes through the iterator to avoid modifying the collection while iterating.
			// A parameter is removed only if its name both starts with "_ISP_" and ends with
			// "_ISS_".
			if (parameterName.startsWith("_ISP_") &&  parameterName.endsWith("_ISS_"))
				iterator.remove();
		}
		
		StatXMLExporter statXMLExporter = new StatXMLExporter(varList, dataModel, exportParam);
		statXMLExporter.exportStatXML(writableContainer);		
		
	}

	/***
	 * export the target/predictor graph as JSON
	 * @param writableContainer
	 * @param graph
	 * 
	 * @throws ACException
	 */
	@SuppressWarnings({"nls", "unchecked" })
	public static void exportGraph(WritableContainer writableContainer,TargetPredictorGraph graph){
		
		MetaData metaData = Utility.createMetaData(MimeType.APPLICATION_VND_SPSS_DATA_BIN);		     	
		OutputStream os = Utility.createContainerEntry(writableContainer,"TCMGraph.json", metaData);
		
		// Any serialization error becomes an ACException, and the entry stream is closed in either
		// case.
		try {
			graph.toJSON(os);
		}catch (Exception e) {
			throw new ACException(e,ACMessages.XML_EXPORT_ERROR);
		} finally {
			IOUtils.close(os);
		}
	}
	
	/**
	 * export TSDP Json file
	 * @param writableContainer
	 * @param is
	 */
	public static void exportTSDPJson(WritableContainer writableContainer, InputStream is){
		MetaData metaData = Utility.createMetaData(MimeType.APPLICATION_VND_SPSS_DATA_BIN);	
		// The stream is copied under the fixed entry name "TSDPOutput.json", the same name
		// InputContainerParser looks for.
		Utility.copyToContainer(writableContainer, metaData, "TSDPOutput.json", is);
	}
		
	
}
