/*
 * Rewrites the category encodings of selected fields in an already encoded record stream. Input
 * containers are scanned first, and each data model found is stored under its container name. When
 * record channels are requested, the input var list is built, settings are parsed, and an output
 * var list is derived. Chosen nominal fields get categories merged from the named containers,
 * chosen ordinal and flag fields get categories from the settings, and all other fields are
 * cloned. The framework must supply containers and the record channel before getRecordChannels,
 * which wraps the input channel with the new data model.
 */
package com.qualara.ac.reencodefield;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.reencodefield.base.ReencodeFieldUtils;
import com.qualara.ac.reencodefield.setting.ParameterParser;
import com.qualara.ac.reencodefield.setting.Settings;
import com.qualara.ac.reencodefield.setting.SupportedParameter;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.utilities.mimetype.MimeType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ReencodeFieldAnalyticComponent implements AnalyticComponent, DataModelConsumer, RecordProducer {
	private static final Logger log = Logger.getLogger(ReencodeFieldAnalyticComponent.class);
	
	/**
	 * Kept so getRecordChannels can take the framework message service from it.
	 */
	private ComponentContext context = null;
	private Parameters parameters = null;
	private Settings settings = new Settings();
	private List<DataModel> dataModelList = new ArrayList<DataModel>();
	/**
	 * Names of the containers that yielded a data model, in scan order; settings may only refer to
	 * these names.
	 */
	private List<String> inputConNameList = new ArrayList<String>();
	private Map<String, DataModel> conNameDMMap = new HashMap<String, DataModel>();
	/**
	 * Var lists built from the container data models, filled only while validating container
	 * names.
	 */
	private Map<String, VarList> conNameVarListMap = new HashMap<String, VarList>();
	/**
	 * Set by setDataModel, or else taken from the input record channel in getRecordChannels.
	 */
	private DataModel inputDataModel = null;
	private VarList inputDataVarList = null;
	private RecordChannel inputRecordChannel = null;
	/**
	 * Built by getMergedDataModel and later compared with the input var list, so the merge must
	 * run before that check.
	 */
	private VarList outputVarList = null;
	
	@Override
	public void cancel() {
		
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		log.debug("+");
		
		return new ACComponentDescriptor("ref", "ref_", "Reencode field engine", SupportedParameter.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		this.context = context;
		this.parameters = parameters;
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
		// Only the first container channel is read and any further channels are ignored; with
		// none, nothing is recorded.
		Traversable<ContainerChannel> it = inputContainers.build();
		ContainerChannel inputContainer = null;
		if(it.hasNext()) {
			inputContainer = it.next();
		}
		
		if(inputContainer == null) {
			return;
		}
		ContainerIterator conItor = inputContainer.getContainerIterator();
	     while(conItor.hasNext()) {
	    	 ReadableContainer readCont = conItor.next();
	    	 // Each container is opened before its name and metadata are read.
	    	 readCont.open();
	    	 log.info(new StringBuilder("Readable container name: ").append(readCont.getName()).toString());
	         MetaData metaData = readCont.getMetaData();
	         log.debug(new StringBuilder("Readable container metadata: ").append(metaData).toString());
	         String mimeType = metaData.getAttribute("mime-type");
	         
             // A container with no mime-type attribute gives its data model through the entry that
             // matches the data model mime type. One tagged with that mime type gives it through
             // the entry named DataModel.xml, and containers with any other mime type are skipped.
             if(mimeType == null) {
           	  InputStream dataModelStream = null;
       		    dataModelStream = readCont
       		        .getEntryByMimeType(MimeType.APPLICATION_VND_SPSS_DATAMODEL_XML.getMimeType())
       		        .getData();
       		    // A repeated container name adds a second list entry but replaces the earlier map
       		    // entry.
       		    inputConNameList.add(readCont.getName());
       		    conNameDMMap.put(readCont.getName(), ReencodeFieldUtils.createDataModel(dataModelStream));
             }else {
             	 if(mimeType.equals(MimeType.APPLICATION_VND_SPSS_DATAMODEL_XML.getMimeType())) {
           		  InputStream dataModelStream = null;
         		    dataModelStream = readCont
         		        .getEntry("DataModel.xml")
         		        .getData();
         		    inputConNameList.add(readCont.getName());
         		    conNameDMMap.put(readCont.getName(), ReencodeFieldUtils.createDataModel(dataModelStream));
           	 }
             }
	     }
	     
	     //debug code
	     int inputSize = inputConNameList.size();
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		// Only the first record channel is used; an empty traversal raises RECORD_CHANNEL_ERROR.
		Traversable<RecordChannel> it = inputData.build();
		if(it.hasNext()) {
			inputRecordChannel = it.next();
		}else {
			throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
		}
	}

	@Override
	public void release() {
		
	}

	@Override
	public void setDataModel(DataModel dataModel) {
		this.inputDataModel = dataModel;
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		if(this.inputDataModel == null) {
			this.inputDataModel = inputRecordChannel.getDataModel();
		}
		inputDataVarList = VarListHelper.createVarList(inputDataModel, parameters);
		// Input whose data model is not reported as encoded is rejected before any settings are
		// parsed.
		if(!ReencodeFieldUtils.isEncodedDataModel(inputDataModel,inputDataVarList)) {
			throw new ACException(ACMessages.METADATA_ERROR);   //only support encoded file
		}
		
		// The message service is placed on the settings before ParameterParser.parse fills them.
		// The merge step reads the field lists, container names and value maps that the parse
		// sets.
		this.settings.setMessageService(new ACMessageService(this.context.getMessageService()));
		ParameterParser.parse(settings, parameters, inputDataVarList);
		DataModel dataModel = getMergedDataModel();
		
		// A mismatch between the input variables and the rebuilt output variables, as judged by
		// hasSameVariable, is reported as a record channel error.
		if(!ReencodeFieldUtils.hasSameVariable(inputDataVarList, outputVarList)) {
			throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
		}
		
		log.info(dataModel.toXmlString());
		
		// Exactly one output channel is produced, built from the input channel, both var lists and
		// the merged data model.
		return AFUtils.toTraversable(new RecordChannel[] {ReencodeFieldUtils.createOutputRecordChannel(inputRecordChannel, inputDataVarList, outputVarList, dataModel)});
	}

	/**
	 * Builds the output var list from a fresh var list of the input data model, keeping the input
	 * variable order. Each chosen field gets a clone with a new CategoricalEncoder, and every
	 * other variable is cloned unchanged. The result becomes the output data model.
	 */
	private DataModel getMergedDataModel() {
		DataModel mergedDataModel = null;
		VarList basedVarList = VarListHelper.createVarList(inputDataModel, parameters);
		List<String> validConNameList = new ArrayList<String>();
		
		//validate container names and count
		if(ReencodeFieldUtils.isIncludeNominalVar(basedVarList, settings.getReencodeFileNameList())){
			for(String conName:settings.getContainerNameList()) {
				if(!inputConNameList.contains(conName)) {
					throw new ACException(ACMessages.METADATA_ERROR);
				}
				
				validConNameList.add(conName);
				
				VarList varList = VarListHelper.createVarList(conNameDMMap.get(conName), parameters);
				conNameVarListMap.put(conName, varList);
			}
			
			if(validConNameList.size()==0) {
				throw new ACException(ACMessages.METADATA_ERROR);
			}
		}
		
		outputVarList = new VarList();
		List<String> reencodeFieldList = settings.getReencodeFileNameList();
		for(Variable var:basedVarList) {
			if(reencodeFieldList.contains(var.getName())) {
				if(var.getMeasureLevel()==MeasureLevel.Nominal) {
					Variable newVar = var.clone();
					List<DataVal> categoricalVals = new ArrayList<DataVal>();
					List<Variable> mergeVarList = new ArrayList<Variable>();
					// Collects the same-named variable from each valid container, keeping only
					// nominal ones. For example, if the field is nominal in containers A and B,
					// both are merged; if no container has a nominal match, METADATA_ERROR is
					// raised.
					for(String conName:validConNameList) {
						VarList varList = conNameVarListMap.get(conName);
						
						Variable tmpVar = varList.getVar(var.getName());
						if(tmpVar!=null) {
							if(tmpVar.isNominal()) {
								mergeVarList.add(tmpVar);
							}
						}
					}
					
					if(mergeVarList.size()>0) {
						for(Variable mergeVar:mergeVarList) {
							// Categories from all matched variables are added to one list in
							// container-name order, and that list feeds the new encoder.
							ReencodeFieldUtils.addCategoricalVal(mergeVar, categoricalVals);
						}
												
						Encoder newEncoder = new CategoricalEncoder(categoricalVals);
						newVar.setEncoder(newEncoder);
						outputVarList.addVar(newVar);
					}else {
						throw new ACException(ACMessages.METADATA_ERROR);
					}
				}else if(var.getMeasureLevel()==MeasureLevel.Ordinal) {			
					Variable newVar = var.clone();
					// Ordinal categories come from the settings value map, looked up by field
					// name, rather than from the containers.
					List<DataVal> categoricalVals = ReencodeFieldUtils.getCategoricalVal(var, settings.getOrdinalValValues().get(var.getName()));
					Encoder newEncoder = new CategoricalEncoder(categoricalVals);
					newVar.setEncoder(newEncoder);
					outputVarList.addVar(newVar);
				}else if(var.getMeasureLevel()==MeasureLevel.Flag) {
					Variable newVar = var.clone();
					List<DataVal> categoricalVals = ReencodeFieldUtils.getCategoricalVal(var, settings.getFlagValValues().get(var.getName()));
					Encoder newEncoder = new CategoricalEncoder(categoricalVals);	
					// The original encoder's true value is copied so the flag keeps the same true
					// category after reencoding.
					newEncoder.setTrueValue(var.getEncoder().getTrueValue());
					newVar.setEncoder(newEncoder);
					outputVarList.addVar(newVar);
				}else {
					// Chosen fields at any other measure level pass through as plain clones.
					outputVarList.addVar((var.clone()));
				}
			}else {
				outputVarList.addVar((var.clone()));
			}
		}
		
		mergedDataModel = ReencodeFieldUtils.buildOutputDataModel(outputVarList);
		return mergedDataModel;
	}
}
