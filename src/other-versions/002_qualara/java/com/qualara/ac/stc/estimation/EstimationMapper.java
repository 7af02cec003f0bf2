/*
 * Runs spatial-temporal cluster estimation once for each theta listed in an instruction object.
 * For each theta it deserializes a shared-data blob, runs an EstimationIteration, writes one JSON
 * model entry per theta into a single container, and adds a result record with log-likelihood,
 * theta, betas, cluster centres and cluster counts. Callers must call initMapper and then
 * setInstruction before processRecords, getRecordChannel or getContainerChannel. Those three
 * methods all call doEstimation, which the estimationFinished flag lets run only once. The record
 * channel serializes the collected results lazily, each time a field is read.
 */
package com.qualara.ac.stc.estimation;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acstem.base.STLocations;
import com.qualara.ac.acstem.base.STPoint;
import com.qualara.ac.stc.output.JSONModelWriter;
import com.qualara.ac.stc.settings.STCSettings;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.CustomRecordChannel;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.KeyedRecordIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Fields;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class EstimationMapper {

	private static final Logger log = Logger.getLogger(EstimationMapper.class);
	
	private EstimationInstruction instruction;
	private STCSettings settings;
	private EstimationSharedData sharedData;
	private boolean estimationFinished;
	private List<Tuple2<Double, Double>> logLikelihood;
	private Parameters parameters;
	/**
	 * Holds the serialized shared data; doEstimation rewinds it before every theta.
	 */
	private ByteArrayInputStream sharedDataInput;
	private ComponentContext context;
	private WritableContainer outContainer;
	/**
	 * After estimation it holds a single entry, key "1", that collects every theta's record.
	 */
	private Map<String, EstimationResult> result;
	/**
	 * Scratch output of getClusterCenter for the theta being processed; a new list is built on
	 * each call.
	 */
	private List<STPoint> clusterCenter;
	private List<Integer> clusterCases;
	public EstimationMapper() {
		
	}
	
	public void setInstruction(RecordChannel recordChannel) {
		this.instruction = ComponentUtils.readObject(EstimationInstruction.class, recordChannel);
	}

	public void initMapper(ComponentContext context, Parameters parameters, VarList varList, DataModel dataModel, RecordChannel sharedDataRecordChannel) {
		this.context = context;
		settings = new STCSettings();
		settings.parseAndValidation(parameters, varList, dataModel);
		
	    RecordIterator it = sharedDataRecordChannel.getRecordIterator();
	    
	    // Only the first record of the shared-data channel is read. If its field 0 is not OPAQUE,
	    // sharedDataInput stays null.
	    Record inRec = it.next();
    	DataVal val = inRec.getField(0);
    	if (DataVal.DataType.OPAQUE == val.getDataType()) {
    		ByteBuffer byteBuff = ((OpaqueVal) val).getVal();
            log.info("Buffer size of shared data in mapper: " + byteBuff.array().length);
            sharedDataInput = new ByteArrayInputStream(byteBuff.array());
    	} 
		
		logLikelihood = new ArrayList<Tuple2<Double,Double>>();
		this.parameters = parameters;
	}
	
	public void processRecords(RecordIterator recordIterator) {
		log.debug("Enter processRecords");
		doEstimation();
		log.debug("End processRecords");
	}
	
	public CustomRecordChannel getRecordChannel() {
		log.debug("Enter getRecordChannel");
		// Runs the estimation first if needed, so the returned channel reads a filled result map.
		doEstimation();
		return new CustomRecordChannel() {

			@Override
			public DataModel getDataModel() {
				return new DataModel() {{
					fields = new Fields();
				}};
			}

			@Override
			public String getName() {
				return "mapResultsChannel";
			}

			@Override
			public KeyedRecordIterator getRecordIterator() {
				return new KeyedRecordIterator() {
					// Each getRecordIterator call starts a fresh pass over the result entries.
					Iterator<Map.Entry<String,EstimationResult>> iter = result.entrySet().iterator();
					@Override
					public boolean hasNext() {
						return iter.hasNext();
					}

					@Override
					public KeyedRecord next() {
						Map.Entry<String,EstimationResult> rec = iter.next();
						return new KeyedRecord(rec.getKey(), new Record(){

							@Override
							public DataVal getField(int pos) {
								// Every getField call serializes the result again into a new
								// opaque buffer; the position argument is not checked, which fits
								// the single field reported by getNumFields.
								ACSerializable val = rec.getValue();
								ByteArrayOutputStream outStream = new ByteArrayOutputStream();
	    				    	@SuppressWarnings("resource")
								DataOutput dataOutput = new DataOutputStream(outStream);  

								try {
									val.writeObject(dataOutput);
								} catch (IOException e) {
									throw new ACException(ACMessages.SERIALIZATION_ERROR);
								}
								ByteBuffer buffer = ByteBuffer.wrap(outStream.toByteArray());
								return new OpaqueVal(buffer);
							}

							@Override
							public int getNumFields() {
								return 1;
							}
							
						});
					}

					@Override
					public float getProgress() {
						return 0;
					}
					
				};
			}
			
		};
	}
	
	public ContainerChannel getContainerChannel() {
		log.debug("Enter getContainerChannel");
		doEstimation();
		return new ContainerChannel(){

			@Override
			public ContainerIterator getContainerIterator() {
				return new ContainerIterator(){
					// An iterator yields at most one container, and none if estimation never
					// created one, for example when the theta list is empty.
					boolean hasNext = outContainer != null;
					@Override
					public boolean hasNext() {
						return hasNext;
					}

					@Override
					public ReadableContainer next() {
						hasNext = false;
						return outContainer.asReadableContainer();
					}

					@Override
					public float getProgress() {
						return 0.0f;
					}
					
				};
			}

			@Override
			public String getName() {
				return "outputContainerChannel";
			}
	
		};
	}
	
	private void doEstimation() {
		 
		if(!estimationFinished) {
			MetaData meta = new MetaData(new com.qualara.utilities.functional.Tuple2<String, String>("mime-type", MimeType.APPLICATION_JSON.getMimeType()));
			
			result = new HashMap<String,EstimationResult>();
			// An empty theta list leaves an empty EstimationResult under "1" and creates no
			// container.
			List<Double> thetas = instruction.getThetas();
			EstimationResult estResult = new EstimationResult();
			for (int i = 0; i < thetas.size(); i++) {
				sharedData = new EstimationSharedData();
				// Rewinding to the start means each theta deserializes its own fresh copy of the
				// shared data rather than reusing the previous theta's objects.
				sharedDataInput.reset();
				DataInput input = new DataInputStream(sharedDataInput);
				try {
					sharedData.readObject(input);
				} catch (IOException e) {
					throw new ACException(ACMessages.SERIALIZATION_ERROR);
				}
				EstimationIteration process = new EstimationIteration(thetas.get(i), settings, sharedData.getLocationInfo());
				process.setLocations(sharedData.getLocations());
				process.doIteration();
				process.postEstimation();
				
				// The container is created on the first theta and then shared by all later thetas.
				if(outContainer == null){
					outContainer = context.getContainerService().buildContainer("stcmodelcontainer", meta);
					outContainer.open();		
				}
				// The entry name uses Double's string form, so theta 0.5 gives "Model_0.5.json".
				String key = "Model_"+thetas.get(i)+".json";
				OutputStream os = outContainer.createEntry(new ContainerEntry(key, meta));		
				try {
					// The inner finally closes the entry stream even if writing fails; an
					// IOException from either writing or closing becomes SERIALIZATION_ERROR.
					try {
						JSONModelWriter.writeModelResultToJson(os, sharedData.getLocations(), process, settings, parameters);
					} finally {
						os.close();
					}
				} catch (IOException e) {
					log.info("Write result error!");
					e.printStackTrace();
					throw new ACException(ACMessages.SERIALIZATION_ERROR);
				}

				double logLike = process.getLoglikeValue();
				logLikelihood.add(new Tuple2(thetas.get(i), logLike));
				
				// Must run before the record is filled, because it rebuilds clusterCenter and
				// clusterCases for this theta.
				getClusterCenter(sharedData.getLocations(), process.getLocationInfos(), settings.getClusterNumber());
				EstimationResultRecord resultRecord = new EstimationResultRecord();
				resultRecord.setEntryName(key);
				resultRecord.setLogLikeValue(logLike);
				resultRecord.setTheta(thetas.get(i));
				resultRecord.setBetas(process.getBetas());
				resultRecord.setCenterOfCluster(clusterCenter);
				resultRecord.setClusterCases(clusterCases);
				estResult.AddRecord(resultRecord);
			}
			result.put("1",estResult);
			
			if(outContainer !=null){
				// Closing after all thetas are written completes the container that
				// getContainerChannel later exposes as readable.
				IOUtils.close(outContainer);
			}
			
			estimationFinished = true;
			
		}
		 
	}

	/**
	 * For each cluster, sums the coordinates of the locations assigned to it, each scaled by that
	 * location's winning zJ weight, and counts those locations. Example: (2,4) with zJ [0.2,0.8]
	 * gives cluster 1 the value (1.6,3.2) and a count of 1. (6,0) with zJ [0.9,0.1] gives cluster
	 * 0 the value (5.4,0). The sums are not divided by the counts. Clusters that receive no
	 * location keep a null centre and a count of 0. Every winning index must be below clusterNum.
	 */
	private void getClusterCenter(STLocations locations, Map<Integer, STCLocationStatistics> locInfo, int clusterNum) {
		clusterCenter = new ArrayList<STPoint>();
		clusterCases = new ArrayList<Integer>();
		for(int i=0; i<clusterNum;i++){
			clusterCases.add(0);
			clusterCenter.add(null);
		}
		int cases = 0;
		// Each location is assigned to the cluster with the largest zJ weight
		for(Map.Entry<Integer, STCLocationStatistics> loc: locInfo.entrySet()){
			STPoint point = locations.getLocation(loc.getKey());
			STCLocationStatistics info = loc.getValue();
			double[] zJ = info.getzJ();
			// Only the first two coordinates are used, so centres are always two-dimensional
			// points.
			double x = point.getCoordinate(0);
			double y = point.getCoordinate(1);
			int k = findMax(zJ);
			x = x*zJ[k];
			y= y*zJ[k];
			if(clusterCenter.get(k) == null){
				STPoint cur = new STPoint(2);
				cur.setCoordinate(0, x);
				cur.setCoordinate(1, y);
				clusterCenter.set(k, cur);
			}else{
				x = x+clusterCenter.get(k).getCoordinate(0);
				y = y+clusterCenter.get(k).getCoordinate(1);
				clusterCenter.get(k).setCoordinate(0, x);
				clusterCenter.get(k).setCoordinate(1, y);
			}
			cases = clusterCases.get(k);
			cases ++;
			clusterCases.set(k, cases);
		}
		
	}

	/**
	 * Returns the first index of the largest weight, so ties go to the lower index. For
	 * [0.3,0.5,0.5] it returns 1, and an empty array gives 0.
	 */
	private int findMax(double[] zJ) {
		int ret = 0;
		for(int i=1;i<zJ.length;i++){
			if(zJ[i] > zJ[ret]){
				ret = i;
			}
		}
		
		return ret;
	}

}
