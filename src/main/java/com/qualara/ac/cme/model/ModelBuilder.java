/*
 * Loads PMML clustering models from a sequence of containers and builds settings from them and the
 * variable list. It then serves as the bridge for two map-reduce evaluation jobs. prepareMRJobs
 * builds the mapper and reducer states for a job. consumeMRResults folds each job's reducer result
 * into one shared statistics object, and the first job's result also supplies the binning encoders
 * that the second job's reducer needs. getStatXMLExporter finally hands those statistics, the
 * settings and the cluster labels to the XML exporter, so the expected call order is construct,
 * prepare and consume each job, then export.
 */
package com.qualara.ac.cme.model;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.BinningEncoder;
import com.qualara.ac.acmetadata.encoder.ContinuousEncoder;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.model.cluster.ClusteringModel;
import com.qualara.ac.acpmml.settings.ScoreSettings;
import com.qualara.ac.acpmml.util.ModelFactory;
import com.qualara.ac.acxml.XMLExporter;
import com.qualara.ac.cme.base.CMEUtils;
import com.qualara.ac.cme.base.MapReduceJob;
import com.qualara.ac.cme.mapreduce.CMEMapperSharedData;
import com.qualara.ac.cme.mapreduce.CMEReducerSharedData;
import com.qualara.ac.cme.mapreduce.ExterEvalDSIIReducerResult;
import com.qualara.ac.cme.mapreduce.InterEvalDSReducerResult;
import com.qualara.ac.cme.output.AllOutputStats;
import com.qualara.ac.cme.output.StatXMLExporter;
import com.qualara.ac.cme.settings.SettingParser;
import com.qualara.ac.cme.settings.Settings;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.io.IOUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 
 * CME Model builder.
 * This class builds the model from PMML input. 
 * 1) Read the PMML files and parse the model 
 * 2) Collect the settings from model and varlist. 
 * 3) Prepare the internal/external model quality evaluation mapreduce jobs
 * 4) Collect output statistics and export them to xml.
 * 
 */
public class ModelBuilder {
	private final static Logger log = Logger.getLogger(ModelBuilder.class);

	private Settings settings;
	private VarList varList;
	/**
	 * Models are kept in load order, and each model's position is its cluster index, which names
	 * the $T_Cluster variables and sets their value indexes in prepareMRJobs.
	 */
	private List<ClusteringModel> clusterModel = new ArrayList<ClusteringModel>();


	/**
	 * These three encoder sets stay null until consumeMRResults handles an INTEREVALDSCOMPUTING
	 * result. prepareMRJobs passes them on only for EXTEREVALDSIICOMPUTING, so that job must come
	 * after the first job's result has been consumed.
	 */
	private BinningEncoder[] contBinningEncoders = null;
	private BinningEncoder[] externalContBinningEncoders = null;
	private Map<Integer, Map<Integer, BinningEncoder[]>> clusterContBinningEncoders = null;

	/**
	 * Created by the first consumeMRResults call and then reused, so results of both jobs
	 * accumulate in one instance; it is null before that call.
	 */
	private AllOutputStats outputStats = null;
	
	/**
	 * Maps a label's position to its text and is filled by prepareMRJobs; when several models have
	 * a label at the same position, the later model's label replaces the earlier one.
	 */
	private Map<Integer, String> clusterId2Name = new HashMap<Integer, String>();

	public ModelBuilder(Parameters parameters, VarList varList, ContainerIterator iter) {
		this.varList = varList;
		// With a null iterator no model is loaded, so the size check below always throws
		// PMML_PARSE_ERROR.
		if (null!=iter){
			LoadModelFromPMMLContainer(iter);
		}
		if (clusterModel.size() == 0) {
			throw new ACException(ACMessages.PMML_PARSE_ERROR);
		}
		// Settings are parsed only after every container has been read, since the parser receives
		// the complete model list.
		SettingParser parser = new SettingParser(this.varList, parameters, clusterModel);
		this.settings = parser.parse();
	}

	public Tuple2<ACSerializable, ACSerializable> prepareMRJobs(MapReduceJob jobType, MutableParameters parameters){

		if (log.isDebugEnabled()) {
			log.debug("prepareMRJobs ");
			log.debug(jobType.toString());
		}

		ACSerializable mapState = null;
		ACSerializable redState = null;

		mapState = new CMEMapperSharedData( clusterModel);
		int modelSize = clusterModel.size();
		// A clone is used so the added cluster variables do not grow the shared varList when this
		// method is called more than once.
		VarList varLTemp = varList.clone();
		for (int clusterIndex = 0; clusterIndex < modelSize; clusterIndex++) {
			Variable newModel = new Variable("$T_Cluster" + clusterIndex, "$T_Cluster" + clusterIndex,
					MeasureLevel.Continuous);
			newModel.setStorage(VariableStorage.Integer);
			// Cluster variables are appended after the existing ones: with 10 variables and 2
			// models, $T_Cluster0 gets value index 10 and $T_Cluster1 gets 11.
			newModel.setValueIndex(varList.size() + clusterIndex); 
			newModel.setRole(VariableRole.Input);
			newModel.setEncoder(new ContinuousEncoder());
			varLTemp.addVar(newModel);
		}
		
		addClusterIdNameMap(clusterModel);
		// Any other job type leaves redState null; the first job's reducer gets null encoders
		// because they are derived only from that job's own result.
		switch (jobType) {
		case INTEREVALDSCOMPUTING:
			redState = new CMEReducerSharedData(varLTemp, clusterModel, settings, null, null, null);
			break;
		case EXTEREVALDSIICOMPUTING:
			redState = new CMEReducerSharedData(varLTemp, clusterModel, settings, contBinningEncoders,
					externalContBinningEncoders, clusterContBinningEncoders);
			break;

		}

		// The job name is recorded in the caller's parameters before the map and reduce states are
		// returned as a pair.
		parameters.setParameter(Parameter.makeStringParam("jobName", jobType.toString()));
		return new Tuple2<ACSerializable, ACSerializable>(mapState, redState);

	}

	public void consumeMRResults( MapReduceJob jobType, ACSerializable result) {
		if (log.isDebugEnabled()) {
			log.debug("consumeMRResults ");
		}
		if(outputStats == null) {
			outputStats = new AllOutputStats(varList, settings);
		}
		switch (jobType) {
		case INTEREVALDSCOMPUTING:
			// The cast requires the result type to match jobType; a mismatched result fails with
			// ClassCastException.
			InterEvalDSReducerResult allResult = (InterEvalDSReducerResult) result;
			this.contBinningEncoders = CMEUtils.createContBinningEncoders(allResult.getContDistribution());
			this.externalContBinningEncoders = CMEUtils.createContBinningEncoders(allResult.getExternalContinuesBin());
			this.clusterContBinningEncoders = CMEUtils.createClusterContBinningEncoders(allResult.getRedResult());
			outputStats.collectOutputJob1(allResult);

			break;
		case EXTEREVALDSIICOMPUTING:
			ExterEvalDSIIReducerResult exterResult = (ExterEvalDSIIReducerResult) result;
			outputStats.collectOutputJob2(exterResult);
			break;
		}

	}


	public XMLExporter getStatXMLExporter(Parameters parameters, DataModel dataModel) {
		log.info("getStatXMLExporter()");
		// outputStats is null unless consumeMRResults has run, and clusterId2Name is filled only
		// by prepareMRJobs.
		return new StatXMLExporter(parameters, settings, dataModel, varList, outputStats, clusterId2Name);
	}
	

	/**
	 * Reads one clustering model from each single-entry container.
	 * @param iter
	 */
	private void LoadModelFromPMMLContainer(ContainerIterator iter) {
		while(iter.hasNext()) {
			ReadableContainer container = iter.next();
			container.open(); 
			Set<String> keys =container.getEntriesSet(); 
			// Containers with zero or several entries are closed and skipped without error; only
			// single-entry containers are parsed.
			if(keys.size() == 1) {
				String key = keys.iterator().next();
				ContainerReadEntry entry = container.getEntry(key);
				InputStream inputStream = entry.getData();

				try {
					ScoreModel model = ModelFactory.createModel(inputStream, new ScoreSettings());
					if (model instanceof ClusteringModel) {
						clusterModel.add((ClusteringModel) model);
					} else {
						// A model that is not a clustering model is sent into the catch below, so
						// it gets the same cleanup and error as a parse failure.
						throw new Exception();
					}
				} catch (Exception e) {
					// Both the stream and the container are closed before rethrowing, because the
					// throw skips the close at the end of the loop body.
					IOUtils.close(inputStream);
					IOUtils.close(container);
					throw new ACException(ACMessages.PMML_PARSE_ERROR);
				}
			}

			IOUtils.close(container);
		}
	}

	

	public Settings getSettings() {
		return this.settings;
	}
	
	/**
	 * @param clusterModel
	 */
	public void setClusterModel(List<ClusteringModel> clusterModel) {
		// Only the model list is replaced; settings stay as parsed from the models loaded in the
		// constructor.
		this.clusterModel = clusterModel;
	}
	
	/**
	 * Maps the cluster index (starting from 0) to its label.
	 * @param clusterModel
	 */
	private void addClusterIdNameMap(List<ClusteringModel> clusterModel) {
	    for(int i = 0; i< clusterModel.size(); i++) {
	        ClusteringModel model =  clusterModel.get(i);
	        if (null!=model) {
	            String[] clusterLabels = model.getClusterLabels();
	            if (null!=clusterLabels){
	                // Keys are positions within each model's label array, not model indexes.
	                for(int j=0; j< clusterLabels.length; j++) {
	                    clusterId2Name.put(j, clusterLabels[j]);
	                }
	            }
	        }
	        
	    }
	    
	}

}
