/*
 * Runs a spatio-temporal clustering analysis as three map-reduce jobs in a fixed order: PREPARE,
 * then INITCOMPUTE, then ESTIMATION. For each job the framework asks getExecutionPlan for a plan
 * and then passes the job's output to postAnalyze. postAnalyze folds the reducer records into the
 * STCInfo held by the model manager and moves jobType to the next job, or marks the run finished.
 * The next plan's shared data is built from the statistics gathered so far. Once the state is
 * Finished, getContainerChannel exports a StatXML container and copies in the entries of any model
 * containers collected along the way.
 */
package com.qualara.ac.stc;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmath.util.TopNKeeper;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acstem.base.STLocations;
import com.qualara.ac.acstem.base.STPoint;
import com.qualara.ac.acstem.i18n.ACStemMessages;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.stc.base.MapReduceJob;
import com.qualara.ac.stc.base.STCInfo;
import com.qualara.ac.stc.base.STCMessageService;
import com.qualara.ac.stc.base.STCModel;
import com.qualara.ac.stc.base.STCModelManager;
import com.qualara.ac.stc.estimation.EstimationPlan;
import com.qualara.ac.stc.estimation.EstimationResult;
import com.qualara.ac.stc.estimation.EstimationResultRecord;
import com.qualara.ac.stc.estimation.EstimationSharedData;
import com.qualara.ac.stc.estimation.STCLocationStatistics;
import com.qualara.ac.stc.estimation.STCRandomClusterGenerator;
import com.qualara.ac.stc.initcomp.InitCompPlan;
import com.qualara.ac.stc.initcomp.InitCompReducerShareData;
import com.qualara.ac.stc.initcomp.InitCompResult;
import com.qualara.ac.stc.initcomp.LocationStats;
import com.qualara.ac.stc.output.OutputStat;
import com.qualara.ac.stc.output.STCStatXMLExporter;
import com.qualara.ac.stc.prepare.PreparePlan;
import com.qualara.ac.stc.prepare.PrepareResult;
import com.qualara.ac.stc.settings.LocationType;
import com.qualara.ac.stc.settings.STCSettings;
import com.qualara.ac.stc.settings.STCSupportedParameters;
import com.qualara.ac.stc.utils.ConsystencyModels;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.Closeable;
import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * STC director class. This is the entry point of STC component.
 */
public class STCIterativeExecutionDirector implements IterativeExecutionDirector,
	ContainerProducerDirector,DataModelConsumer{
	
	private static final Logger log=Logger.getLogger(STCIterativeExecutionDirector.class);
	/**
	 * Private copy of the incoming parameters; getExecutionPlan writes the current jobType into it
	 * and postAnalyseInitCompute may replace numBasisPolynomials, so later plans see both changes.
	 */
	private MutableParameters parameters=null;
	private DirectorContext context=null;
	private DataModel dataModel=null;
	private VarList varList=null;
	/**
	 * Moves from Loaded to Initialized in init and to Finished when estimation ends or a data
	 * check stops the run; postAnalyze accepts results only while Initialized.
	 */
	private ACConstants.State state=ACConstants.State.Loaded;	
	private STCSettings settings=null;
	/**
	 * Rebuilt on every getExecutionPlan call for the current jobType; it is null for every job
	 * except ESTIMATION.
	 */
	private ACSerializable mapperSharedData = null;
	private ACSerializable reducerSharedData = null;
	/**
	 * Selects which plan is built and which postAnalyse step reads the results; postAnalyze
	 * advances it after each job.
	 */
	private MapReduceJob jobType = MapReduceJob.UNKNOWN;
	/**
	 * Owns the STCInfo that carries statistics from one job to the next, and holds the final top
	 * models used for the StatXML export.
	 */
	private STCModelManager manager = null;
	/**
	 * Filled only when getContainerChannel builds the StatXML container; the returned channel
	 * iterates over this list.
	 */
	private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();
	/**
	 * Collects every container returned as a CONTAINER result over all jobs; their entries are
	 * copied into the StatXML container at the end.
	 */
	private List<ReadableContainer> modelContainers=new ArrayList<ReadableContainer>();
	/**
	 * Theta values handed to EstimationPlan: either one value from the settings, or an evenly
	 * spaced grid from 0 to 1 when theta is auto-adjusted.
	 */
	private List<Double> estimationInstrunction;
	private STCMessageService warningServ=STCMessageService.getIntance();
	
	
	/**
	 * Builds a new descriptor on each call, listing the parameters that STCSupportedParameters
	 * declares as supported.
	 */
	public DirectorDescriptor getDescriptor() {
		if(log.isEnabledFor(Level.DEBUG))
			log.debug("STC director: Enter getDescriptor");
		return new ACDirectorDescriptor("stc", "stc", 
				"iterative director component of spatio temporal cluster", 
				STCSupportedParameters.getSupportedParameters());
	}
	
	/**
	 * Reads dataModel, which is only set by setDataModel, so that method has to be called first.
	 * Prepares settings, the variable list, the model manager and the theta list, then marks the
	 * director Initialized.
	 */
	public void init(Parameters parameters, DirectorContext context) {
		if(log.isEnabledFor(Level.DEBUG))
			log.debug("STC director: Enter init");
		this.parameters=new MutableParameters(parameters);
		this.context=context;
		// Sends warnings from every STC class through the framework's message service by way of
		// the shared STCMessageService singleton.
		STCMessageService.getIntance().setMessageService(context.getMessageService());
		try{
			// Uses the field dataModel together with the private parameter copy, not the raw
			// argument.
			varList=VarListHelper.createVarList(dataModel, this.parameters);
			if(log.isEnabledFor(Level.DEBUG))
				log.debug("STC director: createVarList successfully");
			jobType=MapReduceJob.PREPARE;
			settings=new STCSettings();
			settings.parseAndValidation(parameters, varList,dataModel);
			if(log.isEnabledFor(Level.DEBUG))
				log.debug("STC director: Parse settings successfully");
			manager = new STCModelManager(settings,varList);
			manager.setJobType(MapReduceJob.PREPARE);
			STCInfo info = new STCInfo();
			manager.setSharedInfo(info);
			estimationInstrunction=new ArrayList<Double>();
			// With auto-adjust and a requested count of 5, splitTheta adds 0, 0.25, 0.5, 0.75 and
			// 1.0; otherwise only the configured theta is estimated.
			if(settings.isAutoAdjustTheta()){
				int thetaCount=settings.getNumberOfThetaValues();
				splitTheta(estimationInstrunction,thetaCount);
			}else{
				estimationInstrunction.add(settings.getTheta());
			}
			
			// Set only after everything above has succeeded; if any step throws, the state stays
			// Loaded and postAnalyze will refuse results.
			state=ACConstants.State.Initialized;
			if(log.isEnabledFor(Level.DEBUG))
				log.debug("STC director: Return Init");
		}catch(ACException e){
			if(log.isEnabledFor(Level.ERROR))
				log.error("Error occurred:"+e);
			// ACExceptions pass through unchanged after logging; any other exception is wrapped as
			// an unknown error below.
			throw e;
		}catch(Exception e){
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
	}

	/**
	 * Publishes the current job name as the "jobType" parameter so the mapper and reducer can tell
	 * which job is running. For the first two jobs it also passes a flag that is true when the
	 * location type is not REGULAR.
	 */
	public ExecutionPlan getExecutionPlan() {
		if(log.isEnabledFor(Level.DEBUG))
			log.debug("STC director: Enter ExecutionPlan");
		parameters.setParameter(Parameter.makeStringParam("jobType", jobType.name()));
		// Both shared-data objects depend on what earlier postAnalyze calls stored in STCInfo, so
		// they are rebuilt for every plan and not cached.
		mapperSharedData=generateMapSharedData();
		reducerSharedData=generateReduceSharedData();
		if(jobType==MapReduceJob.PREPARE){
			return new PreparePlan(parameters,mapperSharedData,settings.getLocationType()!=LocationType.REGULAR);
		} else if(jobType==MapReduceJob.INITCOMPUTE){
			return new InitCompPlan(parameters,mapperSharedData,reducerSharedData,
					manager.getSharedInfo().getNLocations(),settings.getLocationType()!=LocationType.REGULAR);
		} else if(jobType==MapReduceJob.ESTIMATION){
			return new EstimationPlan(parameters,mapperSharedData,estimationInstrunction);
		}
		// Reached only for a jobType outside the three jobs, such as UNKNOWN before init.
		return null;
	}

	/**
	 * Reads every result of the finished job and then chooses the next job. This is the only place
	 * where jobType advances and where the normal end of the run is set.
	 */
	public DirectorExecutionResults postAnalyze(DirectorExecutionResults execResults) {
		if(log.isEnabledFor(Level.DEBUG))
			log.debug("STC director: Enter postAnalyze");
		// Any call after the state has become Finished, or before init, ends with an internal
		// error.
		if(state==ACConstants.State.Initialized){
			Iterator<DirectorExecutionResults.Result> it=execResults.iterator();
			while(it.hasNext()){
				DirectorExecutionResults.Result result=it.next();
				if(log.isEnabledFor(Level.DEBUG))
					log.debug("STC director: "+"ResultType:"+result.getType().name());
				// DATA results are serialized reducer records, decoded by the postAnalyse method
				// that matches the job that just ran.
				if(result.getType()==DirectorExecutionResults.Result.ResultType.DATA){
					RecordChannel recordChannel=result.asRecordChannel();
					RecordIterator reducerResIter=recordChannel.getRecordIterator();
					switch(jobType){
					case PREPARE:
						postAnalysePrepare(reducerResIter);
						break;
					case INITCOMPUTE:
						postAnalyseInitCompute(reducerResIter);
						break;
					case ESTIMATION:						
						postAnalyseEstimation(reducerResIter);
						break;					
					default:
						break;
					}
				} else if(result.getType()==DirectorExecutionResults.Result.ResultType.CONTAINER){					
					// CONTAINER results are kept for any job and copied out later in
					// getContainerChannel.
					ContainerIterator reducerResIter=result.asContainerChannel().getContainerIterator();
					while(reducerResIter.hasNext()){
						modelContainers.add(reducerResIter.next());						
					}	
				}
				if(log.isEnabledFor(Level.DEBUG))
					log.debug("STC director: deserialize redresult successfully");
			}
			int locationNumber=0;
			switch(jobType){
			case PREPARE:
				// PREPARE has filled in locations, neighbors and the time range, which INITCOMPUTE
				// needs for its shared data.
				jobType=MapReduceJob.INITCOMPUTE;
				break;
			case INITCOMPUTE:
				// The number of locations comes from the PREPARE results stored in STCInfo.
				locationNumber=manager.getSharedInfo().getNLocations();			
				// Going over the safe location count only warns. Having fewer than ten locations
				// per cluster, or per neighbor, ends the run; for example, 5 clusters need at
				// least 50 locations. Only the first check that matches is applied.
				if(locationNumber>settings.getSafeLocationCount()){
					warningServ.sendWarningMessage(ACStemMessages.ALG_REACH_DATA_SIZE_THRESHOLD_N,settings.getSafeLocationCount());
				}else if(locationNumber<settings.getClusterNumber()*10){
					warningServ.sendWarningMessage(ACStemMessages.ALG_NOT_ENOUGH_LOCATIONS_NCLUST,new Object[0]);
					state=ACConstants.State.Finished;
				}else if(locationNumber<settings.getNeighborsNumber()*10){				
					warningServ.sendWarningMessage(ACStemMessages.ALG_NOT_ENOUGH_LOCATIONS_NEIGHBORS,new Object[0]);
					state=ACConstants.State.Finished;
				}
				// Set even when the checks above or postAnalyseInitCompute have already finished
				// the run; since finished() then returns true, no estimation plan should be
				// requested.
				jobType=MapReduceJob.ESTIMATION;
				break;
			case ESTIMATION:		
				// Estimation is the last job, so the run always finishes here.
				state=ACConstants.State.Finished;
				break;//finished calculation
			default:
				break;
			}	
			if(log.isEnabledFor(Level.DEBUG))
				log.debug("STC director: End postAnalyze");
			return execResults;
		}else{
			if(log.isEnabledFor(Level.ERROR))
				log.error("state != Initialized");
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
	}

	/**
	 * Stores the model before checking it, so after a null argument the field is null and the call
	 * throws.
	 */
	public void setDataModel(DataModel dataModel) {
		if(log.isEnabledFor(Level.DEBUG))
			log.debug("STC director:  Enter setDataModel");
		this.dataModel=dataModel;
		if(this.dataModel==null){
			if(log.isEnabledFor(Level.ERROR))
				log.error("Input datamodel object is null");
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
		if(log.isEnabledFor(Level.DEBUG))
			log.debug("STC director:  Return setDataModel");
	}

	/**
	 * Returns a channel only after the run has finished; before that it returns null.
	 */
	@SuppressWarnings("resource")
	public ContainerChannel getContainerChannel() {

		if(log.isEnabledFor(Level.DEBUG))
			log.debug("STC director:  Enter getContainerChannel");
		if(state==ACConstants.State.Finished){
			if(log.isEnabledFor(Level.DEBUG))
			    log.debug("STC Finished. Trying to export statXML file.");
			// Builds the statistics from STCInfo and the manager's models, which are set by
			// postAnalyseEstimation.
			OutputStat outputStats=new OutputStat(manager.getSharedInfo(), manager.getModels());
			STCStatXMLExporter exporter=new STCStatXMLExporter(varList,settings,parameters,dataModel,outputStats);
			
			
			// The same mime-type metadata is used for both the container and its StatXML.xml
			// entry.
			MetaData metaData = new MetaData(new Tuple2<String, String>("mime-type",
					MimeType.APPLICATION_VND_SPSS_STAT_XML.name()));
			WritableContainer statXmlCon = context.getContainerService().buildContainer("StatXML", metaData);
			statXmlCon.open();
			OutputStream statStream = statXmlCon.createEntry(new ContainerEntry("StatXML.xml", metaData));
			ReadableContainer con=null;
			InputStream inStream=null;
			OutputStream outStream=null;
			try{
			    // The XML writer and its stream are closed before the model entries are added, so
			    // StatXML.xml is complete before any other entry is created.
			    XMLStreamWriter statWriter=XMLHelper.newXMLStreamWriter(statStream);
			    exporter.export(statWriter);
			    statWriter.close();
			    statStream.close();		
			
			    // copy the entries of the model containers into the StatXML container
			    for(int i=0;i<modelContainers.size();i++){
			    	con=modelContainers.get(i);
			    	con.open();
			    	// Each entry keeps its name and metadata, because the read entry is passed
			    	// straight to createEntry.
			    	Set<String> ents=con.getEntriesSet();
			    	for(String key:ents){
			    		ContainerReadEntry entry=con.getEntry(key);
			    		inStream=entry.getData();
			    		outStream=statXmlCon.createEntry(entry);
			    		byte []buf=new byte[1024];
			    		int len=0;
			    		// Copies in 1024-byte chunks until read returns -1 at the end of the
			    		// stream.
			    		while((len=inStream.read(buf))>0){
			    			outStream.write(buf,0,len);
			    		}
			    		outStream.close();
			    		inStream.close();
			    	}
			    	// Each model container is closed once its entries are copied, before the next
			    	// one is opened.
			    	IOUtils.close(new Closeable[]{con});
			    }
			    // Closing the writable container finishes it before it is exposed as a readable
			    // container below.
			    IOUtils.close(new Closeable[]{statXmlCon});				    
			}catch(Exception e){
				// Closes whatever streams and containers are still referenced on the failure path,
				// then reports a StatXML export error.
				IOUtils.close(inStream, outStream, con, statStream, statXmlCon);
				throw new ACException(ACMessages.STATXML_EXPORT_ERROR);
			}
			
			// The output list therefore holds the StatXML container as its last element.
			outputContainers.add(statXmlCon.asReadableContainer());
			// The iterator is created once here, so the containers can be walked only a single
			// time across all getContainerIterator calls.
			final Iterator<ReadableContainer> itc=outputContainers.iterator();	
			if(log.isEnabledFor(Level.DEBUG))
				log.debug("STC director:  Return getContainerChannel");
			return new ContainerChannel() {
				public ContainerIterator getContainerIterator() {
					return new ContainerIterator() {
						// Progress is always complete because the container is fully built before
						// the channel is returned.
						public float getProgress() {							
							return 1;
						}
						public ReadableContainer next() {
							return itc.next();
						}
						@Override
						public boolean hasNext() {
							return itc.hasNext();
						}
					};
				}
				public String getName() {
					return "outputContainerChannel";
				}
			};
			
		}
		return null;
	}

	/**
	 * True only once the state is Finished, whether the run ended normally after estimation or
	 * early because a data check failed.
	 */
	public boolean finished() {
		boolean ret=false;
		if(state==ACConstants.State.Finished){
			ret=true;
		}
		return ret;
	}

	/**
	 * Matches the three jobs PREPARE, INITCOMPUTE and ESTIMATION.
	 */
	public int getNumIterationsHint() {
		return 3;
	}

	/**
	 * Builds mapper shared data only for ESTIMATION. Each location index gets its own statistics
	 * entry, built from results of the earlier jobs.
	 */
	public ACSerializable generateMapSharedData() {
		ACSerializable ret=null;
		if(jobType==MapReduceJob.ESTIMATION){
			EstimationSharedData estSharedData=new EstimationSharedData(manager.getSharedInfo().getLocations());
			ret=estSharedData;
			int locationCount=manager.getSharedInfo().getNLocations();
			// Initial cluster points come from a generator built with the cluster count and the
			// random seed from the settings.
			STCRandomClusterGenerator randomCluster=new STCRandomClusterGenerator(settings.getClusterNumber(),settings.getRandomSeed());
			
			// Needs the bj and fcmj arrays filled by postAnalyseInitCompute, and the neighbor
			// lists filled by postAnalysePrepare, each indexed by location.
			for(int i=0;i<locationCount;i++){
				STCInfo info=manager.getSharedInfo();
				STCLocationStatistics statistics=new STCLocationStatistics();				
				statistics.setbJ(info.getBj()[i]);
				statistics.setFcmJ(info.getFcmj()[i]);
				// Every location gets a new point from the same generator, so the points depend on
				// the order in which locations are visited.
				double[] location=randomCluster.nextPoint();
				statistics.setzJ(location);
				int[] neigborInd=info.getNeighbors()[i];
				for(int j=0;j<neigborInd.length;j++){ 
					// Only the neighbor indices are recorded here; the info passed with each one
					// is null.
					statistics.addNeighborsInfo(neigborInd[j],null);
				}
				estSharedData.addInfo(i,statistics);
			}
		}else if(jobType==MapReduceJob.INITCOMPUTE){
			// The first two jobs need no mapper shared data.
			ret=null;
		}else if(jobType==MapReduceJob.PREPARE){
			ret=null;
		}
		return ret;
	}

	/**
	 * Only INITCOMPUTE gets reducer shared data: the time range that PREPARE found.
	 */
	public ACSerializable generateReduceSharedData() {
		ACSerializable ret=null;
		if(jobType==MapReduceJob.INITCOMPUTE){
			ret=new InitCompReducerShareData(manager.getSharedInfo().getMinTime(),manager.getSharedInfo().getMaxTime());
		}
		return ret;
	}
	/**
	 * deserialize prepare result and set this to STCInfo and output warning
	 * @param reducerResIter
	 */
	private void postAnalysePrepare(RecordIterator reducerResIter){
		// Merges the PREPARE results from all reducers into one before reading any totals, so
		// counts and ranges cover the whole input.
		PrepareResult mergedResult=new PrepareResult();
		while(reducerResIter.hasNext()){
			DataInput dataInput=ACSerializationUtils.createDataInput(reducerResIter.next());
			PrepareResult reduceResult=new PrepareResult();
			try {
				reduceResult.readObject(dataInput);
			} catch (IOException e) {
				throw new ACException(e,ACMessages.SERIALIZATION_ERROR);
			}		    
			mergedResult.merge(reduceResult);
		}
		double minTarget=mergedResult.getInfo().getMinTarget();
		double maxTarget=mergedResult.getInfo().getMaxTarget();
		// A measure whose minimum equals its maximum across all cases stops the analysis with a
		// constant-measure error.
		if( 0==(maxTarget-minTarget)){
			throw new ACException(ACStemMessages.SETTING_MEASURE_CONSTANT);
		}
		STCInfo stcInfo=manager.getSharedInfo();
		stcInfo.setNCases(mergedResult.getInfo().getNCases());
		stcInfo.setNBadCases(mergedResult.getInfo().getNBadCases());
		stcInfo.setMaxTime(mergedResult.getInfo().getMaxTime());
		stcInfo.setMinTime(mergedResult.getInfo().getMinTime());
		// The location lookup becomes the shared index space; labels, neighbors and later
		// per-location arrays all use its indices.
		STLocations locations = mergedResult.getNeighbors().getLocationsLU();
		stcInfo.setLocations(locations);
		stcInfo.setNeighbors(mergedResult.getNeighbors().getNeighbors());
		// Bad cases are counted and excluded; a single warning is sent if there are any.
		if(mergedResult.getInfo().getNBadCases()>0){
			warningServ.sendWarningMessage(ACStemMessages.INPUT_RECORD_EXCLUDE_MISSING,new Object[0]);
		}
		// Labels are kept only when the reducers produced them, and are placed in an array aligned
		// with the location indices.
		if(mergedResult.getLocLabels()!=null){
			DataVal[] labels=new DataVal[locations.getNLocations()];
			for(Map.Entry<STPoint, DataVal> pair:mergedResult.getLocLabels().entrySet()){
				// A labelled point that is missing from the merged locations means the reducer
				// outputs disagree, so this is treated as an internal error.
				int index=locations.searchLocationIndex(pair.getKey());
				if(index==-1){
					if(log.isEnabledFor(Level.ERROR))
						log.error("Location not found in postAnalysePrepare()");
					throw new ACException(ACMessages.INTERNAL_ERROR);
				}
				labels[index]=pair.getValue();
			}
			stcInfo.setLocLabels(labels);
		    if(mergedResult.getConflicts()!=null)
			    stcInfo.setLabelConflicts(mergedResult.getConflicts());
		}		
		// The debug summary and the detail-level INFO output below log the same totals; the INFO
		// output also lists every location's neighbors.
		if(log.isDebugEnabled()){
			if(log.isEnabledFor(Level.DEBUG))
				log.debug("STC: after MR job 0: Number of valid locations: " + stcInfo.getNLocations());
			if(log.isEnabledFor(Level.DEBUG))
				log.debug("N valid cases=" + stcInfo.getNCases() 
					+ ", N bad cases=" + stcInfo.getNBadCases());
			if(log.isEnabledFor(Level.DEBUG))
				log.debug("Min time = " + stcInfo.getMinTime() 
						+ ", max time = " + stcInfo.getMaxTime());
			if(log.isEnabledFor(Level.DEBUG))
				log.debug("Min target = " + mergedResult.getInfo().getMinTarget() 
						+ ", max target = " + mergedResult.getInfo().getMaxTarget());
		}
		
		if(settings.isDebugDetail()){
			if(log.isEnabledFor(Level.INFO))
				log.info("STC: after MR job 0: Number of valid locations: " + stcInfo.getNLocations());
			if(log.isEnabledFor(Level.INFO))
				log.info("N valid cases=" + stcInfo.getNCases() 
					+ ", N bad cases=" + stcInfo.getNBadCases());
			if(log.isEnabledFor(Level.INFO))
				log.info("Min time = " + stcInfo.getMinTime() 
						+ ", max time = " + stcInfo.getMaxTime());
			if(log.isEnabledFor(Level.INFO))
				log.info("Min target = " + mergedResult.getInfo().getMinTarget() 
						+ ", max target = " + mergedResult.getInfo().getMaxTarget());
			if(log.isEnabledFor(Level.INFO))
				log.info("Neighbors:");
			int locs=stcInfo.getNLocations();
			for(int i=0;i<locs;i++){
				// Each line has the form "x,y|x1,y1;x2,y2|": the location's first two coordinates,
				// then its neighbors' coordinates separated by semicolons.
				StringBuffer buf=new StringBuffer();
				buf.append(stcInfo.getLocations().getLocation(i).getCoordinate(0));
				buf.append(",");
				buf.append(stcInfo.getLocations().getLocation(i).getCoordinate(1));				
				buf.append("|");
				
				int[] neigh=stcInfo.getNeighbors()[i];
				for(int j=0;j<neigh.length;j++){
					buf.append(stcInfo.getLocations().getLocation(neigh[j]).getCoordinate(0));
					buf.append(",");
					buf.append(stcInfo.getLocations().getLocation(neigh[j]).getCoordinate(1));
					if(j<neigh.length-1)
						buf.append(";");
				}
				
				buf.append("|");
				if(log.isEnabledFor(Level.INFO))
					log.info(buf.toString());
			}
			
		}
		
	}
	/**
	 * deserialize initCompute result and set this to STCInfo and set 
	 * max order to settings(numBasisPolynomials)
	 * @param reducerResIter
	 */
	private void postAnalyseInitCompute(RecordIterator reducerResIter){
		// Updates the shared STCInfo in place, so generateMapSharedData can read the bj and fcmj
		// values for the estimation job.
		STCInfo info=manager.getSharedInfo();
		/*
		 * Deserialize the results of the init compute job and store the per-location statistics in STCInfo.
		 * Warn if there are repeated cases or conflicting cases.
		 */
		InitCompResult finalResult=new InitCompResult();
		while(reducerResIter.hasNext()){
			DataInput dataInput=ACSerializationUtils.createDataInput(reducerResIter.next());
			InitCompResult reduceResult=new InitCompResult();
			try {
				reduceResult.readObject(dataInput);						
				finalResult.merge(reduceResult);
			} catch (IOException e) {
				throw new ACException(e,ACMessages.SERIALIZATION_ERROR);
			}
		}
		// Repeated and conflicting cases are summed over all locations, and each kind triggers a
		// single warning.
		int nRepeatedCases=0;
		int nConflictCases=0;
		Map<STPoint, LocationStats> theMap = finalResult.getInitCompResult();
		// Each location's statistics are stored under its point, which STCInfo resolves to a
		// location index.
		for(Map.Entry<STPoint, LocationStats> entry:theMap.entrySet()){
			info.setBjFcmj(entry.getValue().getBj(), entry.getValue().getFCMj(), entry.getKey());
			nRepeatedCases += entry.getValue().getNRepeated();
			nConflictCases += entry.getValue().getNConflict();
		}
		info.setNRepeatedCases(nRepeatedCases);
		info.setNConflictCases(nConflictCases);
		if(nConflictCases>0){
			warningServ.sendWarningMessage(ACStemMessages.INPUT_DATA_CONFLICT_VALUES,new Object[0]);
		}
		if (nRepeatedCases > 0) {
			warningServ.sendWarningMessage(ACStemMessages.ALG_DUPLICATED_LOCATIONTIME, new Object[0]);
		}
		/*
		 * check to truncate the number of basis polynomials
		 */
		if(finalResult.getMaxOrder()>1){
			// The basis polynomial count is capped at maxOrder minus one. For example, maxOrder 4
			// with a setting of 5 gives 3, updated in both the settings and the parameter copy
			// that later plans receive.
			if(finalResult.getMaxOrder()-1<settings.getBasisPolynomials()){				
				settings.setBasisPolynomials(finalResult.getMaxOrder()-1);
				parameters.removeParameter("numBasisPolynomials");
				parameters.setParameter(new Parameter("numBasisPolynomials",new IntParamValue(finalResult.getMaxOrder()-1)){});				
				warningServ.sendWarningMessage(ACStemMessages.SETTING_ADJUST_AUTO,"numBasisPolynomials",finalResult.getMaxOrder()-1);
			}
		}else{
			// A maxOrder of 1 or less leaves no room for any basis polynomial, so the run stops
			// after this job.
			warningServ.sendWarningMessage(ACStemMessages.NO_ENOUGH_TIME_FOR_ALL_LOCATIONS,new Object[0]);
			state=ACConstants.State.Finished;
		}
	}
	/** get top N models from result collector
	 * 
	 * @param results
	 * @param topN
	 * @return Array of the top N STCModel by loglikelihood.
	 */
	private STCModel[] getTopNModels(
			List<EstimationResultRecord> results, int topN) {
		
		// Orders models from highest log-likelihood to lowest, so the keeper retains the topN
		// largest values; ties compare as equal.
		TopNKeeper<STCModel> topNModels=new TopNKeeper<STCModel>(topN,new Comparator<STCModel>() {
			public int compare(STCModel one, STCModel another){
				double log1=one.getLoglikelihood();
				double log2=another.getLoglikelihood();
				if(log1>log2)
					return -1;
				else if(log1<log2)
					return 1;
				return 0;
			}
		});
		
		// Each record becomes one model; only the first clusterNumber entries of the record's
		// cluster case counts are read.
		for(EstimationResultRecord rec:results){
			STCModel model=new STCModel();
			model.setName(rec.getEntryName());
			model.setTheta(rec.getTheta());
			model.setLoglikelihood(rec.getLogLikeValue());
			int[] clusCases=new int[settings.getClusterNumber()];
			for(int i=0;i<clusCases.length;i++){
				clusCases[i]=rec.getClusterCases().get(i);
			}
			model.setDefaultClusterLabel(clusCases, settings.getClusterNumber());
			model.setBeta(rec.getBetas());
			model.setClusterCenter(rec.getCenterOfCluster());
			
			topNModels.update(model);
		}
		// The result array holds exactly what the keeper returns, in that order.
		List<STCModel> modelList=topNModels.getAll();
		STCModel []models=new STCModel[modelList.size()];
		int index=0;
		for(STCModel model:modelList){
			models[index++]=model;
		}
		// Cluster labels are realigned across the kept models after selection, so each model's
		// labels are comparable with the others'.
		ConsystencyModels consys=new ConsystencyModels(models);
		consys.adjustClusterLabel();
		return models;
	}
	
	/**
	 * Merges all estimation records, one per fitted model, keeps the best four by log-likelihood
	 * for export, and warns if any kept model has an empty cluster.
	 */
	private void postAnalyseEstimation(RecordIterator reducerResIter){
		if(log.isEnabledFor(Level.DEBUG))
			log.debug("STC director:  Enter postAnalyseEstimation");
		EstimationResult mergedResult=new EstimationResult();
		while(reducerResIter.hasNext()){
			DataInput dataInput=ACSerializationUtils.createDataInput(reducerResIter.next());
			EstimationResult reduceResult=new EstimationResult();
			try {
				reduceResult.readObject(dataInput);			
			} catch (IOException e) {
				throw new ACException(e,ACMessages.SERIALIZATION_ERROR);
			}
			mergedResult.merge(reduceResult);
		}
		List<EstimationResultRecord> results=mergedResult.getResults();
		// Builds a one-line summary such as
		// "Theta:0.0,LogLikelihood:-12.5;Theta:0.5,LogLikelihood:-10.1", with a semicolon only
		// between records.
		StringBuffer resultInfo=new StringBuffer();
		for(int i=0;i<results.size();i++){
			if(log.isEnabledFor(Level.INFO))
				log.info(results.get(i).toString());
			resultInfo.append("Theta:");
			resultInfo.append(results.get(i).getTheta());
			resultInfo.append(",LogLikelihood:");
			resultInfo.append(results.get(i).getLogLikeValue());
			if(i!=results.size()-1)
				resultInfo.append(";");
		}
		
		// keep the top 4 models by loglikelihood
		STCModel []models=getTopNModels(results,4);
		// These are the models that getContainerChannel later exports.
		manager.setModels(models);
		//Checking whether any empty clusters are detected 
		boolean hasEmptyClusters=false;
		// Records, by model name, whether that model has an empty cluster.
		Map<String, Boolean> emptyModel=new HashMap<String,Boolean>();
		for(int i=0;i<models.length;i++){
			int[] cases=models[i].getClusterCase();
			boolean modelEmptyClust=false;
			for(int j=0;j<cases.length;j++){
				// A cluster with zero or fewer cases counts as empty; the scan of a model stops at
				// its first empty cluster.
				if(cases[j]<=0){
					hasEmptyClusters=true;
					modelEmptyClust=true;
					break;
				}
			}
			emptyModel.put(models[i].getName(), modelEmptyClust);
		}
		// Only one warning is sent, however many models have empty clusters.
		if(hasEmptyClusters){
			warningServ.sendWarningMessage(ACStemMessages.ACTUAL_N_CLUSTERS_SMALL,new Object[0]);
		}
		if(log.isEnabledFor(Level.INFO))
			log.info(resultInfo.toString());
		if(log.isEnabledFor(Level.DEBUG))
			log.debug("STC director:  Finish postAnalyseEstimation");
	}
	
	/**
	 * Appends an evenly spaced grid from 0.0 to 1.0 to thetas.
	 */
	private void splitTheta(List<Double> thetas,int count){
		// Counts below 3 are raised to 3, so the grid always holds both ends and at least one
		// midpoint; a count of 1 gives 0, 0.5, 1.0.
		if(count<3)
			count=3;
		// The step divides the unit interval into count-1 gaps; count 4 gives a step of about
		// 0.333.
		double splitVlaue=1.0/(count-1);
		// evenly spaced values from 0 to 1, at least three
		thetas.add(0.0);
		double curTheta=0;
		// Middle values are running sums of the step, so they may carry small rounding
		// differences.
		for(int i=0;i<count-2;i++){
			curTheta+=splitVlaue;
			thetas.add(curTheta);
		}
		// The upper end is added as exactly 1.0 and not as a running sum, so rounding cannot move
		// it.
		thetas.add(1.0);
	}
	
	
}
