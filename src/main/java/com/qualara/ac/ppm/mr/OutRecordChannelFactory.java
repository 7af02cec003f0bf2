/*
 * Builds a RecordChannel that runs a per-job PPMMapResult over the encoded input and streams out
 * the MultiSortRecords each update produces. The result object is created and initialized with the
 * parameters, variable list and shared data before the channel exists. The channel's iterator
 * pulls more input only when the previous batch of output is used up. Each emitted record takes
 * its fields from a MultiSortRecord but reports the field count from the job's data model.
 */
package com.qualara.ac.ppm.mr;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.record.EncodedRecordIterator;
import com.qualara.ac.ppm.mr.results.PPMMapResult;
import com.qualara.ac.ppm.settings.PPMSettings;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.util.Iterator;

/**
 * Creates the record channel that updates results on the mapper side.
 */
public class OutRecordChannelFactory {

	public static RecordChannel createMapOutChannel(final RecordIterator dataIter, 
			DataInput sharedData, final VarList varList, final PPMSettings settings, 
			MutableParameters parameters, final MapReduceJob jobName) {
		final PPMMapResult mrResult = ResultFactory.generateMapResult(jobName);
		final EncodedRecordIterator encodedRecordIterator = new EncodedRecordIterator(dataIter, varList);
		// init runs once here, before hasNext makes any updateResult call.
		mrResult.init(parameters, varList, sharedData);
		
		return new RecordChannel() {
			
			DataModel dataModel;
			Iterator<MultiSortRecord> rec;
			int numFields;
			{
				// The data model is built once per channel, and its field count is reused for
				// every emitted record.
				dataModel = ResultFactory.createDataModel(jobName, varList, settings);
				rec = null;
				numFields = dataModel.getFields().getNumberOfFields();
			}

			@Override
			public String getName() {
				return "mapResultsChannel";
			}

			@Override
			public RecordIterator getRecordIterator() {
				return new RecordIterator() {
					
					@Override
					public boolean hasNext() {
						// Feed input records until the current result yields output
						if (rec == null || !rec.hasNext()) {
							// Each input record is passed to updateResult, and the result list is
							// re-read after each one. Input records whose update produces no
							// output are consumed and the loop moves on.
							while (encodedRecordIterator.hasNext()) {
								mrResult.updateResult(encodedRecordIterator.next());
								rec = mrResult.getResult().iterator();
								if (rec.hasNext()) {
									return true;
								}
							}
							return false;
						}
						return true;
					}

					@Override
					public Record next() {
						// rec is only assigned inside hasNext, so next depends on hasNext having
						// returned true first.
						final MultiSortRecord oneRec = rec.next();
						return new Record() {

							@Override
							public DataVal getField(int pos) {
								return oneRec.getField(pos);
							}

							@Override
							public int getNumFields() {
								// The count comes from the data model rather than from
								// oneRec.getNumFields, so the two must agree for field positions
								// to line up.
								return numFields;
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
	}
	
}
