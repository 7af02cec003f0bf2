/*
 * Runs the spatial model estimation once for each theta in this mapper's instruction and writes
 * one JSON model entry per theta into a single output container. It also gathers a summary record
 * per theta into one EstimationResult stored under the key "1". Call setInstruction and initMapper
 * first. processRecords, getRecordChannel and getContainerChannel all call doEstimation, which
 * does the work only on the first call because of the estimationFinished flag; later calls reuse
 * result and outContainer. The record channel serializes each result as one opaque field, and the
 * container channel hands out the finished container at most once.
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
import java.io.Closeable;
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

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Mapper to calculate spatial moving model param(beta,zj,...)
 * 
 * **/
public class EstimationMapper {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private final static Logger log = Logger.getLogger(EstimationMapper.class);

	/**
	 * Holds the theta list for this mapper; setInstruction must fill it before doEstimation runs.
	 */
	private EstimationInstruction instruction;
	private STCSettings settings;
	private EstimationSharedData sharedData;
	/**
	 * Set once doEstimation has run, so the estimation runs once even when several entry points
	 * call it.
	 */
	private boolean estimationFinished;
	/**
	 * One (theta, log-likelihood) pair is added per theta, in the order of the instruction's
	 * thetas.
	 */
	private List<Tuple2<Double, Double>> logLikelihood;
	private Parameters parameters;
	/**
	 * Holds the raw shared-data bytes, which each theta rereads from the start. It is set only
	 * when the first shared field is OPAQUE.
	 */
	private ByteArrayInputStream sharedDataInput;
	private ComponentContext context;
	private WritableContainer outContainer;
	/**
	 * Filled by doEstimation with the single key "1"; the record channel iterates over it.
	 */
	private Map<String, EstimationResult> result;
	/**
	 * Scratch output of getClusterCenter. New lists are made on each call, so each result record
	 * keeps its own lists.
	 */
	private List<STPoint> clusterCenter;
	private List<Integer> clusterCases;

	/**
	 * Reads the EstimationInstruction object from the channel; this must run before any method
	 * that triggers doEstimation.
	 */
	public void setInstruction(RecordChannel recordChannel) {
		instruction = ComponentUtils.readObject(
				EstimationInstruction.class, recordChannel);
	}

	/**
	 * Parses the settings against the parameters, variables and data model, then captures the
	 * shared-data bytes for the later estimation.
	 */
	public void initMapper(ComponentContext context, Parameters parameters,
			VarList varList, DataModel dataModel,
			RecordChannel sharedDataRecordChannel) {
		this.context = context;
		// init settings
		settings = new STCSettings();
		settings.parseAndValidation(parameters, varList, dataModel);

		RecordIterator it = sharedDataRecordChannel.getRecordIterator();
		// Only the first record of the shared-data channel is read; any further records are
		// ignored.
		Record inRec = it.next();
		DataVal val = inRec.getField(0);

		if (DataVal.DataType.OPAQUE == val.getDataType()) {
			ByteBuffer byteBuff = ((OpaqueVal) val).getVal();
			if (log.isEnabledFor(Level.INFO))
				log.info("Buffer size of shared data in mapper: "
						+ byteBuff.array().length);
			// array() returns the whole backing array, so the stream covers every byte of it
			// whatever the buffer's position.
			this.sharedDataInput = new ByteArrayInputStream(byteBuff.array());
		}

		logLikelihood = new ArrayList<Tuple2<Double, Double>>();
		this.parameters = parameters;
	}

	public void processRecords(RecordIterator recordIterator) {
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("Enter processRecords");
		// The incoming records are not read; the estimation uses only the instruction and the
		// shared data.
		doEstimation();
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("End processRecords");
	}

	public CustomRecordChannel getRecordChannel() {
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("Enter getRecordChannel");

		doEstimation();

		// Returns a channel with an empty field model whose iterator yields one keyed record per
		// entry of result.
		return new CustomRecordChannel() {

			@Override
			public DataModel getDataModel() {
				return new DataModel() {
					{
						fields = new Fields();
					}
				};
			}

			@Override
			public String getName() {
				return "mapResultsChannel";
			}

			@Override
			public KeyedRecordIterator getRecordIterator() {
				return new KeyedRecordIterator() {

					// The iterator is created when getRecordIterator is called, after doEstimation
					// above has filled result.
					Iterator<Map.Entry<String, EstimationResult>> iter = result
							.entrySet().iterator();

					@Override
					public boolean hasNext() {
						return iter.hasNext();
					}

					@Override
					public KeyedRecord next() {
						Map.Entry<String, EstimationResult> rec = iter.next();
						return new KeyedRecord(rec.getKey(), new Record() {

							@Override
							public DataVal getField(int pos) {
								// Every getField call, whatever pos is, serializes the value again
								// into a new byte buffer.
								ACSerializable val = rec.getValue();
								ByteArrayOutputStream outStream = new ByteArrayOutputStream();
								DataOutput dataOutput = new DataOutputStream(
										outStream);
								try {
									val.writeObject(dataOutput);
								} catch (IOException e) {
									// An IOException from serialization is rethrown as an
									// ACException with the serialization-error message.
									throw new ACException(
											ACMessages.SERIALIZATION_ERROR);
								}
								ByteBuffer buffer = ByteBuffer
										.wrap(outStream.toByteArray());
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
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("Enter getContainerChannel");

		// 目前到这里的时候,outContainer是空的.需要启动算法来获取outContainer
		doEstimation();

		return new ContainerChannel() {

			@Override
			public ContainerIterator getContainerIterator() {
				return new ContainerIterator() {
					// Yields the container doEstimation filled, none when no theta built one.
					boolean hasNext = outContainer != null;

					@Override
					public boolean hasNext() {
						return hasNext;
					}

					@Override
					public ReadableContainer next() {
						// Clears the flag before returning, so each iterator yields the container
						// only once.
						hasNext = false;
						return outContainer.asReadableContainer();
					}

					public float getProgress() {
						return 0;
					}
				};
			}

			public String getName() {
				return "outputContainerChannel";
			}
		};
	}

	/**
	 * For each theta, this method rereads the shared data, runs the iteration and post-estimation
	 * steps, and writes the model JSON. It then records the log-likelihood, computes cluster
	 * centres and adds a result record. For example, thetas [0.5, 1.0] produce the entries
	 * "Model_0.5.json" and "Model_1.0.json" and two records in the one result.
	 */
	private void doEstimation() {
		if (!estimationFinished) {
			MetaData meta = new MetaData(new com.qualara.utilities.functional.Tuple2("mime-type",
					MimeType.APPLICATION_JSON.getMimeType()));
			this.result = new HashMap<String, EstimationResult>();
			List<Double> thetas = instruction.getThetas();
			EstimationResult estResult = new EstimationResult();
			for (int i = 0; i < thetas.size(); i++) {
				// A fresh object is deserialized for every theta, so each theta works on its own
				// copy of the locations.
				this.sharedData = new EstimationSharedData();
				// Rewinds the stream to its start (mark position 0), so each theta reads the same
				// bytes.
				sharedDataInput.reset();
				DataInput input = new DataInputStream(sharedDataInput);
				try {
					sharedData.readObject(input);
				} catch (IOException e) {
					throw new ACException(ACMessages.SERIALIZATION_ERROR);
				}

				// 模型计算
				EstimationIteration process = new EstimationIteration(thetas
						.get(i), settings, sharedData.getLocationInfo());
				//Set locations to process object
				process.setLocations(sharedData.getLocations());
				
				// doIteration must come before postEstimation. The writer, log-likelihood and
				// cluster steps below all read process state only after both have run.
				process.doIteration();
				process.postEstimation();

				// The container is built on the first theta only. With an empty theta list none is
				// built, and the container channel then yields nothing.
				if (outContainer == null) {
					outContainer = context.getContainerService()
							.buildContainer("stcmodelcontainer", meta);
					outContainer.open();
				}
				String key = "Model_" + thetas.get(i) + ".json";
				OutputStream os = outContainer.createEntry(new ContainerEntry(
						key, meta));
				// The inner finally closes the entry stream even when writing fails, before the
				// outer catch turns the IOException into an ACException.
				try {
					try {
						JSONModelWriter.writeModelResultToJson(os, sharedData
								.getLocations(), process, settings, parameters);
					} finally {
						os.close();
					}
				} catch (IOException e) {
					if (log.isEnabledFor(Level.INFO))
						log.info("Write result error!");
					e.printStackTrace();
					throw new ACException(ACMessages.SERIALIZATION_ERROR);
				}

				double logLike = process.getLoglikeValue();
				logLikelihood.add(new Tuple2<Double, Double>(thetas.get(i),
						logLike));

				// Overwrites clusterCenter and clusterCases; the record below keeps references to
				// these new lists.
				getClusterCenter(sharedData.getLocations(), process
						.getLocationInfos(), settings.getClusterNumber());

				EstimationResultRecord resultRecord = new EstimationResultRecord();
				resultRecord.setEntryName(key);
				resultRecord.setLogLikeValue(logLike);
				resultRecord.setTheta(thetas.get(i));
				resultRecord.setBetas(process.getBetas());
				resultRecord.setCenterOfCluster(clusterCenter);
				resultRecord.setClusterCases(clusterCases);

				estResult.AddRecord(resultRecord);
			}
			this.result.put("1", estResult);

			// The container is closed once all entries are written; the container channel later
			// reads it through asReadableContainer.
			if (outContainer != null) {
				IOUtils.close(new Closeable[] { outContainer });
			}
			estimationFinished = true;
		}
	}

	/**
	 * Assigns each location to cluster k, the index of its largest zJ, and adds its x and y, each
	 * multiplied by that zJ, into centre k. It also counts the location under k. The sums are
	 * never divided by the counts. For example, cluster 1 with (2,4) at zJ 0.5 and (6,0) at zJ 0.8
	 * gets centre (5.8, 2.0) and count 2. k must be below clusterNum.
	 */
	private void getClusterCenter(STLocations locations,
			Map<Integer, STCLocationStatistics> locInfo, int clusterNum) {
		clusterCenter = new ArrayList<STPoint>();
		clusterCases = new ArrayList<Integer>();
		// Pre-fills both lists so that set(k) works for any k below clusterNum. A cluster that no
		// location picks keeps a null centre and a count of 0.
		for (int i = 0; i < clusterNum; i++) {
			clusterCases.add(0);
			clusterCenter.add(null);
		}

		for (Map.Entry<Integer, STCLocationStatistics> loc : locInfo.entrySet()) {
			STPoint point = locations.getLocation(loc.getKey());
			STCLocationStatistics info = loc.getValue();
			double[] zJ = info.getzJ();
			// Only the first two coordinates are used; any further dimensions are ignored.
			double x = point.getCoordinate(0);
			double y = point.getCoordinate(1);

			int k = findMax(zJ);
			x = x * zJ[k];
			y = y * zJ[k];

			if (clusterCenter.get(k) == null) {
				STPoint cur = new STPoint(2);
				cur.setCoordinate(0, x);
				cur.setCoordinate(1, y);

				clusterCenter.set(k, cur);
			} else {
				x += clusterCenter.get(k).getCoordinate(0);
				y += clusterCenter.get(k).getCoordinate(1);
				clusterCenter.get(k).setCoordinate(0, x);
				clusterCenter.get(k).setCoordinate(1, y);
			}

			int cases = clusterCases.get(k);
			cases++;
			clusterCases.set(k, cases);
		}
	}

	/**
	 * Returns the first index holding the largest value; for {0.2, 0.7, 0.7} it returns 1. An
	 * empty array returns 0.
	 */
	private int findMax(double[] zJ) {
		int ret = 0;
		for (int i = 1; i < zJ.length; i++) {
			if (zJ[i] > zJ[ret])
				ret = i;
		}

		return ret;
	}

}
