package com.qualara.ac.stp.mr;

import com.qualara.ac.acbase.MutableParameters;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.record.EncodedRecordIterator;
import com.qualara.ac.ppm.mr.MultiSortRecord;
import com.qualara.ac.stp.mr.results.StpMapResult;
import com.qualara.ac.stp.parameters.STPSettings;
import com.qualara.ac.stp.parameters.SettingParser;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.util.Iterator;

/**
 * Factory to create the MapReduce components of the STP build.
 */
public class STPMapReduceFactory {

	/**
	 * Create mapper according to job name.
	 */
	public static StpMapper createMapper(String jobName) {
		return new StpMapper(MapReduceJob.fromString(jobName));
	}

	/**
	 * Create reducer according to job name.
	 */
	public static StpReducer createReducer(String jobName) {
		return new StpReducer(MapReduceJob.fromString(jobName));
	}

	/**
	 * Create finalizer according to job name.
	 */
	public static StpFinalizer createFinalizer(String jobName) {
		return new StpFinalizer(MapReduceJob.fromString(jobName));
	}

	/**
	 * Creates the mapper output of a job whose map result is emitted record by record: the channel
	 * is lazy, the input records are mapped only as its iterator is pulled.
	 */
	public static Traversable<? extends RecordChannel> createMapOutput(final RecordIterator dataIter, DataInput sharedData,
			final VarList varList, MutableParameters parameters, final MapReduceJob jobName) {
		final STPSettings settings = new SettingParser(varList, parameters).parse();
		final StpMapResult mrResult = ResultFactory.generateMapResult(jobName);
		final EncodedRecordIterator encodedRecordIterator = new EncodedRecordIterator(dataIter, varList);
		mrResult.init(parameters, varList, sharedData);
		final DataModel dataModel = ResultFactory.createDataModel(jobName, varList, settings);
		RecordChannel result = new RecordChannel() {
			private Iterator<MultiSortRecord> rec = null;

			@Override
			public String getName() {
				return "mapResultsChannel";
			}

			@Override
			public RecordIterator getRecordIterator() {
				return new RecordIterator() {
					@Override
					public boolean hasNext() {
						while (rec == null || !rec.hasNext()) {
							if (!encodedRecordIterator.hasNext()) {
								return false;
							}
							mrResult.updateResult(encodedRecordIterator.next());
							rec = mrResult.getResult().iterator();
						}
						return true;
					}

					@Override
					public Record next() {
						final MultiSortRecord oneRec = rec.next();
						// The field count comes from the data model: a record without a
						// serialized object has no field for it.
						return new Record() {
							@Override
							public DataVal getField(int pos) {
								return oneRec.getField(pos);
							}

							@Override
							public int getNumFields() {
								return dataModel.getFields().getNumberOfFields();
							}
						};
					}

					@Override
					public float getProgress() {
						return 0;
					}
				};
			}

			@Override
			public DataModel getDataModel() {
				return dataModel;
			}
		};
		return AFUtils.toTraversable(new RecordChannel[] { result });
	}
}
