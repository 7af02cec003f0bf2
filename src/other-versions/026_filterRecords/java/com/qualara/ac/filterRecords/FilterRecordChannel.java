/*
 * Wraps an input record channel so that the iterators it hands out yield only the input records a
 * lambda accepts. The channel stores its constructor arguments and passes them unchanged to a new
 * FilterRecordIterator on each getRecordIterator call. The data model comes straight from the
 * input channel, since filtering drops records but never changes their shape.
 */
package com.qualara.ac.filterRecords;

import com.qualara.ae.asl.functions.LambdaFunction;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.aslafconversions.DataModelRecordType;
import com.qualara.datamodel.DataModel;

public class FilterRecordChannel implements RecordChannel {
	protected RecordChannel inputData;
	protected LambdaFunction lambda;
	private ComponentContext ctx;
	protected int randomSeed;
	private DataModelRecordType recordAslType;

	public FilterRecordChannel(
			RecordChannel inputData, 
			LambdaFunction func, 
			ComponentContext ctx, 
			int randomSeed, 
			DataModelRecordType recordAslType) {
		this.inputData = inputData;
		this.lambda = func;
		this.ctx = ctx;
		this.randomSeed = randomSeed;
		this.recordAslType = recordAslType;
	}

	@Override
	public RecordIterator getRecordIterator() {
		// Each call asks the input channel for an iterator and wraps it in a new filter.
		return new FilterRecordIterator(inputData.getRecordIterator(), lambda, ctx, randomSeed, recordAslType);
	}

	@Override
	public String getName() {
		return "filterRecordsImmutableRecordChannel";
	}

	@Override
	public DataModel getDataModel() {
		return inputData.getDataModel();
	}
	
}
