package com.qualara.ac.upds.update;

import com.qualara.ac.upds.UpdateDatasetSummariesComponent;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.RecordCounts;
import com.qualara.datamodel.dataSummaries.DatasetSummaries;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * DataSetSummaries Updater which can parse xml and update dataModel
 */
public class DataSetSummariesUpdater {
	
	public String copyright(){
		return "Copyright Example Corp. 2011";
	}
	
	/**
	 * This logger uses the component class as its category, not this class.
	 */
	private static final Logger log = Logger.getLogger(UpdateDatasetSummariesComponent.class);	
	
	/**
	 * sign of update all summaries
	 */
	private boolean ifUpdateAllSummaries = true;
	/**
	 * StatXMLHandler
	 */
	private StatXMLHandler statxmlHandler = null;
	/**
	 * new DatasetSummaries object
	 */
	private DatasetSummaries datasetSummaries = null;
	/**
	 * new RecordCounts object
	 */
	private RecordCounts recordCounts = null;
	/**
	 * previous dataModel object
	 */
	private DataModel dataModel = null;
	
	/**
	 * Construct a instance of DataSetSummariesUpdater
	 * @param context				context
	 * @param dataModel				data model
	 * @param inputContainer		input container
	 * @param updateFlag			update flag(indicate whether to update full summaries)
	 */
	public DataSetSummariesUpdater(ComponentContext context, DataModel dataModel, ReadableContainer inputContainer, boolean updateFlag){
		this.dataModel = dataModel;
		this.statxmlHandler = new StatXMLHandler(context, inputContainer);
		this.ifUpdateAllSummaries = updateFlag;
	}
	
	/**
	 * update DataSetSummaries
	 * @return data model
	 */
	public DataModel updateDataSetSummaries(){
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("[upds updater] updateDataSetSummaries()");
		}
		
		// handler must run before the getters. Otherwise both getters return null.
		statxmlHandler.handler();
		datasetSummaries = statxmlHandler.getDatasetSummaries();
		recordCounts = statxmlHandler.getRecordCounts();
		// update data model if datasetSummaries is not null
		if(datasetSummaries != null){
			// When false, the previous model is returned unchanged, even if new summaries were
			// read.
			if(ifUpdateAllSummaries){
				// The new model takes formats, groups and fields from the previous model's
				// getters. Record counts and summaries come from the parsed XML.
				return new DataModel(){{
					// Inside the anonymous DataModel, the names recordCounts and dataModel would
					// resolve to its own members. The qualified outer reference is needed to reach
					// this updater's fields.
					this.fieldFormats = DataSetSummariesUpdater.this.dataModel.getFieldFormats();
					this.fieldGroups = DataSetSummariesUpdater.this.dataModel.getFieldGroups();
					this.fields = DataSetSummariesUpdater.this.dataModel.getFields();
					this.recordCounts = DataSetSummariesUpdater.this.recordCounts;
					this.dataSummaries = DataSetSummariesUpdater.this.datasetSummaries;
				}};
			}else{
				return dataModel;
			}
		}else{
			// No summaries were parsed, so the previous model is returned as it is.
			return dataModel;
		}
	}
}
